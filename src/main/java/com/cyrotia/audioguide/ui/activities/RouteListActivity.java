/*
 * Lists routes and opens the chosen one: in two-pane layouts it binds the route to an embedded
 * detail fragment, otherwise it starts RouteActivity or RouteDetailActivity. Each selection first
 * empties the player queue and skips the current playback. restoredState and AppState.networkFlag
 * suppress navigation while a selection fires during state restore. onCreate also offers to
 * install a speech engine, and onActivityResult reinitialises speech after that request.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.providers.DestinationDependingObjectsProvider;
import com.cyrotia.audioguide.london.R;

import app.callbacks.RouteDetailFragment;
import app.dialog.AlertDialogBuilder;
import app.poi.LabelledItem;
import app.state.AppState;
import app.tts.SpeechSynthesizer;
import logging.Logger2;
import player.PlaybackController;
import player.PlayerQueue;

import java.util.Map;

/**
 * Receives selections from RouteListFragment through RouteSelectionListener.
 */
public class RouteListActivity extends AGActionBarActivity implements RouteListFragment.RouteSelectionListener {

    /**
     * Whether the layout has a detail container (two-pane mode).
     */
    public boolean twoPane;

    /**
     * Created only in two-pane mode, so single-pane code must not touch it.
     */
    public RouteDetailFragment detailFragment;
    /**
     * True from a recreation in onCreate until the first onResume. A selection delivered in that
     * window starts no activity.
     */
    public boolean restoredState;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated.
        restoredState = (savedInstanceState != null);
        setContentView(R.layout.activity_route_list);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.app_actionbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_first"));
        getSupportActionBar().setSubtitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_second"));

        // Two-pane mode is detected by the presence of the detail container in the inflated
        // layout.
        if (findViewById(R.id.route_detail_container) != null) {
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true;
            // A fresh empty detail fragment replaces any previous one and is filled later by
            // onItemSelected.
            detailFragment = new RouteDetailFragment();

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            getFragmentManager().beginTransaction()
                    .replace(R.id.route_detail_container, detailFragment)
                    .commit();

            ((RouteListFragment) getFragmentManager()
                    .findFragmentById(R.id.route_list))
                    .getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // The install prompt appears only when speech is not ready, no engine is present and the
        // network is usable, because opening the store needs it.
        if (!SpeechSynthesizer.InstanceHolder.instance.isReady() && !AppState.instance.hasTtsEngine() && AppState.isConnectionUsable()) {
            AlertDialogBuilder.instance.buildFromResources(
                    RouteListActivity.this,
                    R.string.attention,
                    R.string.tts_install_text,
                    R.string.dialog_ok,
                    android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("market://details?id=com.google.android.tts"));
                                // Request code 103 is matched in onActivityResult to reinitialise
                                // speech when the user returns.
                                startActivityForResult(intent, 103);
                            } catch (ActivityNotFoundException ex) {
                                Logger2.error("RouteListActivity", "Failed to install Google TTS from Google Play", ex);
                            }
                        }
                    }, null).show();
        }
    }

    /**
     * Clears both navigation guards, so selections after the activity is visible navigate
     * normally.
     */
    @Override
    public final void onResume() {
        super.onResume();
        AppState.instance.networkFlag = false;
        restoredState = false;
    }

    /**
     * Callback method from {@link RouteListFragment.RouteSelectionListener}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public final void onItemSelected(String i) {
        // Changing the route stops audio from the previous one before any route is shown.
        PlayerQueue queue = PlayerQueue.getInstance();
        queue.clearEntries();
        PlaybackController.getInstance().skipCurrent();

        if (twoPane) {
            LabelledItem route = null;

            try {
                // Reverse lookup: finds the string id whose mapped integer equals i. For example,
                // a map entry "r1" to 3 with i = "3" yields getRoute("r1"). Any exception leaves
                // route null.
                String stringIdRouteKey = AppData.getInstance().getRoutesStringIdsToIntegers().entrySet().stream()
                        .filter(entry -> entry.getValue().equals(Integer.parseInt(i)))
                        .findFirst().map(Map.Entry::getKey).orElse(null);


                if (stringIdRouteKey != null) {
                    route = AppData.getInstance().getRoute(stringIdRouteKey);
                }
            } catch (Exception ex) {

            }

            // no route with corresponding i so fetch by Id
            if (route == null) {
                // Without a mapping, i is used as a position in the routes list.
                route = AppData.getInstance().getRoutes().get(Integer.parseInt(i));
            }

            // In two-pane mode the selection only rebinds the embedded fragment, so no activity
            // starts.
            detailFragment.bindRoute(route);
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            LabelledItem selectedRoute = AppData.getInstance().getSelectedRoute();

            // With no route selected, the code goes straight to the detail screen, subject to the
            // same guards.
            if (selectedRoute != null) {
                LabelledItem route = null;

                try {
                    String stringIdRouteKey = AppData.getInstance().getRoutesStringIdsToIntegers().entrySet().stream()
                            .filter(entry -> entry.getValue().equals(Integer.parseInt(i)))
                            .findFirst().map(Map.Entry::getKey).orElse(null);


                    if (stringIdRouteKey != null) {
                        route = AppData.getInstance().getRoute(stringIdRouteKey);
                    }
                } catch (Exception ex) {

                }

                if (route == null) {
                    route = AppData.getInstance().getRoutes().get(Integer.parseInt(i));
                }

                // Reselecting the route that is already selected opens RouteActivity directly
                // instead of its details. The return skips the detail launch below.
                if (route.getId() == selectedRoute.getId() && !AppState.instance.networkFlag && !restoredState) {
                    Intent intent = new Intent(this, RouteActivity.class);
                    startActivity(intent);
                    AppState.instance.networkFlag = false;
                    restoredState = false;
                    return;
                }
            }
            // The detail screen receives the id under "item_id", which RouteDetailActivity passes
            // on to its fragment.
            if (!AppState.instance.networkFlag && !restoredState) {
                Intent detailIntent = new Intent(this, RouteDetailActivity.class);
                detailIntent.putExtra("item_id", i);
                startActivity(detailIntent);
                AppState.instance.networkFlag = false;
                restoredState = false;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for code 103 triggers initialisation, whether or not an engine was installed.
        if (requestCode == 103) {
            SpeechSynthesizer.initialize(getApplicationContext());
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }
}
