// Stand-in for media3 SystemHandlerWrapper.SystemMessage (R8 name h70): only the members DispatchTask kind 9 touches.
package unnamed;

import android.os.Message;

public class h70 {
    public Message a;

    /** recycle */
    public void a() {
        a = null;
    }
}
