// Stand-in for media3 SequenceableLoader, as ExcludingStream forwards it.
package unnamed;

public interface SequencedLoader {
    /** isLoading */
    boolean isReady();

    long getBufferedPositionUs();

    /** continueLoading */
    boolean readData(ReadBuffer buffer);

    /** getNextLoadPositionUs */
    long getReadPositionUs();

    /** reevaluateBuffer */
    void skipData(long positionUs);
}
