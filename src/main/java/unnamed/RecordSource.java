package unnamed;

/** Takes the oldest finished scan off the scan log; null once none is left (kind 20). */
public final class RecordSource implements Holder {
    public final int kind;
    public final ScanLog scanLog;

    public RecordSource(int kind, ScanLog scanLog) {
        this.kind = kind;
        this.scanLog = scanLog;
    }

    @Override
    public Object invoke() {
        return scanLog.pending.pollFirst();
    }
}
