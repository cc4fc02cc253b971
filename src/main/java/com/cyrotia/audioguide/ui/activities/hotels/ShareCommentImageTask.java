/*
 * Renders a user comment as an image and opens the system share sheet with it, on a thread of its
 * own. The comment is loaded by id, turned into a bitmap and written as JPEG into a new MediaStore
 * image entry. That entry's URI is then sent in an ACTION_SEND chooser. Any failure is logged and
 * shown as a toast, and in every case the stream is closed and the given layout is hidden on the
 * UI thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public final class ShareCommentImageTask extends Thread {
    public final SlideShowCommentActivity activity;

    public final String commentId;

    public final RelativeLayout layout;

    public ShareCommentImageTask(SlideShowCommentActivity activity, String commentId, RelativeLayout layout) {
        this.activity = activity;
        this.commentId = commentId;
        this.layout = layout;
    }

    @Override
    public final void run() {
        OutputStream os = null;
        try {
            PoiItem comment = UserDb.getCommentAsAGPoiById(commentId);
            // A missing comment throws here, so it ends in the catch block's toast rather than in
            // a later failure.
            Objects.requireNonNull(comment);
            Bitmap bitmap = HotelInfoInformationActivity.drawableToBitmap(AppData.getInstance().getDrawableForUserComments(comment, true));
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "shared_image_" + BitmapDecoder.uniqueId());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            os = activity.getContentResolver().openOutputStream(uri);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_image_title));
            // The read grant lets the app picked in the chooser open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with_others)));
        } catch (Exception e) {
            Logger2.error("SlideShowCommentActivity", "Exception!!!", e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AGActionBarActivity.showToast(activity.getString(R.string.something_went_wrong));
                }
            });
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            // UI work is posted with runOnUiThread because this runs on a worker thread. The
            // layout is hidden after success and failure alike.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

}
