/*
 * Shows the recorded visits from FootprintHelper in a single-column list. A button opens
 * MyVisitorsActivity in selection mode so a new visit can be registered. onCreate copies the
 * values of FootprintHelper's visit map into visitInfos and hands that list to a FootprintAdapter.
 * onResume copies the map values again and notifies the adapter. Setup of the services list
 * fragment and back handling follow the same pattern as the other footprint screens.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import app.ui.adapter.FootprintAdapter;
import app.callbacks.IconProvider;
import app.state.AppState;
import util.PathUtils;

import java.io.File;
import java.util.ArrayList;

public class MyVisitsActivity extends AGActionBarActivity implements IconProvider {

    public RecyclerView visitsRecyclerView;
    /**
     * A copy of the visit map's values, built again in onCreate and onResume.
     */
    public ArrayList visitInfos;
    public FootprintAdapter visitsAdapter;
    public FloatingActionButton addVisitorButton;
    public String activityTitle = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isReady = false;
        isPaused = false;
        setContentView(R.layout.my_visits_activity);

        displayMetrics = this.getResources().getDisplayMetrics();

        // Without extras, the toolbar falls back to R.string.my_visits.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            activityTitle = b.getString("activityTitle");
            currentLanguage = b.getString("nodeId");
        }

        visitsRecyclerView = (RecyclerView) findViewById(R.id.visitorsRecyclerView);
        addVisitorButton = (FloatingActionButton) findViewById(R.id.addVisitorButton);

        // A fresh start adds the ServicesListFragment under tag 777 unless no usable cache exists
        // and the device is offline; a restore only repoints the retained fragment at this
        // activity.
        if (savedInstanceState == null) {
            // Create the service list fragment
            File cacheFile = new File(PathUtils.concat(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json"));
            if ((!cacheFile.exists() || cacheFile.length() == 0) && !AppState.isConnectionUsable())
                isCallEnabled = false;
            else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;

                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        } else
            try {
                // Reassign current activity reference in the fragments
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }

        setupToolbar(activityTitle != null ? activityTitle : getResources().getString(R.string.my_visits));

        visitInfos = new ArrayList<>(FootprintHelper.getVisitInfos().values());
        int screenOrientation = getResources().getConfiguration().orientation;

        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        visitsRecyclerView.setLayoutManager(layoutManager);

        // The adapter receives the list object that visitInfos holds at this moment.
        visitsAdapter = new FootprintAdapter(this, visitInfos);
        visitsRecyclerView.setAdapter(visitsAdapter);

        addVisitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myVisitorsIntent = new Intent(MyVisitsActivity.this, MyVisitorsActivity.class);
                Bundle b = new Bundle();
                // Passing false keeps the select-all row and register card visible, so visitors
                // can be picked and registered.
                b.putBoolean("edit_mode_key", false);
                myVisitorsIntent.putExtras(b);
                startActivity(myVisitorsIntent);
            }
        });
    }

    @Override
    public Drawable getIcon() {
        Drawable background = null;
        // Only the first run gets the journal background; running out of memory while loading it
        // yields null.
        if (firstRun)
            try {
                background = getResources().getDrawable(R.drawable.journal_background);
            } catch (OutOfMemoryError e) { }
        return background;
    }

    @Override
    public void onBackPressed() {
        FrameLayout list = (FrameLayout) findViewById(R.id.serviceListContainer);
        // A visible service list is hidden first; otherwise the activity finishes with the reverse
        // slide animation.
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && list != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    @Override
    public void onResume() {
        // Assigns a fresh copy of the map values to visitInfos, then calls notifyDataSetChanged on
        // the adapter created in onCreate, all before super.onResume.
        visitInfos = new ArrayList<>(FootprintHelper.getVisitInfos().values());
        visitsAdapter.notifyDataSetChanged();
        super.onResume();
    }

}
