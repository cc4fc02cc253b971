/*
 * Timer task that asks the controller to refresh every listener on each scheduled run.
 */
package beacon;

import java.util.TimerTask;

public final class BeaconTimerTask extends TimerTask {
    @Override
    public final void run() {
        synchronized (this) {
            BeaconServiceController.notifyListeners();
        }
    }
}
