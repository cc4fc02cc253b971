package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.util.Log;

import com.cyrotia.audioguide.data.crowds.BTContactData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Scans for nearby Bluetooth LE devices while the self-protection contact tracing is on, and records
 * each device seen during a scan once as a contact not yet sent to the server (PushHistoryDB's
 * bt_contact table), for the illness report and the contact check.
 */
public class BluetoothContactScanner {

    private static final String TAG = "BluetoothContactScanner";

    /** Guards the scan state; the screens and the service share one scanner. */
    public static final Object lock = new Object();

    private final Set<String> seenThisScan = new HashSet<>();
    private BluetoothLeScanner leScanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null && result.getDevice() != null) {
                recordContact(result.getDevice().getAddress());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
        }
    };

    public void startScan() {
        synchronized (lock) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (leScanner != null || adapter == null || !adapter.isEnabled()) {
                return;
            }
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                return;
            }
            seenThisScan.clear();
            try {
                leScanner.startScan(callback);
            } catch (SecurityException e) {
                Log.w(TAG, "no permission to scan", e);
                leScanner = null;
            }
        }
    }

    public void stopScan() {
        synchronized (lock) {
            if (leScanner == null) {
                return;
            }
            try {
                leScanner.stopScan(callback);
            } catch (SecurityException e) {
                Log.w(TAG, "no permission to stop the scan", e);
            }
            leScanner = null;
        }
    }

    /** Stores a device seen in this scan as an unsent contact, once per scan. */
    void recordContact(String key) {
        synchronized (lock) {
            if (key == null || !seenThisScan.add(key)) {
                return;
            }
        }
        BTContactData contact = new BTContactData();
        contact.setData1(key);
        contact.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        ContentValues values = new ContentValues();
        values.put("sent", 0);
        values.put("created", System.currentTimeMillis());
        values.put("json", new Gson().toJson(contact));
        PushHistoryDB.getInstance().getWritableDatabase().insert("bt_contact", null, values);
    }
}
