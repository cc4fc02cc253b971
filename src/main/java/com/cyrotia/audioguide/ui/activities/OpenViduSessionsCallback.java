/*
 * Decides whether an incoming call can still be joined, using the server's list of open sessions.
 * onResponse reads that list on the HTTP callback's thread. It then moves to the activity's main
 * thread to close the call dialog and either start ChatSessionActivity or show a toast. onFailure
 * closes the dialog and reports a generic error. The activity is reached through
 * holder.this$1.this$0, and the ids given to the constructor are carried into the call screen's
 * extras.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

import http.HttpCallback;
import http.HttpResponse2;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of GET /openvidu/api/sessions for an incoming call: when the caller's session is still
 * open the call screen joins it, otherwise the user is told the call has ended. The call dialog
 * is closed either way.
 */
public class OpenViduSessionsCallback implements HttpCallback {

    public final AGActionBarActivity.CallHandler.ServerRequestHolder holder;
    public final DialogInterface dialog;
    public final String sessionId;
    public final String roomName;
    public final String userId;

    public OpenViduSessionsCallback(AGActionBarActivity.CallHandler.ServerRequestHolder holder, DialogInterface dialog,
                                    String sessionId, String roomName, String userId) {
        this.holder = holder;
        this.dialog = dialog;
        this.sessionId = sessionId;
        this.roomName = roomName;
        this.userId = userId;
    }

    @Override
    public void onResponse(HttpResponse2 response) throws IOException {
        // This stays false when the body fails to parse, lacks "content" or holds no matching
        // entry, so the user sees the end-of-session toast rather than an error.
        boolean open = false;
        try {
            JSONObject json = new JSONObject(response.body.string());
            JSONArray sessions = json.optJSONArray("content");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject s = sessions.getJSONObject(i);
                // Each entry is matched by its "sessionId", falling back to "id" when that key is
                // absent: for {"id":"abc"} and sessionId "abc" the match succeeds. A null
                // sessionId throws here, is caught and counts as a closed session.
                if (sessionId.equals(s.optString("sessionId", s.optString("id")))) {
                    open = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("OpenViduSessionsCallback", "Exception!!!", e);
        }
        final boolean sessionOpen = open;
        final AGActionBarActivity activity = holder.this$1.this$0;
        activity.runOnUiThread(() -> {
            dialog.dismiss();
            if (sessionOpen) {
                Intent intent = new Intent(activity, ChatSessionActivity.class);
                intent.putExtra("sessionId", sessionId);
                // roomName goes out under the key "roomId".
                intent.putExtra("roomId", roomName);
                intent.putExtra("userId", userId);
                activity.startActivity(intent);
            } else {
                AGActionBarActivity.showToast(activity.getString(R.string.end_of_session));
            }
        });
    }

    @Override
    public void onFailure(IOException e) {
        Log.e("OpenViduSessionsCallback", "Exception!!!", e);
        final Context context = holder.this$1.this$0;
        holder.this$1.this$0.runOnUiThread(() -> {
            dialog.dismiss();
            AGActionBarActivity.showToast(context.getString(R.string.something_went_wrong));
        });
    }
}
