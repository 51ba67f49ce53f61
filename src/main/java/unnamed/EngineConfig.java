/*
 * The video engines the player may use, in order of preference, and the one in use now. The
 * current engine is read through the loader when the app starts (the "engine" preference) and
 * written through the saver whenever the player switches to another engine that works.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class EngineConfig {
    /** Engine names; the first is the default. "exo" is media3 ExoPlayer, "android" MediaPlayer. */
    public final String[] engines = {"exo", "android"};
    public final Action saver;
    public volatile String current;

    public EngineConfig(Holder loader, Action saver) {
        this.saver = saver;
        String saved = null;
        try {
            Object value = loader.invoke();
            saved = value instanceof String ? (String) value : null;
        } catch (RuntimeException ignored) {
        }
        // A saved name that is no longer an engine falls back to the default.
        this.current = isEngine(saved) ? saved : engines[0];
    }

    public boolean isEngine(String name) {
        if (name == null) {
            return false;
        }
        for (String engine : engines) {
            if (engine.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The engines to try: the current one first, then the others in order, minus those skipped. */
    public List<String> order(Collection<String> skip) {
        ArrayList<String> order = new ArrayList<>();
        String first = current;
        if (!skip.contains(first)) {
            order.add(first);
        }
        for (String engine : engines) {
            if (!engine.equals(first) && !skip.contains(engine)) {
                order.add(engine);
            }
        }
        return order;
    }

    /** Makes the given engine current and saves it, when it is an engine and not current yet. */
    public void use(String engine) {
        if (!isEngine(engine) || engine.equals(current)) {
            return;
        }
        current = engine;
        saver.invoke(engine);
    }
}
