// Stand-in for media3 HandlerWrapper (the i70 of DispatchTask): only handler and post (MultiTaskRunnable kind 5).
package unnamed;

import android.os.Handler;

public class Dispatcher {
    public Handler handler;

    public void post(Runnable task) {
        throw new UnsupportedOperationException("stand-in");
    }
}
