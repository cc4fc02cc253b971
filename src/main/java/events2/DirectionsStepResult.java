/*
 * Carries one DirectionsStep, stored as given, as an Event3 payload.
 */
package events2;

import com.cyrotia.mtg.model.mobile.DirectionsStep;

public final class DirectionsStepResult implements Event3 {
    public DirectionsStep step;
    
    public DirectionsStepResult(DirectionsStep step2) {
        this.step = step2;
    }
}
