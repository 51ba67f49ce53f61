// Stand-in for a bundled library type: the event a Hub receives in MultiTaskRunnable's library
// case 21 (Hub.onEvent(Signal)). Only the type is used.
package unnamed;

public final class Signal {
}
