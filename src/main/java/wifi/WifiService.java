/*
 * Scans Wi-Fi every minute, matches visible SSIDs against stored contact records, and drives a
 * connection state machine for one chosen network. The ScanTask timer body merges batches stored
 * by ScanResultReceiver into networks and networksByBssid, drops stale entries, sorts by signal
 * and may pick currentNetwork through checkAndChooseNet. doConnectStep then moves that network
 * from NEW (add and enable a configuration) to LAN (through WifiStateReceiver and a delayed
 * LanCheckTask) and on to HTTP time requests whose replies reach ResultHandler. From there it runs
 * provider scenarios in CONNECTINGWAN and SCENARIO through doScenarioStep2, with an optional wait
 * for an SMS. Shared state sits in static fields, and onCreate must run before the static methods
 * that use appContext, handler or wifiManager.
 */
package wifi;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cyrotia.model.user.User;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.FrmParam;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.objects.HttpWorker;
import app.objects.ObjectDatabase;
import app.objects.SyncRequests;
import app.objects.SyncTask;
import logging.LogListener;
import wifimodel.Provider2;
import wifimodel.ScenarioStep;
import scenario.StepParams;
import tg.mob.util.PermissionTool;

public final class WifiService extends Service {
  private static final String LG_TAG = "WFSRV";

  /**
   * Passed as the request code when asking for the SMS permission; PermissionListener reacts only
   * to results for code 1.
   */
  public static int requestCode;

  // test switches: fixed PIN / SMS codes are used instead of real ones
  public static boolean useFixedCodes = true;
  /**
   * Read only together with useFixedCodes in ResultHandler: when both are true, a successful LAN
   * time test goes on into the provider scenarios instead of marking the network WAN.
   */
  public static boolean wanEnabled = true;
  /**
   * With useFixedCodes, makes getParamValue2 answer "ticket:password" with a fixed value.
   */
  public static boolean fixedPinEnabled = true;
  /**
   * With useFixedCodes, makes SmsReceiver replace each received message body with a fixed code.
   */
  public static boolean fixedSmsEnabled = true;

  /**
   * Intent action names: TG_UPDATE_NETS is broadcast before each new scan, TG_CONNECT_EVENT on
   * every connection state change.
   */
  public static enum WifiAction {
    TG_UPDATE_NETS,
    TG_CONNECT_EVENT
  }

  /**
   * Set at the end of onCreate so that a second onCreate returns without building a second timer
   * or new receivers.
   */
  public static boolean created;
  public static Context appContext;
  public static WifiManager wifiManager;
  public static ScanResultReceiver scanReceiver;
  public static WifiStateReceiver wifiStateReceiver;
  /**
   * Time the last scan was started; 0 means a new scan may start. ScanResultReceiver clears it,
   * and ScanTask clears it once it is older than 180 seconds.
   */
  public static long lastScanTime;

  public static User user;
  public static LatLng location;

  /**
   * Raw list holding the same ScanState objects as networksByBssid, sorted by descending signal
   * level on every ScanTask tick.
   */
  public static ArrayList networks = new ArrayList();
  /**
   * Target of the connection state machine; while it is null, setConnectionState does nothing, and
   * the connect and scenario steps stop or report an error.
   */
  public static ScanState currentNetwork = null;

  /**
   * Keyed by BSSID, so one access point seen in several scans stays a single entry that is updated
   * in place.
   */
  public static Hashtable<String, ScanState> networksByBssid = new Hashtable<String, ScanState>();
  /**
   * Scan batches keyed by their arrival time in milliseconds; ScanTask swaps in a fresh table
   * before merging the old one.
   */
  public static Hashtable<Long, List<ScanState>> scanBatches = new Hashtable<Long, List<ScanState>>();

  /**
   * Created when the class loads, so it uses the looper of the loading thread; ScanTask posts its
   * work here so the shared tables are not changed on the Timer thread.
   */
  public static Handler mainHandler = new Handler();

  /**
   * Receives HTTP results tagged with the TestStep ids; created in onCreate on the main looper.
   */
  public static ResultHandler handler;
  public static java.util.Timer scanTimer = null;

