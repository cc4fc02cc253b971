/*
 * Shows the push-notification history stored in PushHistoryDB, grouped either by owner or by
 * month. On a first entry with a usable connection, it shows a splash with a progress bar and
 * fetches notifications newer than the newest stored one. If no token or user id is stored yet, it
 * first registers the device anonymously and then fetches. Both requests go through startTask with
 * a tag ("R_A" or "G_H"), and onPostExecute dispatches on that tag. viewMode and responseReceived
 * are kept in the saved-instance bundle, so a recreated screen skips the splash and rebuilds the
 * list straight from the database. Taps inside the list arrive in onViewTextChosen, which either
 * toggles a group or opens a detail screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import app.hotels.filter.NotificationsResponse;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.adapter.NotificationHistoryAdapter;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import logging.Logger2;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.DeviceForm;
import com.cyrotia.mtg.model.json.NodeDoc;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.trncic.library.DottedProgressBar;

import java.util.ArrayList;
import java.util.List;

public class HotelInfoNotificationsHistoryActivity extends TaskFragmentActivity implements ViewTextCallback {

    public GridLayoutManager layoutManager;
    public NotificationHistoryAdapter adapter;

    /**
     * Raw list of NotificationHistoryData rows. The adapter gets this same instance, so expanded
     * flags flipped on its elements show up after notifyItemChanged.
     */
    public ArrayList notifications;

    public RecyclerView notificationsRecycler;
    /**
     * A single-column grid, in effect a vertical list.
     */
    public int spanCount = 1;

    private static final String BUNDLE_VIEW_MODE = "viewMode";
    private static final String BUNDLE_RESPONSE_OK = "responseOkWasGot";
    /**
     * Either "ownerId" or "month". It selects both the database query and the adapter's grouping,
     * and defaults to "ownerId".
     */
    public String viewMode;
    /**
     * Set after a successful fetch and saved across recreation, so the splash and network round
     * trip happen only once.
     */
    public boolean responseReceived;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasPendingUpdate = false;
        optionsMenuEnabled = false;
        isCancellable = false;
        responseReceived = false;
        viewMode = "ownerId";

        if(savedInstanceState != null){
            viewMode = savedInstanceState.getString(BUNDLE_VIEW_MODE, "ownerId");
            responseReceived = savedInstanceState.getBoolean(BUNDLE_RESPONSE_OK, false);
        }

        setContentView(R.layout.activity_hotel_info_notification_list);
        setupToolbar(getResources().getString(R.string.notifications_history));

        int orientation = getResources().getConfiguration().orientation;

        TextView buttonGroupByOwner = findViewById(R.id.buttonGroupByOwnerTV);
        TextView buttonGroupByMonth = findViewById(R.id.buttonGroupByMonthTV);
        buttonGroupByOwner.setText(getResources().getString(R.string.group_by_hotel_1));
        buttonGroupByMonth.setText(getResources().getString(R.string.group_by_month_1));
        // Sizes are in dp scaled by density, e.g. 12dp at density 3.0 is 36 px; the mode-specific
        // blocks below override these defaults.
        buttonGroupByOwner.setPadding((int) (12 * displayMetrics.density), (int) (2 * displayMetrics.density),
                (int) (12 * displayMetrics.density), (int) (4 * displayMetrics.density));
        buttonGroupByMonth.setPadding((int) (12 * displayMetrics.density), (int) (2 * displayMetrics.density),
                (int) (12 * displayMetrics.density), (int) (4 * displayMetrics.density));

        // In mode 0 portrait the alternate labels are used. Below 340dp of width the cards get 6dp
        // side margins and 14sp text: 720 px at density 2.25 is 320dp and shrinks, while 1080 px
        // at 3.0 is 360dp and does not.
        if(bottomBarLayoutMode == 0 && orientation == Configuration.ORIENTATION_PORTRAIT){
            buttonGroupByOwner.setText(getResources().getString(R.string.group_by_hotel_2));
            buttonGroupByMonth.setText(getResources().getString(R.string.group_by_month_2));
            float screenDensePix = displayMetrics.widthPixels / displayMetrics.density;
            if(screenDensePix < 340){
                CardView buttonGroupByOwnerCV = findViewById(R.id.buttonGroupByOwnerCV);
                CardView buttonGroupByMonthCV = findViewById(R.id.buttonGroupByMonthCV);
                LinearLayout.LayoutParams buttonsCVLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonsCVLayoutParams.setMargins((int)(6f * displayMetrics.density), (int) (0f * displayMetrics.density),
                        (int)(6f * displayMetrics.density), (int)(0f * displayMetrics.density));
                buttonGroupByOwnerCV.setLayoutParams(buttonsCVLayoutParams);
                buttonGroupByMonthCV.setLayoutParams(buttonsCVLayoutParams);
                buttonGroupByOwner.setTextSize(14);
                buttonGroupByMonth.setTextSize(14);
            }
        }

        if(bottomBarLayoutMode == 1){
            buttonGroupByOwner.setPadding((int) (16 * displayMetrics.density), (int) (6 * displayMetrics.density),
                    (int) (16 * displayMetrics.density), (int) (8 * displayMetrics.density));
            buttonGroupByMonth.setPadding((int) (16 * displayMetrics.density), (int) (6 * displayMetrics.density),
                    (int) (16 * displayMetrics.density), (int) (8 * displayMetrics.density));
        }

        if (bottomBarLayoutMode == 2) {
            buttonGroupByOwner.setPadding((int) (20 * displayMetrics.density), (int) (10 * displayMetrics.density),
                    (int) (20 * displayMetrics.density), (int) (14 * displayMetrics.density));
            buttonGroupByMonth.setPadding((int) (20 * displayMetrics.density), (int) (10 * displayMetrics.density),
                    (int) (20 * displayMetrics.density), (int) (14 * displayMetrics.density));
            buttonGroupByOwner.setTextSize(24);
            buttonGroupByMonth.setTextSize(24);
        }

        // Skipped when a fetch already succeeded before recreation; the list is then rebuilt
        // directly from the database at the end.
        if(!responseReceived) {
            boolean isConnectionUsable = AppState.isConnectionUsable();

            if (isConnectionUsable) {
                FrameLayout splashFL = findViewById(R.id.splashFL);
                LinearLayout listLL = findViewById(R.id.listLL);

                try {
                    ImageView splashImage = findViewById(R.id.splashImage);
                    // The image is 80% of the screen width (portrait) or height (landscape), with
                    // height 1.42 times that; e.g. 1080 px gives 864 x 1226.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        splashImage.getLayoutParams().width = (int) (0.8f * displayMetrics.widthPixels);
                        splashImage.getLayoutParams().height = (int) (0.8f * displayMetrics.widthPixels * 1.42f);
                    } else {
                        splashImage.getLayoutParams().width = (int) (0.8f * displayMetrics.heightPixels);
                        splashImage.getLayoutParams().height = (int) (0.8f * displayMetrics.heightPixels * 1.42f);
                        // The landscape bottom padding is 60dp, and a later call replaces it with
                        // 80dp in mode 1 or 100dp in mode 2.
                        splashImage.setPadding(0, 0, 0, (int) (60 * displayMetrics.density));
                        if (AGActionBarActivity.bottomBarLayoutMode == 1) {
                            splashImage.setPadding(0, 0, 0, (int) (80 * displayMetrics.density));
                        }

                        if (AGActionBarActivity.bottomBarLayoutMode == 2) {
                            splashImage.setPadding(0, 0, 0, (int) (100 * displayMetrics.density));
                        }
                    }

                    // The localized image may be absent, in which case the layout's own image
                    // stays; any exception here is swallowed so a splash problem never stops
                    // loading.
                    Drawable splashDrawable = ResourceProvider.getDrawableLocalizedResourceByName("bg_splash.png");
                    if (splashDrawable != null) {
                        splashImage.setImageDrawable(splashDrawable);
                    }
                } catch (Exception ignored) {
                }

                TextView multiUseTV = findViewById(R.id.multi_use_tv_1);
                LinearLayout multiUseLL = findViewById(R.id.multi_use_LL);
                multiUseLL.setPadding((int) (20 * displayMetrics.density), 0,
                        (int) (20 * displayMetrics.density), (int) (20 * displayMetrics.density));
                if (bottomBarLayoutMode == 1) {
                    multiUseTV.setTextSize(24);
                }
                if (bottomBarLayoutMode == 2) {
                    multiUseTV.setTextSize(36);
                }

                TextView multiUseTV2 = findViewById(R.id.multi_use_tv_2);
                if (bottomBarLayoutMode == 1) {
                    multiUseTV2.setTextSize(16);
                }
                if (bottomBarLayoutMode == 2) {
                    multiUseTV2.setTextSize(22);
                }

                DottedProgressBar progress = findViewById(R.id.progress);
                progress.startProgress();

                splashFL.setVisibility(View.VISIBLE);
                listLL.setVisibility(View.GONE);

                // Both a token and a user id are needed to fetch. Returning keeps the splash
                // visible until onPostExecute swaps in the list.
                if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
                    loadNotifications();
                    return;
                } else {

                    // Without a device id no registration is sent; the toast shows and the splash
                    // stays up.
                    String uuid = AppState.getDeviceId();
                    if (uuid != null) {
                        DeviceForm form = new DeviceForm(uuid);
                        startTask(new RegisterAnonymousTask(), form, "R_A");
                    } else {
                        AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                    }
                    return;
                }
            } else {
                // Offline, the method falls through after the toast and shows whatever is already
                // stored.
                AGActionBarActivity.showToast(getString(R.string.network_unavailable));
            }
        }

        // Reached on recreation after a successful fetch, or when the connection is not usable.
        showNotificationList();
    }


    @Override
    public final void onPostExecute(Object o, String task) {
        ResponseHolder response = (ResponseHolder) o;

        // A null holder, any response code or a missing payload counts as failure for either tag;
        // the method returns and leaves the splash on screen.
        if (response == null || response.getResponseCode() != null || response.getResponse() == null) {
            AGActionBarActivity.showToast(getString(R.string.wrong_response));
            return;
        }

        // The tag is the third argument given to startTask.
        if (task.equals("R_A")) {
            // Credentials are stored before fetching, so later visits go straight to
            // loadNotifications. A failure to enqueue the subscription worker is ignored and does
            // not block the fetch.
            HotelInfoPreferences.storeToken(((TokenHolder) response.getResponse()).getToken());
            HotelInfoPreferences.storeUserId(((TokenHolder) response.getResponse()).getUserId());
            try {
                FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
            } catch (Exception ex) {
                ex.toString();
            }
            loadNotifications();
        } else if (task.equals("G_H")) {
            // Marked so that a recreated screen skips the splash and the request.
            responseReceived = true;
            NotificationsResponse nr = (NotificationsResponse) response.getResponse();

            // The displayed rows come from PushHistoryDB, not from the response object.
            showNotificationList();
        }
    }

    /**
     * Rebuilds everything on each call (a fresh list, adapter and layout manager). The grouping
     * buttons rely on this to re-query the database in the new viewMode.
     */
    public final void showNotificationList() {
        FrameLayout splashFL = findViewById(R.id.splashFL);
        LinearLayout listLL = findViewById(R.id.listLL);

        splashFL.setVisibility(View.GONE);
        listLL.setVisibility(View.VISIBLE);

        notificationsRecycler = findViewById(R.id.notificationsRecyclerView);
        notificationsRecycler.setNestedScrollingEnabled(false);

        notifications = new ArrayList<>();
        List<NotificationHistoryData> notificationList = PushHistoryDB.getInstance().getAllNotifications(viewMode);
        notifications.addAll(notificationList);
        adapter = new NotificationHistoryAdapter(this, notifications, AGActionBarActivity.bottomBarLayoutMode, viewMode);


        layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSmoothScrollbarEnabled(false);

        notificationsRecycler.setLayoutManager(layoutManager);
        notificationsRecycler.setAdapter(adapter);

        TextView infoNoResultsTV = findViewById(R.id.infoNoResultsTV);
        // An empty database result shows the no-results text over an empty list.
        if (notificationList.isEmpty()) {
            infoNoResultsTV.setVisibility(View.VISIBLE);
        } else {
            infoNoResultsTV.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onViewTextChosen(View textView, String data) {
        // Type 2 toggles a group and type 0 opens one notification; other types are ignored.
        // Parsing errors, such as a non-numeric type or month, land in the catch below as a toast
        // plus a log entry.
        if (data == null || data.isEmpty()) {
            return;
        }

        // data format: type:ownerId:month:notificationId
        String[] params = data.split(":");
        // split drops trailing empty strings, so "2:abc::" yields two parts and is ignored.
        if (params.length != 4) {
            return;
        }

        try {
            switch (Integer.valueOf(params[0])) {
                case 2:
                    // In owner mode the group key is params[1], compared as a string; in month
                    // mode it is params[2], parsed as a long.
                    if (viewMode.equals("ownerId")) {
                        for (int i = 0; i < notifications.size(); i++) {
                            NotificationHistoryData notificationHistoryData = (NotificationHistoryData) notifications.get(i);
                            // Every notification row (view type 0) of the matching owner is flipped and
                            // redrawn individually.
                            if (notificationHistoryData.getGuiViewType() == 0) {
                                if (notificationHistoryData.getOwnerId().equals(params[1])) {
                                    if (notificationHistoryData.isExpanded()) {
                                        notificationHistoryData.setExpanded(false);
                                    } else {
                                        notificationHistoryData.setExpanded(true);
                                    }
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    } else if (viewMode.equals("month")) {
                        for (int i = 0; i < notifications.size(); i++) {
                            NotificationHistoryData notificationHistoryData = (NotificationHistoryData) notifications.get(i);
                            if (notificationHistoryData.getGuiViewType() == 0) {
                                if (notificationHistoryData.getMonth() == Long.valueOf(params[2])) {
                                    if (notificationHistoryData.isExpanded()) {
                                        notificationHistoryData.setExpanded(false);
                                    } else {
                                        notificationHistoryData.setExpanded(true);
                                    }
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                    break;
                case 0:
                    // Looks the notification up by params[3]. It copies the title, description and
                    // image URLs into a NodeDoc with the same id, and serializes that to JSON with
                    // Gson as the "json_node" extra for the detail screen.
                    NotificationHistoryData notificationHistoryData = PushHistoryDB.getInstance().getNotificationHistoryData(params[3]);
                    NodeDoc doc = new NodeDoc();
                    doc.name = notificationHistoryData.getTitle();
                    doc.description = notificationHistoryData.getDescription();
                    doc.photos = notificationHistoryData.getImageUrls().toArray();
                    NodeDocWrapper w = new NodeDocWrapper(doc);
                    w.setId(notificationHistoryData.getId());
                    String json = new Gson().toJson(w);
                    Intent intent = new Intent(this, HotelInfoInformationActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("json_node", json);
                    extras.putString("owner_id", notificationHistoryData.getOwnerId());
                    extras.putString("activityTitle", notificationHistoryData.getTitle());
                    intent.putExtras(extras);
                    startActivity(intent);
                    break;
            }
        } catch (Exception ex) {
            AGActionBarActivity.showToast(ResourceProvider.getStringForCurrentLocale(R.string.something_went_wrong));
            Logger2.error("HotelInfoNotificationsHistoryActivity", "Exception!!!", ex);
        }
    }

    /**
     * Switching grouping only changes viewMode and reloads from the database; no network request
     * is made.
     */
    public void groupByHotel(View v) {
        viewMode = "ownerId";
        showNotificationList();
    }
    public void groupByMonth(View v) {
        viewMode = "month";
        showNotificationList();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Runs after the parent handles back, so the reverse animation applies to the closing
        // transition.
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    public final void loadNotifications() {
        // Only notifications newer than the newest stored timestamp are requested. The JSON is
        // built by hand, e.g. language "en" and 1700 give {"language":"en","timestampFrom": 1700}.
        long timestampFrom = PushHistoryDB.getInstance().getMaxTimestamp();
        String param1 = "{\"language\":\"" + AppPreferences.instance.getCurrentLanguage() + "\"";
        String param2 = "\"timestampFrom\": " + timestampFrom + "}";
        String params = param1 + "," + param2;

        startTask(new NotificationsFetchTask(), params, "G_H");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate, with "ownerId" and false as the fallbacks.
        outState.putString(BUNDLE_VIEW_MODE, viewMode);
        outState.putBoolean(BUNDLE_RESPONSE_OK, responseReceived);
        super.onSaveInstanceState(outState);
    }

    public final class NotificationsFetchTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            // The stored token is set on the helper before each fetch. Any exception is swallowed,
            // so the task returns null and onPostExecute reports a wrong response.
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseHolder<NotificationsResponse> notificationsResponse = null;
            try {
                notificationsResponse = HttpRequestHelper.sendHttpRequestForPushHistory("https://service.example/rest/notifications/getall", (String) params[0]);
            } catch (Exception ignored) {
            }
            return notificationsResponse;
        }
    }

    /**
     * params[0] is the DeviceForm built from the device id. The reply is parsed as a TokenHolder,
     * whose token and user id onPostExecute stores.
     */
    public final class RegisterAnonymousTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth/registerAnonym",
                    params[0], TokenHolder.class);
        }
    }
}
