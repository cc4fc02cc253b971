/*
 * Downloads one encrypted chat image on a HandlerThread, decrypts it with the room's key pair and
 * displays it. run fetches the media for mediaId with the stored bearer token and saves the
 * ciphertext to a temporary file in the chat directory. It then opens the sealed box, writes the
 * plain bytes to filePath, loads that file as a Drawable and posts it to the ImageView on the UI
 * thread. The network, file and crypto steps share one try, so any failure just leaves the image
 * unset, and the thread is ended on every path.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.HandlerThread;
import android.util.Base64;
import android.widget.ImageView;

import com.goterl.lazysodium.interfaces.Box;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

import files.FileStorage;
import logging.Logger2;
import app.settings.AppPreferences;

public final class ImageDownloadRunnable implements Runnable {
    public final HandlerThread handlerThread;
    public final String filePath;
    public final Activity activity;
    public final ImageView imageView;
    public final String mediaId;
    public final String publicKey;
    public final String secretKey;

    public ImageDownloadRunnable(HandlerThread handlerThread, String filePath, Activity activity, ImageView imageView, String mediaId, String publicKey, String secretKey) {
        this.handlerThread = handlerThread;
        this.filePath = filePath;
        this.activity = activity;
        this.imageView = imageView;
        this.mediaId = mediaId;
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }

    @Override
    public final void run() {
        Drawable drawable = null;
        // Without both keys nothing is downloaded; drawable stays null and only the thread quit
        // below runs.
        if (publicKey != null && secretKey != null) {
            Box.Native sodium = AGApplication.lazySodium;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            File file = null;
            try {
                String fileName;
                int lastIndexOf = filePath.lastIndexOf("/");
                // For example, "chat/img.jpg" gives "img.jpg", while a slash only at index 0, as
                // in "/img.jpg", keeps the whole string.
                if (lastIndexOf > 0) {
                    fileName = filePath.substring(lastIndexOf + 1);
                } else {
                    fileName = filePath;
                }
                // When a chat profile id is set, it is appended to the media path as one more
                // segment.
                connection = (HttpURLConnection) (AppPreferences.instance.getChatProfileId() != null
                        ? new URL("https://chat-backend.example/rest/chat/media/" + mediaId + "/"
                        + AppPreferences.instance.getChatProfileId())
                        : new URL("https://chat-backend.example/rest/chat/media/" + mediaId))
                        .openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Authorization", "Bearer " + HotelInfoPreferences.getToken());
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Connection", "keep-alive");
                // An error status makes getInputStream throw, which the catch logs, leaving
                // drawable null.
                inputStream = connection.getInputStream();
                if (inputStream != null) {
                    // The media arrives as a sealed box; open it with the key pair and write the plain image to filePath.
                    file = FileStorage.saveToFile(inputStream, ChatHistoryActivity.CHAT_DIRECTORY, "ciphered_" + fileName);
                    byte[] cipher = FileUtils.readFileToByteArray(file);
                    byte[] publicKeyBytes = Base64.decode(publicKey, 2);
                    byte[] secretKeyBytes = Base64.decode(secretKey, 2);
                    // The plain buffer is 48 bytes shorter than the ciphertext; for example, a
                    // 1048-byte download gives a 1000-byte image.
                    byte[] message = new byte[cipher.length - 48];
                    long cipherLength = cipher.length;
                    // A failed open throws AssertionError, which the Exception | Error catch logs,
                    // so nothing is written to filePath.
                    Assert.assertTrue(sodium.cryptoBoxSealOpen(message, cipher, cipherLength, publicKeyBytes, secretKeyBytes));
                    try (FileOutputStream stream = new FileOutputStream(filePath)) {
                        stream.write(message);
                    }
                    // createFromPath yields null for a file it cannot decode, and then the view is
                    // left unchanged.
                    drawable = Drawable.createFromPath(filePath);
                }
            } catch (Exception | Error e) {
                Logger2.error("ImageDownloader", "Exception!!!", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger2.error("ImageDownloader", "On close stream", e);
                    }
                }
                // The ciphered copy is removed whatever happened, after the connection and stream
                // are closed.
                if (file != null) {
                    file.delete();
                }
            }
        }
        if (drawable != null) {
            if (activity != null && imageView != null) {
                Drawable loaded = drawable;
                // The view is only touched on the UI thread; the effectively final copy lets the
                // lambda capture the result.
                activity.runOnUiThread(() -> {
                    try {
                        imageView.setImageDrawable(loaded);
                    } catch (Exception e) {
                        Logger2.error("ImageDownloader", "Exception!!!", e);
                    }
                });
            }
        }
        // Using quit rather than quitSafely drops any messages still queued on this thread.
        handlerThread.quit();
    }
}
