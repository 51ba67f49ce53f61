// Stand-in for media3 MediaSourceEventListener (R8 name gu): the load callbacks EventRelay forwards.
package unnamed;

import java.io.IOException;

public interface gu {
    /** onLoadStarted */
    void C(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData, int retryCount);

    /** onDownstreamFormatChanged */
    void g(int windowIndex, au mediaPeriodId, nt mediaLoadData);

    /** onLoadCompleted */
    void o(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData);

    /** onLoadCanceled */
    void u(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData);

    /** onLoadError */
    void w(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData, IOException error,
            boolean wasCanceled);
}
