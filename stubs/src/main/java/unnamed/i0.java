// Stand-in for OkHttp okhttp3.Address (R8 name i0): only its url, compared by value.
package unnamed;

public final class i0 {
    /** url */
    public final in h;

    public i0(in url) {
        this.h = url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof i0 && h.equals(((i0) other).h);
    }

    @Override
    public int hashCode() {
        return 527 + h.hashCode();
    }
}
