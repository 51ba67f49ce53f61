// Stand-in for an R8 multi-kind lambda (f4); kind 4 (EventRelay.g) calls g on the listener.
package unnamed;

import android.util.Pair;

public final class f4 implements Runnable {
    private final Object owner;
    private final Object pair;
    private final Object data;
    private final int kind;

    public f4(Object owner, Object pair, Object data, int kind) {
        this.owner = owner;
        this.pair = pair;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                Pair ids = (Pair) pair;
                ((EventRelay) owner).eventDispatcher.listener.g((Integer) ids.first, (au) ids.second, (nt) data);
                return;
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
