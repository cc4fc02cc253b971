package callbacks;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.transport.Leg;

/**
 * Told which leg the user picked; by default the picked leg becomes the current one.
 */
public class LegSelectionListener {
    public void onSelectionChanged(Leg leg) {
        AppData.getInstance().setCurrentLeg(leg);
    }
}
