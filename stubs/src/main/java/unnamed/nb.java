// Stand-in for an R8-merged ListenerSet.Event lambda class (nb) of the analytics collector: only its
// kind is known (DispatchTask sends kind 22 with flag 1028 and kind 16 with flag 1034).
package unnamed;

public final class nb {
    public final int kind;

    public nb(int kind) {
        this.kind = kind;
    }
}
