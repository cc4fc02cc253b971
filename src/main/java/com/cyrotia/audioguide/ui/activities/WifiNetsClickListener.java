/*
 * Click handler that hides the clicked view, then switches the WifiActivity to its WIFINETS tab.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

public final class WifiNetsClickListener implements View.OnClickListener {
    public final WifiActivity activity;

    public WifiNetsClickListener(WifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        view.setVisibility(View.INVISIBLE);
        activity.switchTab(WifiActivity.WifiTab.WIFINETS);
    }
}
