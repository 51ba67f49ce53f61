/*
 * Completes a latch with a stored value when run; mode 0 completes only if the latch count is
 * already zero, and any other mode first decrements the count.
 */
package unnamed;

public final class ReleaseRunnable implements Runnable {
    public final int mode;
    public final Object value;
    public final Latch latch;

    public ReleaseRunnable(Latch latch, Object value, int mode) {
        this.mode = mode;
        this.latch = latch;
        this.value = value;
    }

    @Override
    public final void run() {
        Object value;
        Latch latch;
        int mode = this.mode;
        value = this.value;
        latch = this.latch;
        switch (mode) {
            case 0:
                if (latch.count == 0) {
                    latch.complete(value);
                }
                return;
            default:
                // Only the decrement that lands exactly on 0 completes; from count 2 the second
                // run completes, and a third run leaves -1 without completing.
                int count = latch.count - 1;
                latch.count = count;
                if (count == 0) {
                    latch.complete(value);
                }
                return;
        }
    }
}
