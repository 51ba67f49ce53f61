/*
 * One engine playing one file onto a surface. Kind 0 ("android") holds an
 * android.media.MediaPlayer in target; any other kind holds a VideoEngine (media3 ExoPlayer).
 * The constructors throw when the engine cannot even start; later problems go to the callback,
 * which is called on the main looper and never after release.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.File;

public final class PlayerHolder {
    public final int kind;
    public final Object target;
    public final PlaybackCallback callback;
    public boolean released;

    /** Engine "android": MediaPlayer. */
    public PlayerHolder(File file, Surface surface, float volume, PlaybackCallback callback) throws Exception {
        this.kind = 0;
        this.callback = callback;
        MediaPlayer media = new MediaPlayer();
        this.target = media;
        try {
            media.setOnPreparedListener(mp -> {
                if (!released) {
                    mp.start();
                }
            });
            media.setOnVideoSizeChangedListener((mp, width, height) -> {
                if (!released && width > 0 && height > 0) {
                    callback.onVideoSize(width, height);
                }
            });
            media.setOnInfoListener((mp, what, extra) -> {
                if (!released && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    callback.onFirstFrame();
                }
                return false;
            });
            media.setOnCompletionListener(mp -> {
                if (!released) {
                    callback.onCompletion();
                }
            });
            media.setOnErrorListener((mp, what, extra) -> {
                if (!released) {
                    callback.onError("MediaPlayer error " + what + "/" + extra);
                }
                // Handled: no completion call follows.
                return true;
            });
            media.setDataSource(file.getPath());
            media.setSurface(surface);
            media.setVolume(volume, volume);
            media.prepareAsync();
        } catch (Exception | Error e) {
            released = true;
            media.release();
            throw e;
        }
    }

    /** Engine "exo" (variant false) or another Exo configuration (variant true). */
    public PlayerHolder(Context context, File file, Surface surface, float volume, PlaybackCallback callback, boolean lowMemory, boolean variant, boolean audioEnabled) {
        this.kind = variant ? 2 : 1;
        this.callback = callback;
        this.target = new VideoEngine(context, file, surface, volume, callback, lowMemory, variant, audioEnabled);
    }

    /** Plays the file again from the start after it ended; false when that is not possible. */
    public boolean rewind() {
        if (released) {
            return false;
        }
        try {
            if (kind == 0) {
                MediaPlayer media = (MediaPlayer) target;
                media.seekTo(0);
                media.start();
            } else {
                ((VideoEngine) target).rewind();
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (kind == 0) {
            MediaPlayer media = (MediaPlayer) target;
            try {
                media.stop();
            } catch (IllegalStateException ignored) {
                // Not started yet.
            }
            media.release();
        } else {
            ((VideoEngine) target).release();
        }
    }
}
