// Stand-in for a bundled-library class (R8 name le): only i.d(), called by DispatchTask kind 8.
package unnamed;

public class le {
    public Inner i;

    public static class Inner {
        public void d() {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
