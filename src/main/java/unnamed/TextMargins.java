/*
 * Removes a "|" left margin from multi-line text and joins the kept lines with newlines; lines
 * come from StringUtils.lines and are rebuilt into a StringBuilder sized to the input.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class TextMargins extends Comparisons {
    // Strips leading blanks and the "|" margin from each line; a blank first or last line is dropped
    public static String stripMarginPrefix(String s) {
        if (!StringUtils.isBlank("|")) {
            String marginPrefix = "|";
            List<String> lines = StringUtils.lines(s);
            StringBuilder out = new StringBuilder(s.length());
            int size = lines.size();
            int lastIndex = lines.size() - 1;
            ArrayList<String> result = new ArrayList();
            int index = 0;
            for (String line : lines) {
                int index2 = index + 1;
                String trimmedEndLine = null;
                if (index < 0) {
                    Lists.throwOverflow();
                    throw null;
                }
                // Only index 0 and the last index are dropped when blank; a blank line in the
                // middle is kept as it is.
                if ((index != 0 && index != lastIndex) || !StringUtils.isBlank(line)) {
                    int lineLength = line.length();
                    int start = 0;
                    while (true) {
                        if (start >= lineLength) {
                            start = -1;
                            break;
                        }
                        char ch = line.charAt(start);
                        // Both checks count as blank, so a no-break space, which isSpaceChar
                        // accepts, is skipped too; start ends as -1 for an all-blank line.
                        if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                            break;
                        }
                        start++;
                    }
                    String afterMargin;
                    // A line whose first non-blank character is not "|" keeps its leading blanks
                    // unchanged.
                    if (start == -1 || !StringFunctionsKt.startsWithAt(start, line, marginPrefix, false)) {
                        afterMargin = null;
                    } else {
                        afterMargin = line.substring(marginPrefix.length() + start);
                    }
                    // If lines gives "", "  |a", "  |b" and "", the blank ends are dropped, start
                    // 2 finds "|" in each middle line, and the result is "a\nb".
                    trimmedEndLine = afterMargin != null ? afterMargin : line;
                } else {
                    trimmedEndLine = null;
                }
                if (trimmedEndLine != null) {
                    result.add(trimmedEndLine);
                }
                index = index2;
            }
            Lists.joinTo(result, out, "\n", "", "", "...", null);
            return out.toString();
        } else {
            Checks.fail("marginPrefix must be non-blank string.");
            return null;
        }
    }
}
