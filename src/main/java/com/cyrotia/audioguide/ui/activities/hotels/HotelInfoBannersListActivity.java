/*
 * Lists special-offer banners in a grid whose column count grows with screen width, headed by a
 * caption banner that spans a full row. The title comes from the "activityTitle" extra or a
 * default string. The caption and the manager's SPE ads share one list, which both the adapter and
 * the span lookup read. A chosen banner's text is used as the campaign id for opening the ad's
 * details.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.ui.adapter.BannerGridAdapter;

import java.util.ArrayList;

public class HotelInfoBannersListActivity extends AGActionBarActivity implements ViewTextCallback {
    public String activityTitle = null;
    public RecyclerView bannersRecyclerView;
    public int spanCount = 1;
    public GridLayoutManager layoutManager;
    /**
     * Raw list shared by the adapter and the span lookup; the span lookup casts every entry to
     * AdsBanner.
     */
    public ArrayList banners;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_banners);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityTitle = extras.getString("activityTitle");
        }

        String title = activityTitle;
        if (title == null) {
            title = getResources().getString(R.string.special_offers);
        }
        setupToolbar(title);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthPixels = metrics.widthPixels;
        float scaleFactor = metrics.density;
        float widthDp = widthPixels / scaleFactor;
        // The thresholds are checked in order and each overwrites the last, so 600 dp gives 2
        // columns, 1000 dp gives 3 and 1400 dp gives 4.
        if (widthDp > 500) spanCount = 2;
        if (widthDp > 900) spanCount = 3;
        if (widthDp > 1300) spanCount = 4;

        banners = new ArrayList();

        // The caption is a synthetic banner with priority 1. The span lookup gives every
        // priority-1 entry all spanCount columns, so SPE ads with priority 1 also fill a whole
        // row.
        AdsBanner caption = new AdsBanner();
        caption.name = getResources().getString(R.string.banners_caption);
        caption.priority = 1;
        banners.add(caption);

        banners.addAll(AdsManager.getInstance().getSpeAds());

        bannersRecyclerView = findViewById(R.id.hotelInfoBannersRecyclerView);
        layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int i) {
                return ((AdsBanner) banners.get(i)).priority == 1 ? spanCount : 1;
            }
        });
        bannersRecyclerView.setLayoutManager(layoutManager);
        BannerGridAdapter bannerGridAdapter = new BannerGridAdapter(banners);
        bannersRecyclerView.setAdapter(bannerGridAdapter);
    }

    @Override
    public final void onViewTextChosen(View v, String viewText) {
        v.startAnimation(alphaAnimation);
        // viewText is the banner's campaign id, which openAdDetails looks the ad up by.
        openAdDetails(viewText);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Applies the back-navigation transition after the default back handling.
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }
}
