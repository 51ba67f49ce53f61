package unnamed;

/** One orientation the panel offers: the content shape ("landscape"/"portrait"), the picture's turn in degrees and the label. */
public final class OrientationOption {
    public final String name;
    public final int degrees;
    public final String label;

    public OrientationOption(String name, int degrees, String label) {
        this.name = name;
        this.degrees = degrees;
        this.label = label;
    }
}
