// Stand-in for the R8 lambda (ku) EventRelay.C posts: calls onLoadStarted on the listener.
package unnamed;

import android.util.Pair;

public final class ku implements Runnable {
    private final EventRelay relay;
    private final Pair ids;
    private final xq info;
    private final nt data;
    private final int retryCount;

    public ku(EventRelay relay, Pair ids, xq info, nt data, int retryCount) {
        this.relay = relay;
        this.ids = ids;
        this.info = info;
        this.data = data;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        relay.eventDispatcher.listener.C((Integer) ids.first, (au) ids.second, info, data, retryCount);
    }
}