  /**
   * Routes HTTP results by msg.what: time-test replies decide between WAN, ERROR and starting the
   * scenarios, and scenario replies move to the next step.
   */
  public static final class ResultHandler extends android.os.Handler {
    public ResultHandler(android.os.Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      logInfo("handleMessage " + (msg == null ? "null" : (msg.what + " , " + msg.arg1)));

      // Replies that arrive after the current network was cleared are ignored.
      if (currentNetwork == null) {
        return;
      }

      SyncTask task = (SyncTask) msg.obj;
      // task.extra holds the server time as text, and a positive parsed value means the request
      // got through. With the default switches, a good LAN test falls through to the scenarios and
      // a good WAN test returns without a change; if either switch is off, any good test sets WAN.
      // A failed or unparsable time sets ERROR for the WAN test but lets the LAN test fall
      // through. A null extra always sets ERROR.
      if (msg.what == ScanState.TestStep.TESTWAN_STEPLAN.id || msg.what == ScanState.TestStep.TESTWAN_STEPWAN.id) {
        if (task == null) {
          return;
        }
        String sTime = (String) task.extra;
        if (sTime != null) {
          long time = 0;
          try {
            time = Long.parseLong(sTime);
          } catch (Exception e) {
            Log.e(LG_TAG, "Ex! on parseLong(" + sTime + ")", e);
          }
          if (time > 0) {
            logInfo("WAN connection is OK! " + time);
            if (!useFixedCodes || !wanEnabled) {
              setConnectionState(ScanState.NetworkState.WAN, null);
              return;
            } else if (msg.what != ScanState.TestStep.TESTWAN_STEPLAN.id) {
              return;
            }
          } else if (msg.what != ScanState.TestStep.TESTWAN_STEPLAN.id) {
            setConnectionState(ScanState.NetworkState.ERROR, "WAN test is failed");
            return;
          }
        } else {
          setConnectionState(ScanState.NetworkState.ERROR, "HTTP reqest result is empty 1");
          return;
        }

        //go on
        currentNetwork.providerIndex = 0;
        // Starts again from the first provider scenario; doConnectStep's CONNECTINGWAN branch
        // picks the scenario, and the stepIndex reset keeps earlier progress from carrying over.
        setConnectionState(ScanState.NetworkState.CONNECTINGWAN, null);
        currentNetwork.stepIndex = -1;
        doConnectStep();
      } else if (msg.what == ScanState.TestStep.SCENARIORUN.id) {
        if (task == null) return;
        String result = (String) task.extra;
        String resultInfo = "SCENARIOSTEP responce : " + result;
        ArrayList<String> sb = new ArrayList<String>();
        int i = 0;
        int clen = resultInfo.length();
        // Cuts the text into 200-character pieces for logging; a 450-character text gives pieces
        // of 200, 200 and 50.
        while (i < clen) {
          sb.add(resultInfo.substring(i, Math.min(clen, i + 200)));
          i += 200;
        }

        String[] infoParts = (String[]) sb.toArray(new String[0]);
        for (String part : infoParts) {
          logInfo("####  [" + part + "]");
        }

        // stepParams is set by doScenarioStep2 for the step that was sent; without it there is no
        // step to continue from.
        if (currentNetwork.stepParams != null) {
          getRespParams(result, task);
          currentNetwork.stepIndex++;
          doScenarioStep2();
        } else {
          setConnectionState(ScanState.NetworkState.ERROR, "no STEP is defined 1");
        }
      }
    }
  }

  /**
   * Posted 30 seconds after Wi-Fi reports enabled. It marks the network LAN whatever netInfo
   * shows, and doConnectStep then sends the LAN time request.
   */
  public static final class LanCheckTask implements Runnable {
    public final Context context;

    public LanCheckTask(Context context) {
      this.context = context;
    }

    public void run() {
      ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connectManager.getActiveNetworkInfo();

      String netInfoText = netInfo == null ? "null" : (netInfo.getState() + " / " + netInfo.isConnected() + " / " + netInfo.getDetailedState());
      logInfo("netIINFOO ::: " + netInfoText);
      setConnectionState(ScanState.NetworkState.LAN, null);

      currentNetwork.stepIndex = -1;
      doConnectStep();
    }
  }

  /**
   * Registered by doConnectStep's NEW branch for Wi-Fi state, network state and supplicant
   * actions, but only the Wi-Fi-enabled state triggers the follow-up; the other events are only
   * logged.
   */
  public final class WifiStateReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      logInfo("WiConnectDetector ()");

      int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
      ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
      logInfo("WiConnectDetector  :" + wifi_state + " , " + intent.getAction() + " , ");
      String netInfoText = netInfo == null ? "null" : (netInfo.getState() + " / " + netInfo.isConnected() + " / " + netInfo.getDetailedState());
      logInfo("netInfo " + netInfoText);

