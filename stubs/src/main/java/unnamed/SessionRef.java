// Stand-in for the media3 ExoPlayerImpl.ComponentListener: only its player (host) and what the player's members touched.
package unnamed;

public class SessionRef {
    public Host host;

    /** ExoPlayerImpl, as far as MultiTaskRunnable reaches into it */
    public static class Host {
        public EventRouter eventRouter;
        public Object listenerE;
        public Object listenerF;
        public Listeners listeners;
    }

    /** media3 ListenerSet */
    public static class Listeners {
        public void post(int eventFlag, EventAction event) {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
