/*
 * Handler callback whose behavior is picked by type: 0 works through pending entries of an rq
 * target, and any other value routes message codes 1 to 4 to one of four p60 members.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArraySet;

public final class MessageCallback implements Handler.Callback {

  public final int type;

  public final Object target;

  public MessageCallback(
      int type,
      Object target) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final boolean handleMessage(Message message) {
    switch (this.type) {
      case 0:
        rq owner = (rq) this.target;
        i70 wrapper = owner.b;
        CopyOnWriteArraySet<qq> entries = owner.d;
        pq callback = owner.c;
        callback.getClass();
        for (qq entry : entries) {
          // Only entries with c set and d clear are handled; b is swapped for a fresh kj and c is
          // cleared before callback.h is called.
          if (!entry.d && entry.c) {
            lj flags = entry.b.b();
            entry.b = new kj();
            entry.c = false;
            callback.h(entry.a, flags);
          }
          // Stops early once message 1 is queued on wrapper.a, leaving the remaining entries
          // unprocessed in this pass.
          if (wrapper.a.hasMessages(1)) {
            break;
          }
        }
        return true;
      default:
        p60 dispatcher = (p60) this.target;
        switch (message.what) {
          case 1:
            dispatcher.g.a();
            return true;
          case 2:
            dispatcher.h.a();
            return true;
          case 3:
            dispatcher.i.a();
            return true;
          case 4:
            dispatcher.j.a();
            return true;
          default:
            return false;
        }
    }
  }
}
