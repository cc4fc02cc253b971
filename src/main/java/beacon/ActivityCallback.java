package beacon;

/**
 * A screen's listener on beacon ranging, kept in BeaconServiceController.listeners. The service's
 * events (a beacon found, lost or updated, the periodic refresh) all mean that the set of beacons in
 * range may have changed.
 */
public abstract class ActivityCallback {

    public abstract void onBeaconsStarted();

    public abstract void onBeaconsChanged();

    public abstract void onBeaconsStopped();

    public abstract void onBeaconsError();

    public void onBeaconFound() {
        onBeaconsChanged();
    }

    public void onBeaconLost() {
        onBeaconsChanged();
    }

    public void onBeaconUpdate() {
        onBeaconsChanged();
    }

    public void onRefresh() {
        onBeaconsChanged();
    }
}
