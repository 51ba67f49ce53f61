// Stand-in for Guava CharMatcher.is(char): matches exactly one character.
package unnamed;

public final class CharSplitter {
    public final char match;

    public CharSplitter(char match) {
        this.match = match;
    }

    public boolean matches(char c) {
        return c == match;
    }
}
