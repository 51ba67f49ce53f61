package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The lines of a text, split at \r\n, \n or \r; an empty text has one empty line. */
public final class LineIterator implements Iterator<String> {
    private final String text;
    /** Start of the next line, or -1 after the last one. */
    private int position;

    public LineIterator(String text) {
        this.text = text;
        this.position = 0;
    }

    @Override
    public boolean hasNext() {
        return position >= 0;
    }

    @Override
    public String next() {
        if (position < 0) {
            throw new NoSuchElementException();
        }
        int start = position;
        int length = text.length();
        for (int i = start; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                position = (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') ? i + 2 : i + 1;
                return text.substring(start, i);
            }
        }
        position = -1;
        return text.substring(start);
    }
}
