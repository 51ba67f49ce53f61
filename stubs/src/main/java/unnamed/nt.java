// Stand-in for media3 MediaLoadData (R8 name nt); passed through by EventRelay.
package unnamed;

public final class nt {
}
