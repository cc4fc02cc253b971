/*
 * Shows one of two screens, chosen by the "topic" intent extra. The settings screen is a form of
 * checkboxes, spinners and one notice text, each saved under its own id as a SelfProtectionData
 * row marked "settings" in PushHistoryDB. The reminders screen lists the stored reminder rows
 * through the nested RecyclerView adapter. onCreate reads the saved settings into local defaults,
 * sets the checkbox look and dimming, and gives each spinner a listener that writes the chosen
 * index back under a fixed id. The in-memory enabledItemIds list records which checkboxes are on
 * and decides which way each toggle goes. Turning an item on starts the self-protection service
 * once per activity instance and may offer a one-time background-settings dialog; turning one off
 * stops the service when AGApplication reports nothing left enabled.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogBuilder;
import app.imageloader.BitmapDecoder;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionMainActivity.SelfProtectionItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.Logger2;

/**
 * Uses inherited members of AGActionBarActivity such as displayMetrics, serviceListFragment,
 * isCallEnabled, bottomBarLayoutMode, setupToolbar and hideServiceList. The layout must hold both
 * the settings ScrollView and the reminder list, because onCreate looks up both before it chooses
 * which one to show.
 */
public class HotelInfoSelfProtectionActivity extends AGActionBarActivity {
    private static final String TAG = "HotelInfoSelfProtectionActivity";

    /**
     * Computed once, when the class loads, from AppState.getStoragePath(). The adapter opens pill
     * photos from this directory by file name, so the storage path must already be valid when the
     * class is first used.
     */
    public static String imageCacheDir = AppState.getStoragePath() + File.separator + "RESTImageCache";

    /**
     * Request code for the system Bluetooth-enable prompt started in onClickSet1; onActivityResult
     * compares against it, so both must stay in step. It is a mutable static, so changing it
     * affects every instance.
     */
    public static int bluetoothRequestCode = 15;

    /**
     * Matches the minutes1 spinner labels position by position (min_15, min_20, min_30, min_60),
     * which item1_det1 stores an index into. Keep its length and order in step with those labels.
     */
    public static final int[] reminderMinuteOptions = { 15, 20, 30, 60 };
    /**
     * Matches the minutes2 labels position by position (min_5 to min_20) that item1_det2 indexes;
     * the default index 0 falls on 5.
     */
    public static final int[] proximityMinuteOptions = { 5, 10, 15, 20 };
    /**
     * Has two entries, the same count as the meters labels shown by the item1_det3 spinner.
     */
    public static final int[] shortReminderOptions = { 3, 5 };
    /**
     * Matches the minutes3 labels position by position (min_30 to min_240) used by item1_det4;
     * that setting's default index 1 falls on 60.
     */
    public static final int[] shortDelayMinuteOptions = { 30, 60, 120, 240 };
    /**
     * Each of these five identical arrays matches the three labels min_120, min_240 and min_360
     * shared by the item2_det1 to item2_det5 spinners. Their default index 1 falls on 240.
     */
    public static final int[] hourDelayOptions1 = { 120, 240, 360 };
    public static final int[] hourDelayOptions2 = { 120, 240, 360 };
    public static final int[] hourDelayOptions3 = { 120, 240, 360 };
    public static final int[] hourDelayOptions4 = { 120, 240, 360 };
    public static final int[] hourDelayOptions5 = { 120, 240, 360 };
    /**
     * Matches hours1 (hour_7 to hour_10), indexed by item3_det1, whose default index 0 falls on 7.
     */
    public static final int[] morningHourOptions = { 7, 8, 9, 10 };
    /**
     * Matches hours2 (hour_20 to hour_23), indexed by item3_det2, whose default index 2 falls on
     * 22.
     */
    public static final int[] eveningHourOptions = { 20, 21, 22, 23 };

    /**
     * The shared database singleton, assigned in onCreate. Every spinner listener and toggle
     * handler checks it before writing.
     */
    public PushHistoryDB historyDb;
    /**
     * The checkbox views are only looked up on the settings topic and stay null on the reminders
     * topic. For that reason onClickSet1 and toggleCheckbox return early on a null checkbox.
     */
    public ImageView checkbox1Image;
    /**
     * checkbox2Image1 to checkbox2Image5 back the five item2 toggles, which are indexes 1 to 5 in
     * toggleCheckbox.
     */
    public ImageView checkbox2Image1;
    public ImageView checkbox2Image2;
    public ImageView checkbox2Image3;
    public ImageView checkbox2Image4;
    public ImageView checkbox2Image5;
    /**
     * Chooses the screen. It defaults to "reminders" and is read again in onDestroy and onStop, so
     * it must be set before either runs.
     */
    public String topic;

    /**
     * Limits AGApplication.startSelfProtectionService(false) to the first toggle that turns
     * something on in this instance; onCreate resets it.
     */
    public boolean askedForHealthNotifications = false;
    /**
     * Ids of the settings that are currently on. Each toggle checks this list rather than
     * re-reading the database, so onCreate must fill it before any click arrives.
     */
    public ArrayList<String> enabledItemIds = new ArrayList<String>();

    /**
     * Holds the rows shown by reminderAdapter on the reminders topic. clearReminders empties this
     * same list, and that is how the adapter sees the change.
     */
    public ArrayList<SelfProtectionItem> reminders;
    public SelfProtectionAdapter reminderAdapter;

