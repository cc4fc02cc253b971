/*
 * Shows one partner point, looked up by the poiId extra, with its title, body text and a row of
 * square photos; without a matching point the screen closes at once. While the screen is in the
 * foreground a tick on the main looper runs every AUTO_SCROLL_MS and posts itself again; onResume
 * starts it and onPause removes it, so no tick runs while the screen is hidden. Each photo carries
 * its index, both as its tag and as the click listener's argument.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.call.webrtc.ActivityActionRunnable;
import app.poi.PoiItem;

import java.util.List;

/**
 * A partner's business point (extras poiId, activityTitle): its title, text and a strip of its
 * photos that scrolls on by itself every 4 seconds. A photo opens the full-screen gallery.
 */
public class HotelInfoPOIBusinessActivity extends AGActionBarActivity {

    public static final long AUTO_SCROLL_MS = 4000;

    public PoiItem poi;
    public PoiItem poiItem;
    public HorizontalScrollView imagesScroll;
    public LinearLayout imagesLayout;
    public int currentImage;
    public final Handler scrollHandler = new Handler(Looper.getMainLooper());
    public final Runnable scrollTick = new Runnable() {
        @Override
        public void run() {
            new ActivityActionRunnable(HotelInfoPOIBusinessActivity.this, 5).run();
            scrollHandler.postDelayed(this, AUTO_SCROLL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_poi_business);
        Bundle extras = getIntent().getExtras();
        String poiId = extras == null ? null : extras.getString("poiId");
        poi = poiId == null ? null : AppData.getInstance().getPoiById(poiId);
        poiItem = poi;
        if (poi == null) {
            finish();
            return;
        }
        // The activityTitle extra, when present, titles the toolbar, otherwise the point's own
        // title is used; extras is not null here, since a point is found only when poiId came from
        // the extras.
        setupToolbar(extras.getString("activityTitle", poi.getTitle()));

        TextView title = findViewById(R.id.textHeader);
        title.setText(poi.getTitle());
        TextView body = findViewById(R.id.poiBodyText);
        body.setText(poi.getBodyText());

        imagesScroll = findViewById(R.id.imagesScroll);
        imagesLayout = findViewById(R.id.imagesLayout);
        List<String> urls = poi.getMobileUrls();
        // 200 dp in pixels: at density 2.0 each photo is a 400 by 400 pixel square, and the same
        // size is asked of the image loader.
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.size(); i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setTag(i);
            image.setOnClickListener(new BusinessPoiImagesClickListener(this, i));
            imagesLayout.addView(image, new LinearLayout.LayoutParams(size, size));
            ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(urls.get(i), image, size, size, this);
        }
        imagesScroll.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Moves the photo strip on to the next photo, back to the first after the last.
     */
    public final void autoScrollImages() {
        // With fewer than two photos there is nothing to scroll to; the layout is null when
        // onCreate stopped early for a missing point.
        if (imagesLayout == null || imagesLayout.getChildCount() < 2) {
            return;
        }
        // Wraps around: with 3 photos and currentImage 2, (2 + 1) % 3 gives 0 and the strip
        // scrolls back to the first photo's left edge.
        currentImage = (currentImage + 1) % imagesLayout.getChildCount();
        imagesScroll.smoothScrollTo(imagesLayout.getChildAt(currentImage).getLeft(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollHandler.postDelayed(scrollTick, AUTO_SCROLL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollHandler.removeCallbacks(scrollTick);
    }
}
