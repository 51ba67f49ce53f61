package unnamed;

/** One media file on disk as the heartbeat reports it: size, the item's media id and the file name (its sha256). */
public final class FileEntry {
    public final long bytes;
    public final String mediaId;
    public final String sha256;

    public FileEntry(long bytes, String mediaId, String sha256) {
        this.bytes = bytes;
        this.mediaId = mediaId;
        this.sha256 = sha256;
    }
}
