/*
 * Writes six files into a temporary folder and reads them the way a report gathers error logs. The
 * filter selects files by name, each file is parsed into an ErrorReport, entries lacking a message
 * or a timestamp are dropped, and the rest are sorted with ErrorReportComparator. The toString of
 * a report gives the JSON that is sent.
 */
package crashlog;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The saved error logs that go out in a report: which files, and in which order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own Application class is not part of these jobs
public class ErrorReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String name, String text) throws IOException {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void errorLogsAreReadAndSortedNewestFirst() throws Exception {
        write("error_log_1.json", "{\"error_message\":\"old\",\"timestamp\":100}");
        write("error_log_2.json", "{\"error_message\":\"new\",\"timestamp\":300}");
        write("error_log_3.json", "{\"error_message\":\"middle\",\"timestamp\":200}");
        write("error_log_4.json", "not json");
        write("error_log_x.json", "{\"error_message\":\"wrong name\",\"timestamp\":999}");
        write("anr_log_5.json", "{\"error_message\":\"anr\",\"timestamp\":999}");

        // Four names pass: the numbered error logs, including the one that is not JSON. The files
        // error_log_x and anr_log_5 are refused, since either would otherwise sort first with
        // timestamp 999.
        File[] files = tmp.getRoot().listFiles(ErrorLogFilter.INSTANCE);
        assertEquals(4, files.length);
        List<ErrorReport> reports = new ArrayList<>();
        for (File f : files) {
            ErrorReport r = new ErrorReport(f);
            // A file that fails to parse does not throw; it leaves message or timestamp null. So
            // error_log_4 is skipped here and three reports remain.
            if (r.message != null && r.timestamp != null) {
                reports.add(r);
            }
        }
        // Sorting is by timestamp, largest first: 300, then 200, then 100.
        reports.sort(ErrorReportComparator.INSTANCE);
        assertEquals(3, reports.size());
        assertEquals("new", reports.get(0).message);
        assertEquals("middle", reports.get(1).message);
        assertEquals("old", reports.get(2).message);
        // toString yields JSON with the keys that were read, error_message and timestamp, so the
        // report goes out in the same shape.
        JSONObject sent = new JSONObject(reports.get(0).toString());
        assertEquals("new", sent.getString("error_message"));
        assertEquals(300L, sent.getLong("timestamp"));
    }
}
