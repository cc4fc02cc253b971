/*
 * Represents this device's participant: it registers itself on the session when built and owns the
 * camera capturer, texture helper, local renderer and media tracks. release() tears these down,
 * nulling each field so a later call skips whatever is already gone.
 */
package app.call.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

public final class LocalPeer extends BasePeer {

   public Context context;
   public CameraVideoCapturer cameraCapturer;
   public SurfaceTextureHelper surfaceTextureHelper;
   public SurfaceViewRenderer localRenderer;
   /** the OpenVidu connection id of this participant, known once joinRoom has answered */
   public String connectionId;

   public LocalPeer(String peerId, PeerSession session, Context context, SurfaceViewRenderer localRenderer) {
      super(peerId, session);
      this.localRenderer = localRenderer;
      this.context = context;
      new ArrayList<>();

      // Overwrites any earlier local peer stored on the shared session.
      this.session.callConfig = this;
   }

   /**
    * stopCapture can throw InterruptedException, which passes to the caller; anything released
    * before that point stays released with its field null, while the capturer and later resources
    * are left untouched.
    */
   public final void release() throws InterruptedException {
      if (this.peerConnection != null) {
         try {
            this.peerConnection.close();
         } catch (IllegalStateException e) {
            Log.e("Dispose PeerConnection", e.getMessage());
         }
      }

      if (this.peerConnection != null) {
         this.peerConnection.close();
         this.peerConnection.dispose();
         this.peerConnection = null;
      }
      if (this.cameraCapturer != null) {
         this.cameraCapturer.stopCapture();
         this.cameraCapturer.dispose();
         this.cameraCapturer = null;
      }
      if (this.videoTrack != null) {
         // Detaches the local renderer first so it stops receiving frames from a track that is
         // about to be disposed.
         this.videoTrack.removeSink(this.localRenderer);
         this.videoTrack.dispose();
         this.videoTrack = null;
      }
      if (this.audioTrack != null) {
         this.audioTrack.dispose();
         this.audioTrack = null;
      }
      if (this.surfaceTextureHelper != null) {
         this.surfaceTextureHelper.dispose();
         this.surfaceTextureHelper = null;
      }
   }
}
