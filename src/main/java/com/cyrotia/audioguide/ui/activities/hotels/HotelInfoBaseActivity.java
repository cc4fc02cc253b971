package com.cyrotia.audioguide.ui.activities.hotels;

/**
 * Base of the hotel screens that run tasks and may host a web view; webViewLoad tells whether a
 * page load is in progress.
 */
public class HotelInfoBaseActivity extends TaskFragmentActivity {
    public boolean webViewLoad;
}
