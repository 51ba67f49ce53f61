// Stand-in for merged media3 Util/Log statics (R8 name r90): only the members DispatchTask touches.
package unnamed;

public class r90 {
    /** Log.e */
    public static void n(String tag, String message, Throwable error) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Util.toUpperInvariant */
    public static String N(String text) {
        throw new UnsupportedOperationException("stand-in");
    }
}
