/*
 * The transform the freeze report gives to CollectionUtils.joinLimited (MultiTaskRunnable kind 12,
 * built there as kind 26): one main-thread stack frame as one indented report line.
 */
package unnamed;

public final class StackFrameText implements Action {
    public final int kind;

    public StackFrameText(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object frame) {
        return "    at " + frame;
    }
}
