/*
 * Second step of joining a call: reads the token from the connection reply, then builds the local
 * side of the call. This is a PeerSession on the activity and a LocalPeer with an audio track and
 * a camera video track shown on the local view, after which it starts a ChatSessionActivity2 for
 * the session. An unreadable body, a JSON reply without "token" or a request failure calls
 * postErrorToMainThread instead.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Build;
import android.util.Log;

import http.HttpCallback;
import http.HttpResponse2;
import app.call.webrtc.ChatSessionActivity2;
import app.call.webrtc.LocalPeer;
import app.call.webrtc.PeerSession;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

public final class SessionTokenCallback implements HttpCallback {
  public final ConnectionCallback connectionHandler;

  @Override
  public final void onResponse(@NotNull HttpResponse2 response) {
    String token = null;

    String responseString = null;
    // If the body cannot be read, responseString stays null, the JSONObject constructor below
    // throws, and token stays null.
    try {
      responseString = response.body.string();
    } catch (Exception e) {
      Log.e("ChatSessionActivity", "Exception!!!", e);
    }

    Log.d("ChatSessionActivity", "responseString2: " + responseString);

    try {
      JSONObject jsonResponse = new JSONObject(responseString);
      // getString throws JSONException when the key is missing, which leaves token null.
      token = jsonResponse.getString("token");
    } catch (Exception e) {
      Log.e("ChatSessionActivity", "Exception!!!", e);
    }


    if (token != null) {
      ConnectionCallback callback = this.connectionHandler;
      ChatSessionActivity activity = callback.activity;
      String sessionId = callback.sessionId;

      Objects.requireNonNull(activity);


      activity.callSession = new PeerSession(sessionId, token, activity);
      LocalPeer localPeer = new LocalPeer(activity.userId, activity.callSession, activity.getApplicationContext(), activity.localView);
      // A fresh EGL context backs the SurfaceTextureHelper of the capture thread.
      EglBase.Context eglBaseContext = org.webrtc.EglBase.create().getEglBaseContext();
      PeerConnectionFactory factory = localPeer.session.factory;
      // Track ids are fixed: "101" for audio here and "100" for video below.
      localPeer.audioTrack = factory.createAudioTrack("101", factory.createAudioSource(new MediaConstraints()));
      localPeer.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
      // SDK levels above 21 use Camera2; otherwise Camera1 is used with captureToTexture off.
      CameraEnumerator enumerator = (CameraEnumerator) (Build.VERSION.SDK_INT > 21 ? new Camera2Enumerator(localPeer.context) : (CameraEnumerator) (new Camera1Enumerator(false)));

      // prefer a front-facing camera, otherwise take the first other camera that opens
      String[] deviceNames = enumerator.getDeviceNames();
      CameraVideoCapturer capturer = null;

      // Each attempt overwrites localPeer.cameraCapturer, even with null, so it ends up holding
      // the last capturer tried.
      for (String name : deviceNames) {
        if (enumerator.isFrontFacing(name)) {
          CameraVideoCapturer videoCapturer = enumerator.createCapturer(name, null);
          localPeer.cameraCapturer = videoCapturer;
          if (videoCapturer != null) {
            capturer = videoCapturer;
            break;
          }
        }
      }

      if (capturer == null) {
        for (String name : deviceNames) {
          if (!enumerator.isFrontFacing(name)) {
            CameraVideoCapturer videoCapturer = enumerator.createCapturer(name, null);
            localPeer.cameraCapturer = videoCapturer;
            if (videoCapturer != null) {
              capturer = videoCapturer;
              break;
            }
          }
        }
      }

      VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
      capturer.initialize(localPeer.surfaceTextureHelper, localPeer.context, videoSource.getCapturerObserver());

      // Capture is requested at 480 by 640 and 30 frames per second.
      capturer.startCapture(480, 640, 30);

      localPeer.videoTrack = factory.createVideoTrack("100", videoSource);
      // localRenderer receives every frame of the video track.
      localPeer.videoTrack.addSink(localPeer.localRenderer);


      // The room is started with execute() and kept on the session.
      ChatSessionActivity2 room = new ChatSessionActivity2(activity.callSession, activity.openViduUrl, activity);
      room.execute();
      activity.callSession.room = room;

    } else {
      ChatSessionActivity.postErrorToMainThread(this.connectionHandler.activity);
    }


  }

  public SessionTokenCallback(ConnectionCallback connectionHandler) {
    this.connectionHandler = connectionHandler;
  }

  @Override
  public final void onFailure(@NotNull IOException e) {
    Log.e("ChatSessionActivity", "Exception!!!", e);
    ChatSessionActivity.postErrorToMainThread(this.connectionHandler.activity);
  }
}
