/*
 * Advances to the next directions step on each update and picks the next listener. Past the last
 * step and near the stop, it hands over to the deviation detector; otherwise it hands over to the
 * stop or finish detector according to direction.
 */
package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.DirectionsStep;

import java.util.Arrays;

import app.player.NavigationEngine;

import events2.DirectionsStepResult;

public final class StepNavigator extends BaseNavigator {
    public int stepIndex;

    public StepNavigator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    public final int findNextStepIndex() {
        // Returns the index after the current step; a current step that is not in the leg gives 0.
        return Arrays.asList(getSteps2()).indexOf(getCurrentStep()) + 1;
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // With 4 steps and the current step at index 3, the next index is 4, so this branch runs;
        // away from the stop, it falls through to the direction-based handover.
        if (findNextStepIndex() >= getSteps2().length) {
            if (isNearStop()) {
                // After the switch, the same location is forwarded to the session within this
                // call.
                this.stepIndex = 0;
                setListener(((NavigationEngine) this.session).deviationDetector);
                ((NavigationEngine) this.session).onLocationChanged(location);
                return;
            }
        } else {
            this.stepIndex = findNextStepIndex();
            DirectionsStep directionsStep = getSteps2()[this.stepIndex];
            DirectionsStep currentStep = getCurrentStep();
            publish(new DirectionsStepResult(directionsStep));
            getState().setStep(directionsStep);
            updateStepPoints(directionsStep);
        }
        setListener(isForward() ? ((NavigationEngine) this.session).stopDetector : ((NavigationEngine) this.session).finishDetector);
    }
}
