/*
 * The picture of a zones item: one nested MediaLayerView per zone, each placed at its zone's
 * fractions of the layer and driven by its own nested Player. The stage adds it as a direct child
 * above both of its layers; applyConfig sizes and rotates it the way updateRotation treats the
 * image layer, so the nested views themselves are never rotated.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public final class LayerView extends FrameLayout {
    public final MediaItem2 item;
    /** The nested media views, one per zone, in zone order. */
    public final List<MediaLayerView> mediaViews = new ArrayList<>();
    /** The nested players, one per zone, in zone order. */
    public final List<Player> players = new ArrayList<>();
    public boolean released;

    /**
     * Builds the nested views with the stage's providers; the players share the parent's
     * callbacks, engine store and failure state.
     */
    public LayerView(Context context, MediaLayerView stage, MediaItem2 item, Player parent) {
        super(context);
        this.item = item;
        setBackgroundColor(0xFF000000);
        for (Object entry : item.zones) {
            Zone zone = (Zone) entry;
            // Zone views loop a lone video in place.
            MediaLayerView view = new MediaLayerView(context, stage.sizeProvider, stage.itemProvider, stage.layoutProvider, stage.stateProvider, stage.onError, stage.isController, stage.durationProvider, stage.transitionsEnabled, stage.speedProvider, true);
            mediaViews.add(view);
            addView(view, new FrameLayout.LayoutParams(0, 0));
            players.add(parent.nestedFor(view));
        }
    }

    /** Starts every zone's playlist. */
    public void start() {
        for (int i = 0; i < players.size() && !released; i++) {
            players.get(i).play(((Zone) item.zones.get(i)).items);
        }
    }

    /**
     * Sizes the layer to width x height, with the sides swapped at 90 and 270 degrees, rotates it
     * by config.rotation about its centre, and places each zone.
     */
    public void applyConfig(PlayerSettings config, int width, int height) {
        int rotation = config.rotation;
        boolean sideways = rotation == 90 || rotation == 270;
        int layerWidth = sideways ? height : width;
        int layerHeight = sideways ? width : height;
        setLayoutParams(new FrameLayout.LayoutParams(layerWidth, layerHeight, Gravity.CENTER));
        setRotation(rotation);
        // The layer carries the rotation, so the zones get the config without it.
        PlayerSettings unrotated = rotation == 0 ? config : PlayerSettings.copy(config, 0, 0, false, 4093);
        for (int i = 0; i < mediaViews.size(); i++) {
            Zone zone = (Zone) item.zones.get(i);
            MediaLayerView view = mediaViews.get(i);
            int left = (int) Math.round(zone.x * layerWidth);
            int top = (int) Math.round(zone.y * layerHeight);
            int right = (int) Math.round(Math.min(1.0, zone.x + zone.width) * layerWidth);
            int bottom = (int) Math.round(Math.min(1.0, zone.y + zone.height) * layerHeight);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(0, right - left), Math.max(0, bottom - top), Gravity.TOP | Gravity.START);
            params.leftMargin = left;
            params.topMargin = top;
            view.setLayoutParams(params);
            view.setConfig(unrotated);
        }
    }

    /** Stops the nested players and releases the nested views; safe to call twice. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        for (Player player : players) {
            player.stop();
        }
        for (MediaLayerView view : mediaViews) {
            view.release();
        }
        removeAllViews();
    }
}
