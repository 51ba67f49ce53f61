// Stand-in for media3 MediaSource.MediaPeriodId (R8 name au): period uid and window sequence number.
package unnamed;

import java.util.Objects;

public final class au {
    /** periodUid */
    public final Object a;
    /** windowSequenceNumber */
    public final long d;

    public au(Object periodUid, long windowSequenceNumber) {
        this.a = periodUid;
        this.d = windowSequenceNumber;
    }

    /** copyWithPeriodUid: the same id with only the period uid replaced. */
    public au a(Object newPeriodUid) {
        return Objects.equals(a, newPeriodUid) ? this : new au(newPeriodUid, d);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof au && d == ((au) other).d && Objects.equals(a, ((au) other).a);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(a) + Long.hashCode(d);
    }
}
