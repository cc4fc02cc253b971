/*
 * Starts and stops the beacon search service and passes refresh and update callbacks to registered
 * ActivityCallback listeners. All state sits in static fields shared by every caller: the service
 * instance whose class builds the start and stop intents, the timer that drives periodic refreshes
 * through BeaconTimerTask, the listener list and the collected beacon names. startService launches
 * the service and schedules refreshes. stopService stops ranging, unbinds and stops the service,
 * clears the names and cancels the timer, then notifies listeners one last time.
 */
package beacon;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.services.BeaconSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.altbeacon.beacon.BeaconManager;

public final class BeaconServiceController {
    /**
     * Created lazily by startService and cancelled and set to null by stopService; a cancelled
     * Timer accepts no new tasks, so the next start needs a fresh one.
     */
    public static Timer timer;
    /**
     * Raw list whose entries are cast to ActivityCallback when notified; null entries are skipped.
     */
    public static ArrayList listeners = new ArrayList();
    /**
     * Used here only for its class in the start and stop intents and as the consumer passed to
     * isBound and unbind.
     */
    public static BeaconSearchService service = new BeaconSearchService();
    public static List<String> beaconNames = new ArrayList<>();
    public static HashMap metadata = new HashMap();

    public static boolean isServiceRunning() {
        AppState state = AppState.instance;
        boolean result = false;

        ActivityManager manager = (ActivityManager) AGApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list of running services; a match is made on the
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BeaconSearchService.class.getName().equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static void startService() {
        Intent intent = new Intent(AGApplication.context, service.getClass());
        AGApplication.context.startService(intent);
        // Reuses a timer left from an earlier start; after stopService nulls it, a new one is made
        // here.
        if(timer == null){
            timer = new Timer();
        }
        // listeners are notified every 10 seconds while the service runs
        timer.schedule(new BeaconTimerTask(), 10000L, 10000L);
    }

    public static void stopService() {
        // Bluetooth is disabled only when the stored flag bluetoothOnByService is the string
        // "true", and the flag is removed only after disable is called on an enabled adapter.
        if ("true".equals(AppPreferences.instance.getString("bluetoothOnByService"))) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter.isEnabled()) {
                defaultAdapter.disable();
                AppPreferences.instance.removePreference("bluetoothOnByService");
            }
        }
        BeaconManager beaconManager = BeaconSearchService.beaconManager;
        if (beaconManager != null) {
            // A failure to stop ranging is logged and swallowed, so the unbind and the service
            // stop below still run.
            try {
                beaconManager.stopRangingBeaconsInRegion(BeaconSearchService.allBeaconsRegion);
            } catch (Exception e) {
                Log.d("BeaconSearchService", "stopRangingBeaconsInRegion: " + e);
            }
            if (BeaconSearchService.beaconManager.isBound(service)) {
                BeaconSearchService.beaconManager.unbind(service);
            }
        }
        Intent intent = new Intent(AGApplication.context, service.getClass());
        AGApplication.context.stopService(intent);
        beaconNames.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Runs after the names are cleared, so listeners refresh against an empty list.
        notifyListeners();
    }

    /**
     * Calls onBeaconUpdate on each non-null listener in list order.
     */
    public static void notifyBeaconUpdate(String ID, double distance) {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            ActivityCallback callback = (ActivityCallback) it.next();
            if (callback != null) {
                callback.onBeaconUpdate();
            }
        }
    }

    /**
     * Runs every 10 seconds from BeaconTimerTask and once from stopService, iterating the shared
     * list directly.
     */
    public static void notifyListeners() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            ActivityCallback callback = (ActivityCallback) it.next();
            if (callback != null) {
                callback.onRefresh();
            }
        }
    }
}
