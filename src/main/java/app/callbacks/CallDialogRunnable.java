/*
 * Shows the incoming-call prompt: a two-button dialog naming the caller. Its join button starts
 * the session lookup in CallDialogOkListener and its cancel button only dismisses. The fields are
 * passed unchanged to that listener.
 */
package app.callbacks;

import android.content.Context;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.dialog.AlertDialogBuilder;
import app.openvidu.OpenViduClient;

public class CallDialogRunnable implements Runnable{
    private final AGActionBarActivity.CallHandler.ServerRequestHolder activity;
    private final String callerName;
    private final OpenViduClient callService;
    private final String sessionId;
    private final String roomName;
    private final String userId;

    public CallDialogRunnable(AGActionBarActivity.CallHandler.ServerRequestHolder activity, String callerName, OpenViduClient callService, String sessionId, String roomName, String userId) {
        this.activity = activity;
        this.callerName = callerName;
        this.callService = callService;
        this.sessionId = sessionId;
        this.roomName = roomName;
        this.userId = userId;
    }

    @Override
    public void run() {
        // The context is the outer activity, reached through the holder's this$1.this$0 chain; it
        // supplies the strings and is the context the dialog is built on.
        Context context = activity.this$1.this$0;
        // Creates and shows a dialog, so run this on the main thread; a caller name of "Desk"
        // gives the message "Desk " followed by the call_you text.
        AlertDialogBuilder.instance.buildWithTwoButtons(context, context.getString(R.string.call_dialog_title),
                callerName + " " + context.getString(R.string.call_you),
                context.getString(R.string.join),
                context.getString(R.string.cancel),
                new CallDialogOkListener(activity, callService, sessionId, roomName, userId), ConstantDialogClickListener.DISMISS_LISTENER,
                R.layout.alert_dialog).show();
    }
}
