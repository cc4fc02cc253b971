/*
 * Downloads one encrypted chat media item on its own HandlerThread, decrypts it with the supplied
 * keys and writes it to the target path, then hands control back to the UI thread. A failure at
 * any step is logged and reported through a ChatTaskRunnable, which shows a toast and hides the
 * progress bar. If nothing threw, onFileDownloaded is posted with the view state captured at
 * construction. The finally block releases the temporary file, the connection and the stream and
 * quits the thread, so each instance runs once on a thread it owns.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.os.HandlerThread;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import app.imageloader.BitmapDecoder;
import app.settings.AppPreferences;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger2;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

public final class DownloadMediaRunnable implements Runnable
{
    public final CustomHolderMessagesActivity activity;
    public final String path;
    public final String mediaId;
    public final String key;
    public final String nonce;
    public final Activity parentActivity;
    public final ProgressBar progress;
    public final String messageId;
    public final View view;
    public final HandlerThread thread;

    @Override
    public final void run() {
        boolean failed = false;
        HttpURLConnection httpURLConnection = null;
        File saveStreamToFile = null;
        InputStream content = null;
        try {
            // The last path segment names the temporary file, so /chat/abc.jpg gives abc.jpg. If
            // the only slash is at index 0, the whole path is used.
            final int lastIndexOf = this.path.lastIndexOf("/");
            final String substring;
            if (lastIndexOf > 0) {
                substring = this.path.substring(lastIndexOf + 1);
            }
            else {
                substring = this.path;
            }
            URL url2;
            // When a chat profile id exists, the URL gets it as an extra segment after the media
            // id.
            if (AppPreferences.instance.getChatProfileId() != null) {
                url2 = new URL("https://backend.example/rest/chat/media/" + this.mediaId + "/" + AppPreferences.instance.getChatProfileId());
            }
            else {
                url2 = new URL("https://backend.example/rest/chat/media/" + this.mediaId);
            }
            httpURLConnection = (HttpURLConnection)url2.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The bearer token is read from HotelInfoPreferences each time a request is built.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + HotelInfoPreferences.getToken());
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("Connection", "keep-alive");
            content = httpURLConnection.getInputStream();
            if (content != null) {
                // The ciphertext is first buffered to a temporary file in the chat directory, with
                // an underscore after the segment name, and then read fully into memory.
                saveStreamToFile = BitmapDecoder.saveStreamToFile(content, ChatHistoryActivity.CHAT_DIRECTORY, substring + "_");
                if (saveStreamToFile != null) {
                    // The download is a sealed box; open it and write the plain bytes to the target path.
                    final byte[] byteArray = FileUtils.readFileToByteArray(saveStreamToFile);
                    // Flag 2 is Base64.NO_WRAP.
                    final byte[] decode = Base64.decode(this.key, 2);
                    final byte[] decode2 = Base64.decode(this.nonce, 2);
                    // A sealed box adds 48 bytes (a 32-byte ephemeral public key and a 16-byte
                    // tag). A 1048-byte download therefore yields 1000 plain bytes. A download
                    // shorter than 48 bytes gives a negative size, which throws and goes to the
                    // failure path.
                    final byte[] array = new byte[byteArray.length - 48];
                    // If the box cannot be opened, assertTrue throws an AssertionError. The Error
                    // branch below catches it, so the target file is never written.
                    Assert.assertTrue(AGActionBarActivity.lazySodium.cryptoBoxSealOpen(array, byteArray, byteArray.length, decode, decode2));
                    try (FileOutputStream fileOutputStream = new FileOutputStream(this.path)) {
                        fileOutputStream.write(array);
                    }
                }
            }
        }
        catch (Exception | Error e) {
            Logger2.error("CustomHolderMessagesActivity", "Exception!!!", e);
            failed = true;
            this.parentActivity.runOnUiThread(new ChatTaskRunnable(this.activity, this.progress, 0));
        }
        finally {
            // The temporary ciphertext file is removed on every path, while the decrypted file at
            // path is kept.
            if (saveStreamToFile != null) {
                saveStreamToFile.delete();
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (content != null) {
                try {
                    content.close();
                }
                catch (IOException ex) {
                    Logger2.error("CustomHolderMessagesActivity", "On close stream", (Throwable)ex);
                }
            }
            // This runs whenever nothing threw, which includes a null stream where no file was
            // written.
            if (!failed) {
                this.parentActivity.runOnUiThread(() -> CustomHolderMessagesActivity.onFileDownloaded(this.activity, this.progress, this.messageId, this.parentActivity, this.path, this.view, this.mediaId));
            }
            // quitSafely lets messages already queued on this thread run before its looper stops.
            this.thread.quitSafely();
        }
    }

    public DownloadMediaRunnable(CustomHolderMessagesActivity activity, String path, String mediaId, String key, String nonce,
            Activity parentActivity, ProgressBar progress, String messageId, View view, HandlerThread thread) {
        this.activity = activity;
        this.path = path;
        this.mediaId = mediaId;
        this.key = key;
        this.nonce = nonce;
        this.parentActivity = parentActivity;
        this.progress = progress;
        this.messageId = messageId;
        this.view = view;
        this.thread = thread;
    }
}
