/*
 * Presents a window of length elements of another lo, starting at offset, without copying. Reads,
 * sublists and the array accessor all forward to the backing list with indices shifted by offset.
 */
package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

// A view of `length` elements of the backing list, starting at `offset`.
public final class FixedRange extends lo {
  public final transient int length;
  public final lo backing;
  public final transient int offset;

  public FixedRange(lo backing, int startInclusive, int length) {
    this.backing = backing;
    this.offset = startInclusive;
    this.length = length;
  }

  public final Object[] c() {
    return this.backing.c();
  }

  public final int d() {
    // Same base as e() plus length, so d() minus e() always equals size().
    return this.backing.e() + this.offset + this.length;
  }

  public final int e() {
    return this.backing.e() + this.offset;
  }

  public final Object get(int index) {
    Checks.checkIndex(index, this.length);
    int backingIndex = index + this.offset;
    return this.backing.get(backingIndex);
  }

  public final boolean h() {
    return true;
  }

  public final Iterator iterator() {
    return this.listIterator(0);
  }

  public final ListIterator listIterator() {
    return this.listIterator(0);
  }

  public final lo subList(int fromIndex, int toIndex) {
    Checks.checkRange(fromIndex, toIndex, this.length);
    int offset = this.offset;
    // Bounds are checked against this view's length before shifting, so a nested sublist addresses
    // the backing list directly rather than wrapping this view.
    return this.backing.subList(fromIndex + offset, toIndex + offset);
  }

  public final int size() {
    return this.length;
  }
}
