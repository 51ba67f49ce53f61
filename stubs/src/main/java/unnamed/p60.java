// Stand-in for an unidentified library class (R8 name p60): a handler target whose messages 1-4
// (MessageCallback, kind other than 0) run g, h, i and j.
package unnamed;

public final class p60 {
    /** One step run for a message code. */
    public interface Step {
        void a();
    }

    public final Step g;
    public final Step h;
    public final Step i;
    public final Step j;

    public p60(Step g, Step h, Step i, Step j) {
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
    }
}
