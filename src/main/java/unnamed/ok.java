/*
 * Receives the byte count of a file being downloaded by ApiClient.downloadFile: once at the start,
 * at most every 250 ms while bytes arrive, and once at the end. The count includes the bytes a
 * resumed .part file already held.
 */
package unnamed;

public interface ok {
    void report(long bytesSoFar);
}
