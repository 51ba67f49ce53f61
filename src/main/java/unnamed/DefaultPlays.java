/*
 * The shared empty list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class DefaultPlays {
    /**
     * Collections.emptyList is immutable, so adding through this list throws
     * UnsupportedOperationException.
     */
    public static final List EMPTY = Collections.emptyList();

    private DefaultPlays() {
    }
}
