package com.cyrotia.audioguide.ui.activities;

import android.view.View;

import app.objects.ObjectDatabase;

import java.util.List;

public final class WifiProvidersClickListener implements View.OnClickListener {
    public final WifiActivity activity;
    public final List items;

    public WifiProvidersClickListener(WifiActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(View v) {
        // The clicked view hides itself.
        v.setVisibility(View.INVISIBLE);

        // The items are stored before refreshAgreements so the refresh sees them, and before the
        // providers screen is shown.
        ObjectDatabase.instance.putObjectList(items);
        WifiActivity.refreshAgreements(activity);

        activity.switchTab(WifiActivity.WifiTab.PROVIDERS);
    }
}
