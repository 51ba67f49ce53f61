/*
 * A snapshot of the running download batch, kept in DownloadManager.activeTask and sent in the
 * heartbeat as "download". fileBytesDone/fileBytes are the current file, bytesDone/bytes the whole
 * batch, filesDone the files finished before the current one, files the batch size.
 */
package unnamed;

public final class Progress {
    public final String mediaId;
    public final long fileBytesDone;
    public final long fileBytes;
    public final long bytesDone;
    public final long bytes;
    public final int filesDone;
    public final int files;
    public final long bytesPerSec;

    public Progress(String mediaId, long fileBytesDone, long fileBytes, long bytesDone, long bytes,
                    int filesDone, int files, long bytesPerSec) {
        this.mediaId = mediaId;
        this.fileBytesDone = fileBytesDone;
        this.fileBytes = fileBytes;
        this.bytesDone = bytesDone;
        this.bytes = bytes;
        this.filesDone = filesDone;
        this.files = files;
        this.bytesPerSec = bytesPerSec;
    }

    @Override
    public String toString() {
        return "Progress(" + mediaId + ", file " + fileBytesDone + "/" + fileBytes + ", batch " + bytesDone + "/"
                + bytes + ", files " + filesDone + "/" + files + ", " + bytesPerSec + " B/s)";
    }
}
