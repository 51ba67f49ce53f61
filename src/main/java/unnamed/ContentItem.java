/*
 * Abstract base for a titled item with a live flag, an owner reference and a playback position,
 * whose duration subclasses compute and whose string form is the title.
 */
package unnamed;

/** An item with a title and a live flag; subclasses supply the duration. */
public abstract class ContentItem {
  public final String title;

  public final boolean isLive;

  public OwnerRef owner;

  /** Starts at -1. */
  public long positionUs;

  public ContentItem(String title, boolean isLive) {
    this.title = title;
    this.isLive = isLive;
    this.positionUs = -1;
  }

  public abstract long getDurationUs();

  @Override
  public final String toString() {
    return title;
  }
}
