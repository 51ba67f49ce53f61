// Stand-in for a bundled-library event hub (MultiTaskRunnable kind 21).
package unnamed;

public interface Hub {
    void onEvent(Signal signal);
}
