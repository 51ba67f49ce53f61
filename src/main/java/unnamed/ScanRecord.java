package unnamed;

/** One finished presence scan: start (epoch ms), devices near and devices seen in all. */
public final class ScanRecord {
    public final long start;
    public final int near;
    public final int all;

    public ScanRecord(long start, int near, int all) {
        this.start = start;
        this.near = near;
        this.all = all;
    }
}
