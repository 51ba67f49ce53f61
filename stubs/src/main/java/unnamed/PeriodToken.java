// Stand-in for media3 AnalyticsListener.EventTime; type only.
package unnamed;

public class PeriodToken {
}
