// Stand-in for a bundled-library class (R8 name ls): only the flag DispatchTask kind 6 raises.
package unnamed;

public class ls {
    public boolean a1;
}
