// Stand-in for the R8 lambda (ju) EventRelay.o (kind 0) and u (kind 1) post.
package unnamed;

import android.util.Pair;

public final class ju implements Runnable {
    private final EventRelay relay;
    private final Pair ids;
    private final xq info;
    private final nt data;
    private final int kind;

    public ju(EventRelay relay, Pair ids, xq info, nt data, int kind) {
        this.relay = relay;
        this.ids = ids;
        this.info = info;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        gu listener = relay.eventDispatcher.listener;
        if (kind == 0) {
            listener.o((Integer) ids.first, (au) ids.second, info, data);
        } else {
            listener.u((Integer) ids.first, (au) ids.second, info, data);
        }
    }
}
