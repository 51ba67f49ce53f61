// Stand-in for media3 Format (also seen as FormatHolder): an immutable copy of a FormatBuilder with
// value equality.
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Equality and hash use only the sample mime type, language, accessibility channel and, for
 * equality, init data, unlike media3 Format, which also compares and hashes its many other fields
 * such as id and bitrate.
 */
public final class CodecData {
    public final String sampleMimeType;
    public final String language;
    public final int accessibilityChannel;
    /** Never null; empty when the builder had none. */
    public final List initializationData;

    public CodecData(FormatBuilder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.language = builder.language;
        this.accessibilityChannel = builder.accessibilityChannel;
        this.initializationData = builder.initializationData == null
                ? Collections.EMPTY_LIST : builder.initializationData;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CodecData)) return false;
        CodecData that = (CodecData) other;
        if (accessibilityChannel != that.accessibilityChannel
                || !Objects.equals(sampleMimeType, that.sampleMimeType)
                || !Objects.equals(language, that.language)
                || initializationData.size() != that.initializationData.size()) {
            return false;
        }
        // Init data entries are byte arrays, compared by content.
        for (int i = 0; i < initializationData.size(); i++) {
            Object a = initializationData.get(i);
            Object b = that.initializationData.get(i);
            boolean same = (a instanceof byte[] && b instanceof byte[])
                    ? Arrays.equals((byte[]) a, (byte[]) b) : Objects.equals(a, b);
            if (!same) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Like Format.hashCode, the init data is left out.
        int result = 17;
        result = 31 * result + (sampleMimeType == null ? 0 : sampleMimeType.hashCode());
        result = 31 * result + (language == null ? 0 : language.hashCode());
        result = 31 * result + accessibilityChannel;
        return result;
    }

    @Override
    public String toString() {
        return "CodecData(" + sampleMimeType + ", " + language + ", " + accessibilityChannel + ")";
    }
}
