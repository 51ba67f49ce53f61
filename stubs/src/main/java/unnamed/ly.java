// Stand-in for a bundled-library class (R8 name ly): only the counter DispatchTask kind 17 decrements.
package unnamed;

public class ly {
    public int m;
}
