// Stand-in for an R8-merged class (kf): outlined throw/message helpers, plus a ListenerSet.Event
// lambda picked by kind (DispatchTask builds kind 10).
package unnamed;

import androidx.media3.common.Player;

public final class kf {
    public final int kind;

    public kf(int kind) {
        this.kind = kind;
    }

    /**
     * Delivers this event to one listener. What the original kind 10 called is not recoverable from the
     * tree; this stand-in delivers it as the no-argument Player.Listener.onRenderedFirstFrame.
     */
    public void a(Object listener) {
        switch (kind) {
            case 10:
                if (listener instanceof Player.Listener) {
                    ((Player.Listener) listener).onRenderedFirstFrame();
                }
                return;
            default:
                throw new IllegalStateException("unknown event kind " + kind);
        }
    }

    /** Builds a message: the prefix followed by the value. */
    public static String g(Object value, String prefix) {
        return prefix + value;
    }

    /** Fails with an IllegalStateException carrying the message. */
    public static void h(String message) {
        throw new IllegalStateException(message);
    }
}
