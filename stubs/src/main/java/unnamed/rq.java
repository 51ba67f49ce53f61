// Stand-in for media3 ListenerSet (R8 name rq): listeners that receive events on one thread, with an
// iteration-finished call (message 1, handled by MessageCallback kind 0) after each batch.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public final class rq {
    /** The thread events are sent on (the looper's thread). */
    public final Thread a;
    public final i70 b;
    /** iterationFinishedEvent */
    public final pq c;
    /** The listener holders (qq). */
    public final CopyOnWriteArraySet<qq> d = new CopyOnWriteArraySet<>();

    public rq(Looper looper, pq iterationFinishedEvent) {
        this.a = looper.getThread();
        this.c = iterationFinishedEvent;
        this.b = new i70(new Handler(looper, new MessageCallback(0, this)));
    }

    public void add(Object listener) {
        d.add(new qq(listener));
    }

    /**
     * sendEvent: delivers the event to every listener not released, records the flag (unless -1) for
     * the iteration-finished call, and queues that call.
     */
    public void e(int eventFlag, kf event) {
        for (qq holder : d) {
            if (!holder.d) {
                if (eventFlag != -1) {
                    holder.b.add(eventFlag);
                }
                holder.c = true;
                event.a(holder.a);
            }
        }
        if (!b.a.hasMessages(1)) {
            b.a.sendMessageAtFrontOfQueue(b.a.obtainMessage(1));
        }
    }
}
