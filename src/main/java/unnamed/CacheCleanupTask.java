/*
 * Cleans up files in two stages. Mode 0 refreshes the main activity, if there is one, and then
 * queues a mode-1 copy of the task on the host's worker executor. Mode 1 asks the download manager
 * to remove stale files for its current entry. It then deletes every widget-directory file whose
 * name does not map to the media id of a manifest item that has a widget. The same host and
 * manifest are passed on to the second stage.
 */
package unnamed;

import com.ixtanix.box.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public final class CacheCleanupTask implements Runnable {
    public final int mode;
    public final BoxController host;
    public final Manifest request;

    public CacheCleanupTask(BoxController host, Manifest request, int mode) {
        this.mode = mode;
        this.host = host;
        this.request = request;
    }

    @Override
    public final void run() {
        BoxController host = this.host;
        Manifest request = this.request;

        switch (mode) {
            case 0:
                MainActivity mainActivity = host.activity;
                if (mainActivity != null) {
                    mainActivity.refreshState();
                }
                // The deletions are queued as mode 1 so that they run on host.worker, not on the
                // thread that ran mode 0.
                host.worker.execute(new CacheCleanupTask(host, request, 1));
                return;
            default:
                DownloadManager downloads = host.scheduleStore;
                // Stale downloads are pruned against the download manager's current entry before
                // the widget files are looked at.
                downloads.removeStaleFiles(Checks.nonNull(downloads.current));

                ArrayList items = Lists.toList(ListUtils.flattenItems(request.items));
                ArrayList mediaIds = new ArrayList();

                int itemCount = items.size();
                for (int index = 0; index < itemCount; index++) {
                    MediaItem2 item = (MediaItem2) items.get(index);
                    String mediaId;
                    // Only items that have a widget add their id; an item with a widget but a null
                    // mediaId is skipped too.
                    if (item.widget != null) {
                        mediaId = item.mediaId.replaceAll("[^A-Za-z0-9-]", "");
                    } else {
                        mediaId = null;
                    }
                    if (mediaId != null) {
                        mediaIds.add(mediaId);
                    }
                }

                // Widget files whose base name is not a current media id, as the page cache names it
                // (letters, digits and '-' only), are removed.
                Set keptIds = Lists.toSet(mediaIds);
                // listFiles returns null if the directory is missing or can't be read, and then
                // nothing is deleted.
                File[] files = host.widgetDir.listFiles();
                if (files != null) {
                    ArrayList staleFiles = new ArrayList();
                    for (File file : files) {
                        String name = file.getName();
                        // Throws NullPointerException on a null name before the lookup is made.
                        name.getClass();
                        if (!keptIds.contains(StringUtils.substringBeforeLast(name, '.'))) {
                            staleFiles.add(file);
                        }
                    }

                    int staleCount = staleFiles.size();
                    for (int index = 0; index < staleCount; index++) {
                        File staleFile = (File) staleFiles.get(index);
                        // The result of delete() is ignored; a file that fails to delete is not
                        // reported or retried here.
                        staleFile.delete();
                    }
                }
                return;
        }
    }
}
