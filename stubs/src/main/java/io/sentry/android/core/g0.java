// Stand-in for a Sentry Android helper (R8 name io.sentry.android.core.g0): only the observer registration of DispatchTask kind 27.
package io.sentry.android.core;

public class g0 {
    public static void V(AppState$LifecycleObserver observer) {
        throw new UnsupportedOperationException("stand-in");
    }
}
