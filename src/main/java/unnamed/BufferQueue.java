/*
 * Contract for feeding indexed input buffers, plain or with secure info hb, plus parameter updates
 * and start, flush, shutdown and release steps.
 */
package unnamed;

import android.os.Bundle;

public interface BufferQueue {

  void setParameters(Bundle params);

  void queueSecureInputBuffer(
      int index, hb info, long presentationTimeUs, int flags);

  void queueInputBuffer(
      int index, int offset, long presentationTimeUs, int flags);

  void start();

  void flush();

  void shutdown();

  void release();
}
