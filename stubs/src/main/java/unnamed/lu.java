// Stand-in for the R8 lambda (lu) EventRelay.w posts: calls onLoadError on the listener.
package unnamed;

import android.util.Pair;

import java.io.IOException;

public final class lu implements Runnable {
    private final EventRelay relay;
    private final Pair ids;
    private final xq info;
    private final nt data;
    private final IOException error;
    private final boolean wasCanceled;

    public lu(EventRelay relay, Pair ids, xq info, nt data, IOException error, boolean wasCanceled) {
        this.relay = relay;
        this.ids = ids;
        this.info = info;
        this.data = data;
        this.error = error;
        this.wasCanceled = wasCanceled;
    }

    @Override
    public void run() {
        relay.eventDispatcher.listener.w((Integer) ids.first, (au) ids.second, info, data, error, wasCanceled);
    }
}
