// Stand-in for media3 MediaSourceList.MediaSourceHolder (R8 name ou).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ou {
    /** Holder uid. */
    public final Object b;
    /** Active media period ids (au). */
    public final List c = new ArrayList();
    /** First window index of this holder in the playlist. */
    public int d;

    public ou(Object uid) {
        this.b = uid;
    }
}
