/*
 * The progress sink of one item in DownloadManager.downloadAll. Each new byte count of the item's
 * file becomes a Progress snapshot in DownloadManager.activeTask, with the batch speed sampled at
 * most once a second. The first count of an item (for example a resumed .part) only sets a new
 * speed baseline, so resumed bytes do not show up as speed.
 */
package unnamed;

import java.util.ArrayList;

public final class DownloadProgress implements ok {
    /** Minimum time between two speed samples, in ms. */
    private static final long SAMPLE_MS = 1000L;

    public final PositionState lastReported;
    public final ProgressContext context;
    public final DownloadManager manager;
    public final MediaItem2 item;
    public final PositionState doneSoFar;
    public final long totalBytes;
    public final int index;
    public final ArrayList<MediaItem2> pending;

    public DownloadProgress(PositionState lastReported, ProgressContext context, DownloadManager manager,
                            MediaItem2 item, PositionState doneSoFar, long totalBytes, int index,
                            ArrayList<MediaItem2> pending) {
        this.lastReported = lastReported;
        this.context = context;
        this.manager = manager;
        this.item = item;
        this.doneSoFar = doneSoFar;
        this.totalBytes = totalBytes;
        this.index = index;
        this.pending = pending;
    }

    @Override
    public void report(long fileBytesDone) {
        if (fileBytesDone == lastReported.value) {
            return;
        }
        // A negative last value marks the first count of this item.
        boolean first = lastReported.value < 0;
        lastReported.value = fileBytesDone;
        long batchDone = doneSoFar.value + fileBytesDone;
        long now = ((Number) context.holder.invoke()).longValue();
        ProgressMark mark = context.marker;
        if (first || !mark.started) {
            mark.started = true;
            mark.time = now;
            mark.bytes = batchDone;
        } else if (now - mark.time >= SAMPLE_MS) {
            mark.bytesPerSec = Math.max(0L, (batchDone - mark.bytes) * 1000L / (now - mark.time));
            mark.time = now;
            mark.bytes = batchDone;
        }
        manager.activeTask = new Progress(item.mediaId, fileBytesDone, Math.max(0L, item.bytes), batchDone,
                totalBytes, index, pending.size(), mark.bytesPerSec);
    }
}
