package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A compiled regular expression (Kotlin's Regex). */
public final class TextPattern {
    /** The compiled {@link Pattern}. */
    public final Object pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * Splits around the matches, keeping empty pieces at both ends (unlike String.split): an input
     * without a match gives a one-element list.
     */
    public List<String> split(CharSequence input) {
        Matcher matcher = ((Pattern) pattern).matcher(input);
        if (!matcher.find()) {
            return Collections.singletonList(input.toString());
        }
        ArrayList<String> pieces = new ArrayList<>();
        int lastStart = 0;
        do {
            pieces.add(input.subSequence(lastStart, matcher.start()).toString());
            lastStart = matcher.end();
        } while (matcher.find());
        pieces.add(input.subSequence(lastStart, input.length()).toString());
        return pieces;
    }

    @Override
    public String toString() {
        return ((Pattern) pattern).pattern();
    }
}
