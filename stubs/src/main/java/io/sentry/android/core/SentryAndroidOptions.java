// Stand-in for io.sentry.android.core.SentryAndroidOptions; type only.
package io.sentry.android.core;

public class SentryAndroidOptions extends io.sentry.SentryOptions {
}
