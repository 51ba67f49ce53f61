// Stand-in for a bundled-library class (R8 name he): only g(), called by DispatchTask kind 7.
package unnamed;

public class he {
    public void g() {
        throw new UnsupportedOperationException("stand-in");
    }
}
