package com.cyrotia.audioguide.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.CommentHelper;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoCommentRecordActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoTakePhotoActivity;
import com.cyrotia.audioguide.ui.activities.hotels.MyVisitorsActivity;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;
import com.goterl.lazysodium.LazySodium;

import app.callbacks.ActivityResultListener;
import app.callbacks.AGActionBarTagClickListener;
import app.poi.PoiItem;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import beacon.BeaconServiceController;
import player.PoiPlayer;
import app.callbacks.AdsActivity;
import app.callbacks.CallDialogRunnable;
import app.callbacks.DialogClickListener;
import app.callbacks.LanguageMenuItemClickListener;
import app.callbacks.MediaPermissionListener;
import app.callbacks.MultiCallback;
import app.callbacks.ResultClickListener;
import app.dialog.AlertDialogBuilder;
import app.hotels.filter.ToolbarPopupMenu;
import app.location.LocationTracker;
import app.openvidu.OpenViduClient;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tasks2.ResultMessage;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.cyrotia.audioguide.data.download.AGDownloadManager;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.InstallStateListener2;
import app.ads.AdsManager;
import app.tasks2.EventBusHolder;
import events.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger2;

/**
 * Base of the app's screens: screen size classes and metrics, the toolbar with its language
 * popup, the services side list, media capture, runtime permissions, the incoming call dialog and
 * the app-wide toast, message and event helpers.
 */
public class AGActionBarActivity extends AdsActivity {

    public static final String TAG = "AGActionBarActivity";

    public static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String SERVICE_NET_ERROR = "Service is not reachable, please check the network connection";
    public final String TITLE_ITEM_MISSING = "The item is no longer available";

    public static final int PERMISSIONS_REQUEST_CODE = 7001;

    /** screen metrics of the last created screen */
    public static DisplayMetrics displayMetrics;
    /** screen size class: 0 phone, 1 small tablet (600 dp), 2 large tablet (720 dp) */
    public static int bottomBarLayoutMode = 0;
    public static int screenSize = 0;
    public static int screenSizeClass = 0;
    public static int screenMode = 0;
    public static int layoutMode = 0;
    public static int fontSizeMode = 0;
    /** spacing between grid cells, in px */
    public static int counter = 16;
    public static int gridSpacing = 16;
    public static int paddingUnit = 8;
    public static int horizontalPadding = 32;
    public static int sidePadding = 0;
    /** bottom margin above the progress bar, in dp */
    public static int maxProgress = 60;
    /** short fade used as click feedback */
    public static Animation alphaAnimation;

    public static LazySodium lazySodium;

    public static boolean audioRecordingStarting = false;
    public static boolean videoCaptureActive = false;

    /** the resumed screen, for the static helpers */
    public static AGActionBarActivity currentActivity;

    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ServicesListFragment serviceListFragment;
    public String lastOpenedService;
    public String backgroundNodeId;
    public String currentLanguage;

    public DisplayMetrics screenMetrics;
    public DisplayMetrics metrics;
    public float density;
    public int headerHeightDp = 56;
    public int orizontalPadding = 16;
    public int screenSizeType = 0;

    public boolean isPaused = false;
    public boolean isCallEnabled = false;
    public boolean firstRun = true;

    /** toolbar of the screen: its options menu, the services entry in it and the up arrow */
    public boolean optionsMenuEnabled = true;
    public boolean searchEnabled = true;
    public boolean homeAsUpEnabled = true;
    /** a home screen shows no up arrow; screens reached from it clear this */
    public boolean isHomeScreen = true;

    /** the toolbar popup menu of the screen (the language popup of the base) */
    public ToolbarPopupMenu progressDialog;
    public Toolbar toolbarView;
    /** the title text in the toolbar */
    public TextView durationView;

    /** screen state shared by the screens */
    public static boolean isActive = false;
    public long lastActionTime = 0L;
    public Activity parentActivity;
    public boolean isRecording = false;
    public boolean isEnabled = true;
    public boolean isBusy = false;
    public boolean isCancellable = true;
    public boolean isInitialized = false;
    public boolean isReady = false;
    public boolean isExpanded = false;
    public boolean isCityNode = false;
    public boolean filterable = false;
    public boolean hasPendingUpdate = false;
    public boolean backgroundMusicStopped = false;
    public boolean buttonsMenuVisible = false;
    public int updateMode = 0;
    /** the screen is in its creation */
    public boolean isCreating = true;
    /** beacon bar and download icon of the screens that show them */
    public View beaconLayout;
    public ImageView downloadIcon;
    /** unread chat messages next to the toolbar title */
    public TextView unreadSign;

