package com.cyrotia.audioguide.ui.activities;

import adapters.PoiListAdapter;

/**
 * Screen with a list of POIs; its adapter removes a POI when the user deletes it.
 */
public class PoiListActivity extends AGActionBarActivity {
    public PoiListAdapter poiListAdapter;
}
