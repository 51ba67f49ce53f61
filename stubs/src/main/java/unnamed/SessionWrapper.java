// Stand-in for a media3 renderer EventDispatcher: only its link to the player (MultiTaskRunnable kinds 1, 2, 23-25).
package unnamed;

public class SessionWrapper {
    public SessionRef ref;
}
