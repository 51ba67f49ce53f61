/*
 * Unpaired screen with a pair code to type in on the phone (pref "pairCode").
 */
package unnamed;

public final class PairedStatus implements ScreenStatus {

    public final String code;

    public PairedStatus(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PairedStatus && ObjectUtils.areEqual(code, ((PairedStatus) other).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return "PairedStatus(code=" + code + ")";
    }
}
