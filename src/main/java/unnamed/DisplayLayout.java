/*
 * Immutable width, height and enabled flag, with DEFAULT being a zero-size disabled layout.
 */
package unnamed;

public final class DisplayLayout {
  public static final DisplayLayout DEFAULT = new DisplayLayout(0, 0, false);

  public final boolean enabled;

  public final int width;

  public final int height;

  public DisplayLayout(int width, int height, boolean enabled) {
    this.enabled = enabled;
    this.width = width;
    this.height = height;
  }

  /**
   * Same fields as the first constructor with the flag as the middle argument; both orders give
   * the same result.
   */
  public DisplayLayout(int width, boolean enabled, int height) {
    this.width = width;
    this.enabled = enabled;
    this.height = height;
  }
}
