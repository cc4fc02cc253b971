/*
 * Shows the "how it works" help entries as a vertical list and opens the paged intro at a chosen
 * entry. onCreate attaches or restores the service list fragment. It then either posts
 * ViewTextCallback to a private HandlerThread to fetch entries over the network, or reads stored
 * rows from PushHistoryDB through loadHelpFromDb. Both paths end in showHelpItems, which fills
 * screenItems for the list adapter and menuScreenItems for the Intent that onViewTextChosen hands
 * to HotelInfoIntroActivity. onDestroy clears queued work and quits the worker thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.adapter.HotelIntroAdapter;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.chat.ChatTaskRunnable2;
import com.cyrotia.audioguide.ui.components.hotels.ScreenItem;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotelInfoIntroFromMenuActivity extends AGActionBarActivity implements com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback {
    public static final int DEFAULT_PAGE = 0;
    private static final String TAG = "HotelInfoIntroFromMenuActivity";
    public ArrayList<ScreenItem> screenItems;
    public ArrayList<ScreenItem> menuScreenItems;
    /**
     * Points back at this activity so the static nested runnable can reach the UI thread through
     * it.
     */
    public HotelInfoIntroFromMenuActivity workerActivity;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Created together with the instance, so each activity posts its own fetch runnable holding a
     * reference to itself.
     */
    public Runnable helpFetchTask = new ViewTextCallback(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_intro_from_menu_list);

        boolean createServiceFragment = false;

        // On a fresh start the service list is created unless there is neither a non-empty
        // services cache file nor a usable connection. In that case calls are also turned off
        // through isCallEnabled.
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
            // After recreation the retained fragment tagged "777" is looked up again and linked to
            // the new activity instance. If it is absent, the resulting exception is caught and no
            // fragment is attached.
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
            // Retaining the instance keeps the fragment and its loaded state across configuration
            // changes, which is why the restore branch only re-links it.
            serviceListFragment.setRetainInstance(true);
            serviceListFragment.cacheFile = cacheFile;
            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.serviceListContainer, serviceListFragment, "777");
            ft.commit();

        }

        setupToolbar(getResources().getString(R.string.how_it_works_3));

        workerActivity = this;
        // With a connection the entries are fetched on a dedicated looper thread. Offline, the
        // stored rows are shown at once on the main thread.
        if (AppState.isConnectionUsable()) {
            if (workerThread == null) {
                workerThread = new HandlerThread(TAG);
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
                workerHandler.post(helpFetchTask);
            }
        } else {
            //load help from db
            loadHelpFromDb();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (workerHandler != null) {
                // Passing null removes every queued callback and message, so a fetch that has not
                // started yet will not run after destruction.
                workerHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        } finally {
            workerHandler = null;
        }
        try {
            if (workerThread != null) {
                // The finally blocks null both fields even when the removal or the quit throws.
                workerThread.quit();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        } finally {
            workerThread = null;
        }
        // Stores this page's id in preferences as a dot-prefixed class path.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoIntroFromMenuActivity");
    }

    @Override
    public void onViewTextChosen(View view, String data) {
        if (data == null) {
            return;
        }
        int pageNbr;
        final Intent intent = new Intent(this, HotelInfoIntroActivity.class);
        final Bundle extras = new Bundle();
        try {
            // List entries are numbered from 1, so "3" opens page index 2, matching the 0-based
            // numbers in menuScreenItems. Text that is not an integer throws
            // NumberFormatException, which is swallowed, and nothing is started.
            pageNbr = Integer.valueOf(data) - 1;
            extras.putParcelableArrayList("mListFromMenu", menuScreenItems);
            extras.putInt("pageNbr", pageNbr);
            extras.putBoolean("isFromMenu", true);
            intent.putExtras(extras);
            startActivity(intent);

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        FrameLayout container = findViewById(R.id.serviceListContainer);
        // Back first closes a visible service list and only leaves the activity when the list is
        // hidden or absent.
        if (this.serviceListFragment != null && this.serviceListFragment.getView() != null && this.serviceListFragment.getView().getVisibility() == View.VISIBLE && container != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    public void showHelpItems(HelpData[] result) {
        if (result.length == 0) {
            onBackPressed();
        }
        final RecyclerView recyclerView = findViewById(R.id.helpItemsRecyclerView);
        HotelIntroAdapter adapter;
        recyclerView.setNestedScrollingEnabled(false);
        String header = null;

        ArrayList<String> title = new ArrayList<String>();
        ArrayList<String> desc = new ArrayList<String>();
        ArrayList<String> imageUrl = new ArrayList<String>();

        // Entries are flattened into three parallel lists. A getter that throws is logged and the
        // rest of that entry is skipped.
        for (HelpData helpData : result) {
            try {
                title.add(helpData.getTitle());
                desc.add(helpData.getDescription());
                imageUrl.add(helpData.getImageUrl());
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }
        int intCnt = 1;
        if (screenItems == null)
            screenItems = new ArrayList<ScreenItem>();

        screenItems.clear();

        if (menuScreenItems == null)
            menuScreenItems = new ArrayList<ScreenItem>();
        menuScreenItems.clear();

        for (int i = 0; i < title.size(); i++) {
            try {
                String currentTitle = title.get(i);
                String currentDesc = desc.get(i);

                // The first entry never becomes a list item; its description serves only as the
                // header text.
                if (i == 0) {
                    header = currentDesc;
                }
                String currentImageUrl = imageUrl.get(i);
                // Later entries are kept only when title, description and image URL are all
                // non-empty. For entries [intro, A, B without image, C], screenItems gets A as 1
                // and C as 2, while menuScreenItems gets A as 0 and C as 1.
                if (i > 0 && !(currentTitle == null ||
                        currentTitle.isEmpty()) &&
                        !(currentDesc == null ||
                                currentDesc.isEmpty()) &&
                        !(currentImageUrl == null ||
                                currentImageUrl.isEmpty())) {
                    screenItems.add(new ScreenItem(intCnt,
                            title.get(i),
                            desc.get(i),
                            imageUrl.get(i)));
                    menuScreenItems.add(new ScreenItem(intCnt - 1,
                            title.get(i),
                            desc.get(i),
                            imageUrl.get(i)));
                    intCnt++;
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }
        ScreenItem header_screen = new ScreenItem(header);
        // The header is inserted after the loop, so the adapter sees it at position 0, followed by
        // the numbered items.
        screenItems.add(0, header_screen);
        adapter = new HotelIntroAdapter(this, screenItems, bottomBarLayoutMode, headerHeightDp, this.density);
        // A one-column grid behaves as a plain vertical list.
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        manager.setSmoothScrollbarEnabled(false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    public void loadHelpFromDb() {
        // Without stored rows a toast is shown and the screen is left. Otherwise the rows are
        // copied into an array and rendered the same way as a server reply.
        List<HelpData> listData = PushHistoryDB.getInstance().getAllIntroHelpRows();
        if (listData.isEmpty()) {
            showToast(getString(R.string.wrong_response));
            onBackPressed();
        } else {
            HelpData[] helpData = new HelpData[listData.size()];
            for (int i = 0; i < listData.size(); i++) {
                helpData[i] = listData.get(i);
            }
            showHelpItems(helpData);

        }
    }

    /**
     * Fetches the help entries on the worker thread and hands the reply to the activity on the UI
     * thread.
     */
    public static final class ViewTextCallback implements Runnable {
        /**
         * Activity whose workerActivity supplies the UI thread for delivering the reply.
         */
        public final HotelInfoIntroFromMenuActivity activity;

        public ViewTextCallback(HotelInfoIntroFromMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                //load help from server
                final String helpUrl = "http://tours-api.example/rest/site/howitworks/" + AppPreferences.instance.getCurrentLanguage();
                ResponseHolder resultHolder = HttpRequestHelper.sendHttpRequest(helpUrl, "", HelpData[].class, false);
                final ResponseHolder finalResultHolder = resultHolder;
                // The reply is wrapped in a ChatTaskRunnable2 together with this runnable and the
                // code 1, and is run on the main thread through the activity. Any failure is only
                // logged, and no list is shown.
                activity.workerActivity.runOnUiThread(new ChatTaskRunnable2(this, finalResultHolder, 1));
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }
    }
}
