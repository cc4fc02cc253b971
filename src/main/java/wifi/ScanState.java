package wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import java.net.CookieManager;
import java.util.HashMap;

import scenario.StepParams;
import wifimodel.Provider2;
import wifimodel.ScenarioStep;
import wifimodel.WiTicket;

/**
 * What WifiService knows of one scanned network: the last scan result and its signal level, whether a
 * contact of the destination offers it, and the state of the connection run through its provider's
 * scenarios.
 */
public class ScanState {

  /** Whether a contact of the destination offers the network; NODTA: not looked up yet. */
  public static enum KnownStatus {
    KNOWN, UNKNOWN, NODTA
  }

  public static enum NetworkState {
    NEW, CONNECTINGLAN, LAN, CONNECTINGWAN, SCENARIO, WAITSMS, WAN, ERROR
  }

  public static enum SecurityType {
    OPEN, WEP, PSK
  }

  /** The requests of a connection run; the id is the request code the reply comes back with. */
  public static enum TestStep {
    TESTWAN_STEPLAN(1), TESTWAN_STEPWAN(2), SCENARIORUN(3);

    public final int id;

    TestStep(int id) {
      this.id = id;
    }
  }

  /** Signal levels 0..4; the service keeps networks of level 3 and above. */
  private static final int SIGNAL_LEVELS = 5;

  public ScanResult scanResult;
  public int level;
  public long seenAt;
  public SecurityType securityType;

  public KnownStatus connectionStatus;
  public Contact contact;
  public Wifi wifi;
  public Provider2 provider;
  public WiTicket ticket;
  public String ticketCode;
  public String detail;

  public NetworkState networkState;
  public int providerIndex = -1;
  public ScenarioStep scenarioStep;
  public int stepIndex = -1;
  public StepParams stepParams;
  public CookieManager cookieManager;
  public String session;
  public String login;
  public String mobile;

  private final HashMap<String, String> responseFields = new HashMap<String, String>();

  /** Takes a new scan result of the network: its level, its security and the time it was seen. */
  public void update(ScanResult result) {
    scanResult = result;
    level = WifiManager.calculateSignalLevel(result.level, SIGNAL_LEVELS);
    seenAt = System.currentTimeMillis();
    String caps = result.capabilities == null ? "" : result.capabilities;
    if (caps.contains("WEP")) {
      securityType = SecurityType.WEP;
    } else if (caps.contains("PSK") || caps.contains("WPA") || caps.contains("EAP")) {
      securityType = SecurityType.PSK;
    } else {
      securityType = SecurityType.OPEN;
    }
  }

  /** Fields read from the replies of the scenario's steps, by name. */
  public HashMap<String, String> getResponseFields() {
    return responseFields;
  }
}
