/*
 * Implements a SubtitleTimeline with a single event at time zero that returns the list supplied at
 * construction, and also turns the service descriptors in a chunk into caption formats.
 * parseCaptions walks tag and length pairs in the chunk bytes and, for each service in a matching
 * descriptor, builds a format with a mime type, language, accessibility channel and optional init
 * data.
 */
package unnamed;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cea608Captions implements SubtitleTimeline {

  public final List cues;

  public Cea608Captions(List cues) {
    this.cues = cues;
  }

  /**
   * Reads the caption service descriptors (tag 134) in the chunk's data and returns one format per
   * service; without such a descriptor the list given at construction is returned.
   */
  public List parseCaptions(MediaChunk mdatChunk) {
    ParsableByteArray mdatReader = new ParsableByteArray((byte[]) mdatChunk.data);
    List captionDescriptions = this.cues;

    while (mdatReader.bytesLeft() > 0) {
      int smptea69b = mdatReader.readUnsignedByte();
      int smptea69e = mdatReader.readUnsignedByte();
      // The end of the descriptor is the position after its length byte plus that length, and the
      // reader always jumps there, so unknown tags and unread trailing bytes are skipped.
      int size = mdatReader.getPosition() + smptea69e;
      if (smptea69b == 134) {
        // Each matching descriptor replaces the list, so when several appear only the last one's
        // services are returned.
        captionDescriptions = new ArrayList();
        // Only the low five bits count services; each service then takes six bytes.
        int serviceCount = (mdatReader.readUnsignedByte() & 0x1F);
        for (int i = 0; i < serviceCount; ++i) {
          String language = mdatReader.readString(3, StandardCharsets.UTF_8);
          int serviceNumberByte = mdatReader.readUnsignedByte();
          boolean isDigital = (serviceNumberByte & 0x80) != 0;
          String mimeType;
          int accessibilityChannel;
          if (isDigital) {
            mimeType = "application/cea-708";
            // A set top bit selects CEA-708 with the low six bits as the channel; otherwise
            // CEA-608 on channel 1.
            accessibilityChannel = (serviceNumberByte & 0x3F);
          } else {
            mimeType = "application/cea-608";
            accessibilityChannel = 1;
          }
          byte accessibilityFlags = (byte) mdatReader.readUnsignedByte();
          mdatReader.skipBytes(1);
          List initData = null;
          if (isDigital) {
            boolean isEasyReader = (accessibilityFlags & 0x40) != 0;
            // 708 services carry a one-byte init data of 1 or 0 from bit 6 of the flags byte; 608
            // services have none.
            initData = Collections.singletonList(isEasyReader ? new byte[] { 1 } : new byte[] { 0 });
          }
          FormatBuilder format = new FormatBuilder();
          format.sampleMimeType = MimeTypes.normalizeMimeType(mimeType);
          format.language = language;
          format.accessibilityChannel = accessibilityChannel;
          format.initializationData = initData;
          captionDescriptions.add(new CodecData(format));
        }
      }
      mdatReader.setPosition(size);
    }
    return captionDescriptions;
  }

  @Override
  public int eventTimeCount() {
    return 1;
  }

  @Override
  public long timeUsForIndex(int index) {
    Checks.checkArgument(index == 0);
    return 0;
  }

  @Override
  public List cuesAt(long timeUs) {
    // Negative times get an empty list; every later time gets the full list.
    return timeUs >= 0 ? cues : Collections.EMPTY_LIST;
  }

  @Override
  public int indexForTime(long timeUs) {
    // Before zero the single event at index 0 is next; from zero on there is none, reported as -1.
    return timeUs < 0 ? 0 : -1;
  }
}
