/*
 * Reads a response body as UTF-8 text into taskOb.extra, and returns false if reading fails.
 */
package app.objects;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextResponseHandler extends SyncJob {

    @Override
    public final boolean parseResponse(SyncTask taskOb, InputStream inputStream) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
            StringBuffer stringBuffer = new StringBuffer();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Line breaks are dropped, so a body "a\nb" is stored as "ab".
                stringBuffer.append(readLine);
            }
            taskOb.extra = stringBuffer.toString();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // extra is assigned only after the whole body has been read, so on failure it keeps
            // its earlier value.
            return false;
        }
    }

    public TextResponseHandler(Handler handler, int i) {
        super(handler, i);
    }
}
