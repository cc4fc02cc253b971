/*
 * Handles the camera result for a chat photo. When the result is OK and a capture name is set, it
 * builds the expected file path and posts a LoadImagePathRunnable to a new HandlerThread, passing
 * the thread along with the activity, path and name.
 */
package results;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.LoadImagePathRunnable;

import java.io.File;

/**
 * Result of the camera for a chat photo: the picture the camera wrote to
 * CHAT_DIRECTORY/<currentRandomString>-original.jpg is scaled, stored and sent on a background
 * thread.
 */
public class ImageCaptureResultCallback implements ActivityResultCallback<ActivityResult> {

    public final CustomHolderMessagesActivity activity;
    /**
     * Used here only to give the background thread a distinct name.
     */
    public final int requestKind;

    public ImageCaptureResultCallback(CustomHolderMessagesActivity activity, int requestKind) {
        this.activity = activity;
        this.requestKind = requestKind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Static name of the photo being taken; without it the file path cannot be built, so the
        // result is dropped.
        String name = CustomHolderMessagesActivity.currentRandomString;
        if (result.getResultCode() != Activity.RESULT_OK || name == null) {
            return;
        }
        // For the name abc the path is CHAT_DIRECTORY/abc-original.jpg.
        String path = ChatHistoryActivity.CHAT_DIRECTORY + File.separator + name + "-original.jpg";
        HandlerThread thread = new HandlerThread(name + "_imageCapture" + requestKind);
        thread.start();
        new Handler(thread.getLooper()).post(new LoadImagePathRunnable(activity, path, thread, name));
    }
}
