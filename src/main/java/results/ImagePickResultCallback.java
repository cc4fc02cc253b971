/*
 * Handles the image picker result for a chat photo. When the result is OK and carries a content
 * Uri, it makes a new name and posts a LoadImageUriRunnable with the activity, Uri, thread and
 * name to a new HandlerThread.
 */
package results;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.LoadImageUriRunnable;

import java.util.UUID;

/**
 * Result of the image picker for a chat photo: the picked image is scaled, stored under a new id
 * and sent on a background thread.
 */
public class ImagePickResultCallback implements ActivityResultCallback<ActivityResult> {

    public final CustomHolderMessagesActivity activity;
    public final int requestKind;

    public ImagePickResultCallback(CustomHolderMessagesActivity activity, int requestKind) {
        this.activity = activity;
        this.requestKind = requestKind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled picker, or one that returns no Intent, ends here without work.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        Uri uri = result.getData().getData();
        if (uri == null) {
            return;
        }
        // A random UUID followed directly by the current time in milliseconds, with no separator;
        // it names both the stored image and the thread.
        String name = UUID.randomUUID().toString() + System.currentTimeMillis();
        // One thread per picked image; the runnable receives it together with its looper's work.
        HandlerThread thread = new HandlerThread(name + "_imagePick" + requestKind);
        thread.start();
        new Handler(thread.getLooper()).post(new LoadImageUriRunnable(activity, uri, thread, name));
    }
}
