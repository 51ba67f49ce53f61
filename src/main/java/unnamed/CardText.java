/*
 * The texts of the brand screen's status card and the colour of its label.
 */
package unnamed;

public final class CardText {

    public final String label;
    public final String headline;
    public final String body;
    public final int color;

    public CardText(String label, String headline, String body, int color) {
        this.label = label;
        this.headline = headline;
        this.body = body;
        this.color = color;
    }
}
