/*
 * A failure while starting an engine, reported synchronously by MediaLayerView.startPlayer.
 */
package unnamed;

public interface ErrorCallback {
    void onError(String message);
}
