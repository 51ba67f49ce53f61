// Stand-in for media3 androidx.media3.decoder.CryptoInfo (R8 name hb); a type in BufferQueue only.
package unnamed;

public final class hb {
}
