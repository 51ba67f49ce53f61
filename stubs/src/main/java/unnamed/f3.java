// Stand-in for media3 AudioOffloadSupport (R8 name f3), built by OffloadBuilder.
package unnamed;

public final class f3 {
    public final boolean isFormatSupported;
    public final boolean isGaplessSupported;
    public final boolean isSpeedChangeSupported;

    public f3(OffloadBuilder builder) {
        this.isFormatSupported = builder.formatSupported;
        this.isGaplessSupported = builder.secondaryFlagOne;
        this.isSpeedChangeSupported = builder.secondaryFlagTwo;
    }
}
