/*
 * Contract for feeding indexed input buffers, plain or with secure CryptoInfo, plus parameter updates
 * and start, flush, shutdown and release steps.
 */
package unnamed;

import android.os.Bundle;

import androidx.media3.decoder.CryptoInfo;

public interface BufferQueue {

  void setParameters(Bundle params);

  void queueSecureInputBuffer(
      int index, CryptoInfo info, long presentationTimeUs, int flags);

  void queueInputBuffer(
      int index, int offset, long presentationTimeUs, int flags);

  void start();

  void flush();

  void shutdown();

  void release();
}
