/*
 * Holds a token list with a cursor and a count, plus two shared static splitters
 * on ':' and on '*'.
 */
package unnamed;

import java.util.ArrayList;

public final class TokenSplitterState {
    public final ArrayList tokens = new ArrayList();
    public int cursor = 0;
    public int count;

    public static final TextSplitter colonSplitter;
    public static final TextSplitter asteriskSplitter;

    static {
        colonSplitter = new TextSplitter(new SplitStrategy(22,
                new CharSplitter(':')));
        asteriskSplitter = new TextSplitter(new SplitStrategy(22,
                new CharSplitter('*')));
    }
}
