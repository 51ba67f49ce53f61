// Stand-in for Sentry AppState.LifecycleObserver under the flat name DispatchTask imports; type only.
package io.sentry.android.core;

public class AppState$LifecycleObserver {
}
