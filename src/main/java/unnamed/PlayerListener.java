/*
 * Callbacks for player progress, stop, track changes and errors; onStart and onFinish do nothing
 * by default.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;

public interface PlayerListener {

    void onProgress(int playerState, long position);

    void onStop();

    default void onStart() {}

    default void onFinish() {}

    void onTracksChanged(GroupSet trackGroups, SelectionSet trackSelections);

    void onError(ParsableByteArray error) throws ParserException;

}
