/*
 * Builds an f3 from three flags, rejecting the case where a secondary flag is set while
 * formatSupported is not.
 */
package unnamed;

public final class OffloadBuilder {
    public boolean formatSupported;
    public boolean secondaryFlagOne;
    public boolean secondaryFlagTwo;

    public final f3 build() {
        // Any combination passes when formatSupported is true; otherwise both secondary flags must
        // be false, or kf.h is called and null is returned.
        if (this.formatSupported || (!this.secondaryFlagOne && !this.secondaryFlagTwo)) {
            return new f3(this);
        }
        kf.h("Secondary offload attribute fields are true but primary isFormatSupported is false");
        return null;
    }
}
