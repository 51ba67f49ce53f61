/*
 * Keeps a directory of media files in step with a manifest and records the last fully downloaded
 * manifest in current.json. A save computes the flattened, not yet complete items, deletes files
 * that neither the committed nor the new manifest names, checks free space, and downloads the
 * missing items one by one. It commits only when every item is complete, writing a temporary file
 * and renaming it over current.json. The fields current, activeManifest, activeTask and
 * insufficientSpace are volatile so other threads can read the state of a save.
 */
package unnamed;

import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads a manifest's files into a directory and commits the manifest to current.json
 * once every one of its files is on disk.
 */
public final class DownloadManager {

    /**
     * Extra free space, while saving, on top of the bytes the manifest's downloads reserve.
     *
     * @see #ensureSpace
     */
    public static final long SPACE_FLOOR = 32L * 1024 * 1024;

    /**
     * Besides the media, this is the only file in dir that removeStaleFiles always keeps.
     */
    private static final String CURRENT = "current.json";

    public final File dir;
    public final BoxTaskDispatcher downloader;
    public final BoxTaskDispatcher listener;
    public final Holder storageLimits;
    public final Holder spaceProbe;

    public volatile Manifest current;
    /**
     * Written only by save, through a temporary file in the same directory.
     */
    public final File currentFile;

    /** The manifest being saved, or null. */
    public volatile Manifest activeManifest;

    /** The running download; cleared when a save's downloads end. */
    public volatile Progress activeTask;

    /** Set when the last space check failed. */
    public volatile InsufficientSpaceException insufficientSpace;

    public DownloadManager(File dir, BoxTaskDispatcher downloader,
                           BoxTaskDispatcher listener) {
        this.dir = dir;
        this.downloader = downloader;
        this.listener = listener;
        this.storageLimits = StorageLimits.INSTANCE;
        // The probe's value is read by ensureSpace as a Number of free bytes.
        this.spaceProbe = new IndexedHolder(4, dir);
        currentFile = new File(dir, CURRENT);
        // Creates the directory before the constructor reads from it or any save writes to it.
        dir.mkdirs();
        Manifest loaded = null;
        Object stored;
        try {
            // A missing or unreadable file, or a parse failure, ends up as a ResultFailure, so
            // current stays null.
            stored = Checks.parse(ServiceLocator.readText(currentFile));
        } catch (Throwable e) {
            stored = new ResultFailure(e);
        }
        if (!(stored instanceof ResultFailure)) {
            loaded = (Manifest) stored;
        }
        // Take the saved manifest only when every one of its files is still there.
        if (loaded != null && !anyMissing(loaded.items)) {
            current = loaded;
        }
    }

