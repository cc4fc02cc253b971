/*
 * Shows a paged health intro before opening a target activity, and records that the intro was
 * seen. onCreate reads the target class name and the endpoint base from the Intent and finishes at
 * once if either is missing. It then sizes the splash image, buttons and dots from the screen
 * width, and starts HealthHelpFetchTask or falls back to loadIntroFromDb. onPostExecute stores a
 * fresh server reply in PushHistoryDB and prefers the stored rows for display, even online.
 * showIntroPages fills screenItems and a ViewPager whose page changes redraw the dots. onNext on
 * the last page and onSkip both mark the intro seen and call launchNextActivity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.adapter.HealthIntroPagerAdapter;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.trncic.library.DottedProgressBar;
import logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotelInfoIntroHealthActivity extends TaskFragmentActivity {
    /**
     * Static so the static HealthHelpFetchTask can build its URL from it. Each onCreate overwrites
     * it, and it is reset to null when no extras arrive.
     */
    public static String introUrl;
    public final ArrayList screenItems = new ArrayList<ScreenItem>();
    public ViewPager viewPager;
    public HealthIntroPagerAdapter pagerAdapter;
    public String activityClassName;
    public Boolean isFromButtonClick;
    public CardView nextCard;
    public TextView backText;
    public TextView nextText;
    public TextView skipText;
    public int screenWidth = 0;
    public int widthDp = 0;
    public int dotSpacing = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_health);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Must start with a dot, because launchNextActivity appends it directly to the
            // activities package name.
            activityClassName = extras.getString("activityClassName", null);
            isFromButtonClick = extras.getBoolean("isFromButtonClick", false);
            extras.getInt("pageNbr", -1);
            introUrl = extras.getString("url", null);
        } else {
            introUrl = null;
        }

        // Without an endpoint or a target there is nothing to show or open, so the activity closes
        // before any layout work.
        if (introUrl == null || activityClassName == null) {
            finish();
            return;

        }

        boolean createServiceFragment = false;

        // A fresh start creates the service list unless the services cache is missing or empty
        // while offline, which also turns calls off. A recreated activity re-links the retained
        // fragment tagged "777" and ignores failures.
        if (savedInstanceState == null) {

            final File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                if (!AppState.isConnectionUsable()) {
                    createServiceFragment = false;
                    isCallEnabled = false;
                } else
                    createServiceFragment = true;
            } else
                createServiceFragment = true;
        } else {
            createServiceFragment = false;
            try {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("777");
                this.serviceListFragment = (ServicesListFragment) frag;
                serviceListFragment.activity = this;
                createServiceFragment = false;
            } catch (Exception e) {
            }
        }

        if (createServiceFragment) {
            final File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            serviceListFragment = new ServicesListFragment();
            serviceListFragment.activity = this;
            serviceListFragment.setRetainInstance(true);
            serviceListFragment.cacheFile = cacheFile;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.serviceListContainer, serviceListFragment, "777");
            ft.commit();

        }
        setupToolbar(ResourceProvider.getStringForCurrentLocale(R.string.how_it_works_3));
        LinearLayout supportLayout = findViewById(R.id.support_layout);
        supportLayout.setVisibility(LinearLayout.VISIBLE);
        final BottomToolbar bottomLayout = findViewById(R.id.bottom_toolbar);
        bottomLayout.setVisibility(bottomLayout.VISIBLE);


        //screen width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // The width in dp drives the text sizes below; for example, 1080 px at density 2.625 gives
        // 411 dp.
        widthDp = (int) (screenWidth / dm.density);


        float factor = 0.5f;
        ImageView imageView;
        imageView = findViewById(R.id.splashImage);
        // Wider bottom-bar modes shrink the splash image: mode 1 uses 0.4 and mode 2 uses 0.3 of
        // the screen width instead of 0.5.
        if (bottomBarLayoutMode == 1) {
            factor = 0.4f;
        }

        if (bottomBarLayoutMode == 2) {
            factor = 0.3f;
        }

        imageView.getLayoutParams().width = (int) (screenWidth * factor);
        // Portrait keeps a 1:1.42 ratio, so at 1080 px and factor 0.5 the image is 540 by 766 px.
        // Landscape makes it square.
        imageView.getLayoutParams().height = (int) (screenWidth * factor * 1.42f);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageView.getLayoutParams().height = (int) (screenWidth * factor);
        }

        DottedProgressBar progressBar = findViewById(R.id.progress);
        progressBar.startProgress();

        //init button width
        viewPager = findViewById(R.id.viewpager);
        nextCard = findViewById(R.id.nextCV);

        backText = findViewById(R.id.backTV);
        nextText = findViewById(R.id.nextTV);
        skipText = findViewById(R.id.skipTV);

        // One thirtieth of the screen width is the shared unit for margins, padding and dot size;
        // 1080 px gives 36.
        dotSpacing = (int) ((screenWidth / 30f));

        LinearLayout buttonsLayout = findViewById(R.id.buttonsLL);
        // The button row takes 70% of the width, or 60% and 50% in modes 1 and 2. At 1080 px that
        // is 756, 648 or 540 px, with a bottom margin of two spacing units.
        int buttonsContainerWidth = (int) (0.7f * dm.widthPixels);
        if (bottomBarLayoutMode == 1) {
            buttonsContainerWidth = (int) (0.6f * dm.widthPixels);
        }
        if (bottomBarLayoutMode == 2) {
            buttonsContainerWidth = (int) (0.5f * dm.widthPixels);
        }


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonsContainerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dotSpacing * 2);
        buttonsLayout.setLayoutParams(params);
        // The back label starts dimmed because the pager opens on the first page.
        backText.setAlpha(.3f);

        ViewGroup.MarginLayoutParams cardViewMarginParams = (ViewGroup.MarginLayoutParams) nextCard.getLayoutParams();
        cardViewMarginParams.setMargins(0, dotSpacing, 0, dotSpacing);
        nextCard.requestLayout();

        nextText.setPadding(0, dotSpacing, 0, dotSpacing);

        nextText.setTextSize(18);
        backText.setTextSize(18);
        skipText.setTextSize(18);

        // Text sizes step up with the dp width. Below 500 all labels are 18; from 500 they are 24;
        // from 800 the back and skip labels grow to 28 while next stays at 24.
        if (widthDp >= 500) {
            nextText.setTextSize(24);
            backText.setTextSize(24);
            skipText.setTextSize(24);
        }

        if (widthDp >= 800) {
            nextText.setTextSize(24);
            backText.setTextSize(28);
            skipText.setTextSize(28);
        }


        //load help from server or database
        if (AppState.isConnectionUsable()) {
            //load help from server
            startTask(new HealthHelpFetchTask(), "", "G_H");
        } else {
            //load help from db
            loadIntroFromDb();
        }
    }


    public void onPrev(View view) {
        viewPager.arrowScroll(ViewPager.FOCUS_LEFT);
    }


    public void onNext(View view) {
        // On the last page Next acts as a finish: the target class name is saved as having seen
        // the intro before moving on.
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            AppPreferences.instance.addIntroHealthFile(activityClassName);
            launchNextActivity();
        } else {
            viewPager.arrowScroll(ViewPager.FOCUS_RIGHT);
        }
    }

    public void onSkip(View view) {
        // Skipping marks the intro as seen, just as finishing it does.
        AppPreferences.instance.addIntroHealthFile(activityClassName);
        launchNextActivity();
    }

    public void launchNextActivity() {
        try {
            // When the intro was opened by its own button press, back returns to the caller.
            // Otherwise a target such as ".hotels.HotelInfoIntroFromMenuActivity" resolves to
            // "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoIntroFromMenuActivity", which
            // replaces this screen without animation. A class that cannot be found is only logged.
            if (!isFromButtonClick) {
                final Class nextActivity = Class.forName("com.cyrotia.audioguide.ui.activities" + activityClassName);
                Intent intent = new Intent(this, nextActivity);

                final Bundle extras = new Bundle();
                intent.putExtras(extras);

                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoIntroHealthActivity", "Exception!!!", e);
        }
    }

    public void updateDots(int pos) {
        LinearLayout dotsLL = findViewById(R.id.dotsLL);
        // The row is rebuilt on every page change, with one dot per screen item and only the dot
        // at pos fully opaque.
        dotsLL.removeAllViewsInLayout();
        final int count = screenItems.size();
        final ImageView[] dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            dots[i] = new ImageView(this);

            // Each dot is a filled circle drawn into a square bitmap whose side is dotSpacing. At
            // 36 px the radius is 18, and side margins of 18 each give a 72 px pitch.
            final Bitmap bitmap = Bitmap.createBitmap(dotSpacing, dotSpacing, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final Paint paint = new Paint();

            paint.setColor(getResources().getColor(R.color.color_red));

            if (pos != i) {
                dots[i].setAlpha(.3f);
            }

            paint.setStyle(Paint.Style.FILL);
            float radius = dotSpacing / 2f;
            canvas.drawCircle(radius, radius, radius, paint);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) radius, 0, (int) radius, 0);
            dots[i].setLayoutParams(params);

            final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            dots[i].setBackground(drawable);
            dotsLL.addView(dots[i]);

        }
    }

    public void showIntroPages(HelpData[] result) {

        if (result.length == 0) {
            launchNextActivity();
        }
        // The splash is hidden and the pager with its controls revealed before the pages are
        // built.
        LinearLayout splash = findViewById(R.id.splashLL);
        splash.setVisibility(LinearLayout.GONE);

        LinearLayout controlLayout = findViewById(R.id.bottomControls);
        controlLayout.setVisibility(controlLayout.VISIBLE);
        viewPager.setVisibility(viewPager.VISIBLE);

        int padding = (int) ((screenWidth / 30f));
        controlLayout.setPadding(0, padding, 0, 0);

        ArrayList<String> title = new ArrayList<String>();
        ArrayList<String> desc = new ArrayList<String>();
        ArrayList<String> imageUrl = new ArrayList<String>();

        // Entries are flattened into parallel lists. Exceptions here and in the loop below are
        // ignored, and the affected entry is dropped.
        for (HelpData helpData : result) {
            try {
                title.add(helpData.getTitle());
                desc.add(helpData.getDescription());
                imageUrl.add(helpData.getImageUrl());
            } catch (Exception e) {
            }
        }
        int intCnt = 0;

        screenItems.clear();

        for (int i = 0; i < title.size(); i++) {
            try {
                String currentTitle = title.get(i);
                String currentDesc = desc.get(i);
                String currentImageUrl = imageUrl.get(i);
                // Empty titles and descriptions are allowed here. Every entry with non-null text
                // and a non-empty image URL becomes a page, including the first, and pages are
                // numbered from 0.
                if (currentTitle != null &&
                        currentDesc != null &&
                        !(currentImageUrl == null ||
                                currentImageUrl.isEmpty())) {
                    screenItems.add(new ScreenItem(intCnt,
                            title.get(i),
                            desc.get(i),
                            imageUrl.get(i)));
                    intCnt++;
                }
            } catch (Exception e) {
            }
        }

        pagerAdapter = new HealthIntroPagerAdapter(this, screenItems, widthDp, AGActionBarActivity.displayMetrics.widthPixels, dotSpacing);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Back is dimmed on the first page, and Next is relabelled on the last one,
                // matching what onNext does there.
                backText.setAlpha(position == 0 ? .3f : 1);
                nextText.setText(getResources().getString(R.string.next2));
                if (position == pagerAdapter.getCount() - 1) {
                    nextText.setText(getResources().getString(R.string.my_trace));
                }
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // intro pages
        viewPager.setCurrentItem(0);
        // The dots for the first page are drawn here directly rather than waiting for a page
        // change.
        updateDots(0);


    }

    @Override
    public void onPostExecute(Object obj, String identifier) {
        ResponseHolder response = (ResponseHolder) obj;
        HelpData[] webResult;
        //First get from server and for next time if without connection show from database
        if (response != null && response.getResponseCode() == null && response.getResponse() != null) {
            if (identifier.equals("G_H")) {
                webResult = (HelpData[]) response.getResponse();
                // A non-empty reply replaces every stored row, and each new row is tagged with
                // activityClassName. A row that fails to insert is logged, and the others still go
                // in.
                if (webResult.length > 0 && webResult.length != 0) {
                    //add or update to db
                    try {
                        PushHistoryDB db = PushHistoryDB.getInstance();
                        db.deleteAllRowsInIntroHealthHelp();
                        //add to db
                        for (HelpData helpData :
                                webResult) {
                            try {
                                db.insertOrUpdateIntroHealthHelp(helpData, activityClassName);
                            } catch (Exception e) {
                                Logger2.error("HotelInfoIntroHealthActivity", "Exception!!!", e);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoIntroHealthActivity", "Exception!!!", e);
                    }
                }
                //show help items
                try {
                    // The stored rows are read back and shown, so the data is displayed as saved.
                    // If the table is empty, for instance after an empty reply, the raw reply is
                    // used instead.
                    List<HelpData> listData = PushHistoryDB.getInstance().getAllIntroHealthHelpRows();
                    if (!listData.isEmpty()) {
                        HelpData[] helpData = new HelpData[listData.size()];
                        for (int i = 0; i < listData.size(); i++) {
                            helpData[i] = listData.get(i);
                        }
                        showIntroPages(helpData);

                    } else {
                        showIntroPages(webResult);

                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoIntroHealthActivity", "Exception!!!", e);
                    // If reading or showing fails, the user is sent on to the target.
                    launchNextActivity();
                }
            }
        } else {
            loadIntroFromDb();
        }
    }

    public void loadIntroFromDb() {
        // Without stored rows a toast reports the bad response and the target opens directly.
        List<HelpData> listData = PushHistoryDB.getInstance().getAllIntroHealthHelpRows();
        if (listData.isEmpty()) {
            showToast(getString(R.string.wrong_response));
            launchNextActivity();
        } else {
            HelpData[] helpData = new HelpData[listData.size()];
            for (int i = 0; i < listData.size(); i++) {
                helpData[i] = listData.get(i);
            }
            showIntroPages(helpData);

        }
    }

    /**
     * Runs the request off the main thread. It is static and reads introUrl rather than holding
     * the activity.
     */
    public static final class HealthHelpFetchTask extends AGAsyncTask {
        @Override
        public Object doInBackground(Object[] params) {

            //load help from server
            final String currLang = AppPreferences.instance.getCurrentLanguage();
            // The URL is the endpoint base from the Intent followed by the current language code.
            // The ResponseHolder is returned unparsed.
            final String helpUrl = introUrl + currLang;
            return HttpRequestHelper.sendHttpRequest(helpUrl, "", HelpData[].class, false);

        }
    }
}
