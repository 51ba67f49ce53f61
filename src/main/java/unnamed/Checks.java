package unnamed;

import android.content.Context;
import android.media.AudioManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Argument, state and index checks (Guava Preconditions, Kotlin require/check), the shared
 * AudioManager, and the manifest parse entry points. An instance is a function object; kind 18
 * gives the heartbeat's signature text of one FileEntry.
 */
public final class Checks implements Action {
    /** The system audio service, set on first use (y) or by the audio setup. */
    public static volatile AudioManager audioManager;

    public final int kind;

    public Checks(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 18: {
                // One file of the media directory, as it enters the file-list signature: any
                // change of name, size or media id changes the signature.
                FileEntry entry = (FileEntry) value;
                return entry.sha256 + ":" + entry.bytes + ":" + entry.mediaId;
            }
            default:
                throw new IllegalStateException("no function of kind " + kind);
        }
    }

    // ---- arguments and state

    public static void checkArgument(boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException();
        }
    }

    public static void check(boolean valid) {
        checkArgument(valid);
    }

    /** Throws IllegalArgumentException(prefix + value + suffix), e.g. "... but was -1.". */
    public static void checkArgument(String prefix, int value, int suffix) {
        throw new IllegalArgumentException(prefix + value + (char) suffix);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void checkState(boolean valid) {
        if (!valid) {
            throw new IllegalStateException();
        }
    }

    // ---- indexes

    /** index, when 0 <= index < size; IndexOutOfBoundsException otherwise. */
    public static int checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            throw new IndexOutOfBoundsException(index < 0
                    ? "index (" + index + ") must not be negative"
                    : "index (" + index + ") must be less than size (" + size + ")");
        }
        return index;
    }

    /** Throws IndexOutOfBoundsException unless 0 <= start <= end <= size. */
    public static void checkRange(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size) {
                message = start < 0 ? "start index (" + start + ") must not be negative"
                        : "start index (" + start + ") must not be greater than size (" + size + ")";
            } else if (end < 0 || end > size) {
                message = end < 0 ? "end index (" + end + ") must not be negative"
                        : "end index (" + end + ") must not be greater than size (" + size + ")";
            } else {
                message = "end index (" + end + ") must not be less than start index (" + start + ")";
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    // ---- audio

    /** The system AudioManager, looked up once from the application context. */
    public static AudioManager getAudioManager(Context context) {
        AudioManager manager = audioManager;
        if (manager == null) {
            synchronized (Checks.class) {
                manager = audioManager;
                if (manager == null) {
                    Context app = context.getApplicationContext();
                    manager = (AudioManager) (app != null ? app : context).getSystemService(Context.AUDIO_SERVICE);
                    audioManager = manager;
                }
            }
        }
        return manager;
    }

    // ---- manifests

    /** The manifest in JSON text (the /api/device/manifest response, or current.json). */
    public static Manifest parse(String json) throws JSONException {
        return Manifest.fromJson(new JSONObject(json));
    }

    /** The manifests whose files must be kept: just this one. */
    public static List<Manifest> scheduleFiles(Manifest manifest) {
        return Lists.listOf(manifest);
    }

    /** This manifest as a list, or an empty list when it is null. */
    public static List<Manifest> nonNull(Manifest manifest) {
        return Lists.listOfNotNull(new Manifest[]{manifest});
    }
}