    /**
     * Downloads what the manifest still misses and commits it to current.json.
     *
     * @param manifest the manifest to save
     * @return whether every file of the manifest is on disk and the manifest was committed
     */
    public boolean save(Manifest manifest) {
        try {
            // Set before any work so a reader can see which manifest is being saved; the finally
            // below clears it even when the space check or a download throws.
            activeManifest = manifest;
            try {
                ArrayList<MediaItem2> pending = filterPending(manifest.items);
                if (!pending.isEmpty()) {
                    // Free the files neither the committed nor the new manifest names,
                    // then check the space the downloads need.
                    removeStaleFiles(Lists.listOf(new Manifest[]{current, manifest}));
                    // May throw InsufficientSpaceException, which aborts the save before any
                    // download starts.
                    ensureSpace(pending);
                    downloadAll(pending);
                }
            } finally {
                activeManifest = null;
            }
            // Commit only once every file of the manifest is on disk.
            if (!filterPending(manifest.items).isEmpty()) return false;
            File tmp = new File(dir, CURRENT + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(manifest.raw.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Flushes the bytes to disk before the rename, so current.json never points at
                // partly written content.
                out.getFD().sync();
            }
            // The rename replaces current.json in one step, so a reader sees either the old
            // manifest or the new one.
            if (!tmp.renameTo(currentFile)) {
                AppLog.error("cannot save current.json");
                return false;
            }
            // Syncs the directory entry so the rename itself survives a power loss.
            fsyncDir(dir);
            // Updated only after the file is on disk, so current always matches what current.json
            // holds.
            current = manifest;
            return true;
        } catch (Throwable e) {
            // Rethrows checked exceptions, such as InsufficientSpaceException or an IOException
            // from the write, without wrapping them.
            throw sneakyThrow(e);
        }
    }

    /**
     * The flattened items that are not yet complete on disk, one per file name.
     */
    public ArrayList<MediaItem2> filterPending(List<MediaItem2> items) {
        items = ListUtils.flattenItems(items);
        ArrayList<MediaItem2> pending = new ArrayList<>();
        for (MediaItem2 item : items) if (!isComplete(item)) pending.add(item);
        // Keeps the first pending item for each file name; for example, two items both named a.mp4
        // yield one download.
        HashSet<String> seen = new HashSet<>();
        ArrayList<MediaItem2> unique = new ArrayList<>();
        for (MediaItem2 item : pending) if (seen.add(item.sha256)) unique.add(item);
        return unique;
    }

    /**
     * Downloads the pending items one after another. A failed item is reported to the
     * listener and the others still run.
     */
    public void downloadAll(ArrayList<MediaItem2> pending) {
        // The sum of all pending sizes, with negative sizes counted as zero; each DownloadProgress
        // gets it as the total for the whole batch.
        long singleDownloadSize = 0;
        for (MediaItem2 item : pending) {
            singleDownloadSize += Math.max(0, item.bytes);
        }

        Holder limits = storageLimits;
        ProgressContext progressContext = new ProgressContext();
        progressContext.holder = limits;
        progressContext.marker = new ProgressMark();
        // Bytes of the items already processed; it advances after each item even when its download
        // failed.
        PositionState doneSoFar = new PositionState();
        try {
            for (int index = 0; index < pending.size(); index++) {
                MediaItem2 item = pending.get(index);
                PositionState lastReported = new PositionState();
                lastReported.value = -1;
                DownloadProgress progress = new DownloadProgress(lastReported,
                        progressContext,
                        this,
                        item,
                        doneSoFar,
                        singleDownloadSize,
                        index,
                        pending);
                progress.report(0L);
                lastReported.value = -1;
                try {
                    // fileFor is evaluated inside this try, so a file name outside dir is reported
                    // through the listener (kind 3) like any other failure.
                    downloader.owner.api.downloadFile(item.url,
                            fileFor(item),
                            item.sha256,
                            progress);
                } catch (Exception e) {
                    listener.invoke(item, e);
                }
                doneSoFar.value += Math.max(0, item.bytes);
            }
        } finally {
            activeTask = null;
        }
    }

    /**
     * Throws IllegalArgumentException when the name resolves outside dir, for example a name
     * containing "../".
     */
    public File fileFor(MediaItem2 item) {
        File file = new File(dir, item.sha256);
        if (!isInsideDir(file)) {
            throw new IllegalArgumentException("file name outside the directory: " + item.sha256);
        }
        return file;
    }

    /** Whether the file resolves to a path inside {@link #dir}. */
    private boolean isInsideDir(File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adds the separator to the base so that, with base /data/box, a path /data/boxes/a is
            // not counted as inside. Canonical paths resolve ".." and symbolic links first.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks that the disk has room for what the pending downloads still add (their
     * {@code .part} files count as already there), plus {@link #SPACE_FLOOR}.
     * Throws {@link InsufficientSpaceException} when it has not.
     */
    public void ensureSpace(ArrayList<MediaItem2> pending) {
        try {
            long alreadyHave = 0;
            for (MediaItem2 item : pending) {
                File part = new File(dir, item.sha256 + ".part");
                if (isInsideDir(part) && part.isFile()) alreadyHave += part.length();
            }
            long total = 0;
            for (MediaItem2 item : pending) {
                total += Math.max(0, item.bytes);
            }
            // For example, pending sizes of 100 MB and 50 MB with a 30 MB .part file on disk give
            // needed = 150 − 30 + 32 = 152 MB.
            long needed = total - alreadyHave + SPACE_FLOOR;
            long free = ((Number) spaceProbe.invoke()).longValue();
            if (free < needed) {
                // Stores the failure in insufficientSpace before throwing it, so it can be read
                // after save fails.
                throw insufficientSpace = new InsufficientSpaceException(needed, free);
            }
            // Cleared on success, so the field only reflects the latest check.
            insufficientSpace = null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A leaf is complete when its file is inside dir and exists with the expected size. A size of
     * zero or less accepts a file of any length, and a leaf that needs no file (stream, web page, widget) is complete.
     */
    public boolean isComplete(MediaItem2 item) {
        long expectedSize = item.bytes;
        if (item.zones != null) {
            // A parent is complete once all of its flattened items are.
            List<MediaItem2> cards = item.flatten();
            // A parent with no flattened items counts as complete.
            if (cards.isEmpty()) return true;
            for (MediaItem2 card : cards) {
                if (!isComplete(card)) return false;
            }
            return true;
        }
        if (!item.needsFile()) return true;
        File local = new File(dir, item.sha256);
        if (!isInsideDir(local)) return false;
        return local.isFile()
                && (expectedSize <= 0 || local.length() == expectedSize);
    }

    /** Whether any item of the list is not complete on disk. */
    private boolean anyMissing(List<MediaItem2> items) {
        for (MediaItem2 item : items) {
            if (!isComplete(item)) return true;
        }
        return false;
    }

    /**
     * Deletes the files in the directory that none of the given manifests names.
     */
    public void removeStaleFiles(List<Manifest> manifests) {
        // Null entries are skipped, for example when no manifest has been committed yet.
        ArrayList<Manifest> active = new ArrayList<>();
        for (Manifest manifest : manifests) {
            if (manifest != null) active.add(manifest);
        }
        ArrayList<MediaItem2> wanted = new ArrayList<>();
        for (Manifest manifest : active) {
            ArrayList<MediaItem2> own = Lists.plus(manifest.items, manifest.prefetch);
            ArrayList<MediaItem2> grouped = new ArrayList<>();
            for (TimedPlaylist group : (List<TimedPlaylist>) manifest.timeline) {
                Lists.addAll(grouped, group.items);
            }
            // Items, prefetch and timeline items of each manifest are flattened so the file names of
            // nested items are kept as well.
            Lists.addAll(wanted, ListUtils.flattenItems(Lists.plus(own, grouped)));
        }
        ArrayList<String> names = new ArrayList<>(Lists.sizeOf(wanted));
        for (MediaItem2 item : wanted) names.add(item.sha256);
        Set<String> keep = Lists.toSet(names);

        File[] files = dir.listFiles();
        // listFiles returns null when dir is missing or cannot be read; nothing is deleted then.
        if (files == null) return;
        for (File file : files) {
            if (keep.contains(file.getName())) continue;
            // A .part file stays while its final name is wanted.
            String owner = file.getName();
            if (owner.endsWith(".part")) {
                owner = owner.substring(0, owner.length() - ".part".length());
            }
            if (keep.contains(owner)) continue;
            // current.json is not media; it stays.
            if (CURRENT.equals(file.getName())) continue;
            // The result of delete is ignored; a file that cannot be removed simply stays.
            file.delete();
        }
    }

    /**
     * Opens the directory read-only only to fsync it; any failure, for example a platform that
     * refuses this, is ignored.
     */
    private static void fsyncDir(File target) {
        try {
            FileDescriptor fd = android.system.Os.open(
                    target.getPath(), OsConstants.O_RDONLY, 0);
            try {
                android.system.Os.fsync(fd);
            } finally {
                android.system.Os.close(fd);
            }
        } catch (Throwable ignored) {
            // syncing the directory is best effort
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that does not declare it;
     * the declared RuntimeException return lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
