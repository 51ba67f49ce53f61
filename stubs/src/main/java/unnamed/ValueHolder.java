// Stand-in for an R8 outer-capture holder: keeps the decoder a kind-0 OffsetSubtitleTimeline uses.
package unnamed;

public final class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
