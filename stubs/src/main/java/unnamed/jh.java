// Stand-in for media3 ExoPlaybackException (R8 name jh): a checked exception type only.
package unnamed;

public class jh extends Exception {
}
