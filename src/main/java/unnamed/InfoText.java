/*
 * The network line at the bottom of the brand screen; active draws a green dot, otherwise red.
 */
package unnamed;

public final class InfoText {

    public final String text;
    public final boolean active;

    public InfoText(String text, boolean active) {
        this.text = text;
        this.active = active;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InfoText)) return false;
        InfoText o = (InfoText) other;
        return active == o.active && ObjectUtils.areEqual(text, o.text);
    }

    @Override
    public int hashCode() {
        return (text == null ? 0 : text.hashCode()) * 31 + (active ? 1 : 0);
    }

    @Override
    public String toString() {
        return "InfoText(text=" + text + ", active=" + active + ")";
    }
}
