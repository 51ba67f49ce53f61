// Stand-in for media3 SlidingPercentile (R8 name e40): only the members DispatchTask kind 16 resets.
package unnamed;

import java.util.ArrayList;

public class e40 {
    public final ArrayList a = new ArrayList();
    public int c;
    public int d;
    public int e;
}
