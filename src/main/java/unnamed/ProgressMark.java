/*
 * The last speed sample of a download batch: the clock time (ms) and the batch bytes done then, and
 * the speed worked out at that sample. started is false until the first sample.
 */
package unnamed;

public final class ProgressMark {
    public boolean started;
    public long time;
    public long bytes;
    public long bytesPerSec;

    public ProgressMark() {
    }
}
