/*
 * A problem sink: the mediaId (or null) and the message of a display or playback problem.
 */
package unnamed;

public interface EventListener {
    Object invoke(Object mediaId, Object message);
}
