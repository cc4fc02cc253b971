/*
 * Holds what every call participant shares: an id, an optional name, the owning session, and the
 * peer connection and tracks that subclasses fill in and release.
 */
package app.call.webrtc;

import java.util.ArrayList;

import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public abstract class BasePeer {
   public String name;
   public String peerId;
   public ArrayList tracks = new ArrayList<>();

   public PeerConnection peerConnection;
   public AudioTrack audioTrack;
   public VideoTrack videoTrack;
   public PeerSession session;

   /**
    * LocalPeer uses this form, so its name stays null.
    */
   public BasePeer(String peerId, PeerSession session) {
      this.peerId = peerId;
      this.session = session;
   }

   public BasePeer(String name, String peerId, PeerSession session) {
      this.name = name;
      this.peerId = peerId;
      this.session = session;
   }
}
