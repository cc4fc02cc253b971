/*
 * RecyclerView adapter that lists contacts. Each row shows the title of the contact's parent POI,
 * then its wifi networks and, for networks reached through internet connections, one row per
 * connection. Data comes from the public contacts, pois and providers fields, which the owner
 * fills in. Rows are built in code at bind time inside the inflated ticket_item layout. A shared
 * click listener maps a clicked view through clickTargets to the network and contact it belongs to
 * and asks the activity for a ticket.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WifiActivity;
import com.cyrotia.model.SPoi;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;

import wifimodel.InetConnection;
import wifimodel.Provider2;
import wifimodel.ScenarioStep;
import wifimodel.WiTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WifiTicketAdapter extends RecyclerView.Adapter<WifiTicketAdapter.ViewHolder> {
    /**
     * Raw list of Contact objects; null is shown as an empty list.
     */
    public ArrayList contacts;
    public WifiActivity activity;
    public Map<String, WiTicket> tickets ;
    /**
     * Looked up by the provider id in string form, as done in onBindViewHolder.
     */
    public Map<String, Provider2> providers ;
    /**
     * Looked up by a contact's parent id; must be set before any row is bound.
     */
    public Map<String, SPoi> pois ;
    // object property for click handler
    public View.OnClickListener clickListener = null ;
    /**
     * Maps a view to a Map with the keys "wifi", "wifiConnRel", "provider", "wifiConn" and
     * "contact"; a view with no entry is ignored on click.
     */
    public HashMap clickTargets = new HashMap() ;
    /** rows shown expanded; the list clears them when it is reloaded */
    public java.util.HashSet<Integer> expanded = new java.util.HashSet<>();

    public WifiTicketAdapter(WifiActivity wifiActivity) {
        activity = wifiActivity ;
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the wifi and contact entries are used, and both must be present.
                Map rel = (Map) clickTargets.get(view) ;
                if (rel == null)
                    return ;
                Wifi wifi = (Wifi) rel.get("wifi") ;
                InetConnection wifiConnRel = (InetConnection) rel.get("wifiConnRel") ;
                Provider2 prov = (Provider2) rel.get("provider") ;
                ScenarioStep wifiConn = (ScenarioStep) rel.get("wifiConn") ;
                Contact contact = (Contact) rel.get("contact") ;
                wifi.getConfwifi() ;
                // Requests a ticket for the network from its provider, owned by the contact.
                wifiActivity.requestTicket(wifi.getName(), wifi.getProviderId(), contact.getId()) ;
            }
        } ;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row itself.
        View contactView = inflater.inflate(R.layout.witicket_record, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size() ;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout ticketLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            // Looked up once here, so binding does not search the view tree again.
            ticketLayout = (LinearLayout) itemView.findViewById(R.id.ticket_item);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Holders are reused, so the previous row's views are dropped before the row is rebuilt.
        viewHolder.ticketLayout.removeAllViews();
        Contact mContact = (Contact) contacts.get(position);
        SPoi pi2 = pois.get(mContact.getParentId()) ;
        TextView wifiPOILabel = new TextView(activity);
        wifiPOILabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        wifiPOILabel.setTextColor(Color.BLACK);
        // A missing POI shows "???"; the title is always taken in English.
        wifiPOILabel.setText(pi2 == null ? "???" : SPoi.getTitle(pi2, Language.en)) ;
        viewHolder.ticketLayout.addView(wifiPOILabel);
        LinearLayout wifiHostView = new LinearLayout(activity);
        wifiHostView.setOrientation(LinearLayout.VERTICAL);
        wifiHostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A contact without wifis shows only the POI label and an empty host view.
        if (mContact.getWifis() != null)
            for (Wifi wifi : mContact.getWifis()) {
                // A network with null or empty inetConns counts as direct; for example, a network
                // named "Lobby" with no connections reads "Network : Lobby WAN: one step".
                boolean isDirect = wifi.getInetConns() == null || wifi.getInetConns().size() == 0 ;
                TextView wifiLabel = new TextView(activity);
                wifiLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                wifiLabel.setTextColor(Color.BLACK);
                wifiLabel.setText("Network : " + wifi.getName() + " WAN: " + (isDirect ? "one step" : "two steps")) ;
                wifiHostView.addView(wifiLabel);
                if (isDirect)
                    continue ;
                for (InetConnection wifiConnRel : wifi.getInetConns()) {
                    // providerId is turned into a string by concatenation, so 42 becomes "42", for
                    // the lookup in providers.
                    Provider2 prov = providers.get(""+wifiConnRel.providerId) ;
                    LinearLayout wifiConnRow = new LinearLayout(activity);
                    wifiConnRow.setOrientation(LinearLayout.HORIZONTAL);
                    wifiConnRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    TextView wifiConnLabel = new TextView(activity);
                    wifiConnLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    wifiConnLabel.setTextColor(Color.BLACK);
                    wifiConnLabel.setText((prov == null ? "" : null) + ": " + " ??? ") ;
                    wifiConnRow.addView(wifiConnLabel);
                    wifiHostView.addView(wifiConnRow);
                }
            }
        viewHolder.ticketLayout.addView(wifiHostView);
    }

}
