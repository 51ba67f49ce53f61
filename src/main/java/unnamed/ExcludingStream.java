/*
 * Wraps a SequenceableLoader and passes its loading state, buffered and next load positions,
 * continued loads and buffer re-evaluations straight through to it, returning its results
 * unchanged, while holding a list given at construction.
 */
package unnamed;

import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.source.SequenceableLoader;

import java.util.List;

/** Forwards every call to its delegate and keeps a fixed copy of the given list. */
public final class ExcludingStream implements SequenceableLoader {

  public final SequenceableLoader delegate;

  public final FixedList excludedTypes;

  public ExcludingStream(SequenceableLoader delegate, List excludedTypes) {
    this.delegate = delegate;
    this.excludedTypes = FixedList.copyOf(excludedTypes);
  }

  @Override
  public final boolean isLoading() {
    return delegate.isLoading();
  }

  @Override
  public final long getBufferedPositionUs() {
    return delegate.getBufferedPositionUs();
  }

  @Override
  public final boolean continueLoading(LoadingInfo loadingInfo) {
    return delegate.continueLoading(loadingInfo);
  }

  @Override
  public final long getNextLoadPositionUs() {
    return delegate.getNextLoadPositionUs();
  }

  @Override
  public final void reevaluateBuffer(long positionUs) {
    delegate.reevaluateBuffer(positionUs);
  }
}