      if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) && WifiManager.WIFI_STATE_ENABLED == wifi_state) {
        logInfo("Wifi is now enabled " + currentNetwork);
        if (currentNetwork != null) {
          WifiInfo winfo = wifiManager.getConnectionInfo();
          String activeSSID = winfo.getSSID();
          logInfo("NET " + currentNetwork.scanResult.SSID + " = " + activeSSID + " / " + wifiManager.isWifiEnabled() + " , " + wifiManager.getWifiState());
          // The handler is bound to the receiver's thread, and the 30-second delay gives the
          // association time to finish before the LAN check.
          new Handler().postDelayed(new LanCheckTask(context), 30000);
        }
      }
    }
  }

  /**
   * Sorts by descending level, so levels 2, 5 and 4 come out as 5, 4, 2.
   */
  public static final class SignalComparator implements Comparator {
    public int compare(Object a, Object b) {
      int levelA = ((ScanState) a).level;
      int levelB = ((ScanState) b).level;

      return levelA > levelB ? -1 : (levelA < levelB ? 1 : 0);
    }
  }

  /**
   * Runs every 60 seconds from scanTimer, with all work posted to mainHandler. Each tick merges
   * the new scan batches, drops stale networks, chooses a network and may start the next scan.
   */
  public final class ScanTask extends TimerTask {
    public SignalComparator comparator = new SignalComparator();

    public void run() {
      mainHandler.post(new Runnable() {
        public void run() {
          ObjectDatabase db = ObjectDatabase.instance;
          if (db != null) {
            // Picks up the stored user on each tick, so hasValidUser follows the database without
            // a separate refresh call.
            User user = db.getUser();
            if (user != null) {
              setUser(user);
            }
          }
          Hashtable<String, ScanState> bssids = networksByBssid;
          Hashtable<Long, List<ScanState>> batches = scanBatches;
          // Swapping the table lets ScanResultReceiver write new batches into an empty table while
          // the old batches are merged.
          scanBatches = new Hashtable<Long, List<ScanState>>();
          long nowMillis = System.currentTimeMillis();
          if (batches.size() > 0) {
            for (List<ScanState> batch : batches.values()) {
              if (batch.size() > 0) {
                for (ScanState network : batch) {
                  // A new BSSID is added to both collections; a known one keeps its object and
                  // takes the newer scan result.
                  ScanState oldNet = bssids.get(network.scanResult.BSSID);
                  if (oldNet == null) {
                    networks.add(network);
                    networksByBssid.put(network.scanResult.BSSID, network);
                  } else {
                    oldNet.update(network.scanResult);
                  }
                }
              }
            }
          }
          Collection<ScanState> networkValues = bssids.values();
          Iterator<ScanState> iter = networkValues.iterator();
          // Stale entries are collected first and removed afterwards, so neither collection
          // changes while its values are being iterated.
          ArrayList<ScanState> toRemove = new ArrayList<ScanState>();
          while (iter.hasNext()) {
            ScanState v = iter.next();
            // Drops networks whose seenAt lies more than 120000 ms before this tick; one last seen
            // 130 seconds ago is removed, one seen 100 seconds ago stays.
            if (nowMillis - v.seenAt > 120000) {
              toRemove.add(v);
            }
          }
          if (toRemove.size() > 0) {
            for (ScanState v : toRemove) {
              ScanState oldNet = networksByBssid.get(v.scanResult.BSSID);
              if (oldNet != null) {
                networksByBssid.remove(oldNet.scanResult.BSSID);
                networks.remove(oldNet);
              }
            }
          }
          Collections.sort(networks, comparator);

          // True only when Wi-Fi is on, the device is not on any configured network (network id
          // -1), any current network has reached WAN or ERROR, and the user is valid.
          boolean needToConnect = wifiManager.isWifiEnabled();
          if (needToConnect) {
            WifiInfo winfo = wifiManager.getConnectionInfo();
            if (winfo != null) {
              winfo.getSupplicantState();
              needToConnect = winfo.getNetworkId() == -1;
            }
          }
          if (needToConnect && (currentNetwork != null)) {
            needToConnect = currentNetwork.networkState == ScanState.NetworkState.WAN ||
                currentNetwork.networkState == ScanState.NetworkState.ERROR;
          }
          if (!hasValidUser()) {
            logInfo("no VALID user! no need for connection");
            needToConnect = false;
          }

          if (needToConnect) {
            int code = requestCode;
          }

          // UNKNOWN entries are skipped. With no current network, an entry seen at or after this
          // tick's start may become the current one; otherwise NODTA entries are only looked up
          // without being made active.
          for (ScanState v : (ArrayList<ScanState>) networks) {
            if (v.connectionStatus == ScanState.KnownStatus.UNKNOWN) continue;
            if ((currentNetwork == null && v.seenAt >= nowMillis)) {
              checkAndChooseNet(v, true);
            } else if (v.connectionStatus == ScanState.KnownStatus.NODTA) {
              checkAndChooseNet(v, false);
            }
          }

          if (currentNetwork != null) {
            int code = requestCode;
          }

          long nowMillisNow = System.currentTimeMillis();
          // Throttles scans: a scan older than 180 seconds is treated as lost. For example, one
          // started 200 seconds ago allows a new scan, while one started 90 seconds ago that has
          // no results yet makes the tick return here.
          if (nowMillisNow - lastScanTime > 180000) {
            lastScanTime = 0;
          }
          if (lastScanTime > 0) {
            return;
          }

          Intent intent = new Intent();
          // Tells listeners that a new scan starts, with the request time as text in the "rtime"
          // extra.
          intent.setAction(WifiAction.TG_UPDATE_NETS.name());
          SimpleDateFormat formatter = new SimpleDateFormat("[dd.mm.yy - HH:mm:ss]");
          String rtime = formatter.format(new Date());
          intent.putExtra("rtime", rtime);

          sendBroadcast(intent);
          lastScanTime = System.currentTimeMillis();
          // Results come back through ScanResultReceiver, which also clears lastScanTime.
          wifiManager.startScan();
        }
      });
    }
  }

  /**
   * Turns each scan result into a ScanState and keeps only those with level 3 or more; an empty
   * batch is not stored. lastScanTime is cleared in either case, so the next ScanTask tick may
   * scan again.
   */
  public final class ScanResultReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      List<ScanResult> na = wifiManager.getScanResults();
      ArrayList<ScanState> res = new ArrayList<ScanState>();
      for (int i = 0; i < na.size(); i++) {
        ScanResult x = na.get(i);
        ScanState n = new ScanState();
        n.update(x);
        if (n.level >= 3) {
          res.add(n);
        }
      }
      if (res.size() > 0) {
        scanBatches.put(System.currentTimeMillis(), res);
      }
      lastScanTime = 0;
    }
  }

  public static LogListener listener = null;

  /**
   * Writes to logcat and also sends the line, prefixed "WS.l:", to the listener if one is set;
   * logDebug does the same with "WS.d:".
   */
  public static void logInfo(String line) {
    Log.i(LG_TAG, line);
    line = "WS.l:" + line;
    if (listener != null) {
      listener.onLog(line);
    }
  }

  public static void logDebug(String line) {
    Log.d(LG_TAG, line);
    line = "WS.d:" + line;
    if (listener != null) {
      listener.onLog(line);
    }
  }

  /**
   * A valid user has a non-empty list of identifications; both connect methods stop with ERROR
   * without one.
   */
  public static boolean hasValidUser() {
    return user != null &&
        user.getIdentifications() != null &&
        user.getIdentifications().size() != 0;
  }

  /**
   * WifiConfiguration expects SSIDs and text keys in double quotes, so Cafe becomes "Cafe"; an
   * empty string is returned unchanged. It is also used for WEP and WPA keys.
   */
  public static String quoteSsid(String ssid) {
    return (ssid.isEmpty()) ? ssid : "\"" + ssid + "\"";
  }

  /**
   * Builds a configuration from the network's security type: OPEN gets no key management, WEP gets
   * key slot 0 from the Wi-Fi account, and every other type is treated as WPA-PSK with the account
   * key as passphrase.
   */
  public static WifiConfiguration getWifiConfiguration(ScanState tc, Wifi wifiAcc) {
    logInfo("getWifiConfiguration");

    WifiConfiguration ret = new WifiConfiguration();
    ret.status = WifiConfiguration.Status.ENABLED;
    ret.SSID = quoteSsid(tc.scanResult.SSID);

    if (tc.securityType == ScanState.SecurityType.OPEN) {
      ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      ret.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      ret.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      ret.allowedAuthAlgorithms.clear();
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    } else if (tc.securityType == ScanState.SecurityType.WEP) {
      ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      ret.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      ret.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      ret.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      ret.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

      // a key made only of hex digits is used as is, any other key is quoted
      String key = wifiAcc.getWkey();
      // Scans the key from its last character and stops at the first non-hex one; "A1B2C3D4E5" is
      // kept raw as a hex key, "secret" is quoted as text, and an empty key counts as hex.
      boolean isHex = true;
      int klen = key.length();
      for (int ki = klen - 1; ki >= 0; ki--) {
        char c = key.charAt(ki);
        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {

        } else {
          isHex = false;
          break;
        }
      }
      ret.wepKeys[0] = isHex ? wifiAcc.getWkey() : quoteSsid(wifiAcc.getWkey());
      ret.wepTxKeyIndex = 0;
    } else {
      ret.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      ret.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

      ret.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      ret.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      ret.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      ret.preSharedKey = quoteSsid(wifiAcc.getWkey());
    }

    return ret;
  }

  /**
   * Does nothing without a current network. Otherwise it sends a local TG_CONNECT_EVENT broadcast
   * with no extras, then stores the new state.
   */
  public static void setConnectionState(ScanState.NetworkState state, String message) {
    logInfo("setConState : " + (currentNetwork == null ? "null" : "ok") + " , " + state + " : " + message);
    if (currentNetwork == null) return;

    Intent msg = new Intent();
    msg.setAction(WifiAction.TG_CONNECT_EVENT.name());
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(msg);

    currentNetwork.networkState = state;
  }

  /**
   * usr must not be null, since its id is logged first.
   */
  public static void setUser(User usr) {
    logInfo("setUser " + usr.getId());
    user = usr;
  }

  /**
   * Only logs and returns true; neither argument is read.
   */
  public static boolean getRespParams(String step, SyncTask curResult) {
    logInfo("getRespParams");
    return true;
  }

  /**
   * Looks up the contact linked to this SSID and, if a matching Wi-Fi entry has a loadable
   * provider, resets the network's session fields and marks it KNOWN and NEW. No contact, or a
   * missing provider, marks it UNKNOWN so ScanTask skips it later.
   */
  public static void checkAndChooseNet(ScanState net, boolean setActive) {
    String netSsid = net.scanResult.SSID;
    logInfo("checkAndChooseNet: " + netSsid);

    ObjectDatabase db = ObjectDatabase.instance;
    LatLng l = location;
    // A coordinate of exactly 0.0 counts as no location, and the query then has no distance
    // ordering.
    boolean hasLocation = l != null && l.getLat() != 0.0 && l.getLng() != 0.0;
    // the contact of the nearest POI comes first when the location is known
    String query = "select o.data from objwatch o left join lst_Contact_wifis cwf on o.ukey=cwf.ukey left join objwatch poi on poi.prnid=cwf.parentId where cwf.name=? and poi.prnid is not null and poi.type='SPoi' and o.type='Contact' and o.id is not null and poi.lat is not null "
        + (hasLocation
        ? "order by ((poi.lat-" + l.getLat() + ")*(poi.lat-" + l.getLat() + ")+(poi.lng-" + l.getLng() + ")*(poi.lng-" + l.getLng() + ")) "
        : "")
        + " limit 1";
    // Only the first row is read. With a location, rows are ordered by squared distance between
    // the point of interest and the device; for the device at 50.0/8.0, a point at 50.1/8.0 scores
    // 0.01 and comes before one at 50.0/8.2 with 0.04. The SSID is bound as a parameter.
    Cursor cursor = db.getReadableDatabase().rawQuery(query, new String[]{netSsid});
    Contact result;
    try {
      if (cursor.moveToNext()) {
        String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        // The Gson instance is returned in finally, so it goes back even when parsing throws.
        Gson gson = ObjectDatabase.obtainGson();
        try {
          result = gson.fromJson(data, Contact.class);
        } finally {
          ObjectDatabase.returnGson(gson);
        }
      } else {
        result = null;
      }
    } finally {
      cursor.close();
    }

    if (result != null && result.getWifis() != null) {
      logInfo("contact: OK");
      int klen = result.getWifis().size();
      for (int k = 0; k < klen; k++) {
        Wifi wifi = result.getWifis().get(k);
        String wifiName = wifi.getName();
        // When several entries of the contact carry this SSID, each one is applied in turn, so the
        // last one decides connectionStatus.
        if (netSsid.equals(wifiName)) {
          Provider2 provider = ObjectDatabase.instance.loadObject(wifi.getProviderId(), Provider2.class);
          if (provider != null) {
            net.login = null;
            net.mobile = null;
            net.networkState = null;
            net.providerIndex = -1;
            net.stepIndex = -1;
            net.contact = result;
            net.wifi = wifi;
            net.provider = provider;
            net.networkState = ScanState.NetworkState.NEW;
            net.connectionStatus = ScanState.KnownStatus.KNOWN;
            // Only runs from ScanTask while no network is current, so an active connection attempt
            // is never replaced here.
            if (setActive) {
              currentNetwork = net;
            }
          } else {
            net.connectionStatus = ScanState.KnownStatus.UNKNOWN;
          }
        }
      }
    } else {
      logInfo("contact: NO");
      net.connectionStatus = ScanState.KnownStatus.UNKNOWN;
    }
  }

  /**
   * Without the SMS permission, it asks for it through PermissionTool and returns;
   * PermissionListener calls this method again once it is granted. With the permission, it
   * registers smsReceiver for 60 seconds.
   */
  public static void listenForSms() {
    logInfo("LISTEN SMS now");

    int hasSMSPermission = androidx.core.content.ContextCompat.checkSelfPermission(appContext,
        android.Manifest.permission.RECEIVE_SMS);
    logInfo("hasSMSPermission = " + hasSMSPermission);

    if (hasSMSPermission != PackageManager.PERMISSION_GRANTED) {
      logInfo("hasSMSPermission request permission ");
      PermissionTool.requestPermissionsViaNotification(
          appContext,
          permissionListener,
          new String[]{Manifest.permission.READ_SMS},
          requestCode);
      return;
    }

    IntentFilter smsIntentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    // A high priority lets this receiver get the ordered SMS broadcast before lower-priority
    // receivers.
    smsIntentFilter.setPriority(999);
    appContext.registerReceiver(smsReceiver, smsIntentFilter);
    // After 60 seconds the receiver is removed. A state still at WAITSMS means no SMS came and
    // ends in ERROR; any other state moves the scenario on by one step.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        logInfo("STOP LISTENing SMS now");
        try {
          // unregisterReceiver throws if the receiver is no longer registered; that is logged and
          // the timeout handling still runs.
          appContext.unregisterReceiver(smsReceiver);
        } catch (Exception ex) {
          Log.e(LG_TAG, "listenForSMS.ERR " + ex.getMessage(), ex);
        }
        if (currentNetwork == null) {
          logInfo("STOP LISTENing SMS : NO NETWORK");
          return;
        }

        if (currentNetwork.networkState == ScanState.NetworkState.WAITSMS) {
          setConnectionState(ScanState.NetworkState.ERROR, "waiting for SMS is over, no SMS received");
        } else {
          currentNetwork.stepIndex++;
          doScenarioStep2();
        }
      }
    }, 1000 * 60); //wait for SMS during 60 sec
  }

  /**
   * Carries out one move of the state machine based on networkState: NEW starts the Wi-Fi
   * association, LAN sends the LAN time test, and CONNECTINGWAN picks the next usable provider
   * scenario. Any other state does nothing here.
   */
  public static void doConnectStep() {
    logInfo("doConnectStep");

    if (currentNetwork == null) {
      setConnectionState(ScanState.NetworkState.ERROR, "no current network");
      return;
    }

    if (!hasValidUser()) {
      setConnectionState(ScanState.NetworkState.ERROR, "no user, or user problem 1");
      return;
    }

    logInfo("doConnectStep : " + currentNetwork.networkState);
    // State becomes CONNECTINGLAN before the association starts, and stays there until
    // WifiStateReceiver's LanCheckTask sets LAN.
    if (currentNetwork.networkState == ScanState.NetworkState.NEW) {
      setConnectionState(ScanState.NetworkState.CONNECTINGLAN, null);

      logInfo("Connect to network);");
      try {
        IntentFilter intendIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intendIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intendIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Registering can throw; the error is only logged and the connection attempt still goes
        // ahead.
        appContext.registerReceiver(wifiStateReceiver, intendIntentFilter);
      } catch (Exception e) {
        logInfo("ERR : " + e.getMessage());
      }

      ScanState tc = currentNetwork;
      Wifi wifiAcc = tc.wifi;
      Context currentContext = appContext;
      try {
        WifiManager wfManager = wifiManager;
        ConnectivityManager conMan = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String currentSSID = null;
        if (netInfo.isConnected()) {
          WifiInfo winfo = wfManager.getConnectionInfo();
          if (winfo != null) {
            currentSSID = winfo.getSSID();
            if (TextUtils.isEmpty(currentSSID)) currentSSID = null;
          }
        }

        // getSSID gives a UTF-8 name inside double quotes, hence the quoted comparison; if already
        // on this network, no new configuration is added.
        if (currentSSID != null && currentSSID.equals("\"" + tc.scanResult.SSID + "\"")) {
          currentSSID = "Already Connected With " + currentSSID;
        } else {
          logInfo("startWIFIConnection activeSSID = " + currentSSID + " , " + tc.securityType +
              " isOn:" + wifiManager.isWifiEnabled());

          WifiConfiguration conf = getWifiConfiguration(tc, wifiAcc);
          // addNetwork returns the new id, or -1 on failure; disconnect, enable with the other
          // networks disabled, and reconnect then follow. Their results are only logged, so a
          // failure shows up only in the log.
          int netId = wifiManager.addNetwork(conf);
          logInfo("disconnect (" + netId + ") = " + wifiManager.disconnect());
          logInfo("enable (" + netId + ") = " + wifiManager.enableNetwork(netId, true));
          logInfo("reconnect (" + netId + ") = " + wifiManager.reconnect());

          currentSSID = "startWIFIConnection connect";
        }
        logInfo(currentSSID);
      } catch (Exception e) {
        logInfo("Error " + e.getMessage());
        e.printStackTrace();
      }
    } else if (currentNetwork.networkState == ScanState.NetworkState.LAN) {
      // Cookies are reset, and the time request goes out tagged TESTWAN_STEPLAN; its reply goes to
      // ResultHandler through h.
      currentNetwork.cookieManager = null;
      ResultHandler h = handler;
      {
        // Shadows the static requestCode; this value only tags the HTTP request.
        int requestCode = ScanState.TestStep.TESTWAN_STEPLAN.id;
        SyncRequests.submit(SyncRequests.newTimeRequest(h, HttpWorker.HttpMethod.GET, requestCode));
      }
    } else if (currentNetwork.networkState == ScanState.NetworkState.CONNECTINGWAN) {
      // Walks the provider's scenarios by providerIndex, and the first one with steps starts the
      // SCENARIO state while no session is stored. Otherwise it recurses with the next index until
      // the list runs out and ERROR is set. For scenarios [s0 with no steps, s1 with three steps],
      // s0 is skipped and s1 runs.
      if (currentNetwork.provider == null) {
        logInfo("no provider");
        setConnectionState(ScanState.NetworkState.ERROR, "no provider");
      }
      if (currentNetwork.providerIndex < 0) {
        currentNetwork.providerIndex = 0;
      }
      if ((currentNetwork.provider.scenarios == null) ||
          currentNetwork.providerIndex >= currentNetwork.provider.scenarios.size()) {
        setConnectionState(ScanState.NetworkState.ERROR, "no CONNECTION attempt was successful");
        return;
      }

      ScenarioStep step = currentNetwork.provider.scenarios.get(currentNetwork.providerIndex);
      boolean hasUser = user != null && user.getIdentifications() != null && step != null;
      if (hasUser && step.getSteps() != null && step.getSteps().size() > 0) {
        if (currentNetwork.session == null || currentNetwork.session.equals(null)) {
          setConnectionState(ScanState.NetworkState.SCENARIO, null);
          currentNetwork.stepIndex = 0;
          currentNetwork.scenarioStep = step;
          doScenarioStep2();
          return;
        }
      }

      currentNetwork.providerIndex++;
      doConnectStep();
    }
  }

  /**
   * Runs the scenario step at stepIndex while the state is SCENARIO. Past the last step it sends
   * the WAN time test instead, and any other state gives ERROR.
   */
  public static void doScenarioStep2() {
    logInfo("doScenarioStep");
    if ((currentNetwork == null) ||
        (currentNetwork.scenarioStep == null) ||
        currentNetwork.scenarioStep.getSteps() == null) {
      setConnectionState(ScanState.NetworkState.ERROR, "no network or step");
      return;
    }
    if (!hasValidUser()) {
      setConnectionState(ScanState.NetworkState.ERROR, "no user, or user problem 1");
      return;
    }

    if (currentNetwork.networkState == ScanState.NetworkState.SCENARIO) {
      logDebug("doScenarioStep scenario" +
          " step=" + currentNetwork.stepIndex +
          " of " + currentNetwork.scenarioStep.getSteps().size() +
          " ========================================"
      );

      // A negative index counts as the first step, and the first step always gets a fresh
      // CookieManager for the scenario's HTTP requests.
      if (currentNetwork.stepIndex < 0) {
        currentNetwork.stepIndex = 0;
      }
      if (currentNetwork.stepIndex == 0) {
        logInfo("starting cookie manager");
        currentNetwork.cookieManager = new CookieManager();
      }

      // With three steps, stepIndex 3 means all were run; ResultHandler then sets WAN or ERROR
      // from the TESTWAN_STEPWAN reply, depending on the switches.
      if (currentNetwork.stepIndex >= currentNetwork.scenarioStep.getSteps().size()) {
        logInfo("scenario is finished, going to test WAN connection");
        ResultHandler h = handler;
        {
          int requestCode = ScanState.TestStep.TESTWAN_STEPWAN.id;
          SyncRequests.submit(SyncRequests.newTimeRequest(h, HttpWorker.HttpMethod.GET, requestCode));
        }
        return;
      }

      // Stored on the network so ResultHandler and SmsReceiver can check that a step is in
      // progress.
      currentNetwork.stepParams = currentNetwork.scenarioStep.getSteps().get(currentNetwork.stepIndex);

      {
        StepParams tStep = currentNetwork.stepParams;
        logInfo("wifiAccStep types: null , null");

        HashMap payload = new HashMap();
        logInfo("setPayloadParams()");

        // Each field's first value is resolved through getParamValue2 and stored under the field
        // name. Null results are left out, and an exception skips only that field.
        if (tStep.getFields() != null && ((HashMap) tStep.getFields()).size() > 0) {
          for (Object eo : ((HashMap) tStep.getFields()).keySet()) {
            String key = (String) eo;
            logInfo("param : " + key);
            FrmParam par = (FrmParam) ((HashMap) tStep.getFields()).get(key);
            if (par.getValues() != null && par.getValues().size() != 0) {
              try {
                String value = getParamValue2((String) par.getValues().get(0), par.getFormat());
                logInfo("setPayloadParams(): value :" + value);
                if (value != null) {
                  payload.put(key, value);
                }
              } catch (Exception e) {
                Log.e(LG_TAG, "setPayloadParams error : " + e.getMessage(), e);
              }
            } else {
              Log.e(LG_TAG, "setPayloadParams(): error : no VALUE");
            }
          }
        }

        logInfo("setCookieParams(): cookieManager=" + currentNetwork.cookieManager);
        CookieManager cm = currentNetwork.cookieManager;

        if (StepParams.StepKind.REQSMS == null) {
          listenForSms();
        }
        if (StepParams.StepKind.WAITSMS == null) {
          setConnectionState(ScanState.NetworkState.WAITSMS, null);
        }
        logDebug("doScenarioStep(): \"else ????\" section...");
      }
    } else {
      setConnectionState(ScanState.NetworkState.ERROR, "not in scenario");
    }
  }

  /**
   * Resolves a value reference: "vars:user_mobile" gives the network's mobile and any other var
   * gives null, "resp:name" reads a stored response field, and "ticket:password" depends on the
   * switches. Other text passes through. With format [a, b], the first regex match of a is
   * replaced by b; format ["^0", "+49"] turns "0171" into "+49171". Only the first two format
   * entries are used.
   */
  public static String getParamValue2(String value, List<String> format) {
    logInfo("getParamValue():" + value);
    String val = value;
    if (val.startsWith("vars:")) {
      // Takes the text between the first and second colon, so "vars:a:b" gives "a"; "vars:" alone
      // throws, which the payload loop catches.
      String varName = val.split("\\:")[1];
      logInfo("getParamValue(): var :" + varName);
      if (varName.equals(FrmParam.FNAME.user_mobile.name())) {
        val = currentNetwork.mobile;
      } else val = null;
    } else if (val.startsWith("resp:")) {
      String fieldName = val.split("\\:")[1];
      val = (String) currentNetwork.getResponseFields().get(fieldName);
    } else if (val.startsWith("ticket:")) {
      if ("ticket:login".equals(value)) {
        val = null;
      } else if ("ticket:password".equals(value)) {
        if (useFixedCodes && fixedPinEnabled) {
          val = "00100";
        } else {
          val = null;
        }
      } else {
        logInfo("getParamValue():TODO section...");
        val = null;
      }
    }

    if (val != null && format != null && format.size() > 1) {
      logInfo("getParamValue(): format : " + format.get(0) + "," + format.get(1));
      val = val.replaceFirst(format.get(0), format.get(1));
    }

    return val;
  }

  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  @Override
  public void onCreate() {
    logInfo("onCreate " + created);
    if (created) {
      return;
    }

    appContext = getApplicationContext();
    handler = new ResultHandler(Looper.getMainLooper());

    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

    if (scanReceiver == null) {
      scanReceiver = new ScanResultReceiver();
      registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    if (wifiStateReceiver == null) {
      wifiStateReceiver = new WifiStateReceiver();
    }
    if (smsReceiver == null) {
      smsReceiver = new SmsReceiver();
    }
    if (permissionListener == null) {
      permissionListener = new PermissionListener();
    }

    if (scanTimer != null) {
      scanTimer.cancel();
    }
    scanTimer = new Timer();
    scanTimer.scheduleAtFixedRate(new ScanTask(), 0, 60000);
    created = true;
  }

  /**
   * Reacts only to request code 1, and calls listenForSms again once the first permission in the
   * result is granted.
   */
  public static final class PermissionListener implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      logInfo("onRequestPermissionsResult");
      int code = WifiService.requestCode;

      if (requestCode == 1) {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          logInfo("SMS Permission Contact permission has now been granted.");
          listenForSms();
        } else {
          logInfo("SMS Permission Contact permission was NOT granted.");
        }
      }
    }
  }

  public static PermissionListener permissionListener;
  public static SmsReceiver smsReceiver;

  /**
   * Acts only while the current network waits for an SMS and has a step in progress, and only on
   * the first message of the broadcast. It puts the network back into SCENARIO and runs the next
   * step.
   */
  public final class SmsReceiver extends BroadcastReceiver {
    public SmsReceiver() {
      logInfo("SMSReceiver()");
    }

    public void onReceive(Context context, Intent intent) {
      logInfo("onReceive SMS " + intent);
      SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
      List<SmsMessage> msgList = null;
      if (messages != null) {
        msgList = new ArrayList<SmsMessage>(Arrays.asList(messages));
      }
      logInfo("messages : " + (msgList == null ? "null" : ("" + msgList.size())));
      if (currentNetwork == null || currentNetwork.networkState != ScanState.NetworkState.WAITSMS ||
          currentNetwork.stepParams == null) {
        logInfo("onReceive SMS network error: unregister listener?");
        return;
      }

      if (msgList != null && msgList.size() > 0) {
        for (SmsMessage sms : msgList) {
          String messageBody = sms.getMessageBody();
          logInfo("messageBody : " + messageBody);

          if (useFixedCodes && fixedSmsEnabled) {
            // With the test switches on, a fixed code replaces the real message text.
            messageBody = "020";
          }
          getRespParams(messageBody, null);
          setConnectionState(ScanState.NetworkState.SCENARIO, null);
          currentNetwork.stepIndex++;
          doScenarioStep2();
          break;
        }
      }

      // Stops the ordered SMS broadcast from reaching lower-priority receivers; the early return
      // above skips this when no SMS is awaited.
      this.abortBroadcast();
    }
  }
}
