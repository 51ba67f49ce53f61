/*
 * The "exo" engines: one media3 ExoPlayer playing one file onto a surface. The player events are
 * passed on to a PlaybackCallback on the main looper until release. The variant configuration
 * lets a decoder that fails to start fall back to the next decoder for the format and queues
 * decoder input synchronously, for boxes whose first-choice decoder misbehaves.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

public final class VideoEngine implements androidx.media3.common.Player.Listener {
    public final ExoPlayer player;
    public final PlaybackCallback callback;
    public boolean released;
    public boolean ended;

    public VideoEngine(Context context, File file, Surface surface, float volume, PlaybackCallback callback, boolean lowMemory, boolean variant, boolean audioEnabled) {
        this.callback = callback;
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context);
        if (variant) {
            renderers.setEnableDecoderFallback(true);
            renderers.forceDisableMediaCodecAsynchronousQueueing();
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderers);
        if (lowMemory) {
            // Local files need little read-ahead: 2-5 s and at most 4 MB buffered.
            builder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2000, 5000, 500, 1000)
                    .setTargetBufferBytes(4 * 1024 * 1024)
                    .build());
        }
        Looper looper = Looper.myLooper();
        builder.setLooper(looper != null ? looper : Looper.getMainLooper());
        ExoPlayer exo = builder.build();
        this.player = exo;
        try {
            if (!audioEnabled) {
                exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
            }
            exo.addListener(this);
            exo.setVideoSurface(surface);
            exo.setVolume(volume);
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
            exo.prepare();
            exo.setPlayWhenReady(true);
        } catch (RuntimeException e) {
            exo.release();
            throw e;
        }
    }

    /** The playback position in ms; call on the main looper. */
    public long currentPosition() {
        return player.getCurrentPosition();
    }

    /** Plays again from the start; the next end is reported again. */
    public void rewind() {
        ended = false;
        player.seekTo(0);
        player.setPlayWhenReady(true);
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        player.removeListener(this);
        // Detach the surface before it is released by the stage.
        player.clearVideoSurface();
        player.release();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (released || videoSize.width <= 0 || videoSize.height <= 0) {
            return;
        }
        // Non-square pixels widen or narrow the picture.
        float ratio = videoSize.pixelWidthHeightRatio > 0f ? videoSize.pixelWidthHeightRatio : 1f;
        callback.onVideoSize(Math.round(videoSize.width * ratio), videoSize.height);
    }

    @Override
    public void onRenderedFirstFrame() {
        if (!released) {
            callback.onFirstFrame();
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (released || tracks.isEmpty()) {
            return;
        }
        // Without a usable video track the file would play on blind, so fail this engine now.
        if (!tracks.containsType(C.TRACK_TYPE_VIDEO)) {
            callback.onError("no video track");
        } else if (!tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true)) {
            // A track beyond the decoder's declared limits is still tried; only none at all fails.
            callback.onError("no decoder for the video track");
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (!released && state == androidx.media3.common.Player.STATE_ENDED && !ended) {
            ended = true;
            callback.onCompletion();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!released) {
            callback.onError(error.getErrorCodeName() + ": " + error.getMessage());
        }
    }
}
