/*
 * Turns a just-recorded video into a travel-log video entry. processVideo gets a local file from
 * localFile, builds a video comment stamped with the current time, saves it through UserDb and,
 * when the save returns a comment, marks it as the just-made comment in AppData.
 * PictureTakenReceiver calls localFile the same way, with ".jpg".
 */
package com.cyrotia.audioguide.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a video that was just recorded into the travel log as a video entry (UserDb compresses it
 * afterwards).
 */
public class VideoTakenReceiver {

    /**
     * Uses the application context, so no screen has to be passed in.
     */
    public void onVideoTaken(Uri uri) {
        processVideo(AGApplication.appContext, uri);
    }

    public void processVideo(Context context, Uri uri) {
        File file = localFile(context, uri, ".mp4");
        // Null means the uri could be neither resolved nor copied, so nothing is saved.
        if (file == null) {
            return;
        }
        Comment comment = new Comment();
        comment.setFileName(file.getAbsolutePath());
        comment.setMimeType(Comment.CommentMimeType.VIDEO);
        comment.setDate(System.currentTimeMillis());
        Comment saved = UserDb.getInstance(context).saveComment(comment);
        if (saved != null) {
            AppData.getInstance().setJustMadeComment(saved);
        }
    }

    /**
     * The file behind uri: its own path when the provider tells it, otherwise a copy in the cache
     * folder. Null when it cannot be read.
     */
    static File localFile(Context context, Uri uri, String extension) {
        try {
            String path = ChatHistoryActivity.getPathFromUri(context, uri);
            // The provider's path is used only if that file exists; otherwise the content is
            // copied.
            if (path != null && new File(path).exists()) {
                return new File(path);
            }
            // The millisecond time names each copy, e.g. taken_1700.mp4.
            File copy = new File(context.getCacheDir(), "taken_" + System.currentTimeMillis() + extension);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                if (in == null) {
                    return null;
                }
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return copy;
        } catch (Exception e) {
            Log.e("VideoTakenReceiver", "Exception!!!", e);
            return null;
        }
    }
}
