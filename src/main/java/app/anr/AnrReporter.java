/*
 * Uploads pending ANR report files in one batch and deletes them once the server confirms. The
 * work runs only when FensaTix has not shielded this class and FeatureFlags is not disabled. It
 * lists matching files from the AnrFiles directory, wraps each as an AnrReportFile, keeps the
 * uploadable ones, sorts them with ReportComparator and puts at most MAX_REPORT_COUNT into a JSON
 * array. AnrFiles.sendReports sends the array under the name anr_reports, and the response
 * callback removes the report files.
 */
package app.anr;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import collections.CollectionUtils;
import core.ProgressAsyncTask;

import config.FeatureFlags;

import app.fensatix.FensaTix;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import range.RangeUtils;

import app.log.AnrFiles;
import app.log.AnrLogFilter;
import app.log.AnrReportFile;

public final class AnrReporter {
    /**
     * Upper bound on how many reports go into one batch.
     */
    private static final int MAX_REPORT_COUNT = 5;
    
    public static final AtomicBoolean uploading = new AtomicBoolean(false);

    public static final void uploadAnrReports() {
        // When FensaTix has marked this class, the whole upload is skipped.
        if (!FensaTix.isShielded(AnrReporter.class)) {
            try {
                if (!FeatureFlags.isDisabled()) {
                    File directory = AnrFiles.getDirectory();
                    // Both a null directory and a null from listFiles end in an empty array. The
                    // loops below then run zero times, and an empty JSON array is still passed to
                    // sendReports.
                    File[] logs = (directory != null ? directory.listFiles(AnrLogFilter.INSTANCE) : (File[]) null);
                    File[] files;
                    if (logs != null) {
                        files = logs;
                    } else {
                        files = new File[0];
                    }
                    // Presized to the file count, since each file becomes exactly one
                    // AnrReportFile.
                    Collection logReports = new ArrayList(files.length);
                    for (File file : files) {
                        logReports.add(AnrReportFile.Factory.create(file));
                    }
                    Collection reports = new ArrayList();
                    Iterator it = logReports.iterator();
                    while (it.hasNext()) {
                        AnrReportFile anrReportFile = (AnrReportFile) it.next();
                        // Files that are not uploadable stay on disk. They are left out of both
                        // the batch and the later deletion.
                        if (anrReportFile.isUploadable()) {
                            reports.add(anrReportFile);
                        }
                    }
                    // The sort order decides which reports fit in the capped batch, because only
                    // the first entries of sortedReports are sent.
                    List sortedReports = CollectionUtils.sorted(reports, ReportComparator.instance);

                    JSONArray reportsToUpload = new JSONArray();
                    // With 8 uploadable reports min gives 5; with 3 it gives 3.
                    Iterator indices = RangeUtils.range(0, Math.min(sortedReports.size(), MAX_REPORT_COUNT)).iterator();
                    while (indices.hasNext()) {
                        int i = ((ProgressAsyncTask) indices).nextIndex();
                        reportsToUpload.put(sortedReports.get(i));
                    }

                    // The callback reads sortedReports, so that local must stay effectively final
                    // and unchanged after this point.
                    AnrFiles.sendReports("anr_reports", reportsToUpload, new GraphRequest.Callback() {
                        @Override
                        public final void onCompleted(@NotNull GraphResponse response) {
                            try {
                                // Deletion needs both no transport error and a JSON body whose
                                // success key is true. A missing or non-boolean key throws
                                // JSONException, which is caught, so the files stay on disk for
                                // the next call.
                                if (response.getError() == null) {
                                    JSONObject json = response.getJSONObject();
                                    if (json != null && json.getBoolean("success")) {
                                        Iterator it = sortedReports.iterator();
                                        while (it.hasNext()) {
                                            ((AnrReportFile) it.next()).delete();
                                        }
                                    }
                                }
                            } catch (JSONException e) {}
                        }
                    });
                }
            } catch (Throwable th) {
                // Any failure goes to FensaTix instead of propagating to the caller.
                FensaTix.report(th, AnrReporter.class);
            }
        }
    }
}
