/*
 * State shared by every DownloadProgress of one DownloadManager.downloadAll batch: the clock
 * (a Holder giving milliseconds as a Number) and the last speed sample.
 */
package unnamed;

public final class ProgressContext {
    public Holder holder;
    public ProgressMark marker;

    public ProgressContext() {
    }
}