    /** media capture */
    public String dialogMediaType;
    public Context appContext;
    public Uri videoUri;
    public Uri photoUri;

    public ActivityResultLauncher<Intent> videoCaptureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiCallback(this, 0));
    /** the record screen's voice note becomes an audio comment where the user is */
    public ActivityResultLauncher<Intent> soundRecordLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                String path = result.getData() != null ? result.getData().getStringExtra("path") : null;
                if (result.getResultCode() == RESULT_OK && path != null) {
                    // the record screen reuses one file; the journal names an audio comment by its time
                    File recorded = new File(path);
                    File named = new File(recorded.getParentFile(), System.currentTimeMillis() + ".mp4");
                    if (recorded.renameTo(named)) {
                        Comment comment = CommentHelper.saveMarker(AppState.instance.fetchLastKnownLocation(), named,
                                Comment.CommentMimeType.AUDIO, null);
                        AppData.getInstance().setJustMadeComment(comment);
                    }
                }
            });
    public ActivityResultLauncher<Intent> locationSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultListener(this, 0));

    /** the listener of the runtime permission request in progress */
    public PermissionRequestListener permissionListener;

    public CallHandler callHandler;

    /** grid sizes of a screen */
    public static class GridConfig {
        public int columnCount;
        public float columnWidth;
    }

    public static class GridMetrics extends GridConfig {
        public float itemWidth;
    }

    /**
     * Receives the local "CallDialog" broadcast of an incoming call and shows the call dialog.
     */
    public class CallHandler extends BroadcastReceiver {
        public final AGActionBarActivity this$0 = AGActionBarActivity.this;

        public class ServerRequestHolder {
            public final CallHandler this$1 = CallHandler.this;
        }

        /** the call's room is its OpenVidu session; the dialog's Join looks it up */
        @Override
        public void onReceive(Context context, Intent intent) {
            String roomId = intent.getStringExtra("roomId");
            if (roomId == null)
                return;
            OpenViduClient client = new OpenViduClient(ChatSessionActivity.OPENVIDU_URL, ChatSessionActivity.OPENVIDU_SECRET);
            runOnUiThread(new CallDialogRunnable(new ServerRequestHolder(), getString(R.string.unknown_partner), client,
                    roomId, roomId, HotelInfoPreferences.getUserId()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        readScreenMetrics();
        if (alphaAnimation == null) {
            alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
            alphaAnimation.setDuration(300);
        }
        currentLanguage = AppPreferences.instance.getCurrentLanguage();
        callHandler = new CallHandler();
    }

    /** reads the display metrics and derives the size classes from the smallest width */
    public final void readScreenMetrics() {
        displayMetrics = getResources().getDisplayMetrics();
        screenMetrics = displayMetrics;
        metrics = displayMetrics;
        density = displayMetrics.density;
        int smallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        int sizeClass = smallestWidthDp >= 720 ? 2 : smallestWidthDp >= 600 ? 1 : 0;
        bottomBarLayoutMode = sizeClass;
        screenSize = sizeClass;
        screenSizeClass = sizeClass;
        screenMode = sizeClass;
        layoutMode = sizeClass;
        fontSizeMode = sizeClass;
        screenSizeType = sizeClass;
        headerHeightDp = 56 + 8 * sizeClass;
        counter = (int) (8 * density);
        gridSpacing = counter;
        paddingUnit = (int) (4 * density);
        horizontalPadding = (int) (16 * density);
        orizontalPadding = (int) (16 * density);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        attachToolbar();
    }

    /** the screen's toolbar (app_actionbar) becomes the action bar */
    public final void attachToolbar() {
        View toolbar = findViewById(R.id.app_actionbar);
        if (toolbar instanceof Toolbar && toolbar != toolbarView) {
            toolbarView = (Toolbar) toolbar;
            setSupportActionBar(toolbarView);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnabled && !isHomeScreen);
            }
            durationView = toolbarView.findViewById(R.id.toolbar_title);
            for (int i = 0; durationView == null && i < toolbarView.getChildCount(); i++) {
                if (toolbarView.getChildAt(i) instanceof TextView) {
                    durationView = (TextView) toolbarView.getChildAt(i);
                    break;
                }
            }
            if (durationView == null) {
                durationView = new TextView(this);
                durationView.setTextColor(Color.WHITE);
                durationView.setTextSize(18 + 2 * bottomBarLayoutMode);
                toolbarView.addView(durationView);
            }
        }
    }

    /** shows the title in the screen's toolbar */
    public void setupToolbar(String title) {
        attachToolbar();
        if (durationView != null)
            durationView.setText(title);
    }

    /** shows a short message that goes away by itself after timeoutMs */
    public void showDialogWithTimeout(long timeoutMs, String text) {
        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
        uiHandler.postDelayed(toast::cancel, timeoutMs);
    }

    /** the node whose background the next screens show */
    public void setBackgroundNodeId(Node node) {
        backgroundNodeId = node != null ? node.getId() : null;
    }

    /** opens the node's screen */
    public void showNode(Node node) {
        openNode(node);
    }

    /** back to the start page, closing the screens above it */
    public void goHome(View view) {
        Intent intent = new Intent(this, AGApplication.mainActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    /**
     * The bottom bar shows while the user has partners; null reads the stored partners
     * ("partnersData").
     */
    public void updateBottomBar(Map<String, String> partners) {
        View bar = findViewById(R.id.bottom_toolbar);
        if (bar == null)
            return;
        if (partners == null)
            partners = AppPreferences.instance.getJsonMap("partnersData");
        bar.setVisibility(partners.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** the hotel's logo in tablet size, or null without a hotel logo */
    public Drawable loadTabletLogo() {
        String logo = AppPreferences.instance.getHotelImage();
        if (logo == null || logo.isEmpty() || logo.equals("null"))
            return null;
        return AppData.getInstance().getBackgroundImageByName(logo.replace("mobile", "tablet"), null, null, true, true, true, false);
    }

    /** the toolbar title gets smaller for long titles on phones in portrait */
    public void adjustTitleSize() {
        if (durationView == null)
            return;
        CharSequence title = durationView.getText();
        int size = 22 + 2 * bottomBarLayoutMode;
        if (bottomBarLayoutMode == 0 && title != null && title.length() > 30
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            size = 19;
        durationView.setTextSize(size);
    }

    /** the show-on-map button grows with the screen size class */
    public void adjustMapButton() {
        View button = findViewById(R.id.buttonShowOnMapCV);
        if (button == null || button.getLayoutParams() == null)
            return;
        button.getLayoutParams().height = (int) ((40 + 8 * bottomBarLayoutMode) * density);
        button.requestLayout();
    }

    /** pauses the hotel's background music, or plays it again */
    public void toggleBackgroundMusic() {
        PoiPlayer.instance.togglePauseOrPlay();
        backgroundMusicStopped = !PoiPlayer.instance.isPlaying();
    }

    /** the beacon bar shows while the beacon search runs */
    public void refreshBeaconContent() {
        beaconLayout = findViewById(R.id.beaconLL);
        if (beaconLayout != null)
            beaconLayout.setVisibility(BeaconServiceController.isServiceRunning() ? View.VISIBLE : View.GONE);
    }

    /** the number of unread chat messages of the current hotel, shown next to the toolbar title */
    public void updateUnreadMessageSign() {
        if (toolbarView == null)
            return;
        String hotelId = AppPreferences.instance.getHotelId();
        int unread = hotelId == null ? 0 : ChatDB.getInstance().getUnreadMessagesInHotel(hotelId);
        if (unreadSign == null) {
            unreadSign = new TextView(this);
            unreadSign.setTextColor(Color.WHITE);
            unreadSign.setBackgroundColor(Color.RED);
            unreadSign.setPadding(8, 2, 8, 2);
            toolbarView.addView(unreadSign);
        }
        unreadSign.setText(String.valueOf(unread));
        unreadSign.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /** the visitors of the user's footprint */
    public void openMyVisitors() {
        startActivity(new Intent(this, MyVisitorsActivity.class));
        overridePendingTransition(R.anim.move_in, R.anim.move_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!optionsMenuEnabled)
            return false;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.action_services).setVisible(searchEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_language) {
            showLanguagePopup();
            return true;
        } else if (id == R.id.action_services) {
            toggleServiceList();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** shows the app languages in the toolbar popup; a choice goes to LanguageMenuItemClickListener */
    public final void showLanguagePopup() {
        showLanguagePopup(toolbarView != null ? toolbarView : getWindow().getDecorView());
    }

    public final void showLanguagePopup(View anchor) {
        CharSequence[] codes = getResources().getTextArray(R.array.supported_languages_array);
        List<CharSequence> languages = new ArrayList<>(Arrays.asList(codes));
        progressDialog = new ToolbarPopupMenu(this, bottomBarLayoutMode, true, R.layout.layout_toolbar_grey_popup_menu, null);
        int size = 50 + bottomBarLayoutMode * 10;
        for (int i = 0; i < languages.size(); i++) {
            progressDialog.addItem(i, languages.get(i).toString().toUpperCase(), null, size, size, 0);
        }
        progressDialog.itemClickListener = new LanguageMenuItemClickListener(this, languages);
        progressDialog.showAtAnchor(anchor, 0, 0, R.color.color_white_true);
    }

    /** the toolbar's menu button opens the popup at the button, or closes it when it is open */
    public void menuToggle(View view) {
        if (progressDialog != null && progressDialog.popupWindow != null && progressDialog.popupWindow.isShowing()) {
            progressDialog.popupWindow.dismiss();
            return;
        }
        showLanguagePopup(view);
    }

    /** stores the language for the app, the hotel and the destination and applies it to the resources */
    public void setLanguage(String language) {
        AppPreferences.instance.prefs.edit().putString("current_language", language).commit();
        AppPreferences.instance.setHotelLanguage(language);
        AppPreferences.instance.setDestinationLanguage(language);
        currentLanguage = language;
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(new java.util.Locale(language));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        currentActivity = this;
        LocalBroadcastManager.getInstance(this).registerReceiver(callHandler, new IntentFilter("CallDialog"));
    }

    @Override
    public void onPause() {
        isPaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callHandler);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (currentActivity == this)
            currentActivity = null;
        super.onDestroy();
    }

    // ---- services side list

    /** opens the services side list, or closes it when it is open */
    public void toggleServiceList() {
        View container = findViewById(R.id.serviceListContainer);
        if (container == null)
            return;
        if (container.getVisibility() == View.VISIBLE) {
            hideServiceList();
        } else {
            if (serviceListFragment == null) {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
            }
            if (serviceListFragment == null) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                getSupportFragmentManager().beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
            } else {
                serviceListFragment.activity = this;
            }
            container.setVisibility(View.VISIBLE);
            if (serviceListFragment.getView() != null)
                serviceListFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    public void hideServiceList() {
        View container = findViewById(R.id.serviceListContainer);
        if (container != null)
            container.setVisibility(View.GONE);
        if (serviceListFragment != null && serviceListFragment.getView() != null)
            serviceListFragment.getView().setVisibility(View.GONE);
        lastOpenedService = null;
    }

    /** a service can be opened when its data is there: the "near" services need a destination */
    public boolean isServiceAvailable(String slug, AGActionBarActivity activity) {
        if (slug == null)
            return false;
        if (slug.startsWith("near") || slug.equals("atm"))
            return AppPreferences.instance.getDestinationIdOrNull() != null;
        return true;
    }

    // ---- runtime permissions

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /** asks for the permissions not granted yet; the listener hears the outcome */
    public void requestPermissions2(String[] permissions, PermissionRequestListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.onPermissionsGranted();
            return;
        }
        permissionListener = listener;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE || permissionListener == null)
            return;
        PermissionRequestListener listener = permissionListener;
        permissionListener = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }
        if (denied.isEmpty())
            listener.onPermissionsGranted();
        else if (granted.isEmpty())
            listener.onPermissionsDenied();
        else
            listener.onPermissionsPartiallyGranted(granted, denied);
    }

    // ---- media capture

    /**
     * Starts a photo, video or audio capture. Captures are tagged with the location, so the
     * location permission and the location setting are asked for first.
     */
    /** The journal's new-comment buttons: a photo, a video, or a voice note once the microphone is allowed. */
    public void captureComment(View button) {
        if (button.getId() == R.id.comment_audio_button) {
            AlertDialogBuilder.instance.buildWithPositive(this, "", getString(R.string.comment_microphone_access),
                    getString(R.string.dialog_ok), new AudioPermissionClickListener(this, this)).show();
        } else {
            captureMedia(button.getId() == R.id.comment_video_button ? "video" : "photo", this);
        }
    }

    public void captureMedia(String type, Context context) {
        // the journal screens poll for the comment the capture makes when they come back
        audioRecordingStarting = true;
        dialogMediaType = type;
        appContext = context;
        if (!hasPermissions(LOCATION_PERMISSIONS)) {
            AlertDialogBuilder.instance.buildWithTwoButtons(this, "",
                    getString(R.string.permissions_request_info),
                    getString(R.string.dialog_ok), getString(R.string.cancel),
                    new DialogClickListener(this, type, context, 0),
                    new ResultClickListener(this, type, context, 0),
                    R.layout.alert_dialog).show();
        } else if (!AppState.instance.isLocationEnabled()) {
            showGpsDialog(type, context);
        } else {
            LocationTracker.instance.restartLocationUpdates(60000L);
            new MediaPermissionListener(this, type, context).onPermissionsDenied();
        }
    }

    /** offers the location settings; the capture goes on when the user comes back or declines */
    public void showGpsDialog(String type, Context context) {
        dialogMediaType = type;
        appContext = context;
        AppPreferences.instance.setString("gps_popup_shown", "yes");
        AlertDialogBuilder.instance.buildWithTwoButtons(this, "GPS",
                getString(R.string.permissions_request_info),
                getString(R.string.dialog_ok), getString(R.string.cancel),
                (dialog, which) -> locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
                new ResultClickListener(this, type, context, 0),
                R.layout.alert_dialog).show();
    }

    /** takes a photo with the app's camera screen into a new media store entry */
    public void capturePhoto() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(this, HotelInfoTakePhotoActivity.class);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivity(intent);
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception!!!", e);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /** records a video with the camera app into a new media store entry; MultiCallback gets the result */
    public void captureVideo() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, "VID_" + System.currentTimeMillis() + ".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            videoCaptureActive = true;
            videoCaptureLauncher.launch(intent);
        } catch (Exception e) {
            videoCaptureActive = false;
            Logger2.logException(TAG, "Exception!!!", e);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /** opens the sound recorder screen for an audio comment */
    public void setupSoundRecorder(Context context) {
        Intent intent = new Intent(context != null ? context : this, HotelInfoCommentRecordActivity.class);
        if (backgroundNodeId != null)
            intent.putExtra("backgroundNodeId", backgroundNodeId);
        soundRecordLauncher.launch(intent);
    }

    // ---- grid

    /** columns by orientation and size class, and the column width that leaves counter between columns */
    public GridMetrics computeGridMetrics() {
        displayMetrics = getResources().getDisplayMetrics();
        GridMetrics gridMetrics = new GridMetrics();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        gridMetrics.columnCount = portrait ? 2 + bottomBarLayoutMode / 2 : 3 + bottomBarLayoutMode;
        gridMetrics.columnWidth = (displayMetrics.widthPixels - (float) counter) / gridMetrics.columnCount - counter;
        gridMetrics.itemWidth = gridMetrics.columnWidth;
        return gridMetrics;
    }

    /** called by the screen's tasks with their outcome */
    @Subscribe
    public void onAsyncTaskResult(ResultMessage message) {
    }

    // ---- app-wide helpers

    public static void showToast(final String text) {
        if (text == null || AGApplication.instance == null)
            return;
        uiHandler.post(() -> Toast.makeText(AGApplication.instance, text, Toast.LENGTH_SHORT).show());
    }

    public static void showMessage(final String text) {
        if (text == null || AGApplication.instance == null)
            return;
        uiHandler.post(() -> Toast.makeText(AGApplication.instance, text, Toast.LENGTH_LONG).show());
    }

    /** shows a message dialog; finish closes the screen when the dialog is confirmed */
    public void showMessage(String text, final boolean finish, Runnable after) {
        AlertDialogBuilder.instance.buildWithPositive(this, "", text, getString(R.string.dialog_ok), (dialog, which) -> {
            dialog.dismiss();
            if (after != null)
                after.run();
            if (finish)
                finish();
        }).show();
    }

    /**
     * Opens the call screen for userId and chatUserId: it joins sessionId, or starts a new call
     * when sessionId is null; isOnlyAudio null counts as a video call.
     */
    public void showMessageOnUiThread(final String userId, final String chatUserId, final String sessionId, final Boolean isOnlyAudio) {
        runOnUiThread(() -> {
            Intent intent = new Intent(this, ChatSessionActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("chatUserId", chatUserId);
            if (sessionId != null)
                intent.putExtra("sessionId", sessionId);
            intent.putExtra("isOnlyAudio", isOnlyAudio != null && isOnlyAudio);
            startActivity(intent);
        });
    }

    /** the app's notifications are on, and so is the named channel where channels exist */
    public static boolean areNotificationsAllowed(Context context, String channelId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
            android.app.NotificationChannel channel = manager.getNotificationChannel(channelId);
            return channel == null || channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Adds the partners of the holder's download history to the stored partners
     * ("partnersData", records of name@@language@@password@@image@@loadTime@@destination@@appLanguage@@viewType@@imageSize)
     * and returns the stored map. Removed partners stay removed.
     */
    public static Map<String, String> collectPartnersData(QRResponseDataHolder holder) {
        Map<String, String> partnersMap = AppPreferences.instance.getJsonMap("partnersData");
        if (holder == null || holder.getDownloadPartnerHistory() == null)
            return partnersMap;
        Map<String, String> removedPartners = AppPreferences.instance.getJsonMap("removedPartners");
        for (DownloadPartnerInfo info : holder.getDownloadPartnerHistory()) {
            String hotelId = info.getHotelId();
            if (hotelId == null || hotelId.isEmpty() || removedPartners.containsKey(hotelId))
                continue;
            String language = info.getHotelLanguage() != null ? info.getHotelLanguage().toString() : "";
            partnersMap.put(hotelId, info.getHotelName() + "@@" +
                    language + "@@" +
                    "0123456789" +
                    "@@" + info.getHotelImage() + "@@" + info.getHotelLoadDate() +
                    "@@" + info.getHotelDestinationId() + "@@" +
                    AppPreferences.instance.getCurrentLanguage() + "@@" + info.getHotelStartpageViewType() +
                    "@@" + info.getHotelStartpageImageSize());
        }
        AppPreferences.instance.putJsonMap(partnersMap, "partnersData");
        return partnersMap;
    }

    /** logs an app event as JSON */
    public static void postJson(Map<String, String> data) {
        Logger2.log(TAG, new org.json.JSONObject(data).toString());
    }

    public static void reportEvent(HashMap<String, String> event) {
        postJson(event);
    }

    /** with a usable connection the resumed screen reloads its data */
    public static void refreshAppData() {
        final AGActionBarActivity activity = currentActivity;
        if (activity != null)
            activity.runOnUiThread(() -> activity.refresh(null));
    }

    /** reloads the screen's data; screens with data override it */
    public void refresh(Object data) {
    }

    /** switches the partner's alternative content on; true when the mode changed */
    public static boolean enableAlterMode() {
        return setAlterMode(true);
    }

    public static boolean disableAlterMode() {
        return setAlterMode(false);
    }

    public static boolean setAlterMode(boolean enabled) {
        boolean current = AppPreferences.instance.prefs.getBoolean("alter_mode", false);
        if (current == enabled)
            return false;
        return AppPreferences.instance.prefs.edit().putBoolean("alter_mode", enabled).commit();
    }

    public Drawable getBackgroundDrawable() {
        return null;
    }

    // ---- app update

    /**
     * Asks Play for an update of the app; the screen's listener then asks the server whether the
     * flexible or the immediate flow starts. The hub and the services screen share MultiCallback.
     */
    public void checkAppUpdate() {
        AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        if (this instanceof HotelInfoHotelAndCityEnterActivity) {
            HotelInfoHotelAndCityEnterActivity hub = (HotelInfoHotelAndCityEnterActivity) this;
            hub.appUpdateManager = manager;
            hub.cityDownloadHelper = new InstallStateListener2(this, 0);
            manager.getAppUpdateInfo().addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new MultiCallback(this, 3));
        } else if (this instanceof HotelInfoServicesActivity) {
            HotelInfoServicesActivity services = (HotelInfoServicesActivity) this;
            services.appUpdateManager = manager;
            services.installStateListener = new InstallStateListener2(this, 1);
            manager.getAppUpdateInfo().addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new MultiCallback(this, 4));
        }
    }

    // ---- task results: the tasks post them on EventBusHolder.bus

    @Override
    public void onStart() {
        super.onStart();
        EventBusHolder.bus.register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.bus.unregister(this);
        super.onStop();
    }

    // ---- state of the city and hotel screens (hub, services, information)

    /** the hub's offline bars and download progress */
    public ImageView arrowView;
    public ImageView backgroundImage;
    public ImageView cancelDownloadIcon;
    public ImageView downloadStateIcon;
    public ImageView cityOfflineBarImg;
    public ImageView partnerOfflineBarImg;
    public LinearLayout cityOfflineBarLL;
    public LinearLayout partnerOfflineBarLL;
    public TextView cityOfflineBarText;
    public TextView partnerOfflineBarTV;
    public TextView cityPercentText;
    public TextView downloadPercentText;
    public TextView titleView;
    public View footerLayout;
    /** the view the menu opens at, when the menu was asked for before the data came */
    public View focusedView;

    /** what the hub opens once its data is loaded */
    public boolean cacheLoaded;
    public boolean rootPageRequested;
    public boolean slideshowRequested;
    public boolean menuRequested;
    public boolean dataLoaded;
    public boolean waitingForLoad;
    public boolean pendingBackPress;
    public boolean isNodeOpen;
    /** the screen the user came from */
    public boolean hotelAndCityEnterActivity;
    public boolean destinationsActivity;
    public boolean destinationsActivityV3;
    public String launchActivity;
    public String poiInfoActivity;

    /** services and information screens */
    public boolean isCity;
    public boolean isBackgroundLoaded;
    public boolean backgroundLoadedWithGlide;
    public boolean childActivityOpened;
    public boolean showServices = true;
    public boolean showShareButton = true;
    public boolean useBackgroundImage = true;
    /** 0 the plain page, 1 and 2 the page variants with image or gallery */
    public int layoutVariant;
    public Animation clickAnimation = alphaAnimation != null ? alphaAnimation : new AlphaAnimation(0.3f, 1.0f);

    /** the screen's title text */
    public TextView getTitleView() {
        attachToolbar();
        if (durationView == null)
            durationView = new TextView(this);
        return durationView;
    }

    /** a screen refreshes its content only while it is in front */
    public boolean canRefreshPageContent() {
        return !isPaused && !isFinishing();
    }

    public void refreshPageContent() {
        refresh(null);
    }

    /** the hotel or city data of the screen is not loaded (yet) */
    public boolean isDataIncomplete() {
        return AppData.getInstance().getContainer() == null;
    }

    /** the hotel card shows only with a chosen hotel */
    public boolean isHotelCardDisabled() {
        return AppPreferences.instance.getHotelId() == null;
    }

    /** a hotel's screens go back to the start page after a long pause */
    public boolean isSessionTimeoutEnabled() {
        return AppPreferences.instance.getHotelId() != null;
    }

    public void openMap() {
        openActivityNode(".FastMapActivity", new HashMap<>());
    }

    /** shows the hotel on the map */
    public void showPartnerOnMap(View view) {
        ArrayList<String> nodeIds = new ArrayList<>();
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId != null)
            nodeIds.add(hotelId);
        HashMap<String, Object> params = new HashMap<>();
        params.put("nodeList", nodeIds);
        params.put("key_route_id", 0);
        openActivityNode(".FastMapActivity", params);
    }

    /** opens the special offers of the hotel; false when it has none */
    public boolean showOffers() {
        Node offersRoot = AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId());
        Node offers = AdsManager.getInstance().createOffersNode(offersRoot);
        return offers != null && openNode(offers);
    }

    /** the bottom toolbar of a hotel with its data */
    public void showBnbToolbar(AppDataContainer container) {
        View bar = findViewById(R.id.bottom_toolbar);
        if (bar != null)
            bar.setVisibility(container != null ? View.VISIBLE : View.GONE);
    }

    /** stops the city's download: it goes back to online use */
    public void cancelCityLoading(View view, String cityId, Map<String, String> map) {
        AppData.getInstance().isInterruptLoading.put(cityId, Boolean.TRUE);
        AGDownloadManager.getInstance().cancel(cityId);
        AGDownloadManager.getInstance().cancel(cityId + "_13-gh.ghz");
        map.remove(cityId);
        AppPreferences.instance.putJsonMap(map, "citiesViewMode");
        if (cityOfflineBarText != null)
            cityOfflineBarText.setText(getString(R.string.load_for_offline_2));
        if (cityOfflineBarImg != null)
            cityOfflineBarImg.setImageResource(R.drawable.download1);
        refreshLoadingWheel();
    }

    /** stops the hotel's download: it goes back to online use */
    public void cancelPartnerLoading(View view, String hotelId, Map<String, String> map) {
        AppData.getInstance().isInterruptLoading.put(hotelId, Boolean.TRUE);
        AGDownloadManager.getInstance().cancel(hotelId);
        AppData.getInstance().getHotelsPercents().remove(hotelId);
        map.remove(hotelId);
        AppPreferences.instance.putJsonMap(map, "hotelsLoad");
        if (partnerOfflineBarTV != null)
            partnerOfflineBarTV.setText(getString(R.string.load_for_offline_2));
        if (partnerOfflineBarImg != null)
            partnerOfflineBarImg.setImageResource(R.drawable.download1);
        refreshLoadingState();
    }

    /** the hotel's download progress, or the download icon when none runs */
    public void refreshLoadingState() {
        String hotelId = AppPreferences.instance.getHotelId();
        Integer percent = hotelId == null ? null : AppData.getInstance().getHotelsPercents().get(hotelId);
        if (downloadPercentText != null) {
            downloadPercentText.setText(percent == null ? "" : String.format(getString(R.string.loaded_percent), String.valueOf(percent)) + "%");
            downloadPercentText.invalidate();
        }
        if (downloadStateIcon != null)
            downloadStateIcon.setImageResource(percent == null ? R.drawable.download1 : percent < 100 ? R.drawable.cancel : R.drawable.delete2);
    }

    /** the wheel turns while a city or hotel download runs */
    public void refreshLoadingWheel() {
        View wheel = findViewById(R.id.spinnerRL);
        if (wheel == null)
            return;
        boolean loading = false;
        for (Integer percent : AppData.getInstance().getCitiesTotalPercents().values())
            loading |= percent != null && percent < 100;
        for (Integer percent : AppData.getInstance().getHotelsPercents().values())
            loading |= percent != null && percent < 100;
        wheel.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    // ---- backgrounds and colours of the node screens

    public boolean hasHorizontalBackground(Node node) {
        return node != null && node.getBgHorizontal() != null && node.getBgHorizontal().length > 0
                && node.getBgHorizontal()[0] != null && !node.getBgHorizontal()[0].isEmpty();
    }

    public boolean hasVerticalBackground(Node node) {
        return node != null && node.getBgVertical() != null && node.getBgVertical().length > 0
                && node.getBgVertical()[0] != null && !node.getBgVertical()[0].isEmpty();
    }

    /** the background image of backgroundNodeId for the current orientation, or null */
    public Drawable getStoredBackground() {
        if (backgroundNodeId == null)
            return null;
        Node node = AppData.getInstance().getNodeById(backgroundNodeId);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape && hasHorizontalBackground(node))
            return AppData.getInstance().getImageByName(node.getBgHorizontal()[0]);
        if (hasVerticalBackground(node))
            return AppData.getInstance().getImageByName(node.getBgVertical()[0]);
        return null;
    }

    public void setActivityBackground() {
        View view = findViewById(R.id.activityBackground);
        Drawable background = getStoredBackground();
        if (view instanceof ImageView && background != null) {
            ((ImageView) view).setImageDrawable(background);
            isBackgroundLoaded = true;
        }
    }

    /** gallery colours of nodes that set none */
    public String getBackgroundColor() {
        return "#FFFFFF";
    }

    public String getFontColor() {
        return "#000000";
    }

    public String getGradientBackgroundColor() {
        return "#00FFFFFF";
    }

    /** the hotel's background music plays unless the user stopped it */
    public void playBackgroundMusic() {
        if (AppData.getInstance().isBackroundMusicPlaying() && !backgroundMusicStopped && !PoiPlayer.instance.isPlaying())
            PoiPlayer.instance.togglePauseOrPlay();
        updatePlayButton();
    }

    /** the play control shows while the hotel has background music */
    public void updatePlayButton() {
        View play = findViewById(R.id.playLL);
        if (play != null)
            play.setVisibility(AppData.getInstance().isBackroundMusicPlaying() ? View.VISIBLE : View.GONE);
    }

    /** dp in pixels of this screen, rounded to the nearest pixel */
    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** a spinner with the message that the user can't dismiss; the caller dismisses it */
    public Dialog showWaitDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** an icon for each of the POI's tags (at most 10); a tap shows the tag's name */
    public List<View> loadTagImages(PoiItem poi, LinearLayout.LayoutParams params) {
        List<View> views = new ArrayList<>();
        ArrayList<ILabelledImage> tags = GlobalSearchHelper.getFromDbsByIds(poi.poi.getTagKeys());
        for (ILabelledImage tag : tags) {
            if (views.size() > 9)
                break;
            ImageView view = new ImageView(this);
            view.setImageDrawable(AppData.getInstance().getImageByName(tag.getImg().replace("-mobile.", "-thumb."), view));
            view.setTag(tag.getName());
            view.setLayoutParams(params);
            view.setOnClickListener(new AGActionBarTagClickListener(this));
            views.add(view);
        }
        return views;
    }

    // ---- flags the screens set for themselves
    public boolean isMapActivity;
    public boolean usesCustomToolbar;
    public boolean isHotelOwnerCacheMissing;
    public boolean loadedAllPois;
    public boolean mustSkipAfterTransform;
    public boolean skipAnimation;
    public boolean animationEnabled;
    public boolean isLocked;
    public boolean unlocked;
    public boolean isLoading;
    public boolean showBottomBar;
    /** the POI screens */
    public boolean mapOpened;
    public boolean isDownloading;
    public String currentPoiId;
    public String selectedPoiId;
    public boolean isMapShown;
    public boolean showMainLayoutImage;
    public boolean showMainLayoutIcon;
    /** the grid screens' search mode and the views their filter popup opens at */
    public boolean searchItemMode;
    public View filterAnchorView;
    public View buttonsMenuLayout;

    /** the hotel's download state changed (HotelCancelClickListener) */
    public void refreshDownloadState() {
        refreshLoadingState();
        refreshLoadingWheel();
    }
}