    /**
     * Builds the screen that topic selects. It builds the spinner label arrays for both topics,
     * attaches or reattaches the service list fragment, hides both content areas, and then fills
     * and shows only the matching one. Any other topic value leaves both areas hidden.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = getResources().getDisplayMetrics();

        setContentView(R.layout.activity_hotel_self_protection);
        
        // Reset so that the first enabling toggle in this instance starts the service again.
        askedForHealthNotifications = false;

        // get params
        topic = getIntent().getStringExtra("topic");
        // Without a topic extra, the reminder list is shown.
        if(topic == null){
            topic = "reminders";
        }
        String title = getIntent().getStringExtra("title");
        // Falls back to the self_protection string when no title extra is passed.
        if (title == null) {
            title = getResources().getString(R.string.self_protection);
        }

        // Localised labels shared by the arrays below; several arrays reuse the same strings, for
        // example s9 to s11 appear in five of them.
        String s1 = getResources().getString(R.string.met_2);
        String s2 = getResources().getString(R.string.met_4);

        String s3 = getResources().getString(R.string.min_5);
        String s4 = getResources().getString(R.string.min_10);
        String s5 = getResources().getString(R.string.min_15);
        String s6 = getResources().getString(R.string.min_20);
        String s7 = getResources().getString(R.string.min_30);
        String s8 = getResources().getString(R.string.min_60);
        String s9 = getResources().getString(R.string.min_120);
        String s10 = getResources().getString(R.string.min_240);
        String s11 = getResources().getString(R.string.min_360);

        String s15 = getResources().getString(R.string.hour_7);
        String s16 = getResources().getString(R.string.hour_8);
        String s17 = getResources().getString(R.string.hour_9);
        String s18 = getResources().getString(R.string.hour_10);

        String s19 = getResources().getString(R.string.hour_20);
        String s20 = getResources().getString(R.string.hour_21);
        String s21 = getResources().getString(R.string.hour_22);
        String s22 = getResources().getString(R.string.hour_23);


        // The order of each array defines the index its spinner stores. Choosing the third row of
        // minutes1 stores "2" and shows the min_30 label.
        String[] minutes1 = { s5, s6, s7, s8 };
        String[] minutes2 = { s3, s4, s5, s6 };
        String[] meters = { s1, s2 };
        String[] minutes3 = { s7, s8, s9, s10 };
        String[] minutes4 = { s9, s10, s11 };

        String[] minutes6 = { s9, s10, s11 };
        String[] minutes7 = { s9, s10, s11 };
        String[] minutes8 = { s9, s10, s11 };
        String[] minutes9 = { s9, s10, s11 };

        String[] hours1 = { s15, s16, s17, s18 };
        String[] hours2 = { s19, s20, s21, s22 };


        // Only a fresh start creates the service list fragment. On recreation, the retained
        // instance is found again by its tag.
        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            // Java groups this as (cache exists and is non-empty) or (connection usable), so a
            // usable connection alone is enough, even with no cache file.
            if (cacheFile.exists() && cacheFile.length() != 0 || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // Retained across configuration changes, so that the else branch below can find
                // the same instance by tag.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // The tag "777" is the key that findFragmentByTag uses below; the two must match.
                transaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                transaction.commit();
            } else {
                // With no cached data and no usable connection, no fragment is added and the
                // inherited isCallEnabled flag is cleared.
                isCallEnabled = false;
            }
        } else {
            // If no fragment has the tag, the cast gives null and setting its activity throws. The
            // catch then leaves serviceListFragment null, so onBackPressed falls back to normal
            // back handling.
            try {
                FragmentManager fm = getSupportFragmentManager();
                serviceListFragment = (ServicesListFragment) fm.findFragmentByTag("777");
                // Points the retained fragment at this new activity instance, in place of the
                // destroyed one.
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }
        }

        setupToolbar(title);

        ScrollView setLayout = (ScrollView) findViewById(R.id.settings_SV);
        LinearLayout remLayout = (LinearLayout) findViewById(R.id.list_LL);
        // Both areas start hidden; the topic checks below reveal at most one of them.
        setLayout.setVisibility(View.GONE);
        remLayout.setVisibility(View.GONE);

        historyDb = PushHistoryDB.getInstance();

        // Settings branch: load the stored values, show the checkbox states and dimming, then wire
        // each spinner to save its index.
        if (topic.equals("settings")) {
            setLayout.setVisibility(View.VISIBLE);

            checkbox1Image = (ImageView) findViewById(R.id.checkbox1);
            checkbox2Image1 = (ImageView) findViewById(R.id.checkbox2_1);
            checkbox2Image2 = (ImageView) findViewById(R.id.checkbox2_2);
            checkbox2Image3 = (ImageView) findViewById(R.id.checkbox2_3);
            checkbox2Image4 = (ImageView) findViewById(R.id.checkbox2_4);
            checkbox2Image5 = (ImageView) findViewById(R.id.checkbox2_5);

            // Cleared before it is refilled, so it holds only the states read below.
            enabledItemIds.clear();

            // Every checkbox starts with the unchecked drawable; the ones that are on are switched
            // further down.
            checkbox1Image.setBackgroundResource(R.drawable.ic_background_square);
            checkbox2Image1.setBackgroundResource(R.drawable.ic_background_square);
            checkbox2Image2.setBackgroundResource(R.drawable.ic_background_square);
            checkbox2Image3.setBackgroundResource(R.drawable.ic_background_square);
            checkbox2Image4.setBackgroundResource(R.drawable.ic_background_square);
            checkbox2Image5.setBackgroundResource(R.drawable.ic_background_square);

            // Defaults used when no row exists for an id, or when its param1 is null.
            String checkboxState1 = "off";
            String checkboxState2_1 = "off";
            String checkboxState2_2 = "off";
            String checkboxState2_3 = "off";
            String checkboxState2_4 = "off";
            String checkboxState2_5 = "off";

            // Default spinner indexes, kept as strings and parsed later with Integer.parseInt. For
            // example, item1_d4 "1" selects min_60 in minutes3, and item3_d2 "2" selects hour_22
            // in hours2.
            String item1_d1 = "0";
            String item1_d2 = "0";
            String item1_d3 = "0";
            String item1_d4 = "1";

            String item2_d1 = "1";
            String item2_d2 = "1";
            String item2_d3 = "1";
            String item2_d4 = "1";
            String item2_d5 = "1";

            String item3_d1 = "0";
            String item3_d2 = "2";

            // Each row's id names one setting and its param1 holds the value; a row whose param1
            // is null keeps the default. If two rows share an id, the later one in the list wins.
            ArrayList<SelfProtectionData> dataToShow = historyDb.getAllSelfProtectionItems("settings");
            for (SelfProtectionData data : dataToShow) {
                if (data.getId().equals("item1")) {
                    if (data.getParam1() != null) {
                        checkboxState1 = data.getParam1();
                    }
                }
                if (data.getId().equals("item1_det1")) {
                    if (data.getParam1() != null) {
                        item1_d1 = data.getParam1();
                    }
                }
                if (data.getId().equals("item1_det2")) {
                    if (data.getParam1() != null) {
                        item1_d2 = data.getParam1();
                    }
                }
                if (data.getId().equals("item1_det3")) {
                    if (data.getParam1() != null) {
                        item1_d3 = data.getParam1();
                    }
                }
                if (data.getId().equals("item1_det4")) {
                    if (data.getParam1() != null) {
                        item1_d4 = data.getParam1();
                    }
                }

                // The item2 checkboxes are read under the same ids their toggles write,
                // checkbox2_1 to checkbox2_5.
                if (data.getId().equals("checkbox2_1")) {
                    if (data.getParam1() != null) {
                        checkboxState2_1 = data.getParam1();
                    }
                }
                if (data.getId().equals("checkbox2_2")) {
                    if (data.getParam1() != null) {
                        checkboxState2_2 = data.getParam1();
                    }
                }
                if (data.getId().equals("checkbox2_3")) {
                    if (data.getParam1() != null) {
                        checkboxState2_3 = data.getParam1();
                    }
                }
                if (data.getId().equals("checkbox2_4")) {
                    if (data.getParam1() != null) {
                        checkboxState2_4 = data.getParam1();
                    }
                }
                if (data.getId().equals("checkbox2_5")) {
                    if (data.getParam1() != null) {
                        checkboxState2_5 = data.getParam1();
                    }
                }

                if (data.getId().equals("item2_det1")) {
                    if (data.getParam1() != null) {
                        item2_d1 = data.getParam1();
                    }
                }
                if (data.getId().equals("item2_det2")) {
                    if (data.getParam1() != null) {
                        item2_d2 = data.getParam1();
                    }
                }
                if (data.getId().equals("item2_det3")) {
                    if (data.getParam1() != null) {
                        item2_d3 = data.getParam1();
                    }
                }
                if (data.getId().equals("item2_det4")) {
                    if (data.getParam1() != null) {
                        item2_d4 = data.getParam1();
                    }
                }
                if (data.getId().equals("item2_det5")) {
                    if (data.getParam1() != null) {
                        item2_d5 = data.getParam1();
                    }
                }

                if (data.getId().equals("item3_det1")) {
                    if (data.getParam1() != null) {
                        item3_d1 = data.getParam1();
                    }
                }
                if (data.getId().equals("item3_det2")) {
                    if (data.getParam1() != null) {
                        item3_d2 = data.getParam1();
                    }
                }
            }

            // the details of an item that is off are dimmed
            float transparencyValue = (float) 0.4;
            // Only the exact string "on" counts as checked. Any other stored value leaves the item
            // off and its details dimmed to 0.4.
            if(checkboxState1.equals("on")){
                checkbox1Image.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("item1");
                transparencyValue = 1;
            }
            // Group 1 is item1's four detail rows. The item2 checkboxes use groups 21 to 25, which
            // is 20 plus their index.
            setItemAlpha(transparencyValue,1);

            // The alpha goes back to the dim value before each checkbox, so one item's state
            // doesn't carry over to the next.
            transparencyValue = (float) 0.4;
            if(checkboxState2_1.equals("on")){
                checkbox2Image1.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_1");
                transparencyValue = 1;
            }
            setItemAlpha(transparencyValue,21);

            transparencyValue = (float) 0.4;
            if(checkboxState2_2.equals("on")){
                checkbox2Image2.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_2");
                transparencyValue = 1;
            }
            setItemAlpha(transparencyValue,22);

            transparencyValue = (float) 0.4;
            if(checkboxState2_3.equals("on")){
                checkbox2Image3.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_3");
                transparencyValue = 1;
            }
            setItemAlpha(transparencyValue,23);

            transparencyValue = (float) 0.4;
            if(checkboxState2_4.equals("on")){
                checkbox2Image4.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_4");
                transparencyValue = 1;
            }
            setItemAlpha(transparencyValue,24);

            transparencyValue = (float) 0.4;
            if(checkboxState2_5.equals("on")){
                checkbox2Image5.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_5");
                transparencyValue = 1;
            }
            setItemAlpha(transparencyValue,25);


            // Pattern repeated for every spinner: set the adapter, attach a listener that writes
            // the chosen position as param1 under a fixed id with param5 "settings", then select
            // the stored index.
            Spinner spinner1_1 = (Spinner) findViewById(R.id.spinner1_1);
            ArrayAdapter<String> dataAdapter1_1 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes1);
            spinner1_1.setAdapter(dataAdapter1_1);
            spinner1_1.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item1_det1");
                        // Saves the zero-based position as a decimal string, the same form that
                        // onCreate parses back.
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        // Called on every selection, including the one reported after setSelection
                        // below; a failed write is only logged.
                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The stored index must fall within minutes1's four entries. Because the listener is
            // attached first, a selection reported for this index writes the same value back.
            spinner1_1.setSelection(Integer.parseInt(item1_d1));

            Spinner spinner1_2 = (Spinner) findViewById(R.id.spinner1_2);
            // minutes2 labels: min_5, min_10, min_15, min_20; the default index 0 shows min_5.
            ArrayAdapter<String> dataAdapter1_2 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes2);
            spinner1_2.setAdapter(dataAdapter1_2);
            spinner1_2.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item1_det2");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner1_2.setSelection(Integer.parseInt(item1_d2));

            Spinner spinner1_3 = (Spinner) findViewById(R.id.spinner1_3);
            // The two meter labels; the default index 0 shows met_2.
            ArrayAdapter<String> dataAdapter1_3 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, meters);
            spinner1_3.setAdapter(dataAdapter1_3);
            spinner1_3.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item1_det3");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner1_3.setSelection(Integer.parseInt(item1_d3));

            Spinner spinner1_4 = (Spinner) findViewById(R.id.spinner1_4);
            // minutes3 offers min_30 to min_240; the default index 1 shows min_60.
            ArrayAdapter<String> dataAdapter1_4 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes3);
            spinner1_4.setAdapter(dataAdapter1_4);
            spinner1_4.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item1_det4");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner1_4.setSelection(Integer.parseInt(item1_d4));


            Spinner spinner2_1 = (Spinner) findViewById(R.id.spinner2_1);
            // Every item2 spinner offers min_120, min_240 and min_360 and defaults to index 1,
            // which is min_240.
            ArrayAdapter<String> dataAdapter2_1 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes4);
            spinner2_1.setAdapter(dataAdapter2_1);
            spinner2_1.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item2_det1");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner2_1.setSelection(Integer.parseInt(item2_d1));

            Spinner spinner2_2 = (Spinner) findViewById(R.id.spinner2_2);
            // Same three labels and default as the item2_det1 spinner, saved under item2_det2.
            ArrayAdapter<String> dataAdapter2_2 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes6);
            spinner2_2.setAdapter(dataAdapter2_2);
            spinner2_2.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item2_det2");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner2_2.setSelection(Integer.parseInt(item2_d2));

            Spinner spinner2_3 = (Spinner) findViewById(R.id.spinner2_3);
            // Same three labels and default, saved under item2_det3.
            ArrayAdapter<String> dataAdapter2_3 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes7);
            spinner2_3.setAdapter(dataAdapter2_3);
            spinner2_3.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item2_det3");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner2_3.setSelection(Integer.parseInt(item2_d3));

            Spinner spinner2_4 = (Spinner) findViewById(R.id.spinner2_4);
            // Same three labels and default, saved under item2_det4.
            ArrayAdapter<String> dataAdapter2_4 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes8);
            spinner2_4.setAdapter(dataAdapter2_4);
            spinner2_4.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item2_det4");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner2_4.setSelection(Integer.parseInt(item2_d4));

            Spinner spinner2_5 = (Spinner) findViewById(R.id.spinner2_5);
            // Same three labels and default, saved under item2_det5.
            ArrayAdapter<String> dataAdapter2_5 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, minutes9);
            spinner2_5.setAdapter(dataAdapter2_5);
            spinner2_5.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item2_det5");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner2_5.setSelection(Integer.parseInt(item2_d5));

            // Puts the free-text notice saved by onStop back into the EditText. On the reminders
            // topic, the same text becomes the fifth reminder description.
            SelfProtectionData dataToShow2 = historyDb.getSelfProtectionData("item2_det5_text");
            if(dataToShow2!=null){
                if(dataToShow2.getParam1()!=null){
                    EditText notice = (EditText) findViewById(R.id.item2_det5_text);
                    notice.setText(dataToShow2.getParam1());

                }
            }

            Spinner spinner3_1 = (Spinner) findViewById(R.id.spinner3_1);
            // hours1 runs from hour_7 to hour_10; the default index 0 shows hour_7.
            ArrayAdapter<String> dataAdapter3_1 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, hours1);
            spinner3_1.setAdapter(dataAdapter3_1);
            spinner3_1.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item3_det1");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner3_1.setSelection(Integer.parseInt(item3_d1));

            Spinner spinner3_2 = (Spinner) findViewById(R.id.spinner3_2);
            // hours2 runs from hour_20 to hour_23; the default index 2 shows hour_22.
            ArrayAdapter<String> dataAdapter3_2 = new ArrayAdapter<String>(this, R.layout.spinner_item_2, hours2);
            spinner3_2.setAdapter(dataAdapter3_2);
            spinner3_2.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if(historyDb==null){
                        return;
                    }
                    try {
                        SelfProtectionData updatedData = new SelfProtectionData();
                        updatedData.setId("item3_det2");
                        updatedData.setParam1(arg2+"");
                        updatedData.setParam5("settings");

                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner3_2.setSelection(Integer.parseInt(item3_d2));
        }

        // Reminders branch: each stored reminder row becomes a SelfProtectionItem with a title, a
        // description and a formatted date. Then either the list or an empty-state text is shown.
        if (topic.equals("reminders")) {
            remLayout.setVisibility(View.VISIBLE);

            String notice1 = getResources().getString(R.string.reminder_text_1);
            String notice2 = getResources().getString(R.string.reminder_text_2);
            String notice3 = getResources().getString(R.string.reminder_text_3);
            String notice4 = getResources().getString(R.string.reminder_text_4);
            // The fifth notice is the user's own text from the settings screen, or empty if none
            // was saved.
            String notice5 = "";

            SelfProtectionData dataToShow2 = historyDb.getSelfProtectionData("item2_det5_text");
            if(dataToShow2!=null){
                if(dataToShow2.getParam1()!=null){
                    notice5 = dataToShow2.getParam1();
                }
            }
            // Indexed by the checkbox number minus one, so checkbox2_1 uses reminder_text_1 and
            // checkbox2_5 uses the user's notice.
            String[] notices = { notice1, notice2, notice3, notice4, notice5 };

            reminders = new ArrayList<SelfProtectionItem>();

            // Called with null. Every returned row becomes one list item, in the order returned.
            ArrayList<SelfProtectionData> dataToShow3 = historyDb.getReminders(null);
            for (SelfProtectionData data : dataToShow3) {
                // Defaults for rows that are neither checkbox nor pill types.
                String reminderTitle = getResources().getString(R.string.proximity_alarm_title);
                String description = getResources().getString(R.string.proximity_alarm_text);

                // param6 holds the reminder type, which decides the title, the description, the
                // pill link and the row colour in the adapter.
                String realType = data.getParam6();
                if (realType != null && realType.contains("checkbox2")) {
                    try {
                        reminderTitle = getResources().getString(R.string.reminder);
                        // For "checkbox2_3", split("_") gives ["checkbox2", "3"], so ind is "3"
                        // and the description is notices[2], which is reminder_text_3. A missing
                        // or out-of-range suffix is caught and logged, leaving the reminder title
                        // already set and the proximity description.
                        String ind = realType.split("_")[1];
                        description = notices[Integer.parseInt(ind)-1];
                    } catch (Exception e) {
                        Logger2.error(TAG,"Exception!!!",e);
                    }
                }else if(realType.equals("pills")){
                    reminderTitle = getResources().getString(R.string.take_medication);
                }

                SelfProtectionItem reminder = new SelfProtectionItem();
                reminder.type = realType;
                reminder.title = reminderTitle;
                reminder.description = description;
                if (realType.equals("pills")) {
                    // param7 links the reminder to a pill row. The adapter reads that row for the
                    // name and photo, and onClick opens it for editing.
                    reminder.pillId = data.getParam7();
                }

                // param3 is parsed in the yyyy-MM-dd HH:mm form that the toggles write, then shown
                // as day, short month, weekday and time in the device locale. A value that can't
                // be parsed is logged and leaves date null, so the row hides its date.
                if (data.getParam3() != null) {
                    String dateStr = data.getParam3();
                    if (dateStr != null) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date date = sdf.parse(dateStr);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("d MMM, E, HH:mm", Locale.getDefault());
                            reminder.date = sdf2.format(date);
                        } catch (Exception e) {
                            Logger2.error(TAG,"Exception!!!",e);
                        }
                    }
                }

                reminders.add(reminder);
            }

            TextView no_notification_TV = (TextView) findViewById(R.id.no_notification_TV);
            // Exactly one of the empty-state text and the clear-all card is visible.
            no_notification_TV.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);

            CardView clear_all_layout = (CardView) findViewById(R.id.clear_all_CV);
            clear_all_layout.setVisibility(reminders.isEmpty() ? View.GONE : View.VISIBLE);

            // bottomBarLayoutMode is passed as the adapter's size level, which scales the photo
            // width and the cell padding.
            reminderAdapter = new SelfProtectionAdapter(this, reminders, bottomBarLayoutMode);

            // A one-column grid, which lays out as a plain vertical list.
            LinearLayoutManager llm = new GridLayoutManager(this, 1);
            llm.setSmoothScrollbarEnabled(false);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // Nested scrolling is turned off, so the list doesn't scroll by itself inside its
            // parent.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(reminderAdapter);
        }
    }

    /**
     * Records a page id in AppPreferences. The settings topic gets a ":topic:settings" suffix so
     * the two screens can be told apart; topic is set in onCreate, so it is not null here.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (topic.equals("settings")) {
            AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoSelfProtectionActivity:topic:settings");
        } else {
            AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoSelfProtectionActivity");
        }
    }

    /**
     * Offers the background-services dialog only while the preference flag is unset. The flag is
     * committed synchronously before the dialog appears, so even dismissing the dialog counts as
     * having asked.
     */
    public final void showBackgroundServicesDialog() {
        if (!AppPreferences.instance.prefs.getBoolean("is_asked_for_health_notifications", false)) {
            AppPreferences.instance.prefs.edit().putBoolean("is_asked_for_health_notifications", true).commit();
            Intent intentToResolve = null;
            // Picks the first intent in AGApplication.backgroundSettingsIntents that resolves to
            // an activity on this device, so the list order sets the priority.
            for (Intent intent : AGApplication.backgroundSettingsIntents) {
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    intentToResolve = intent;
                    break;
                }
            }
            Dialog dialog;
            if (intentToResolve != null) {
                final Intent intentToLaunch = intentToResolve;
                int alertResourceId = R.string.allow_background_services_common_2;
                // Uses a different message resource when the resolved intent's string form
                // contains StartupNormalAppListActivity.
                if (intentToResolve.toString().contains("StartupNormalAppListActivity"))
                    alertResourceId = R.string.allow_background_services_huawei;
                // The positive button launches the resolved settings screen. If that launch fails,
                // the error is logged and the app doesn't crash.
                dialog = AlertDialogBuilder.instance
                        .buildFromResources(
                                this,
                                R.string.background_services_title,
                                alertResourceId,
                                R.string.go_to_settings,
                                android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {
                                            startActivity(intentToLaunch);
                                        } catch (Exception e) {
                                            Logger2.error(TAG,"Exception!!!",e);
                                        }
                                    }
                                }, null);
            } else {
                // No settings screen resolves, so only an informational message with a close
                // button is shown.
                dialog = AlertDialogBuilder.instance
                        .buildFromResourceIds(
                                this,
                                R.string.background_services_title,
                                R.string.allow_background_services_common_1,
                                R.string.close, new NoOpClickListener());
            }
            dialog.show();
        }
    }

    /**
     * Deletes stored reminders through deleteOldReminders(0), then empties the shared list and
     * shows the empty state. When the adapter or the list is null, as on the settings topic, the
     * activity is recreated instead.
     */
    public void clearReminders(View v) {
        historyDb.deleteOldReminders(0);

        if(reminderAdapter!=null && reminders!=null){
            reminders.clear();
            reminderAdapter.notifyDataSetChanged();

            TextView no_notification_TV = (TextView) findViewById(R.id.no_notification_TV);
            no_notification_TV.setVisibility(View.VISIBLE);

            CardView clear_all_layout = (CardView) findViewById(R.id.clear_all_CV);
            clear_all_layout.setVisibility(View.GONE);
        }else{
            this.recreate();
        }
    }

    /**
     * Handles the return from the Bluetooth-enable prompt that onClickSet1 starts. item1 is
     * switched on whenever this request code comes back; resultCode is not checked.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == bluetoothRequestCode) {
            try {
                SelfProtectionData updatedData = new SelfProtectionData();
                updatedData.setId("item1");
                updatedData.setParam5("settings");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                updatedData.setParam3(sdf.format(new Date()));

                // Needs checkbox1Image from the settings topic. If it is null, the exception is
                // caught before the row is written, so nothing is saved.
                checkbox1Image.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("item1");

                updatedData.setParam1("on");
                setItemAlpha(1,1);
                historyDb.insertOrUpdateSelfProtectionItem(updatedData);

                // Same once-per-instance service start as the toggle handlers.
                if(!askedForHealthNotifications){
                    askedForHealthNotifications = true;
                    AGApplication.startSelfProtectionService(false);
                }

                showBackgroundServicesDialog();

            } catch (Exception e) {
                Logger2.error(TAG,"Exception!!!",e);
            }
        }
    }

    /**
     * Back first closes the service list when its fragment view is visible. Otherwise the activity
     * finishes with the reverse slide animation.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment == null || serviceListFragment.getView() == null || serviceListFragment.getView().getVisibility() != View.VISIBLE || serviceListContainer == null) {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        } else {
            hideServiceList();
        }
    }

    /**
     * Toggles item1 depending on whether enabledItemIds holds it. Turning it off saves "off", dims
     * group 1 and may stop the service. Turning it on needs Bluetooth: if the adapter is enabled,
     * "on" is saved at once. If it is disabled, the system prompt opens and onActivityResult
     * finishes the change. With no Bluetooth adapter, the click does nothing.
     */
    public void onClickSet1(View view) {
        if(historyDb==null){
            return;
        }
        ImageView checkbox= checkbox1Image;
        if(checkbox==null){
            return;
        }

        try {
            SelfProtectionData updatedData = new SelfProtectionData();
            updatedData.setId("item1");
            updatedData.setParam5("settings");
            // The timestamp in param3 uses the same yyyy-MM-dd HH:mm form that the reminder list
            // parses.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            updatedData.setParam3(sdf.format(new Date()));

            if(enabledItemIds.contains("item1")) {
                checkbox.setBackgroundResource(R.drawable.ic_background_square);
                enabledItemIds.remove("item1");

                updatedData.setParam1("off");
                setItemAlpha((float) 0.4,1);
                historyDb.insertOrUpdateSelfProtectionItem(updatedData);

                // The service stops only when AGApplication reports no enabled items, so other
                // active settings keep it running.
                if (!AGApplication.hasEnabledSelfProtectionItems()) {
                    AGApplication.stopSelfProtectionService();
                }
            }else {
                // getDefaultAdapter returns null on devices without Bluetooth, which skips the
                // whole enable path.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {

                        checkbox.setBackgroundResource(R.drawable.ic_background_square_2);
                        enabledItemIds.add("item1");

                        updatedData.setParam1("on");
                        setItemAlpha(1,1);
                        historyDb.insertOrUpdateSelfProtectionItem(updatedData);

                        if(!askedForHealthNotifications){
                            askedForHealthNotifications = true;
                            AGApplication.startSelfProtectionService(false);
                        }

                        showBackgroundServicesDialog();

                    } else {
                        try {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, bluetoothRequestCode);
                        } catch (Exception e) {
                            Logger2.error(TAG,"Exception!!!",e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG,"Exception!!!",e);
        }
    }

    /**
     * The five handlers differ only in the view and index they pass. Index n selects
     * checkbox2Imagen, the id checkbox2_n and alpha group 20+n.
     */
    public void onClickSet2_1(View view) {
        ImageView checkbox = checkbox2Image1;
        toggleCheckbox(checkbox,1);
    }
    public void onClickSet2_2(View view) {
        ImageView checkbox = checkbox2Image2;
        toggleCheckbox(checkbox,2);
    }
    public void onClickSet2_3(View view) {
        ImageView checkbox = checkbox2Image3;
        toggleCheckbox(checkbox,3);
    }
    public void onClickSet2_4(View view) {
        ImageView checkbox = checkbox2Image4;
        toggleCheckbox(checkbox,4);
    }
    public void onClickSet2_5(View view) {
        ImageView checkbox = checkbox2Image5;
        toggleCheckbox(checkbox,5);
    }

    @TargetApi(21)
    public final void toggleCheckbox(ImageView checkbox, int index){
        if(historyDb==null){
            return;
        }
        if(checkbox==null){
            return;
        }

        try {
            SelfProtectionData updatedData = new SelfProtectionData();
            updatedData.setId("checkbox2_"+index);
            updatedData.setParam5("settings");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            updatedData.setParam3(sdf.format(new Date()));

            // The in-memory list decides the direction of the toggle, so it must match the states
            // loaded in onCreate.
            if(enabledItemIds.contains("checkbox2_"+index)) {
                checkbox.setBackgroundResource(R.drawable.ic_background_square);
                enabledItemIds.remove("checkbox2_"+index);
                updatedData.setParam1("off");
                setItemAlpha((float) 0.4,index+20);
                historyDb.insertOrUpdateSelfProtectionItem(updatedData);

                if(!AGApplication.hasEnabledSelfProtectionItems()){
                    AGApplication.stopSelfProtectionService();
                }
            }else{
                checkbox.setBackgroundResource(R.drawable.ic_background_square_2);
                enabledItemIds.add("checkbox2_"+index);

                updatedData.setParam1("on");
                setItemAlpha(1,index+20);
                historyDb.insertOrUpdateSelfProtectionItem(updatedData);

                if(!askedForHealthNotifications){
                    askedForHealthNotifications = true;
                    AGApplication.startSelfProtectionService(false);
                }

                showBackgroundServicesDialog();
            }
        } catch (Exception e) {
            Logger2.error(TAG,"Exception!!!",e);
        }
    }

    /**
     * Sets one alpha on a group's detail rows and their texts. Group 1 covers item1's four rows
     * and description texts; groups 21 to 25 each cover one item2 row and its text. Any other id
     * changes nothing. A missing view throws inside the try and is logged, which can leave a group
     * only partly styled.
     */
    public final void setItemAlpha(float alpha1,int iteratorId){
        try {
            if(iteratorId == 1){
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item1_det1_RL);
                RelativeLayout det2 = (RelativeLayout) findViewById(R.id.item1_det2_RL);
                RelativeLayout det3 = (RelativeLayout) findViewById(R.id.item1_det3_RL);
                RelativeLayout det4 = (RelativeLayout) findViewById(R.id.item1_det4_RL);

                det1.setAlpha(alpha1);det2.setAlpha(alpha1);det3.setAlpha(alpha1);det4.setAlpha(alpha1);

                TextView text1 = (TextView) findViewById(R.id.item1_det1_TV);
                TextView text2 = (TextView) findViewById(R.id.item1_det2_TV);
                TextView text3 = (TextView) findViewById(R.id.item1_det3_TV);
                TextView text4 = (TextView) findViewById(R.id.item1_det4_TV);

                text1.setAlpha(alpha1);text2.setAlpha(alpha1);text3.setAlpha(alpha1);text4.setAlpha(alpha1);
            }
            if(iteratorId == 21){
                TextView text1 = (TextView) findViewById(R.id.item2_det1_text);
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item2_det1_RL);
                text1.setAlpha(alpha1);det1.setAlpha(alpha1);
            }
            if(iteratorId == 22){
                TextView text1 = (TextView) findViewById(R.id.item2_det2_text);
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item2_det2_RL);
                text1.setAlpha(alpha1);det1.setAlpha(alpha1);
            }
            if(iteratorId == 23){
                TextView text1 = (TextView) findViewById(R.id.item2_det3_text);
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item2_det3_RL);
                text1.setAlpha(alpha1);det1.setAlpha(alpha1);
            }
            if(iteratorId == 24){
                TextView text1 = (TextView) findViewById(R.id.item2_det4_text);
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item2_det4_RL);
                text1.setAlpha(alpha1);det1.setAlpha(alpha1);
            }
            if(iteratorId == 25){
                // Group 25's text is the editable notice, so dimming only changes how it looks,
                // not whether it can be edited.
                EditText text1 = (EditText) findViewById(R.id.item2_det5_text);
                RelativeLayout det1 = (RelativeLayout) findViewById(R.id.item2_det5_RL);
                text1.setAlpha(alpha1);det1.setAlpha(alpha1);
            }
        } catch (Exception e) {
            Logger2.error(TAG,"Exception!!!",e);
        }
    }

     /**
      * On every stop of the settings screen, saves the trimmed notice text under item2_det5_text,
      * even when it is empty. onCreate restores it into the EditText and the reminder list uses it
      * as the fifth description.
      */
     @Override
    public final void onStop() {
        super.onStop();

        if (topic.equals("settings")) {
            try{
                EditText notice = (EditText) findViewById(R.id.item2_det5_text);
                String noticeText = notice.getText().toString().trim();

                SelfProtectionData updatedData = new SelfProtectionData();
                updatedData.setId("item2_det5_text");
                updatedData.setParam5("settings");
                updatedData.setParam1(noticeText);
                historyDb.insertOrUpdateSelfProtectionItem(updatedData);

            } catch (Exception e) {
                Logger2.error(TAG,"Exception!!!",e);
            }
        }
    }

    /**
     * Finds the tapped view by searching View.toString(), which includes the view's id resource
     * name, for each detail's question icon or title id. A match toggles that description between
     * GONE and VISIBLE; an INVISIBLE description counts as shown and becomes GONE.
     */
    public void showOrHideDesc(View view) {
        String text = view.toString();
        if(text.contains("questionIcon1_1") || text.contains("item1_det1_title")){
            TextView item1_det1_TV = (TextView) findViewById(R.id.item1_det1_TV);
            if(item1_det1_TV.getVisibility()==View.GONE){
                item1_det1_TV.setVisibility(View.VISIBLE);
            }else{
                item1_det1_TV.setVisibility(View.GONE);
            }
        }
        if(text.contains("questionIcon1_2") || text.contains("item1_det2_title")){
            TextView item1_det2_TV = (TextView) findViewById(R.id.item1_det2_TV);
            if(item1_det2_TV.getVisibility()==View.GONE){
                item1_det2_TV.setVisibility(View.VISIBLE);
            }else{
                item1_det2_TV.setVisibility(View.GONE);
            }
        }
        if(text.contains("questionIcon1_3") ||text.contains("item1_det3_title")){
            TextView item1_det3_TV = (TextView) findViewById(R.id.item1_det3_TV);
            if(item1_det3_TV.getVisibility()==View.GONE){
                item1_det3_TV.setVisibility(View.VISIBLE);
            }else{
                item1_det3_TV.setVisibility(View.GONE);
            }
        }
        if(text.contains("questionIcon1_4") ||text.contains("item1_det4_title")){
            TextView item1_det4_TV = (TextView) findViewById(R.id.item1_det4_TV);
            if(item1_det4_TV.getVisibility()==View.GONE){
                item1_det4_TV.setVisibility(View.VISIBLE);
            }else{
                item1_det4_TV.setVisibility(View.GONE);
            }
        }

        if(text.contains("questionIcon3_1") ||text.contains("item3_det1_title")){
            TextView item3_det1_TV = (TextView) findViewById(R.id.item3_det1_TV);
            if(item3_det1_TV.getVisibility()==View.GONE){
                item3_det1_TV.setVisibility(View.VISIBLE);
            }else{
                item3_det1_TV.setVisibility(View.GONE);
            }
        }
        if(text.contains("questionIcon3_2") ||text.contains("item3_det2_title")){
            TextView item3_det2_TV = (TextView) findViewById(R.id.item3_det2_TV);
            if(item3_det2_TV.getVisibility()==View.GONE){
                item3_det2_TV.setVisibility(View.VISIBLE);
            }else{
                item3_det2_TV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the health intro screen with extras that name this activity, mark the launch as a
     * button click and pass a fixed onboarding address. overridePendingTransition(0, 0) turns off
     * the transition animation.
     */
    public void showHelp(View v) {
        Intent intent = new Intent(this, HotelInfoIntroHealthActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("activityClassName", ".hotels.HotelInfoSelfProtectionActivity");
        bundle.putBoolean("isFromButtonClick", true);
        bundle.putString("url", "http://audiotours.example/rest/site/onboarding/5ed0c3290c0af6a300f3d4ff/");
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Adapter for the reminder rows. It declares two view types, but getItemViewType returns ITEM
     * at every position, so only the layoutId row layout is inflated.
     */
    public final class SelfProtectionAdapter extends RecyclerView.Adapter {

        private final int ITEM = 0;
        private final int JUST_HEADER = 1;

        /**
         * Used for resources and for starting activities from row taps.
         */
        public Activity context;
        public List<SelfProtectionItem> items;
        public DisplayMetrics displayMetrics;

        public Integer layoutId;
        /**
         * Values 0, 1 and 2 select the photo width and the padding. Any other value gives a 30 dp
         * photo and zero padding.
         */
        public int sizeLevel;

        /**
         * items is stored by reference, so clearReminders empties the same list this adapter
         * reads.
         */
        public SelfProtectionAdapter(Activity context, List items, int sizeLevel) {
            this.context = context;
            this.items = items;
            this.layoutId = R.layout.item_self_protection_2;
            this.displayMetrics = context.getResources().getDisplayMetrics();
            this.sizeLevel = sizeLevel;
        }

        /**
         * Inflates the header layout for JUST_HEADER and the reminder row layout otherwise,
         * without attaching to the parent, as RecyclerView requires.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == JUST_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_load_partner_header, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
            }
            return new ItemViewHolder(view,viewType);
        }

        /**
         * Header holders skip the view lookups, which leaves all their fields null.
         */
        public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public SelfProtectionItem item;

            public LinearLayout cellLayout, itemLayout;
            public TextView titleView, dateView, descriptionView;
            public ImageView lineView;
            public ImageView pillPhotoView;

            public ItemViewHolder(View view,int viewType) {
                super(view);

                if (viewType != JUST_HEADER) {
                    cellLayout = (LinearLayout) view.findViewById(R.id.cell);
                    titleView = (TextView) view.findViewById(R.id.itemTitle);
                    dateView = (TextView) view.findViewById(R.id.itemDate);
                    descriptionView = (TextView) view.findViewById(R.id.itemDescription);
                    itemLayout = (LinearLayout) view.findViewById(R.id.cell_LL);
                    lineView = (ImageView) view.findViewById(R.id.line_IV);
                    pillPhotoView = (ImageView) view.findViewById(R.id.pillPhoto);
                    // The whole cell is the tap target. onBindViewHolder sets item before the row
                    // can be tapped.
                    cellLayout.setOnClickListener(this);
                }
            }

            /**
             * A row with a non-empty pillId opens the pill editor for that pill. Any other row
             * reopens this activity on the settings topic, titled with my_self_settings.
             */
            @Override
            public final void onClick(View view) {
                try {
                    Intent intent;
                    if (item.pillId != null && !item.pillId.isEmpty()) {
                        intent = new Intent(context, HotelInfoSelfProtectionPillEditActivity.class);
                        Bundle params = new Bundle();
                        params.putString("pillId", item.pillId);
                        intent.putExtras(params);
                    } else {
                        intent = new Intent(context, com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionActivity.class);
                        Bundle params = new Bundle();
                        params.putString("topic", "settings");
                        params.putString("title", getResources().getString(R.string.my_self_settings));
                        intent.putExtras(params);
                    }
                    startActivity(intent);

                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
        }

        /**
         * Fills a recycled holder. Each optional view is reset first, so state from an earlier
         * item doesn't remain; any failure is logged and leaves the row partly filled.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = ((ItemViewHolder) holder);

            try {
                viewHolder.item = (SelfProtectionItem) items.get(position);

                String pillName = null;
                // Cleared before any work that could fail, so a reused cell never keeps an old
                // item's tag.
                viewHolder.cellLayout.setTag(null);


                viewHolder.pillPhotoView.setVisibility(View.GONE);
                if (viewHolder.item.type != null && viewHolder.item.type.equals("pills")) {
                    if (viewHolder.item.pillId != null && !viewHolder.item.pillId.isEmpty()) {

                        InputStream is2 = null;
                        try {
                            // In the pill row, param2 holds the name and param4 a photo path or
                            // URL.
                            SelfProtectionData pillData = PushHistoryDB.getInstance().getSelfProtectionData(viewHolder.item.pillId);
                            if (pillData != null) {
                                pillName = pillData.getParam2();
                                String photoUrl = pillData.getParam4();
                                if (photoUrl != null && !photoUrl.isEmpty()) {
                                    float scale = this.displayMetrics.density;

                                    // Width in pixels is dp times density. With density 2.0 and
                                    // sizeLevel 1, 40 * 2.0 gives 80 px; the height wraps the
                                    // image.
                                    int width = (int) (30*scale);
                                    if(sizeLevel==0){
                                        width =(int) (30*scale);
                                    }else if(sizeLevel==1){
                                        width = (int)(40*scale);
                                    } else if(sizeLevel==2){
                                        width = (int)(50*scale);
                                    }

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    viewHolder.pillPhotoView.setLayoutParams(layoutParams);

                                    // Only the last path segment is used, so a value ending in
                                    // photos/abc.png loads abc.png from imageCacheDir.
                                    String[] photoUrlArr = photoUrl.split("/");
                                    String photoFileName = photoUrlArr[photoUrlArr.length - 1];

                                    // The file must already be in the cache. A missing file
                                    // throws, is logged, and the photo stays hidden.
                                    is2 = new FileInputStream(imageCacheDir + "/" + photoFileName);
                                    Drawable drawable = BitmapDecoder.decodeDrawable(imageCacheDir + "/" + photoFileName, is2, 0, 0);
                                    viewHolder.pillPhotoView.setImageDrawable(drawable);
                                    viewHolder.pillPhotoView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "Exception!!!", e);
                        } finally {
                            // The stream is closed in finally whether decoding succeeded or not;
                            // an error on close is ignored.
                            if (is2 != null) {
                                try {
                                    is2.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }

                // The separator line is hidden on the first row only.
                if (position == 0) {
                    viewHolder.lineView.setVisibility(View.GONE);
                } else {
                    viewHolder.lineView.setVisibility(View.VISIBLE);
                }

                viewHolder.cellLayout.setTag(viewHolder.item.id);

                ViewGroup.MarginLayoutParams cellParams = (ViewGroup.MarginLayoutParams) viewHolder.itemLayout.getLayoutParams();
                int horizontalPadding = 0;
                // Padding example: density 2.0 and sizeLevel 1 give 56 px, so 28 px left and right
                // and 18 px top and bottom after integer division.
                if(sizeLevel==0){
                    horizontalPadding = (int) (18 * displayMetrics.density);
                }else if(sizeLevel==1){
                    horizontalPadding = (int) (28 * displayMetrics.density);
                }else if(sizeLevel==2){
                    horizontalPadding = (int) (34 * displayMetrics.density);
                }
                cellParams.topMargin = 0;
                cellParams.bottomMargin = 0;
                viewHolder.itemLayout.setPadding(
                        (horizontalPadding/2),
                        (horizontalPadding/3),
                        (horizontalPadding/2),
                        (horizontalPadding/3)
                );

                if (viewHolder.pillPhotoView.getVisibility() == View.VISIBLE) {
                    // When the photo is visible, it gets top and right margins that match the cell
                    // padding.
                    ViewGroup.MarginLayoutParams pillParams = (ViewGroup.MarginLayoutParams) viewHolder.pillPhotoView.getLayoutParams();
                    pillParams.topMargin = horizontalPadding / 3;
                    pillParams.rightMargin = horizontalPadding / 2;
                }
                // Layout is requested because margins and params were changed directly on existing
                // objects.
                viewHolder.cellLayout.requestLayout();

                viewHolder.titleView.setText(viewHolder.item.title);

                // The date stays hidden unless the item has a formatted date.
                viewHolder.dateView.setVisibility(View.GONE);
                if (viewHolder.item.date != null) {
                    viewHolder.dateView.setText(viewHolder.item.date);
                    viewHolder.dateView.setVisibility(View.VISIBLE);
                }

                viewHolder.descriptionView.setVisibility(View.GONE);
                // Pill rows always show a description: the pill's name, or pills_not_named when no
                // name was found or it is empty.
                if (viewHolder.item.type != null && viewHolder.item.type.equals("pills")) {
                    if (pillName == null || pillName.isEmpty()) {
                        viewHolder.descriptionView.setText(context.getResources().getString(R.string.pills_not_named));
                    } else {
                        viewHolder.descriptionView.setText(pillName);
                    }
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                } else if (viewHolder.item.description != null) {
                    viewHolder.descriptionView.setText(viewHolder.item.description);
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                }

                // Background colour by type: proximity is deep orange, pills is teal, and any
                // other type is dark gray.
                if (viewHolder.item.type.equals("proximity")) {
                    viewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.route_deep_orange));
                } else if (viewHolder.item.type.equals("pills")) {
                    viewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.route_teal));
                } else {
                    viewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.color_dark_gray));
                }

            } catch (Exception e) {
                Logger2.error(TAG,"Exception!!!",e);
            }
        }

        /**
         * Reads the size of the shared list, so it changes as soon as clearReminders empties it.
         */
        @Override
        public final int getItemCount() {
            return this.items.size();
        }

        /**
         * Returns ITEM whatever the item at this position is.
         */
        @Override
        public final int getItemViewType(int position) {
            SelfProtectionItem item = (SelfProtectionItem) this.items.get(position);
            return ITEM;
        }
    }

}
