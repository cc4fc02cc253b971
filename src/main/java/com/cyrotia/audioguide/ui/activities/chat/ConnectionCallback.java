/*
 * First step of joining an OpenVidu call: once its request answers, it posts an empty JSON object
 * to the session's connection endpoint and hands that reply to SessionTokenCallback. The content
 * of the first reply is not read, and a failure logs and calls postErrorToMainThread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.util.Log;

import http.HttpCallback;
import http.HttpMediaType;
import http.HttpRequestBody;
import http.HttpResponse2;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ConnectionCallback implements HttpCallback {
  public final ChatSessionActivity activity;
  public final String sessionId;

  @Override
  public final void onResponse(@NotNull HttpResponse2 response) throws IOException {
    HttpMediaType JSON = HttpMediaType.parse("application/json; charset=utf-8");
    String initPayload = "{}";

    HttpRequestBody requestBody = HttpRequestBody.create(JSON, initPayload);

    // For sessionId "abc" the path is /openvidu/api/sessions/abc/connection.
    activity.openViduSession.sendRequest(
        "/openvidu/api/sessions/" + sessionId + "/connection",
        "POST",
        requestBody,
        new SessionTokenCallback(this)
    );
  }

  public ConnectionCallback(ChatSessionActivity activity, String sessionId) {
    this.activity = activity;
    this.sessionId = sessionId;
  }

  @Override
  public final void onFailure(@NotNull IOException e) {
    Log.e("ChatSessionActivity", "Exception!!!", e);
    ChatSessionActivity.postErrorToMainThread(this.activity);
  }
}
