/*
 * Polls a media layer's player for its playback position once a second and stores any change in
 * the shared PositionState, then tells the layer's data provider. The ticker reposts itself on the
 * layer's handler. It stops once the layer's generation no longer equals the token it was built
 * with, or once the layer has no player.
 */
package unnamed;

import android.media.MediaPlayer;

public final class PlaybackPositionTicker implements Runnable {
    public final int token;
    public final MediaLayerView player;
    public final PositionState positionState;

    public PlaybackPositionTicker(int token, MediaLayerView player, PositionState positionState) {
        this.token = token;
        this.player = player;
        this.positionState = positionState;
    }

    @Override
    public final void run() {
        MediaLayerView layer = this.player;
        // A newer generation replaces this ticker, so it stops rescheduling itself.
        if (this.token != layer.playbackGeneration) {
            return;
        }
        PlayerHolder handle = layer.player;
        if (handle == null) {
            return;
        } else {
            long pos;
            // Kind 0 holds an Android MediaPlayer; any other kind is cast to VideoEngine.
            switch (handle.kind) {
                case 0:
                    try {
                        pos = ((MediaPlayer) handle.target).getCurrentPosition();
                    } catch (Throwable error) {
                        // If MediaPlayer throws, the position is taken as 0, so the ticker keeps
                        // running.
                        pos = 0L;
                    }
                    break;
                default:
                    pos = ((VideoEngine) handle.target).currentPosition();
                    break;
            }
            PositionState state = this.positionState;

            // The data provider is told only when the position differs, so a paused player
            // triggers no repeated onChanged calls.
            if (pos != state.value) {
                state.value = pos;
                layer.stateProvider.invoke();
            }
            // The ticker reposts itself even when nothing changed; only the two early returns end
            // the loop.
            layer.handler.postDelayed(this, 1000L);
        }
    }

}
