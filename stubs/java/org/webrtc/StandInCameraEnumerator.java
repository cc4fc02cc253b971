/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

/**
 * The host's cameras: one front and one back stand-in device whose capturers deliver no frames.
 */
class StandInCameraEnumerator implements CameraEnumerator {
    static final String FRONT = "stand-in front camera";
    static final String BACK = "stand-in back camera";

    @Override
    public String[] getDeviceNames() {
        return new String[]{FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private CapturerObserver observer;
            private boolean front = FRONT.equals(deviceName);

            @Override
            public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                if (observer != null) {
                    observer.onCapturerStarted(true);
                }
            }

            @Override
            public void stopCapture() {
                if (observer != null) {
                    observer.onCapturerStopped();
                }
            }

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                front = !front;
                if (handler != null) {
                    handler.onCameraSwitchDone(front);
                }
            }

            @Override
            public void dispose() {
                observer = null;
            }

            @Override
            public boolean isScreencast() {
                return false;
            }
        };
    }
}
