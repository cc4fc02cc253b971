/*
 * Recycler adapter that lists scanned Wi-Fi networks and routes button taps back into the Wi-Fi
 * tools. Binding fills each row's text and button visibility and records, in maps keyed by button
 * view, which network each button belongs to. A single shared click listener looks up the tapped
 * button in those maps. A test button switches the activity to the test tool for that network,
 * while a connect button attaches any ticket mapped to it and starts a connection through
 * WifiService. Rows are reused, so each bind overwrites the map entries for its buttons.
 */
package app.callbacks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WifiActivity;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import wifi.ScanState;
import wifi.WifiService;
import wifimodel.InetConnection;
import wifimodel.Provider2;
import wifimodel.WiTicket;

public final class WifiListAdapter extends RecyclerView.Adapter {
    /**
     * Rows to display. getItemCount treats null as empty, while onBindViewHolder indexes the list
     * directly.
     */
    public List<ScanState> networks;
    public View.OnClickListener clickListener = null;
    /**
     * Maps each connect-type button to the ScanState of the row it was last bound to.
     */
    public HashMap recordsByView = new HashMap();
    public Map<String, WiTicket> tickets;
    /**
     * Looked up by the tapped view at click time. A missing entry yields a null ticket and a null
     * ticket code.
     */
    public HashMap connectionsByView = new HashMap();
    /**
     * Maps each test button to its row's ScanState. It is checked before recordsByView, so a test
     * tap never starts a connection.
     */
    public HashMap recordsByTestButton = new HashMap();
    /** rows shown expanded and rows selected; the list clears them when it is reloaded */
    public java.util.HashSet<Integer> expanded = new java.util.HashSet<>();
    public java.util.HashSet<Integer> selected = new java.util.HashSet<>();

    public WifiListAdapter(final WifiActivity wifiActivity) {
        this.clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Objects.toString(v);
                // Test buttons take priority. The row's network becomes the activity's current
                // scenario, the tool mode becomes WITEST, and the TOOLS tab is shown.
                if (WifiListAdapter.this.recordsByTestButton.get(v) != null) {
                    ScanState scanState = (ScanState) WifiListAdapter.this.recordsByTestButton.get(v);
                    WifiActivity activity = wifiActivity;
                    activity.currentScenario = scanState;
                    activity.toolMode = WifiActivity.WifiToolMode.WITEST;
                    activity.switchTab(WifiActivity.WifiTab.TOOLS);
                    return;
                }
                Object viewRecord = WifiListAdapter.this.recordsByView.get(v);
                if (viewRecord != null) {
                    WiTicket tic = (WiTicket) WifiListAdapter.this.connectionsByView.get(v);
                    viewRecord.toString();
                    Objects.toString(tic);
                    ScanState rec = (ScanState) viewRecord;
                    // The ticket and its code are overwritten on every tap, so a tap with no
                    // mapped ticket clears any earlier one.
                    rec.ticketCode = tic == null ? null : tic.code;
                    rec.ticket = tic;
                    WifiService.logInfo("startConnection");
                    // Without a valid user, the tap does nothing beyond the log line above.
                    if (WifiService.hasValidUser()) {
                        StringBuilder sb = new StringBuilder("startConnection currentNetwork=");
                        sb.append(WifiService.currentNetwork);
                        sb.append(" / ");
                        WifiService.logInfo(sb.toString());
                        // currentNetwork is reset before checkAndChooseNet, so the check below
                        // shows whether that call chose a network. The connect step runs only in
                        // that case.
                        WifiService.currentNetwork = null;
                        WifiService.checkAndChooseNet(rec, true);
                        if (WifiService.currentNetwork != null) {
                            WifiService.doConnectStep();
                        }
                    }
                }
            }
        };
    }

    /**
     * Holds the row's views, looked up once at creation, so binding does not search the layout
     * each time.
     */
    public static final class WifiViewHolder extends RecyclerView.ViewHolder {
        public Button connectButton;
        public Button connectSmsButton;
        public Button connectTicButton;
        public TextView ssidText;
        public Button testButton;

        public WifiViewHolder(View view) {
            super(view);
            this.ssidText = (TextView) view.findViewById(R.id.wirec_txt);
            this.connectButton = (Button) view.findViewById(R.id.wirec_connect);
            this.connectSmsButton = (Button) view.findViewById(R.id.wirec_connectsms);
            this.connectTicButton = (Button) view.findViewById(R.id.wirec_connecttic);
            this.testButton = (Button) view.findViewById(R.id.wirec_test);
        }
    }

    @Override
    public final int getItemCount() {
        List<ScanState> list = this.networks;
        return list == null ? 0 : list.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        WifiViewHolder holder = (WifiViewHolder) viewHolder;
        ScanState scanState = (ScanState) this.networks.get(position);
        StringBuilder sb = new StringBuilder();
        // Row text is the SSID, network state, level, connection status and detail, separated by "
        // , ".
        sb.append(scanState.scanResult.SSID);
        sb.append(" , ");
        sb.append(scanState.networkState);
        sb.append(" , ");
        sb.append(scanState.level);
        sb.append(" , ");
        sb.append(scanState.connectionStatus);
        sb.append(" , ");
        sb.append(scanState.detail);
        holder.ssidText.setText(sb.toString());
        String str = scanState.scanResult.SSID;
        Objects.toString(scanState.connectionStatus);
        if (scanState.connectionStatus == ScanState.KnownStatus.KNOWN) {
            Contact contact = scanState.contact;
            Wifi wifi = scanState.wifi;
            Provider2 providerInfo = scanState.provider;
            // The connect button is only offered for known networks without internet connections
            if (contact == null || wifi == null || providerInfo == null) {
                // 4 is View.INVISIBLE and 0 is View.VISIBLE, so a hidden button still keeps its
                // layout space.
                holder.connectButton.setVisibility(4);
            } else if (wifi.getInetConns() != null && wifi.getInetConns().size() != 0) {
                for (InetConnection connection : wifi.getInetConns()) {
                    Objects.requireNonNull(connection);
                }
                holder.connectButton.setVisibility(4);
            } else {
                holder.connectButton.setVisibility(0);
            }
        } else {
            holder.connectButton.setVisibility(4);
        }
        // The SMS and ticket buttons are hidden on every row, though they still get the listener
        // and map entries.
        holder.connectSmsButton.setVisibility(4);
        holder.connectTicButton.setVisibility(4);
        holder.connectButton.setOnClickListener(this.clickListener);
        holder.connectSmsButton.setOnClickListener(this.clickListener);
        holder.connectTicButton.setOnClickListener(this.clickListener);
        holder.testButton.setOnClickListener(this.clickListener);
        // Entries are keyed by button, so rebinding a reused holder replaces the previous row's
        // ScanState rather than adding a new entry.
        this.recordsByView.put(holder.connectButton, scanState);
        this.recordsByView.put(holder.connectSmsButton, scanState);
        this.recordsByView.put(holder.connectTicButton, scanState);
        this.recordsByTestButton.put(holder.testButton, scanState);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new WifiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_record, parent, false));
    }
}
