package unnamed;

/** The part of the files signature one FileEntry gives: "sha256:bytes:mediaId". */
public final class EntrySignature implements Action {
    @Override
    public Object invoke(Object value) {
        FileEntry entry = (FileEntry) value;
        return entry.sha256 + ":" + entry.bytes + ":" + entry.mediaId;
    }
}
