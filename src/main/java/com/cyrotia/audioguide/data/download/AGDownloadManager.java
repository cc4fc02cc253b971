/*
 * Runs keyed HTTP downloads on a two-thread pool. Each Task streams the response into a sibling
 * ".part" file, then either renames it onto the target or unpacks it as a zip into the target
 * folder. The manager's map, guarded by the manager's monitor, ties each key to its latest Task:
 * enqueue reuses a live one, and getPercent and cancel look it up. The Task's volatile status and
 * percent fields carry progress from the worker thread to those readers. getDownloads hands out a
 * view that copies the map when iterated, so callers can walk and remove entries without holding
 * the lock.
 */
package com.cyrotia.audioguide.data.download;

import android.util.Log;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's own download queue: fetches files over HTTP into the app's storage (through a
 * ".part" file renamed when complete) and unpacks zip archives where asked. Two downloads run at
 * a time.
 */
public final class AGDownloadManager {
    private static final String TAG = "AGDownloadManager";
    private static final AGDownloadManager INSTANCE = new AGDownloadManager();
    /**
     * Shared by all tasks, so each Task created in the process gets a distinct, increasing id
     * starting at 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /**
     * Fixed at two threads, so further submitted tasks wait in the executor's queue with status
     * PENDING until a thread frees up.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Insertion-ordered, so the view lists downloads in the order their keys were first queued;
     * replacing a key's task keeps that key's original position.
     */
    private final Map<String, Task> downloads = new LinkedHashMap<>();

    private AGDownloadManager() {
    }

    public static AGDownloadManager getInstance() {
        return INSTANCE;
    }

    /** One queued download. */
    public final class Task implements IDownload, Runnable {
        private final long id = NEXT_ID.getAndIncrement();
        private final String key;
        private final String url;
        private final File target;
        private final boolean unzip;
        /**
         * Written by the worker thread and read by callers on other threads, hence volatile;
         * status moves PENDING, RUNNING, then FINISHED or FAILED, or to CANCELLED from cancel().
         */
        private volatile String status = "PENDING";
        private volatile int percent;
        private volatile boolean cancelled;
        /**
         * Set by enqueue right after submit; cancel() skips the interrupt while it is still null.
         */
        private Future<?> future;

