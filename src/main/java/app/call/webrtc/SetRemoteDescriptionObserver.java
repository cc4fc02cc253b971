/*
 * Continues the receive flow once a remote offer has been applied to a remote peer's connection:
 * on success it asks that connection for an answer and hands the result to an answer observer
 * along with the session, peer and remote id. On failure it only logs, so no answer is produced.
 */
package app.call.webrtc;

import android.util.Log;

import org.webrtc.MediaConstraints;

import sdp.BaseSdpObserver;

public final class SetRemoteDescriptionObserver extends BaseSdpObserver {
   public final ChatSessionActivity2 manager;
   public final RemotePeer peer;
   public final String remoteId;

   public SetRemoteDescriptionObserver(ChatSessionActivity2 sigManager, RemotePeer peer, String remoteId) {
      super("prepareReceiveVideoFrom_setRemoteDescription");
      this.manager = sigManager;
      this.peer = peer;
      this.remoteId = remoteId;
   }

   @Override
   public final void onSetFailure(String error) {
      Log.i("setRemoteDescription ER", error);
   }


   @Override
   public final void onSetSuccess() {
      // Once the remote offer is applied, answer it with audio and video enabled
      MediaConstraints constraints = new MediaConstraints();
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));
      // The session is read from the manager when the set succeeds, not when this observer is
      // built.
      PeerSession session = manager.peerSession;
      peer.peerConnection.createAnswer(new AnswerCreateObserver(session, peer, remoteId), constraints);
   }
}
