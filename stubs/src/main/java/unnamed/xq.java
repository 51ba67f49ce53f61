// Stand-in for media3 LoadEventInfo (R8 name xq); passed through by EventRelay.
package unnamed;

public final class xq {
}
