/*
 * Gives a ContentItem its duration from a Holder. The three-argument constructor sets kind 0,
 * which reads the holder but always reports -1; the two-argument one sets kind 1 and reports the
 * holder's value, which must be a Number.
 */
package unnamed;

public final class ValueTask extends ContentItem {
    public final int kind;

    public final Holder source;

    public ValueTask(String str, boolean z, Holder holder) {

        super(str, z);
        this.kind = 0;
        this.source = holder;
    }

    public ValueTask(String str, Holder holder) {
        super(str, true);
        this.kind = 1;
        this.source = holder;
    }

    @Override
    public final long getDurationUs() {
        int i = this.kind;
        Holder holder = this.source;
        switch (i) {
            case 0:
                holder.invoke();
                return -1L;
            default:
                return ((Number) holder.invoke()).longValue();
        }
    }
}
