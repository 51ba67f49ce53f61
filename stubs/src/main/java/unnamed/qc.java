// Stand-in for a bundled-library class (R8 name qc) with a 300000 counter: only the members DispatchTask kind 6 touches.
package unnamed;

public class qc {
    public long d0;
    public Inner n;

    public static class Inner {
        /** an ls */
        public Object f;
    }
}
