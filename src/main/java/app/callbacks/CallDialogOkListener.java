/*
 * Handles the confirm button of the incoming-call dialog by asking the OpenVidu server for its
 * session list. The reply goes to OpenViduSessionsCallback together with the dialog and the
 * session, room and user ids captured here at construction.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.OpenViduSessionsCallback;

import app.openvidu.OpenViduClient;

import logging.Logger2;

public class CallDialogOkListener implements DialogInterface.OnClickListener {

    private final AGActionBarActivity.CallHandler.ServerRequestHolder activity;
    private final OpenViduClient callService;
    private final String sessionId;
    private final String roomName;
    private final String userId;

    public CallDialogOkListener(AGActionBarActivity.CallHandler.ServerRequestHolder activity, OpenViduClient callService, String sessionId, String roomName, String userId) {
        this.activity = activity;
        this.callService = callService;
        this.sessionId = sessionId;
        this.roomName = roomName;
        this.userId = userId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // A plain GET with no body; the dialog is not dismissed here but handed on to the
            // callback.
            callService.sendRequest("/openvidu/api/sessions", "GET", null, new OpenViduSessionsCallback(activity, dialog, sessionId, roomName, userId));
        } catch (Exception e) {
            Logger2.error("AGActionBarActivity", "Exception", e);
        }
    }
}
