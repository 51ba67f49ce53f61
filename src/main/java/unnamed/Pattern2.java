/*
 * A holder for one value written by another thread (Kotlin's Ref.ObjectRef): MultiTaskRunnable
 * kind 22 stores a process's whole output here while the caller waits for the process.
 */
package unnamed;

public final class Pattern2 {
    public volatile Object value;
}
