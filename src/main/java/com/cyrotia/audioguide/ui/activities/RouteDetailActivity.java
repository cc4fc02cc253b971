package com.cyrotia.audioguide.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.cyrotia.audioguide.data.providers.DestinationDependingObjectsProvider;
import com.cyrotia.audioguide.london.R;

import app.callbacks.RouteDetailFragment;

/**
 * Shows one route in single-pane mode. The route id comes from the "item_id" extra.
 */
public class RouteDetailActivity extends AGActionBarActivity {

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up always returns to the route list, whatever screen opened this one.
        if (id == android.R.id.home) {
            navigateUpTo(new Intent(this, RouteListActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.app_actionbar);
        setSupportActionBar(myChildToolbar);


        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_route_btn_back_black);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_first"));
        getSupportActionBar().setSubtitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_second"));

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The id is passed on unchanged, as RouteListActivity sets it from the selected list
            // item.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            RouteDetailFragment fragment = new RouteDetailFragment();
            fragment.setArguments(arguments);

            getFragmentManager().beginTransaction()
                    .add(R.id.route_detail_container, fragment)
                    .commit();
        }
    }
}
