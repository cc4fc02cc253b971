/*
 * Shows a paged intro of help screens, either as a first-run walkthrough or as a page opened from
 * a menu. In walkthrough mode, with no menu list and page -1, onCreate sizes the splash and
 * buttons. It then fetches help rows over the network, or reads the rows already stored in
 * PushHistoryDB. onPostExecute stores fetched rows, and both paths end in setupPages, which fills
 * the ViewPager and the dot indicator. onNext, onSkip and goToStartActivity end the walkthrough by
 * starting the activity named by activityClassName, or by going back in menu mode. In menu mode
 * onCreate instead shows the caller's list at the caller's page, with a services list fragment and
 * the bottom toolbar.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapter.IntroPagerAdapter;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.trncic.library.DottedProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotelInfoIntroActivity
extends TaskFragmentActivity {
    /**
     * Suffix appended to "com.cyrotia.audioguide.ui.activities" to name the activity started after
     * the intro; the "activityClassName" extra can override the default set in onCreate.
     */
    public String activityClassName;
    /**
     * Pages kept by setupPages after incomplete rows are dropped; its size is also the number of
     * dots updateDots draws.
     */
    public final ArrayList<ScreenItem> screenItems = new ArrayList();
    public int screenWidthPixels = 0;
    public int screenWidthDp = 0;
    /**
     * Base spacing unit, one thirtieth of the screen width in pixels, used for dot diameter,
     * margins and padding; a 1080 px screen gives 36.
     */
    public int dotSize = 0;
    public IntroPagerAdapter introAdapter;
    public ViewPager pager;
    public TextView backText;
    public TextView nextText;
    public TextView skipText;
    public CardView nextCard;
    /**
     * Set only from intent extras, yet unboxed in onDestroy and when building the next activity's
     * extras.
     */
    public Boolean isFromMenu;
    /**
     * Start page in menu mode; -1 together with a null listFromMenu selects the first-run
     * walkthrough.
     */
    public Integer pageNbr;
    public String storedData;
    /**
     * Pages supplied by the caller in menu mode; onCreate replaces this empty list with the extra,
     * which is null when the extra is absent.
     */
    public ArrayList listFromMenu = new ArrayList();

    /**
     * Used offline or when the fetch fails: builds the pages from the rows last stored by
     * onPostExecute.
     */
    public final void loadIntroFromDb() {
        List<HelpData> rows = PushHistoryDB.getInstance().getAllIntroHelpRows();
        // With no stored rows there is nothing to show, so after a toast it leaves the way
        // goToStartActivity does, but also sets "isWrongInIntro" for the next activity.
        if (rows.isEmpty()) {
            AGActionBarActivity.showToast(this.getString(R.string.wrong_response));
            try {
                if (this.listFromMenu == null && this.pageNbr.intValue() == -1) {
                    // With the default suffix this resolves
                    // "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity"; an
                    // unknown name throws ClassNotFoundException, which is logged below.
                    Class<?> nextActivity = Class.forName("com.cyrotia.audioguide.ui.activities" + this.activityClassName);
                    Intent nextIntent = new Intent(this, nextActivity);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromMenu", this.isFromMenu.booleanValue());
                    bundle.putBoolean("isWrongInIntro", true);
                    bundle.putString("dataStringStoredInIntro", this.storedData);
                    nextIntent.putExtras(bundle);
                    this.startActivity(nextIntent);
                    this.finish();
                    // Called right after finish so the switch to the next screen has no animation.
                    this.overridePendingTransition(0, 0);
                } else {
                    this.onBackPressed();
                }
            }
            catch (Exception exc) {
                Logger2.error("HotelInfoIntroActivity", "Exception!!!", exc);
            }
        } else {
            // setupPages takes an array, so the list is copied into one.
            HelpData[] listData = new HelpData[rows.size()];
            for (int i = 0; i < rows.size(); ++i) {
                listData[i] = rows.get(i);
            }
            this.setupPages(listData);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_intro);
        this.activityClassName = ".hotels.HotelInfoStartPageActivity";
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Only the class name keeps its default when the extra is missing; the other fields
            // get the fallbacks given here.
            this.activityClassName = extras.getString("activityClassName", this.activityClassName);
            this.isFromMenu = extras.getBoolean("isFromMenu", false);
            this.listFromMenu = extras.getParcelableArrayList("mListFromMenu");
            this.pageNbr = extras.getInt("pageNbr", -1);
            this.storedData = extras.getString("dataStringStoredInIntro", null);
        }
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        this.screenWidthPixels = metrics.widthPixels;
        // Width in dp, e.g. 1080 px at density 2.625 gives 411; it picks the text size steps below
        // and is passed to the adapter.
        this.screenWidthDp = (int)((float)metrics.widthPixels / metrics.density);
        if (this.listFromMenu == null && this.pageNbr == -1) {
            View progressbar = (ImageView)this.findViewById(R.id.splashImage);
            // Splash width factor is 0.5 by default, 0.4 in layout mode 1 and 0.3 in mode 2.
            float widthCoeff = AGActionBarActivity.bottomBarLayoutMode == 1 ? 0.4f : 0.5f;
            if (AGActionBarActivity.bottomBarLayoutMode == 2) {
                widthCoeff = 0.3f;
            }
            progressbar.getLayoutParams().width = (int)((float)this.screenWidthPixels * widthCoeff);
            // Portrait keeps a 1:1.42 shape: on a 1080 px screen in the default mode the image is
            // 540 by 766.
            progressbar.getLayoutParams().height = (int)((float)this.screenWidthPixels * widthCoeff * 1.42f);
            // Orientation 2 is landscape, where the image is made square.
            if (this.getResources().getConfiguration().orientation == 2) {
                progressbar.getLayoutParams().height = (int)((float)this.screenWidthPixels * widthCoeff);
            }
            ((DottedProgressBar)this.findViewById(R.id.progress)).startProgress();
            this.pager = (ViewPager)this.findViewById(R.id.viewpager);
            this.nextCard = (CardView)this.findViewById(R.id.nextCV);
            this.backText = (TextView)this.findViewById(R.id.backTV);
            this.nextText = (TextView)this.findViewById(R.id.nextTV);
            this.skipText = (TextView)this.findViewById(R.id.skipTV);
            this.dotSize = (int)((float)this.screenWidthPixels / 30.0f);
            // The variable is reused for the buttons row, and from here on widthCoeff holds a
            // pixel width rather than a factor.
            progressbar = (LinearLayout)this.findViewById(R.id.buttonsLL);
            // Row width is 70% of the screen, 60% in layout mode 1 and 50% in mode 2; 1080 px
            // gives 756, with wrapped height (-2) and a bottom margin of two dot sizes.
            widthCoeff = (float)this.screenWidthPixels * 0.7f;
            if (AGActionBarActivity.bottomBarLayoutMode == 1) {
                widthCoeff = (float)this.screenWidthPixels * 0.6f;
            }
            if (AGActionBarActivity.bottomBarLayoutMode == 2) {
                widthCoeff = (float)this.screenWidthPixels * 0.5f;
            }
            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams((int)widthCoeff, -2);
            buttonsParams.setMargins(0, 0, 0, this.dotSize * 2);
            progressbar.setLayoutParams(buttonsParams);
            // Back starts dimmed because the first page has nothing before it; onPageSelected
            // updates it later.
            this.backText.setAlpha(0.3f);
            ViewGroup.MarginLayoutParams nextCardParams = (ViewGroup.MarginLayoutParams)this.nextCard.getLayoutParams();
            nextCardParams.setMargins(0, this.dotSize, 0, this.dotSize);
            // Needed so the margins changed on the existing params are applied.
            this.nextCard.requestLayout();
            this.nextText.setPadding(0, this.dotSize, 0, this.dotSize);
            this.nextText.setTextSize(18.0f);
            this.backText.setTextSize(18.0f);
            this.skipText.setTextSize(18.0f);
            // Text sizes step with width: 411 dp keeps 18, 600 dp gets 24, and from 800 dp back
            // and skip grow to 28 while next stays 24.
            if (this.screenWidthDp >= 500) {
                this.nextText.setTextSize(24.0f);
                this.backText.setTextSize(24.0f);
                this.skipText.setTextSize(24.0f);
            }
            if (this.screenWidthDp >= 800) {
                this.nextText.setTextSize(24.0f);
                this.backText.setTextSize(28.0f);
                this.skipText.setTextSize(28.0f);
            }
            if (AppState.isConnectionUsable()) {
                // The "G_H" tag is what onPostExecute checks before using the result.
                this.startTask(new HowItWorksFetchTask(), "", "G_H");
            } else {
                this.loadIntroFromDb();
            }
        } else {
            // On first creation the services fragment is added only if a non-empty cache file
            // exists or the network is usable.
            if (bundle == null) {
                File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
                if (cacheFile.exists() && cacheFile.length() != 0 || AppState.isConnectionUsable()) {
                    this.serviceListFragment = new ServicesListFragment();
                    this.serviceListFragment.activity = this;
                    // The fragment survives recreation, so a recreated activity looks it up by tag
                    // below instead of adding a second one.
                    this.serviceListFragment.setRetainInstance(true);
                    this.serviceListFragment.cacheFile = cacheFile;
                    FragmentManager fragmentManager = this.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.serviceListContainer, this.serviceListFragment, "777");
                    ft.commit();
                } else {
                    isCallEnabled = false;
                }
            } else {
                try {
                    // Re-links the surviving fragment to this new activity instance; if it is
                    // absent the exception is ignored.
                    this.serviceListFragment = (ServicesListFragment)this.getSupportFragmentManager().findFragmentByTag("777");
                    this.serviceListFragment.activity = this;
                }
                catch (Exception ignored) {
                    // empty catch block
                }
            }
            // Menu mode hides the splash and walkthrough controls and shows the toolbar and page
            // arrows.
            this.setupToolbar(ResourceProvider.getStringForCurrentLocale(R.string.how_it_works_3));
            ((LinearLayout)this.findViewById(R.id.support_layout)).setVisibility(0);
            ImageView bottomPrevButton = (ImageView)this.findViewById(R.id.page_prev);
            ImageView bottomNextButton = (ImageView)this.findViewById(R.id.page_next);
            if (bottomPrevButton != null) {
                bottomPrevButton.setVisibility(0);
            }
            if (bottomNextButton != null) {
                bottomNextButton.setVisibility(0);
            }
            ((LinearLayout)this.findViewById(R.id.splashLL)).setVisibility(8);
            ((LinearLayout)this.findViewById(R.id.bottomControls)).setVisibility(8);
            ((BottomToolbar)this.findViewById(R.id.bottom_toolbar)).setVisibility(0);
            this.pager = (ViewPager)this.findViewById(R.id.viewpager);
            this.pager.setVisibility(0);
            this.dotSize = (int)((float)this.screenWidthPixels / 30.0f);
            // Built from the caller's list rather than from screenItems, and page changes go to
            // IntroPageChangeListener.
            this.introAdapter = new IntroPagerAdapter(this, this.listFromMenu, this.screenWidthDp, AGActionBarActivity.displayMetrics.widthPixels, this.dotSize);
            this.pager.setAdapter(this.introAdapter);
            this.pager.addOnPageChangeListener(new IntroPageChangeListener(this));
            this.pager.setCurrentItem(this.pageNbr.intValue());
            bottomPrevButton = (ImageView)this.findViewById(R.id.page_prev);
            if (bottomPrevButton != null) {
                bottomPrevButton.setVisibility(0);
            }
            // The previous arrow is hidden only when the requested page is the first one.
            if (this.pageNbr != 0 || bottomPrevButton == null) return;
            bottomPrevButton.setVisibility(8);
            return;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // When opened from the menu, the menu intro is recorded as the last page shown.
        if (this.isFromMenu.booleanValue()) {
            AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoIntroFromMenuActivity");
        }
    }

    public void onNext(View view) {
        // On the last page the intro is marked as seen for activityClassName and the walkthrough
        // ends; page 0 advances with setCurrentItem; other pages advance with arrowScroll(66),
        // focus right.
        if (this.pager.getCurrentItem() == this.introAdapter.getCount() - 1) {
            AppPreferences.instance.addIntroFile(this.activityClassName);
            this.goToStartActivity();
        } else if (this.pager.getCurrentItem() == 0) {
            this.pager.setCurrentItem(this.pager.getCurrentItem() + 1);
        } else {
            this.pager.arrowScroll(66);
        }
    }

    @Override
    public final void onPostExecute(Object okResult, String partyCode) {
        ResponseHolder result = (ResponseHolder)okResult;
        // A missing holder, a set response code or an empty response all count as failure and fall
        // back to stored rows.
        if (result == null || result.getResponseCode() != null || result.getResponse() == null) {
            this.loadIntroFromDb();
        } else if (partyCode.equals("G_H")) {
            HelpData[] listData = (HelpData[])result.getResponse();
            if (listData.length > 0 && listData.length != 0) {
                try {
                    PushHistoryDB db = PushHistoryDB.getInstance();
                    // Clears the table before inserting, so it holds only the latest fetch; a row
                    // that fails is logged and the rest are still stored.
                    db.deleteAllRowsInIntroHelp();
                    HelpData[] items = listData;
                    int count = listData.length;
                    int index = 0;
                    while (index < count) {
                        HelpData helpDataRow = items[index];
                        try {
                            db.insertOrUpdateIntroHelp(helpDataRow);
                        }
                        catch (Exception exc) {
                            Logger2.error("HotelInfoIntroActivity", "Exception!!!", exc);
                        }
                        ++index;
                    }
                }
                catch (Exception exc) {
                    Logger2.error("HotelInfoIntroActivity", "Exception!!!", exc);
                }
            }
            try {
                // Pages are read back from the database; if it came back empty, the fetched array
                // is used directly.
                List<HelpData> rows = PushHistoryDB.getInstance().getAllIntroHelpRows();
                if (!rows.isEmpty()) {
                    HelpData[] array = new HelpData[rows.size()];
                    for (int i = 0; i < rows.size(); ++i) {
                        array[i] = rows.get(i);
                    }
                    this.setupPages(array);
                } else {
                    this.setupPages(listData);
                }
            }
            catch (Exception e) {
                Logger2.error("HotelInfoIntroActivity", "Exception!!!", e);
                // Any error here ends the intro rather than leaving the splash on screen.
                this.goToStartActivity();
            }
        }
    }

    public void onSkip(View view) {
        // Marks the intro as seen, the same as pressing Next on the last page.
        AppPreferences.instance.addIntroFile(this.activityClassName);
        this.goToStartActivity();
    }

    public final void goToStartActivity() {
        try {
            // The walkthrough starts the next activity and finishes; menu mode just returns to the
            // caller.
            if (this.listFromMenu == null && this.pageNbr.intValue() == -1) {
                Class<?> nextActivity = Class.forName("com.cyrotia.audioguide.ui.activities" + this.activityClassName);
                Intent nextIntent = new Intent(this, nextActivity);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromMenu", this.isFromMenu.booleanValue());
                bundle.putString("dataStringStoredInIntro", this.storedData);
                nextIntent.putExtras(bundle);
                this.startActivity(nextIntent);
                this.finish();
                this.overridePendingTransition(0, 0);
            } else {
                this.onBackPressed();
            }
        }
        catch (Exception exc) {
            Logger2.error("HotelInfoIntroActivity", "Exception!!!", exc);
        }
    }

    public final void updateDots(int position) {
        LinearLayout layout2 = (LinearLayout)this.findViewById(R.id.dotsLL);
        // Rebuilt on each call so the dot count follows screenItems and only the selected dot is
        // fully opaque.
        layout2.removeAllViewsInLayout();
        ImageView[] dots = new ImageView[this.screenItems.size()];
        for (int i = 0; i < this.screenItems.size(); ++i) {
            dots[i] = new ImageView(this);
            // Each dot is a dotSize square bitmap with a filled circle centered in it: at 36 px,
            // radius 18 centered at (18, 18).
            Bitmap bitmap = Bitmap.createBitmap(this.dotSize, this.dotSize, Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(this.getResources().getColor(R.color.color_red));
            // Unselected dots are dimmed to 30% opacity.
            if (position != i) {
                dots[i].setAlpha(0.3f);
            }
            paint.setStyle(Paint.Style.FILL);
            cs.drawCircle((float)this.dotSize / 2.0f, (float)this.dotSize / 2.0f, (float)this.dotSize / 2.0f, paint);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Half a dot size on each side, so neighbouring dots are one dot size apart.
            params.setMargins((int)((float)this.dotSize / 2.0f), 0, (int)((float)this.dotSize / 2.0f), 0);
            dots[i].setLayoutParams(params);
            BitmapDrawable drawable1 = new BitmapDrawable(this.getResources(), bitmap);
            dots[i].setBackground(drawable1);
            layout2.addView(dots[i]);
        }
    }

    public final void setupPages(HelpData[] listData) {
        int i;
        if (listData.length == 0) {
            this.goToStartActivity();
        }
        ((LinearLayout)this.findViewById(R.id.splashLL)).setVisibility(8);
        LinearLayout layout2 = (LinearLayout)this.findViewById(R.id.bottomControls);
        layout2.setVisibility(0);
        ((BottomToolbar)this.findViewById(R.id.bottom_toolbar)).setVisibility(8);
        this.pager.setVisibility(0);
        layout2.setPadding(0, this.dotSize, 0, 0);
        // Three parallel lists hold each row's title, description and image URL at the same index.
        ArrayList<String> ListTitles = new ArrayList<String>();
        ArrayList<String> ListDescriptions = new ArrayList<String>();
        ArrayList<String> ListImages = new ArrayList<String>();
        HelpData[] items = listData;
        int count = listData.length;
        int index = 0;
        while (index < count) {
            HelpData introItem = items[index];
            try {
                ListTitles.add(introItem.getTitle());
                ListDescriptions.add(introItem.getDescription());
                ListImages.add(introItem.getImageUrl());
            }
            catch (Exception ignored) {
                // empty catch block
            }
            ++index;
        }
        // Cleared first so that a repeated call does not add duplicate pages.
        this.screenItems.clear();
        int id = 0;
        for (i = 0; i < ListTitles.size(); ++i) {
            try {
                String mTitle = ListTitles.get(i);
                String mDescription = ListDescriptions.get(i);
                String mtImageAssetsPath = ListImages.get(i);
                // Rows missing any field are skipped and ids stay consecutive: complete,
                // incomplete, complete rows get ids 0 and 1.
                if (mTitle == null || mTitle.isEmpty() || mDescription == null || mDescription.isEmpty() || mtImageAssetsPath == null || mtImageAssetsPath.isEmpty()) continue;
                this.screenItems.add(new ScreenItem(id, ListTitles.get(i), ListDescriptions.get(i), ListImages.get(i)));
                ++id;
                continue;
            }
            catch (Exception ignored) {}
        }
        this.introAdapter = new IntroPagerAdapter(this, this.screenItems, this.screenWidthDp, AGActionBarActivity.displayMetrics.widthPixels, this.dotSize);
        this.pager.setAdapter(this.introAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Back is dimmed only on the first page, and the last page labels Next as the
                // start button.
                HotelInfoIntroActivity.this.backText.setAlpha(position == 0 ? 0.3f : 1.0f);
                HotelInfoIntroActivity.this.nextText.setText(HotelInfoIntroActivity.this.getResources().getString(R.string.next2));
                if (position == HotelInfoIntroActivity.this.introAdapter.getCount() - 1) {
                    HotelInfoIntroActivity.this.nextText.setText(HotelInfoIntroActivity.this.getResources().getString(R.string.start_app));
                }
                HotelInfoIntroActivity.this.updateDots(position);
            }
        });
        // The first page's dots are drawn directly, since the listener only reacts to later page
        // changes.
        this.pager.setCurrentItem(0);
        this.updateDots(0);
    }

    public void onPrev(View view) {
        // arrowScroll(17) moves focus left, going back one page.
        this.pager.arrowScroll(17);
    }

    public static final class HowItWorksFetchTask
    extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] objects) {
            // The current language is appended to the path, so the help text comes back in that
            // language.
            String url = "http://api.example/rest/site/howitworks/" + AppPreferences.instance.getCurrentLanguage();
            // Asks for HelpData[], the type onPostExecute casts the response to.
            return HttpRequestHelper.sendHttpRequest(url, "", HelpData[].class, false);
        }
    }

}
