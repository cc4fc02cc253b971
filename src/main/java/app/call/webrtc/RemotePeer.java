/*
 * Remote participant with its own EGL context and renderer; constructing one makes it the
 * session's peer handler, replacing any previous one.
 */
package app.call.webrtc;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public final class RemotePeer extends BasePeer {
   public EglBase eglBase;
   public SurfaceViewRenderer renderer;

   public RemotePeer(String name, String peerId, PeerSession session) {
      super(name, peerId, session);

      this.session.peerHandler = this;
   }
}
