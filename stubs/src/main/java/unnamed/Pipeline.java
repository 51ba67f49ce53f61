// Stand-in for a bundled-library event pipeline: only sink.push(Event) (MultiTaskRunnable kind 10).
package unnamed;

public class Pipeline {
    public Sink sink;

    public static class Sink {
        public void push(Event event) {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
