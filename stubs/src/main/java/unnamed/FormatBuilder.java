// Stand-in for media3 Format.Builder: the fields Cea608Captions sets; CodecData copies them.
package unnamed;

import java.util.List;

public final class FormatBuilder {
    public String sampleMimeType;
    public String language;
    /** -1 (C.NO_VALUE) when unset. */
    public int accessibilityChannel = -1;
    public List initializationData;
}
