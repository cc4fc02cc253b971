/*
 * Implements each SdpObserver callback by logging it under tag, successes at info level and
 * failures at error level, and does nothing more; subclasses override the steps they act on.
 */
package sdp;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that logs each step under its tag; subclasses override the steps they act on.
 */
public class BaseSdpObserver implements SdpObserver {

    public final String tag;

    public BaseSdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only the description's type is logged, and a null description logs as null instead of
        // throwing.
        Log.i(tag, "onCreateSuccess " + (sessionDescription == null ? null : sessionDescription.type));
    }

    @Override
    public void onSetSuccess() {
        Log.i(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(tag, "onSetFailure " + error);
    }
}
