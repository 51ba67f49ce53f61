// Stand-in for a Sentry type (R8 name io.sentry.r) passed to the ANR watchdog task; type only.
package io.sentry;

public class r {
}
