/*
 * Handles the result of creating an SDP answer for a remote peer. On success it applies the answer
 * as the local description of that peer's connection and, only once that succeeds, sends it
 * through the session's room together with sessionId. Failures to create or apply the answer are
 * only logged.
 */
package app.call.webrtc;

import android.util.Log;

import org.webrtc.SessionDescription;

import sdp.BaseSdpObserver;

/**
 * Создаёт SDP-ответ при подписке, ставит его локальным описанием и отправляет через room
 */
public final class AnswerCreateObserver extends BaseSdpObserver {

    public final PeerSession owner;

    public final RemotePeer peerHandler;

    /**
     * Identifier passed along with the answer in sendAnswer.
     */
    public final String sessionId;

    @Override
    public final void onCreateSuccess(final SessionDescription sessionDescription) {
        super.onCreateSuccess(sessionDescription);

        Log.i("createAnswer SUCCESS",sessionDescription.toString());

        peerHandler.peerConnection.setLocalDescription(new BaseSdpObserver("createAnswerSubscribing_setLocalDescription") {
            @Override
            public final void onSetSuccess() {
                // Sending only after the local description is set means an answer that failed to
                // apply is never sent.
                owner.room.sendAnswer(sessionDescription, peerHandler, sessionId);
            }

            @Override
            public final void onSetFailure(final String s) {
                Log.e("setRemoteDescription ER",s);
            }
        }, sessionDescription);
    }

    @Override
    public final void onCreateFailure(final String s) {
        Log.e("createAnswer ERROR",s);
    }

    public AnswerCreateObserver(PeerSession activity, RemotePeer observer, String remoteIdVal) {
        super("createAnswerSubscribing");

        owner = activity;
        peerHandler = observer;
        sessionId = remoteIdVal;
    }

}
