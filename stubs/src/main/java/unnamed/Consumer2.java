// Stand-in for a bundled-library consumer of a Renderer (MultiTaskRunnable kind 18).
package unnamed;

public interface Consumer2 {
    void accept(Renderer renderer);
}
