// Stand-in for media3 SystemHandlerWrapper (R8 name i70): a thin wrapper over one Handler.
package unnamed;

import android.os.Handler;

public class i70 {
    /** The wrapped handler. */
    public final Handler a;

    public i70(Handler handler) {
        this.a = handler;
    }

    /** post: queues the task on the handler's thread. */
    public boolean d(Runnable task) {
        return a.post(task);
    }

    public void removeMessages(int what) {
        a.removeMessages(what);
    }

    /** obtainSystemMessage: a holder for one message. */
    public static h70 c() {
        return new h70();
    }
}
