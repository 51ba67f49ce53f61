// Stand-in for Sentry LifecycleWatcher (R8 name io.sentry.android.core.d1): only the members DispatchTask kind 28 touches.
package io.sentry.android.core;

public class d1 {
    /** scopes */
    public io.sentry.j4 i;
    /** enableSessionTracking */
    public boolean j;
}
