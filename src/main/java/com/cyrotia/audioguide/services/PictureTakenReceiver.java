package com.cyrotia.audioguide.services;

import android.content.Context;
import android.net.Uri;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;

import java.io.File;

/**
 * Puts a photo that was just taken (a new MediaStore image) into the travel log as a photo entry.
 */
public class PictureTakenReceiver {

    public void processPicture(Context context, Uri uri) {
        File file = VideoTakenReceiver.localFile(context, uri, ".jpg");
        if (file == null) {
            return;
        }
        Comment comment = new Comment();
        comment.setFileName(file.getAbsolutePath());
        comment.setMimeType(Comment.CommentMimeType.PHOTO);
        comment.setDate(System.currentTimeMillis());
        Comment saved = UserDb.getInstance(context).saveComment(comment);
        if (saved != null) {
            AppData.getInstance().setJustMadeComment(saved);
        }
    }
}
