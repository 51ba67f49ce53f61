/*
 * Holds a token list with a cursor and a count, plus two shared static chunks built from splitters
 * on ':' and on '*'.
 */
package unnamed;

import java.util.ArrayList;

public final class TokenSplitterState {
    public final ArrayList tokens = new ArrayList();
    public int cursor = 0;
    public int count;

    public static final MediaChunk colonSplitter;
    public static final MediaChunk asteriskSplitter;

    static {
        colonSplitter = new MediaChunk(new PlayerHolder(22,
                new CharSplitter(':')));
        asteriskSplitter = new MediaChunk(new PlayerHolder(22,
                new CharSplitter('*')));
    }
}
