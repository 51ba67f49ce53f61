/*
 * Immutable value holding a name, path, MIME type and integer size. Equality compares all four
 * fields, and the hash is built from the same four fields.
 */
package unnamed;

public final class Quad {
    public final String name;
    public final String path;
    public final String mimeType;
    public final int size;

    public Quad(String name, String path, String mimeType, int size) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.size = size;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Quad) {
                Quad quad = (Quad) other;
                // The string fields are dereferenced directly, so comparing a Quad whose name,
                // path or mimeType is null throws NullPointerException.
                if (this.name.equals(quad.name) && this.path.equals(quad.path) && this.mimeType.equals(quad.mimeType) && this.size == quad.size) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // The name's hash seeds the chain, path and then mimeType are folded in through
        // HashHelper.combine, and the size's hash is added last.
        return Integer.hashCode(this.size) + HashHelper.combine(this.mimeType, HashHelper.combine(this.path, this.name.hashCode() * 31, 31), 31);
    }

    @Override
    public final String toString() {
        // The printed labels are a to d, not the field names.
        return "Quad(a=" + this.name + ", b=" + this.path + ", c=" + this.mimeType + ", d=" + this.size + ")";
    }
}
