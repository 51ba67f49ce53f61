// Stand-in for androidx FrameMetricsAggregator.FrameMetricsApi24Impl (R8 name zj): only the members DispatchTask kind 24 touches.
package unnamed;

public class zj {
    /** ArrayList of WeakReference<Activity> */
    public Object c;
    /** the listener (yj) */
    public Object d;
}
