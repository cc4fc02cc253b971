/*
 * Opens the chat session screen once the requested permissions are granted. It forwards the user,
 * the chat partner, an optional room and an optional audio-only flag as intent extras.
 */
package app.callbacks;

import android.content.Intent;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

public class ChatLaunchPermissionListener extends PermissionRequestListener {
    private final AGActionBarActivity activity;
    private final String userId;
    private final String chatUserId;
    private final String roomId;
    private final Boolean audioOnly;

    public ChatLaunchPermissionListener(AGActionBarActivity activity, String userId, String chatUserId, String roomId, Boolean audioOnly) {
        this.activity = activity;
        this.userId = userId;
        this.chatUserId = chatUserId;
        this.roomId = roomId;
        this.audioOnly = audioOnly;
    }

    @Override
    public void onPermissionsGranted() {
        // The base class handling runs before the new activity is started.
        super.onPermissionsGranted();
        Intent intent = new Intent(this.activity, ChatSessionActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("chatUserId", this.chatUserId);
        // roomId and audioOnly are optional: when null, the extra is left out entirely, so the
        // receiving activity finds no key rather than a null or false value.
        if (this.roomId != null) {
            intent.putExtra("roomId", this.roomId);
        }
        if (this.audioOnly != null) {
            intent.putExtra("isOnlyAudio", this.audioOnly);
        }
        activity.startActivity(intent);
    }
}
