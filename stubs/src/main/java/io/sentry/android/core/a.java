// Stand-in for Sentry ANRWatchDog (R8 name io.sentry.android.core.a): only the tick fields DispatchTask kind 23 touches.
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    /** lastKnownActiveUiTimestampMs */
    public long l;
    /** reported */
    public final AtomicBoolean m = new AtomicBoolean();
}
