package tasks;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.state.AppState;

import java.util.TimerTask;

import logging.Logger2;

/**
 * One tick of the journal: the last known location becomes a track point of today's journal.
 * Nothing is stored while no location is known.
 */
public final class JournalTask extends TimerTask {
    @Override
    public void run() {
        try {
            LatLng location = AppState.instance.getLastLocation();
            if (location == null)
                return;
            UserDb.getInstance(AGApplication.appContext).saveTracker(System.currentTimeMillis(),
                    location.getLat(), location.getLng(), null, null, null, null, false);
        } catch (Exception e) {
            Logger2.error("JournalTask", "Exception!!!", e);
        }
    }
}
