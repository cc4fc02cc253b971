/*
 * Opens content for a beacon from the "nodeId" and "poiId" extras, then finishes in every path. A
 * node found by id takes priority and is opened through the inherited openNode. Otherwise the POI
 * is shown in a business or a standard detail screen, chosen by its view type. With no "poiId" at
 * all, the activity shows an error toast instead.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.poi.PoiItem;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.PoiViewType;

public class BeaconActivity extends AGActionBarActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_beacon);
		
		// The running flag is set here on each creation.
		AppData.getInstance().setSingleBeaconActivityRunning(true);
		
		Bundle bundle = getIntent().getExtras();
		String nodeId = null;
		String poiId = null;
		if (bundle != null) {
			nodeId = bundle.getString("nodeId");
			poiId = bundle.getString("poiId");
		}
		boolean isPOIOpened = false;
		// When the node id is present but unknown, isPOIOpened stays false and the POI path is
		// tried next.
		if (nodeId != null) {
			Node node = AppData.getInstance().getNodeById(nodeId);
			if (node != null) {
				isPOIOpened = true;
				openNode(node);
			}
		}
		
		//if no node is opened find the poi details for the beacon
		if (!isPOIOpened) {
			
			if (poiId != null) {
				PoiItem currentPoi = AppData.getInstance().getPoiById(poiId);
				
				if (currentPoi != null) {
					Intent intent;
					Bundle extras = new Bundle();
					PoiViewType viewType = currentPoi.getViewType();
					// A null view type falls through to the standard POI screen; only the business
					// type picks the business screen.
					if (viewType != null && viewType.equals(PoiViewType.business)) {
						intent = new Intent(BeaconActivity.this, HotelInfoPOIBusinessActivity.class);
					}
					else {
						intent = new Intent(BeaconActivity.this, HotelInfoPOIActivity.class);
					}
					extras.putString("poiId", poiId);
					extras.putString("activityTitle", currentPoi.getTitle());
					// backgroundNodeId is an inherited field and is forwarded unchanged.
					extras.putString("backgroundNodeId", backgroundNodeId);
					intent.putExtras(extras);
					BeaconActivity.this.startActivity(intent);
	   	        	overridePendingTransition(R.anim.move_in, R.anim.move_out);
				}
				// Runs even when the POI id is not found, so that case closes without a toast.
				finish();
			}
			else {
				Toast.makeText(this, R.string.error_nopoi, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else {
			finish();
		}
	}

}
