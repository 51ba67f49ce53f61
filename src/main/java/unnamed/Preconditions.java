package unnamed;

/**
 * A function object of the update flow. Kind 9 is the progress listener of the update APK
 * download: the update shows no progress, so the byte counts are not used.
 */
public final class Preconditions implements ok {
    public final int kind;

    public Preconditions(int kind) {
        this.kind = kind;
    }

    @Override
    public void report(long bytesSoFar) {
        // Kind 9: the APK download is not shown anywhere; the install follows when it completes.
    }
}
