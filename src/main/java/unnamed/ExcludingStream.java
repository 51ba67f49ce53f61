/*
 * Wraps a SequencedLoader and passes readiness, buffered and read positions, reads and skips
 * straight through to it, returning its results unchanged, while holding a list given at
 * construction.
 */
package unnamed;

import java.util.List;

/** Forwards every call to its delegate and keeps a fixed copy of the given list. */
public final class ExcludingStream implements SequencedLoader {

  public final SequencedLoader delegate;

  public final FixedList excludedTypes;

  public ExcludingStream(SequencedLoader delegate, List excludedTypes) {
    this.delegate = delegate;
    this.excludedTypes = FixedList.copyOf(excludedTypes);
  }

  @Override
  public final boolean isReady() {
    return delegate.isReady();
  }

  @Override
  public final long getBufferedPositionUs() {
    return delegate.getBufferedPositionUs();
  }

  @Override
  public final boolean readData(ReadBuffer buffer) {
    return delegate.readData(buffer);
  }

  @Override
  public final long getReadPositionUs() {
    return delegate.getReadPositionUs();
  }

  @Override
  public final void skipData(long positionUs) {
    delegate.skipData(positionUs);
  }
}
