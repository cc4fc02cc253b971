/*
 * Lists the pill reminder settings stored in PushHistoryDB and opens the edit screen for a chosen
 * pill or for a new one. onStart rebuilds the pill list from the database each time and gives it
 * to PillsRecyclerAdapter, with this activity as the callback that receives the tapped pill id.
 * Like the main self-protection screen, it adds or reattaches the "777" ServicesListFragment and
 * closes it before handling back. When exactly one pill exists and the user has not been asked
 * before, onStart shows a one-time dialog about background settings.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import app.settings.AppPreferences;
import app.state.AppState;
import app.dialog.AlertDialogBuilder;
import app.ui.adapter.PillsRecyclerAdapter;
import util.PathUtils;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class HotelInfoSelfProtectionPillsActivity extends AGActionBarActivity implements ViewTextCallback {
	
	public RecyclerView pillsRecyclerView;
	public ArrayList<HotelInfoSelfProtectionPillEditActivity.PillEditState> pills;
	/**
	 * A single static database handle, fetched when the class loads and shared by every instance.
	 */
	public static PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();

	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isActive = false;
		isPaused = false;
		setContentView(R.layout.activity_hotel_self_protection_pills);
		displayMetrics = getResources().getDisplayMetrics();
		
		pillsRecyclerView = (RecyclerView) findViewById(R.id.pillsRecyclerView);
		
		// Same rule as the main screen: add the fragment when the cache file is non-empty or the
		// connection is usable; otherwise turn calls off.
		if (savedInstanceState == null) {
			String servicesFileName = PathUtils.concat(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json");
			File servicesCacheFile = new File(servicesFileName); 
			if (servicesCacheFile.exists() && servicesCacheFile.length() != 0 || AppState.isConnectionUsable()) {

				serviceListFragment = new ServicesListFragment();
				serviceListFragment.activity = this;
				serviceListFragment.setRetainInstance(true);
				serviceListFragment.cacheFile = servicesCacheFile;
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				
				fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
				fragmentTransaction.commit();
			} else {
				isCallEnabled = false;
			}
		} else {
			// reattach the retained fragment to this instance
			try {
				// Repoints the retained fragment at this instance; if it was never added, the
				// failure is caught and the field stays null.
				serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
				serviceListFragment.activity = this;
			} catch (Exception e) {
				
			}
		}
		
		// titles
		setupToolbar(getResources().getString(R.string.pills_settings));

	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoSelfProtectionPillsActivity");
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		// Get pill array
		pills = new ArrayList<HotelInfoSelfProtectionPillEditActivity.PillEditState>();
		// The list is built in onStart, so changes saved in the edit screen show up on return.
		// Fields map as follows: param1 "on" means enabled, param2 is the name, param3 the times
		// and param4 the photo path.
		for (SelfProtectionData item : pushHistoryDB.getAllSelfProtectionItems("pillsetting")) {
			HotelInfoSelfProtectionPillEditActivity.PillEditState pill = new HotelInfoSelfProtectionPillEditActivity.PillEditState();
			pill.pillId = item.getId();
			if (item.getParam1() != null && item.getParam1().equals("on")) {
				pill.enabled = true;
			} else {
				pill.enabled = false;
			}
			if (item.getParam2() != null) {
				pill.name = item.getParam2();
			}
			if (item.getParam3() != null && !item.getParam3().isEmpty()) {
				// The pipe is escaped because split takes a regex. Example: "08:00|20:00" gives
				// ["08:00", "20:00"]; a null or empty param3 leaves times unset.
				String[] split = item.getParam3().split("\\|");
				pill.times = new ArrayList<String>(Arrays.asList(split));
			}
			if (item.getParam4() != null) {
				pill.photoPath = item.getParam4();
			}
			pills.add(pill);
		}
		// Make recycler view out of it!
		pillsRecyclerView.removeAllViews();
		GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 1);
        pillsRecyclerView.setLayoutManager(linearLayoutManager);
        PillsRecyclerAdapter recyclerAdapter = new PillsRecyclerAdapter(this, pills, this);
        pillsRecyclerView.setAdapter(recyclerAdapter);
        
        // The flag is saved before the dialog shows, so the prompt appears at most once even if
        // dismissed, and only while the list holds exactly one pill.
        if (AppPreferences.instance.prefs.getBoolean("is_asked_for_health_notifications", false) == false && pills.size() == 1) {
        	Dialog dialog = null;
        	AppPreferences.instance.prefs.edit().putBoolean("is_asked_for_health_notifications", true).commit();
        	Intent i = null;
    		// The first settings intent that resolves to an activity is used; if none resolves, an
    		// information-only dialog with a close button is shown instead.
    		for (Intent intent : AGApplication.backgroundSettingsIntents) {
    		    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
    		        i = intent;
    		        break;
    		    }
    		}
    		if (i != null) {
    			int messageId = R.string.allow_background_services_common_2;
    			// The message text depends on the chosen intent's string form.
    			if (i.toString().contains("StartupNormalAppListActivity")) {
    				// Huawei
    				messageId = R.string.allow_background_services_huawei;
    			}
    			
        		dialog = AlertDialogBuilder.instance.buildFromResources(
    					this, R.string.background_services_title,
    					messageId, R.string.go_to_settings, android.R.string.no, new StartActivityClickListener(this, i), null
    			);
    		} else {
        		dialog = AlertDialogBuilder.instance.buildFromResourceIds(
    					this, R.string.background_services_title,
    					R.string.allow_background_services_common_1, R.string.close, new SecondNoOpDialogClickListener()
    			);
    		}
    		dialog.show();
        }
	}

	@Override
	public final void onViewTextChosen(View view, String key) {
		// The key the adapter passes is used as the pillId of the pill to edit.
		Intent intent = new Intent(this, HotelInfoSelfProtectionPillEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("pillId", key);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void newPill(View view) {
		// Starts the edit screen with no pillId extra.
		Intent intent = new Intent(this, HotelInfoSelfProtectionPillEditActivity.class);
		startActivity(intent);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
	}
	
	@Override
	public final void onBackPressed() {
		FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
		// Back hides a visible service list first; otherwise it leaves with the back animation.
		if (serviceListFragment != null && 
			serviceListFragment.getView() != null && 
			serviceListFragment.getView().getVisibility() == View.VISIBLE &&
			serviceListContainer != null) {
			hideServiceList();
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}
}
