// Stand-in for an unidentified bundled-library class (R8 name s2): only c(), called by DispatchTask kind 3.
package unnamed;

public class s2 {
    public void c() {
        throw new UnsupportedOperationException("stand-in");
    }
}
