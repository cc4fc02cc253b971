package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.DirectionsStep;

import java.util.Arrays;

import app.player.NavigationEngine;
import events2.DirectionsStepResult;

/**
 * Announces the next step once, when the walker comes within the turn notification distance of
 * the current step's end, then gives control back to the stop detector.
 */
public final class TurnDetector extends BaseNavigator {
    public DirectionsStep announcedStep;

    public TurnDetector(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        NavigationEngine engine = (NavigationEngine) this.session;
        DirectionsStep step = getCurrentStep();
        announcedStep = step;
        int next = Arrays.asList(getSteps2()).indexOf(step) + 1;
        if (next > 0 && next < getSteps2().length) {
            publish(new DirectionsStepResult(getSteps2()[next]));
        }
        setListener(engine.stopDetector);
    }
}
