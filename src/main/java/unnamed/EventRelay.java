/*
 * Relays load and media-data events to eventDispatcher after rewriting where they happened. Every
 * callback first resolves the window index and period id through resolveWindowPeriod. It then
 * wraps the result and the event data in a task passed to eventDispatcher.j.d, and a null
 * resolution drops the event silently. The shared timeline supplies the period list, holder key
 * and window offset used in that mapping.
 */
package unnamed;

import android.util.Pair;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import java.io.IOException;

public final class EventRelay implements gu, DrmSessionEventListener {

    public final pu eventDispatcher;
    public final ou timeline;

    public EventRelay(pu eventDispatcher, ou timeline) {
        this.eventDispatcher = eventDispatcher;
        this.timeline = timeline;
    }

    @Override
    public final void C(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData, int wasCanceled) {
        Pair resolveWindowPeriod = resolveWindowPeriod(windowIndex, mediaPeriodId);
        if (resolveWindowPeriod != null) {
            eventDispatcher.j.d(
                    new ku(
                            this,
                            resolveWindowPeriod,
                            loadEventInfo,
                            mediaLoadData,
                            wasCanceled));
        }
    }

    // Maps the period id into the holder's uid space; null when the holder has no matching period.
    public final Pair resolveWindowPeriod(int windowIndex, au mediaPeriodId) {
        au mediaPeriodId2 = null;
        if (mediaPeriodId != null) {
            // Matches only on the d field of the period id; the first match wins, and the period
            // id is rebuilt from a Pair of the holder key and the original key a.
            for (int i = 0; i < timeline.c.size(); i++) {
                au mediaPeriodId3 = (au) timeline.c.get(i);
                if (mediaPeriodId3.d == mediaPeriodId.d) {
                    Object periodKey = mediaPeriodId.a;
                    Object holderKey = timeline.b;
                    int staticValue = uy.k;
                    mediaPeriodId2 =
                            mediaPeriodId.a(
                                    Pair.create(holderKey, periodKey));
                    break;
                }
            }
            // A non-null id with no match in timeline.c means the event is dropped; a null id
            // skips the search and is passed on as null.
            if (mediaPeriodId2 == null) {
                return null;
            }
        }
        // Shifts the window index by timeline.d; for example, windowIndex 2 with d 3 gives 5.
        return Pair.create(Integer.valueOf(windowIndex + timeline.d), mediaPeriodId2);
    }

    @Override
    public final void g(int windowIndex, au mediaPeriodId, nt mediaLoadData) {
        Pair resolveWindowPeriod = resolveWindowPeriod(windowIndex, mediaPeriodId);
        if (resolveWindowPeriod != null) {
            eventDispatcher.j.d(
                    new f4(
                            this, resolveWindowPeriod, mediaLoadData, 4));
        }
    }

    @Override
    public final void o(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData) {
        Pair resolveWindowPeriod = resolveWindowPeriod(windowIndex, mediaPeriodId);
        if (resolveWindowPeriod != null) {
            // o and u build the same ju task and differ only in its last argument, which is 0 here
            // and 1 in u.
            eventDispatcher.j.d(
                    new ju(this, resolveWindowPeriod, loadEventInfo, mediaLoadData, 0));
        }
    }

    @Override
    public final void u(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData) {
        Pair resolveWindowPeriod = resolveWindowPeriod(windowIndex, mediaPeriodId);
        if (resolveWindowPeriod != null) {
            eventDispatcher.j.d(
                    new ju(this, resolveWindowPeriod, loadEventInfo, mediaLoadData, 1));
        }
    }

    @Override
    public final void w(int windowIndex, au mediaPeriodId, xq loadEventInfo, nt mediaLoadData, IOException error, boolean wasCanceled) {
        // Unlike the other callbacks, this one also carries the IOException and the wasCanceled
        // flag into the lu task.
        Pair resolveWindowPeriod = resolveWindowPeriod(windowIndex, mediaPeriodId);
        if (resolveWindowPeriod != null) {
            eventDispatcher.j.d(
                    new lu(
                            this,
                            resolveWindowPeriod,
                            loadEventInfo,
                            mediaLoadData,
                            error,
                            wasCanceled));
        }
    }
}
