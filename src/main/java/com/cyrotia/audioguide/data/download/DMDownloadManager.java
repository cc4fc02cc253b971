/*
 * Serves download state for destination content. Keyed queries and cancels go to the
 * AGDownloadManager singleton, and the system DownloadManager's rows are read into fixed
 * SystemDownload snapshots. cleanSystemDM joins both sides: it matches each download's text
 * against a suffix and a list of ids, removes the matching system rows in one call, then cancels
 * the matching keys in the app's own queue.
 */
package com.cyrotia.audioguide.data.download;

import android.app.DownloadManager;
import android.database.Cursor;

import app.state.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The downloads of destination content: the app's own queue (AGDownloadManager) and the
 * entries the system DownloadManager holds for this app.
 */
public final class DMDownloadManager {
    private static final DMDownloadManager INSTANCE = new DMDownloadManager();

    private DMDownloadManager() {
    }

    public static DMDownloadManager getInstance() {
        return INSTANCE;
    }

    /** A download of the system DownloadManager. */
    public static final class SystemDownload implements IDownload {
        /**
         * Copied from one cursor row at query time and never refreshed; a new query is needed to
         * see later progress.
         */
        private final long id;
        private final String url;
        private final String target;
        private final String status;
        private final int percent;

        SystemDownload(long id, String url, String target, String status, int percent) {
            this.id = id;
            this.url = url;
            this.target = target;
            this.status = status;
            this.percent = percent;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getTarget() {
            return target;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public int getPercent() {
            return percent;
        }

        @Override
        public String toString() {
            // cleanSystemDM matches against this text, so the suffix and ids are searched in the
            // local URI, the URL and the status.
            return target + " " + url + " " + status;
        }
    }

    public Map<String, IDownload> getDownloads() {
        return AGDownloadManager.getInstance().getDownloads();
    }

    public int getPercent(String key) {
        return AGDownloadManager.getInstance().getPercent(key);
    }

    public void cancel(String key) {
        AGDownloadManager.getInstance().cancel(key);
    }

    /**
     * Codes not listed here, including the 0 used when the status column is missing, all map to
     * PENDING.
     */
    private static String statusName(int status) {
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                return "FINISHED";
            case DownloadManager.STATUS_RUNNING:
                return "RUNNING";
            case DownloadManager.STATUS_PAUSED:
                return "PAUSED";
            case DownloadManager.STATUS_FAILED:
                return "FAILED";
            default:
                return "PENDING";
        }
    }

    /** The downloads the system DownloadManager holds for this app. */
    public List<IDownload> getDownloadsFromProvider() {
        List<IDownload> result = new ArrayList<>();
        // With no app state or no DownloadManager, the result is an empty list, not null.
        DownloadManager dm = AppState.getInstance() != null ? AppState.getInstance().getDownloadManager() : null;
        if (dm == null) {
            return result;
        }
        // The query has no id or status filter, so every row the DownloadManager returns is
        // listed.
        Cursor c = dm.query(new DownloadManager.Query());
        if (c == null) {
            return result;
        }
        try {
            // getColumnIndex gives -1 for a missing column; each read below falls back to null or
            // 0 for it, except the id column.
            int idCol = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int uriCol = c.getColumnIndex(DownloadManager.COLUMN_URI);
            int localCol = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int statusCol = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int doneCol = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalCol = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            while (c.moveToNext()) {
                // Progress is done*100/total, truncated: for example, 512 KiB of 2,048 KiB gives
                // 25. A total of 0 or less gives 0.
                long total = totalCol >= 0 ? c.getLong(totalCol) : 0;
                long done = doneCol >= 0 ? c.getLong(doneCol) : 0;
                result.add(new SystemDownload(c.getLong(idCol), uriCol >= 0 ? c.getString(uriCol) : null,
                        localCol >= 0 ? c.getString(localCol) : null, statusName(statusCol >= 0 ? c.getInt(statusCol) : 0),
                        total > 0 ? (int) (done * 100 / total) : 0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Removes the system downloads (and the app's own) of files with the given suffix that
     * belong to any of the given ids.
     */
    public void cleanSystemDM(ArrayList<String> ids, String suffix) {
        // Null or empty ids remove nothing, whatever the suffix.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Long> remove = new ArrayList<>();
        for (IDownload download : getDownloadsFromProvider()) {
            String text = download.toString();
            // A null suffix lets every download through. Otherwise the suffix, like each id below,
            // is matched as a substring anywhere in the text.
            if (suffix != null && !text.contains(suffix)) {
                continue;
            }
            for (String id : ids) {
                if (id != null && text.contains(id)) {
                    remove.add(download.getId());
                    // Stops at the first matching id, so each download's id is added only once.
                    break;
                }
            }
        }
        // All matches go to one remove call on the DownloadManager, which also deletes their
        // downloaded files.
        if (!remove.isEmpty()) {
            long[] removeIds = new long[remove.size()];
            for (int i = 0; i < removeIds.length; i++) {
                removeIds[i] = remove.get(i);
            }
            AppState.getInstance().getDownloadManager().remove(removeIds);
        }
        // The entries are copied first because cancel removes keys from the queue during the loop;
        // Task.toString already begins with the key, then the file name, URL and status.
        for (Map.Entry<String, IDownload> e : new ArrayList<>(getDownloads().entrySet())) {
            String text = e.getKey() + " " + e.getValue();
            if (suffix != null && !text.contains(suffix)) {
                continue;
            }
            for (String id : ids) {
                if (id != null && text.contains(id)) {
                    // Goes through the manager, so the key is removed and the task stops at its
                    // next read.
                    cancel(e.getKey());
                    break;
                }
            }
        }
    }
}
