/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void dispose();

    boolean isScreencast();
}
