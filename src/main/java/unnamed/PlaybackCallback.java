/*
 * Events of one engine attempt, delivered by PlayerHolder on the main looper. The receiver
 * ignores events of an attempt it has already given up on.
 */
package unnamed;

public interface PlaybackCallback {
    /** The decoded picture size, in pixels. */
    void onVideoSize(int width, int height);

    /** The first frame is on the surface. */
    void onFirstFrame();

    /** Playback reached the end of the file. */
    void onCompletion();

    /** The engine failed while preparing or playing. */
    void onError(String message);
}
