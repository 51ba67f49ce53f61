// Stand-in for a media3 state-update Function (MultiTaskRunnable kind 5).
package unnamed;

public interface Transform {
    Object apply(Object value);
}
