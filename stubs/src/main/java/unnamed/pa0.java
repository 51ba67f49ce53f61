// Stand-in for a bundled-library Choreographer vsync callback (R8 name pa0): only what DispatchTask kind 21 touches.
package unnamed;

import android.view.Choreographer;

public class pa0 implements Choreographer.VsyncCallback {
    public Choreographer a;

    @Override
    public void onVsync(Choreographer.FrameData data) {
        throw new UnsupportedOperationException("stand-in");
    }
}
