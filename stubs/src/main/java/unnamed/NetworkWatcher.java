// Stand-in for media3 NetworkTypeObserver: only the members MultiTaskRunnable kinds 19 and 20 touch.
package unnamed;

import java.util.concurrent.Executor;

public class NetworkWatcher {
    public Executor executor;

    public void setType(int networkType) {
        throw new UnsupportedOperationException("stand-in");
    }
}
