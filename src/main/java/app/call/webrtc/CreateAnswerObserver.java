/*
 * Receives the answer SDP created for a remote peer's offer, installs it as that peer's local
 * description and passes it to the manager for sending to the remote id; creation failures are
 * only logged.
 */
package app.call.webrtc;

import android.util.Log;

import org.webrtc.SessionDescription;

import sdp.BaseSdpObserver;

public final class CreateAnswerObserver extends BaseSdpObserver {
   public final ChatSessionActivity2 manager;
   public final RemotePeer peer;
   public final String remoteId;

   public CreateAnswerObserver(ChatSessionActivity2 sigManager, RemotePeer peer, String remoteId) {
      super("remote offer sdp");
      this.manager = sigManager;
      this.peer = peer;
      this.remoteId = remoteId;
   }

   @Override
   public final void onCreateFailure(String error) {
      Log.e("createOffer error", error);
   }

   @Override
   public final void onCreateSuccess(SessionDescription description) {
      super.onCreateSuccess(description);
      // Setting the description runs asynchronously and its outcome is only logged, so the answer
      // is sent without waiting for it.
      this.peer.peerConnection.setLocalDescription(new BaseSdpObserver("remoteSetLocalDesc"), description);
      this.manager.sendAnswer(description, peer, remoteId);
   }
}