        Task(String key, String url, File target, boolean unzip) {
            this.key = key;
            this.url = url;
            this.target = target;
            this.unzip = unzip;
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
            return target.getPath();
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public int getPercent() {
            return percent;
        }

        public String getKey() {
            return key;
        }

        /**
         * The flag is set first so the start check or the copy loop in run sees it; the future's
         * cancel also interrupts a running thread or drops a task still queued.
         */
        void cancel() {
            cancelled = true;
            status = "CANCELLED";
            if (future != null) {
                future.cancel(true);
            }
        }

        @Override
        public void run() {
            // A task cancelled while still queued ends here without touching the network or its
            // CANCELLED status.
            if (cancelled) {
                return;
            }
            status = "RUNNING";
            // Writing to a sibling ".part" file keeps a half-downloaded file from sitting at the
            // target path.
            File part = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                Utils.createFolderForFile(target.getPath());
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                // The bearer token is added only when non-empty, so without one no Authorization
                // header is sent.
                String token = HttpRequestHelper.getToken();
                if (token != null && !token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                int code = connection.getResponseCode();
                // Any code outside 200 to 299 is thrown here and handled by the catch below, which
                // marks the task FAILED.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // Is -1 when the server sends no length, and then percent stays 0 until the end.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // The flag is checked once per read of up to 16 KiB; the exception lands
                        // in the catch, which deletes the part file and leaves status CANCELLED.
                        if (cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            // Capped at 99 so that 100 appears only after the rename or unzip
                            // succeeds; for example, 5,000 of 10,000 bytes gives 50, and the last
                            // chunk gives 99, not 100.
                            percent = (int) Math.min(99, done * 100 / total);
                        }
                    }
                }
                if (unzip) {
                    unzipTo(part, target);
                    part.delete();
                } else {
                    // File.renameTo is not guaranteed to overwrite, so an older target is deleted
                    // first; if it can't be deleted, the task fails.
                    if (target.exists() && !target.delete()) {
                        throw new IOException("cannot replace " + target);
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("cannot rename " + part);
                    }
                }
                percent = 100;
                status = "FINISHED";
            } catch (Exception e) {
                // Removes the partial file on any failure or cancel, so a later enqueue starts
                // over; cancelled tasks keep CANCELLED and are not logged.
                part.delete();
                if (!cancelled) {
                    status = "FAILED";
                    Log.e(TAG, "download of " + url + " failed", e);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public String toString() {
            return key + " " + target.getName() + " " + url + " " + status;
        }
    }

    /** Unpacks the archive into the folder, refusing entries that would land outside it. */
    static void unzipTo(File archive, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // The trailing separator makes the prefix check exact: an entry resolving to the folder
        // itself, or to a sibling whose name starts with the folder's name, is refused.
        String root = folder.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[16384];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                // Canonicalising resolves ".." segments, so an entry such as "../x" stops the
                // whole unzip with an exception; files written before it stay.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because an archive may list files
                // without their directory entries.
                Utils.createFolderForFile(out.getPath());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // Here read returns -1 at the end of the current entry, not the archive, so
                    // this copies exactly one entry.
                    while ((n = zin.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Queues a download under key (a key already queued and not failed is kept). With unzip the
     * fetched archive is unpacked into target, which is then a folder.
     */
    public synchronized IDownload enqueue(String key, String url, File target, boolean unzip) {
        // A key whose task is pending, running or finished gets that same task back, so repeated
        // calls don't fetch twice; a failed or cancelled one is replaced by a new Task with a new
        // id.
        Task existing = downloads.get(key);
        if (existing != null && !"FAILED".equals(existing.status) && !"CANCELLED".equals(existing.status)) {
            return existing;
        }
        Task task = new Task(key, url, target, unzip);
        downloads.put(key, task);
        // Submitted inside the synchronized method, so the map entry and the submission are made
        // together.
        task.future = executor.submit(task);
        return task;
    }

    /** Percentage of the download under key: 100 when finished, -1 when unknown or failed. */
    public synchronized int getPercent(String key) {
        Task task = downloads.get(key);
        // Failed, cancelled and unknown keys all give -1; a pending task gives 0.
        if (task == null || "FAILED".equals(task.status) || "CANCELLED".equals(task.status)) {
            return -1;
        }
        return task.percent;
    }

    public synchronized void cancel(String key) {
        // Removed before cancelling so the key can be queued again at once; the old Task cleans up
        // its part file on its own thread.
        Task task = downloads.remove(key);
        if (task != null) {
            task.cancel();
        }
    }

    /** The downloads by key; removing an entry forgets it (a running one goes on). */
    public synchronized Map<String, IDownload> getDownloads() {
        // A new view on each call; it reads the live map, not a snapshot taken now.
        return new DownloadMapView();
    }

    /** Cancels every download and empties the queue. */
    public synchronized void clearAllDownload() {
        // Each task is cancelled before the clear, so running workers stop at their next read and
        // delete their part files.
        for (Task task : downloads.values()) {
            task.cancel();
        }
        downloads.clear();
    }

    /** A live view of the queue whose entry removal removes the download. */
    private final class DownloadMapView extends java.util.AbstractMap<String, IDownload> {
        @Override
        public java.util.Set<Entry<String, IDownload>> entrySet() {
            return new java.util.AbstractSet<Entry<String, IDownload>>() {
                @Override
                public java.util.Iterator<Entry<String, IDownload>> iterator() {
                    // Copying under the lock gives a snapshot to iterate, so concurrent enqueue or
                    // cancel calls can't break the iteration; keys added later are not seen by
                    // this iterator.
                    final java.util.Iterator<Map.Entry<String, Task>> it;
                    synchronized (AGDownloadManager.this) {
                        it = new LinkedHashMap<>(downloads).entrySet().iterator();
                    }
                    return new java.util.Iterator<Entry<String, IDownload>>() {
                        private Map.Entry<String, Task> last;

                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public Entry<String, IDownload> next() {
                            last = it.next();
                            // Immutable entries, so setValue throws and the view can only be read
                            // or have entries removed.
                            return new java.util.AbstractMap.SimpleImmutableEntry<String, IDownload>(last.getKey(), last.getValue());
                        }

                        @Override
                        public void remove() {
                            synchronized (AGDownloadManager.this) {
                                // Removes the key from the live map without cancelling, so a
                                // running download goes on to completion; if the key now maps to a
                                // newer task, that task is the one forgotten.
                                downloads.remove(last.getKey());
                            }
                        }
                    };
                }

                @Override
                public int size() {
                    // Reads the live map, so it can differ from the number of entries a snapshot
                    // iterator yields.
                    synchronized (AGDownloadManager.this) {
                        return downloads.size();
                    }
                }
            };
        }
    }
}
