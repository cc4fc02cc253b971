/*
 * Shows a node as a compact tappable row and opens that node when tapped. setNode looks the node
 * up in AppData, fills the icon and title, hides the extra service views, and wires both the row
 * and the go-to-service card to the static openNode. openNode drops repeated taps per view through
 * lastClickTime. It then either opens the node's information activity or shows the node in the
 * hosting activity, which must be an AGActionBarActivity.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.MediaPathHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.HashMap;

import app.ads.AdsManager;

public class BeaconNodeView extends LinearLayout {

    public String nodeId;

    public LinearLayout mainLayout;
    public FrameLayout questionMarkLayout;
    public TextView titleText;
    public TextView descriptionText;
    public ImageView iconImage;
    public ImageView serviceImage;
    public ImageView questionIcon;

    public CardView goToServiceCard;

    // To prevent double-click
    public long lastClickTime = 0;

    public Context context;

    public BeaconNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_beacon_node_view, this);

        if (isInEditMode()) {
            return;
        }

        mainLayout = (LinearLayout) findViewById(R.id.main_LL);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_LL);
        questionMarkLayout = (FrameLayout) findViewById(R.id.question_mark_FL);
        titleText = (TextView) findViewById(R.id.serviceTitleText);
        descriptionText = (TextView) findViewById(R.id.serviceDescription);
        iconImage = (ImageView) findViewById(R.id.icon);
        serviceImage = (ImageView) findViewById(R.id.serviceImage);
        questionIcon = (ImageView) findViewById(R.id.questionIcon);
        ImageView chevronIcon = (ImageView) findViewById(R.id.chevronIcon);
        chevronIcon = (ImageView) findViewById(R.id.chevronIcon);
        goToServiceCard = (CardView) findViewById(R.id.go_to_service_CV);
    }

    public void setNode(String _nodeId) {
        this.nodeId = _nodeId;
        // The id is stored before the lookup, so an unknown id still updates nodeId but leaves the
        // view's contents and visibility unchanged.
        IHotelNode node = AppData.getInstance().getNodeById(_nodeId);

        if (node == null) {
            return;
        }

        this.setVisibility(View.VISIBLE);

        serviceImage.setImageDrawable(null);
        // Sets the layout height directly so the hidden service image takes no space.
        serviceImage.getLayoutParams().height = 0;

        // Expects the node to be a NodeDocWrapper with at least one main image; only the first is
        // used as the icon.
        String imagePath = MediaPathHelper.getFullImagePath(((NodeDocWrapper)  node).getMainImages()[0]);
        Drawable img = AppData.getInstance().getImageByName(imagePath, iconImage);
        iconImage.setImageDrawable(img);
        titleText.setText(node.getName());
        questionIcon.setImageResource(R.drawable.question_7);
        serviceImage.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        goToServiceCard.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the question-mark area's space in the row.
        questionMarkLayout.setVisibility(View.INVISIBLE);

        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API level 23 the row plays the shared alpha animation as tap feedback
                // before opening.
                if (android.os.Build.VERSION.SDK_INT < 23) {
                    mainLayout.startAnimation(AGActionBarActivity.alphaAnimation);
                }
                openNode(BeaconNodeView.this) ;
            }
        });

        goToServiceCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNode(BeaconNodeView.this);
            }
        });
    }

    public static void openNode(BeaconNodeView listItem) {
        String nodeId = listItem.nodeId;
        // If double-click, skip method execution.
        long now = SystemClock.elapsedRealtime();
        // Taps within 1000 ms of the last accepted one are dropped; elapsedRealtime counts from
        // boot and ignores wall-clock changes. Example: accepted at 5000 ms, a tap at 5800 is
        // skipped (800 <= 1000) and does not move lastClickTime, so a tap at 6001 goes through.
        if (now - listItem.lastClickTime <= 1000){
            return;
        }
        listItem.lastClickTime = now;

        if (nodeId!=null && !nodeId.isEmpty()) {
            Node doc = AppData.getInstance().getNodeById(nodeId);
            if (doc!=null) {
                if (doc.getLocation() != null) {
                    // Located nodes become the current subdestination, so an offers root node with
                    // a location is never swapped below, since the current id then equals nodeId.
                    AppData.getInstance().setCurrentSubdestinationId(nodeId);
                }
                HashMap<String, Object> extras = new HashMap<>();
                HashMap<String, Object> params = new HashMap<>();
                // Gives the node an empty params map when it has none, so later readers of
                // getParams get a map.
                if (doc.getParams()==null) {
                    doc.setParams(params);
                }
                // Attachment nodes open the hotel information activity with document number "0";
                // all other nodes are shown in the current activity.
                if (doc.isFromAttachment()) {
                    extras.put("nodeId", doc.getId());
                    extras.put("documentNumber", "0");
                    extras.put("activityTitle", doc.getName());
                    ((AGActionBarActivity) listItem.context).openActivityNode(".hotels.HotelInfoInformationActivity", extras);
                } else {
                    ((AGActionBarActivity) listItem.context).setBackgroundNodeId(doc);
                    Node rnode=doc;
                    // The offers root is replaced by an ads-built offers node only when some other
                    // subdestination is current.
                    if (doc.getId().equals(AppData.getInstance().getOffersRootNodeId()) && AppData.getInstance().getCurrentSubdestinationId() != null && !AppData.getInstance().getCurrentSubdestinationId().equals(nodeId)) {
                        rnode = AdsManager.getInstance().createOffersNode(doc);
                    }
                    ((AGActionBarActivity) listItem.context).showNode(rnode);
                }
                ((AGActionBarActivity) listItem.context).overridePendingTransition(R.anim.move_in, R.anim.move_out);
                // Set after either kind of opening; nothing is set when the id is empty or
                // unknown.
                AppData.getInstance().setBeaconsChildActive(true);
            }
        }
    }
}
