/*
 * Holds a token list with a cursor and a count, plus two shared static splitters
 * on ':' and on '*'.
 */
package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.ArrayList;

public final class TokenSplitterState {
    public final ArrayList tokens = new ArrayList();
    public int cursor = 0;
    public int count;

    public static final Splitter colonSplitter;
    public static final Splitter asteriskSplitter;

    static {
        colonSplitter = Splitter.on(CharMatcher.is(':'));
        asteriskSplitter = Splitter.on(CharMatcher.is('*'));
    }
}
