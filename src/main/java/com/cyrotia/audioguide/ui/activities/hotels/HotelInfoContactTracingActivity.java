/*
 * Runs a contact-tracing screen. On start it asks a server, on a background HandlerThread, how
 * many reports list this user's keys, and shows the answer with a prompt to subscribe to
 * notifications. A report flow lets the user confirm illness: locally stored Bluetooth contact
 * keys are sent with a random eight-letter code, and on success that code and its timestamp are
 * saved in preferences, so later launches show the code instead of the report buttons. The
 * reported and sending flags gate the cancel and confirm steps, and the Bluetooth on/off state is
 * mirrored in icons.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;
import bluetooth.BluetoothContactScanner;

import com.cyrotia.audioguide.data.crowds.BTContactData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.ContactTracingService;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.workers.SubscribeWorkerIllnessNotifications;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class HotelInfoContactTracingActivity extends AGActionBarActivity {
    /**
     * Set in onCreate; the background handler uses it to post view updates to the UI thread with
     * runOnUiThread.
     */
    public HotelInfoContactTracingActivity thisActivity;

    /**
     * Bound to handlerThread's looper in onStart; it runs findContactsTask and receives that
     * task's results as what 3 or 4. onDestroy nulls it, and the tasks check it through a local
     * copy before sending.
     */
    public Handler handler;

    public HandlerThread handlerThread;
    /**
     * Read in onConfirmClick and serialised into requestBody; after a successful upload
     * SentStatusHandler records each of these contacts as sent.
     */
    public List<BTContactData> contacts;

    /**
     * reported becomes true after a successful send or when a stored report exists. sending is
     * true from the confirm tap until an upload failure resets it. Either flag blocks a new
     * confirm and makes cancel do nothing.
     */
    public boolean reported = false;
    public boolean sending = false;

    /**
     * Created during field initialisation with no looper argument, so it uses the looper of the
     * thread that builds the activity; sendKeysTask and the success message 2 both go through it.
     */
    public SentStatusHandler messageHandler = new SentStatusHandler();
    /**
     * Written in onConfirmClick just before sendKeysTask is posted; volatile so the task sees the
     * finished body.
     */
    public volatile String requestBody;
    /**
     * Held as "millis|CODE", for example "1000|ABCDEFGH"; stored in preferences on success and
     * cleared when the send fails.
     */
    public String referenceCode;

    public ImageView bleStateIcon;
    public TextView bleOnText;
    public TextView bleOffText;
    public TextView confirmButtonText;
    public TextView cancelButtonText;
    public TextView incomingNotificationsText;
    public View subscribeLayout;

    public TextView infoText;
    public ScrollView scrollView;

    public CardView yesButtonCard;
    public CardView noButtonCard;
    public TextView yesButtonText;
    public TextView noButtonText;

    /**
     * Static so that the static helpers setBluetoothEnabled and updateBleState can reach it;
     * assigned in onCreate.
     */
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * True only when Bluetooth was off at creation and registration succeeded; it guards
     * unregistering in onDestroy and enables latchClick.
     */
    public boolean receiverRegistered = false;


    public final Runnable sendKeysTask = new Runnable() {
        @Override
        public final void run() {
            // Locks this Runnable object, not the activity.
            synchronized (this) {
                try {
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseHolder<ResponseData> holder = HttpRequestHelper.sendHttpRequestForContact(
                            "https://travel-portal.example/rest/health/saveNearUserKeys",
                            requestBody, ResponseData.class, true);
                    // A null holder, a non-null response or a non-null response code each count as
                    // failure. The code is dropped and sending is reset so the user can confirm
                    // again, and both button texts return to full opacity. Only the remaining case
                    // posts message 2.
                    if (holder == null || holder.getResponse() != null || holder.getResponseCode() != null) {
                        referenceCode = null;
                        sending = false;
                        if (cancelButtonText != null) cancelButtonText.setAlpha(1f);
                        if (confirmButtonText != null) confirmButtonText.setAlpha(1f);
                        showToast(getString(R.string.sent_illness_failed));
                        return;
                    }
                    // Message 2 makes SentStatusHandler mark the report as done and persist
                    // referenceCode.
                    messageHandler.sendEmptyMessage(2); // success
                } catch (Exception e) {
                    // Exceptions are only logged; the flags and button states are left as they
                    // were.
                    Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
                }
            }
        }
    };

    public final Runnable findContactsTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (this) {
                try {
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    ResponseHolder<InfectedContactResponse> response = HttpRequestHelper.sendHttpRequest(
                            "https://travel-portal.example/rest/health/findInfectedContact",
                            "", InfectedContactResponse.class, true);
                    // A missing holder or body, or any response code, counts as an error and sends
                    // what 4, which shows the same text as having no contacts.
                    if (response == null || response.getResponse() == null || response.getResponseCode() != null) {
                        // error
                        Handler localHandler = handler;
                        // Copied to a local first, so onDestroy nulling the field cannot land
                        // between the null check and the send.
                        if (localHandler != null) localHandler.sendEmptyMessage(4); // error
                        return;
                    }
                    // obj carries the number of reported contacts, or null when there are none, so
                    // the handler shows contact_trace_7 or contact_trace_5.
                    Message message = new Message();
                    message.what = 3;
                    // Example: infectedContacts 2 sends "2", while 0 sends null.
                    message.obj = response.getResponse().infectedContacts > 0 ? String.valueOf(response.getResponse().infectedContacts) : null;
                    Handler localHandler = handler;
                    if (localHandler != null) localHandler.sendMessage(message);
                } catch (Exception e) {
                    Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
                }
            }
        }
    };

    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only adapter state changes are handled; the check turns away any other action
            // delivered to this receiver.
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            // ERROR is the default when the extra is missing. Like the turning-on and turning-off
            // states, it matches no case and does nothing.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    updateBleState(HotelInfoContactTracingActivity.this);
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Creates the shared scanner only when the service has none, so repeated
                        // STATE_ON broadcasts do not replace it.
                        if (ContactTracingService.scanner == null) {
                            Object lock = BluetoothContactScanner.lock;
                            HotelInfoContactTracingActivity.this.getApplicationContext();
                            ContactTracingService.scanner = new BluetoothContactScanner();
                        }
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                    updateBleState(HotelInfoContactTracingActivity.this);
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_hotel_contact_tracing);

        thisActivity = this;

        // Names of screens whose intro has already been shown; the default empty set means none.
        Set<String> ss = AppPreferences.instance.prefs.getStringSet("intro_health_files_set", new HashSet<String>());

        // Until this screen's key is in the set, the intro screen opens instead, with the class
        // name and onboarding URL as extras, and this activity finishes with no transition
        // animation. The return skips all view lookups; by Activity's contract, finishing in
        // onCreate goes straight to onDestroy without onStart.
        if (!ss.contains(".hotels.HotelInfoContactTracingActivity")) {
            Intent intent = new Intent(this, HotelInfoIntroHealthActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("activityClassName", ".hotels.HotelInfoContactTracingActivity");
            bundle.putString("url", "http://travel-site.example/rest/site/onboarding/5ebe78f50c0a36c1df2c609c/");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setupToolbar(getResources().getString(R.string.my_trace));

        // A non-empty value means a report was already sent; SentStatusHandler writes it in the
        // form "millis|CODE".
        String s =  AppPreferences.instance.prefs.getString("contact_tracing", "");
        if (!s.isEmpty()) {
            LinearLayout linearLayout = findViewById(R.id.zone_to_hide_if_reported_LL);
            linearLayout.setVisibility(View.GONE);

            linearLayout = findViewById(R.id.reference_code_zone_LL);
            linearLayout.setVisibility(View.VISIBLE);

            // split takes a regex, so the bar is escaped; index 0 holds the timestamp and index 1
            // the eight-letter code.
            String stringArray[] = s.split("\\|");
            showReferenceCode(stringArray[1]);

            // Only the day of the report is shown, formatted as yyyy-MM-dd in the default time
            // zone.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(stringArray[0])));
            showContactDate(date);
        }

        bleStateIcon = findViewById(R.id.ble_off_or_on_IV);
        bleOnText = findViewById(R.id.ble_on_TV);
        bleOffText = findViewById(R.id.ble_off_TV);
        confirmButtonText = findViewById(R.id.confirm_button_TV);
        cancelButtonText = findViewById(R.id.cancel_button_TV);
        incomingNotificationsText = findViewById(R.id.incoming_notifications_TV);
        subscribeLayout = findViewById(R.id.subscribe_layout);
        infoText = findViewById(R.id.info_text);
        scrollView = findViewById(R.id.scroll);
        yesButtonCard = findViewById(R.id.yes_buttonCV);
        noButtonCard = findViewById(R.id.no_buttonCV);
        yesButtonText = findViewById(R.id.yes_buttonTV);
        noButtonText = findViewById(R.id.no_buttonTV);

        // Stored in the static field that the receiver and the static helpers read.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth on, the latch that toggles it is hidden and a green status text is shown.
        // Otherwise the receiver is registered so the screen can react when Bluetooth turns on.
        if (bluetoothAdapter.isEnabled()) {
            RelativeLayout relativeLayout = findViewById(R.id.latchRL);
            relativeLayout.setVisibility(View.GONE);
            TextView bluetoothTextView = findViewById(R.id.bluetooth_TV);
            bluetoothTextView.setText(getResources().getString(R.string.contact_trace_ble_on_2));
            bluetoothTextView.setTextColor(Color.parseColor("#00e000"));
            // In layout mode 0 the margins are converted from dp to pixels: with density 2.0, top
            // becomes 16 and bottom 4.
            if (bottomBarLayoutMode == 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bluetoothTextView.getLayoutParams();
                layoutParams.topMargin = (int)(4.0f * 2 * metrics.density); // меняем отступ сверху
                layoutParams.bottomMargin = (int)(1.0f * 2 * metrics.density);
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                bluetoothTextView.requestLayout();
            }
        } else {
            // listen bluetooth state
            try {
                IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                this.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
                // Set only after registerReceiver returns, so a failed registration leaves it
                // false and onDestroy will not unregister.
                receiverRegistered = true;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Without a usable connection no thread starts, and the notifications text shows
        // network_unavailable instead.
        if (AppState.isConnectionUsable()) {
            // The null check keeps a restart from starting a second thread; onDestroy quits the
            // thread and clears the field.
            if (handlerThread == null) {
                handlerThread = new HandlerThread("HotelInfoContactTracingActivity");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public final void handleMessage(Message message) {
                        // Runs on the background thread; each branch hops to the UI thread before
                        // touching views.
                        if (message.what == 3) {
                            if (message.obj != null) {
                                // An empty string is ignored; findContactsTask only sends a
                                // positive count or null.
                                if (((String) message.obj).isEmpty()) return;
                                try {
                                    thisActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String html = getResources().getString(R.string.contact_trace_7);
                                            incomingNotificationsText.setText(html);
                                            incomingNotificationsText.setTextColor(getResources().getColor(R.color.color_red));
                                            showSubscribePrompt(HotelInfoContactTracingActivity.this);
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
                                }
                            } else {
                                try {
                                    thisActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String html = getResources().getString(R.string.contact_trace_5);
                                            incomingNotificationsText.setText(html);
                                            showSubscribePrompt(HotelInfoContactTracingActivity.this);
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
                                }
                            }
                        } else if (message.what == 4) {
                            try {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String html = getResources().getString(R.string.contact_trace_5);
                                        incomingNotificationsText.setText(html);
                                        showSubscribePrompt(HotelInfoContactTracingActivity.this);
                                    }
                                });
                            } catch (Exception e) {
                                Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
                            }
                        }
                    }
                };

                // Posted only after the handler exists, because the task sends its result back
                // through this same handler.
                handler.postDelayed(findContactsTask, 100);
            }
        } else {
            String html = getResources().getString(R.string.network_unavailable);
            incomingNotificationsText.setText(html);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                // The null token removes every pending callback and message, including a queued
                // findContactsTask.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
        } finally {
            // Cleared in finally, so background code reading handler sees null and skips sending.
            handler = null;
        }
        try {
            if (handlerThread != null) {
                // quit stops the looper without running the messages still queued.
                handlerThread.quit();
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoContactTracingActivity", "Exception!!!", e);
        } finally {
            handlerThread = null;
        }
        // Unregisters only what onCreate registered; unregistering an unknown receiver throws, and
        // that is also caught.
        if (receiverRegistered) {
            try {
                this.unregisterReceiver(bluetoothStateReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The response of findInfectedContact: how many reports of other people list one of this
     * user's keys.
     */
    public static final class InfectedContactResponse {
        /**
         * Counts above zero reach the UI as a string and show contact_trace_7 in red; zero or
         * below shows contact_trace_5.
         */
        public int infectedContacts;
    }

    /**
     * Hides the subscribe prompt without subscribing.
     */
    public void onClickNotifyNo(View view) {
        View layout = findViewById(R.id.subscribe_layout);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public void onClickNotifyYes(View view) {
        View layout = findViewById(R.id.subscribe_layout);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        // The subscription itself is left to a queued worker; this click only hides the prompt and
        // enqueues it.
        FirebaseService.enqueueWorker(SubscribeWorkerIllnessNotifications.class);
    }

    public void onReportIllness(View view) {
        // Called from layout clicks; a null view shows nothing.
        if (view == null) return;

        LinearLayout linearLayout = findViewById(R.id.confirmation_zone_LL);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
        }

        CardView cardView = findViewById(R.id.button_send_to_server_CV);
        // Inverts the send button to white with red text and adds a question mark; onCancelClick
        // restores red with white text.
        cardView.setCardBackgroundColor(getResources().getColor(R.color.color_white_true));
        TextView textView = findViewById(R.id.button_send_to_server_TV);
        textView.setTextColor(getResources().getColor(R.color.color_red));
        textView.setText(getString(R.string.suspected_illness) + "?");

        // Posted so the scroll runs after the newly visible confirmation zone is laid out;
        // scrolling at once could stop above it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void onCancelClick(View view) {
        // Once a send has started or a report exists, cancel does nothing, so the confirmation and
        // code zones stay as they are.
        if (!reported && !sending) {
            LinearLayout zone = findViewById(R.id.confirmation_zone_LL);
            if (zone != null) zone.setVisibility(View.GONE);

            zone = findViewById(R.id.reference_code_zone_LL);
            if (zone != null) zone.setVisibility(View.GONE);

            CardView cardView = findViewById(R.id.button_send_to_server_CV);
            cardView.setCardBackgroundColor(getResources().getColor(R.color.color_red));

            TextView textView = findViewById(R.id.button_send_to_server_TV);
            textView.setTextColor(getResources().getColor(R.color.color_white_true));
            textView.setText(getString(R.string.suspected_illness));
        }
    }

    public void onConfirmClick(View view) {
        String s =  AppPreferences.instance.prefs.getString("contact_tracing", "");
        // A stored report means the user already reported. The flags are set so that cancel and
        // confirm do nothing further, and no request is built.
        if (!s.isEmpty()) {
            reported = true;
            sending = true;
            return;
        }

        if (reported || sending) {
            return;
        }

        // Checked before the buttons dim and sending is set, so a tap while offline leaves the
        // screen usable.
        if (!AppState.isConnectionUsable()) {
            showToast(getString(R.string.network_unavailable));
            return;
        }

        // The tapped view and the cancel text dim to 0.3 while sending; sendKeysTask restores the
        // cancel and confirm texts on failure.
        view.setAlpha(0.3f);
        if (cancelButtonText != null) cancelButtonText.setAlpha(0.3f);
        sending = true;

        PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();
        // Old contacts are pruned, with the argument 14, before the unsent ones are read, so the
        // request carries only what remains.
        pushHistoryDB.deleteOldBTContacts(14);

        // Read contacts from DB
        contacts = pushHistoryDB.fetchAllNotSentToServerContacts();

        // Format contacts into json
        StringBuilder requestBuilder = new StringBuilder("{\"userKeys\": [");

        {
            // Builds one object per contact mapping its data1 value to its time. For example, two
            // contacts give {"userKeys": [{"k1":"t1"},{"k2":"t2"}]. The comma goes before every
            // element but the first, and with no contacts the array is empty.
            int c = 0;
            for (BTContactData contactData : contacts) {
                if (c > 0) {
                    requestBuilder.append(",");
                }
                requestBuilder.append("{");
                requestBuilder.append("\"").append(contactData.getData1()).append("\"");
                requestBuilder.append(":");
                requestBuilder.append("\"").append(contactData.getTime()).append("\"");
                requestBuilder.append("}");
                ++c;
            }
        }

        // Generate reference code
        {
            long t = System.currentTimeMillis();
            // Each letter is nextFloat()*26 + 'a', truncated to a char. nextFloat lies in [0,1),
            // so the result is 'a' to 'z'; for example, 0.5 gives 13 + 97 = 110, which is 'n'. The
            // eight letters are then upper-cased.
            Random rand = new SecureRandom();
            StringBuilder stringBuilder = new StringBuilder(8);
            for (int i = 0; i < 8; ++i) {
                stringBuilder.append((char) (rand.nextFloat() * 26 + (int) 'a'));
            }
            String ss = stringBuilder.toString().toUpperCase();
            // The timestamp stays local in referenceCode; the server receives only the code, as
            // confirmCode.
            referenceCode = t + "|" + ss;
            requestBuilder.append("], \"confirmCode\":\"" + ss + "\"}");

            requestBody = requestBuilder.toString();

            // Posted to messageHandler with a 100 ms delay; the success message is handled by that
            // same handler.
            messageHandler.postDelayed(sendKeysTask, 100);
        }
    }

    /**
     * Handles the upload result on messageHandler's looper; only what 2, meaning success, has any
     * work.
     */
    public final class SentStatusHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    // reported is set first so cancel is blocked. referenceCode is saved before it
                    // is split, so it must still hold "millis|CODE" here.
                    reported = true;
                    LinearLayout linearLayout = findViewById(R.id.zone_to_hide_if_reported_LL);
                    linearLayout.setVisibility(View.GONE);

                    linearLayout = findViewById(R.id.reference_code_zone_LL);
                    linearLayout.setVisibility(View.VISIBLE);

                    AppPreferences.instance.prefs.edit().putString("contact_tracing", referenceCode).apply();

                    String stringArray[] = referenceCode.split("\\|");
                    showReferenceCode(stringArray[1]);

                    long reportDateTimestamp = Long.parseLong(stringArray[0]);

                    // Show date of illness report //
                    SimpleDateFormat reportSDF = new SimpleDateFormat("yyyy-MM-dd");
                    showContactDate(reportSDF.format(new Date(reportDateTimestamp)));

                    // contacts is the list read in onConfirmClick. Each entry is inserted again as
                    // a new record with the current time, the same data1 and data2 set to "sent".
                    if (contacts != null) {
                        // Save data about sent contacts

                        PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date now = new Date();

                        BTContactData newContactData;
                        for (BTContactData contactData : contacts) {
                            newContactData = new BTContactData();
                            newContactData.setTime("" + sdf.format(now));
                            newContactData.setData1(contactData.getData1());
                            newContactData.setData2("sent");
                            pushHistoryDB.insertBTContactAsSentToServer(newContactData);
                        }
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Shows one character per box. ss needs at least eight characters or substring throws, and
     * only the first eight are shown.
     */
    public final void showReferenceCode(String ss) {
        TextView textView = findViewById(R.id.code_1);
        textView.setText(ss.substring(0, 1));
        textView = findViewById(R.id.code_2);
        textView.setText(ss.substring(1, 2));
        textView = findViewById(R.id.code_3);
        textView.setText(ss.substring(2, 3));
        textView = findViewById(R.id.code_4);
        textView.setText(ss.substring(3, 4));
        textView = findViewById(R.id.code_5);
        textView.setText(ss.substring(4, 5));
        textView = findViewById(R.id.code_6);
        textView.setText(ss.substring(5, 6));
        textView = findViewById(R.id.code_7);
        textView.setText(ss.substring(6, 7));
        textView = findViewById(R.id.code_8);
        textView.setText(ss.substring(7, 8));
    }

    /**
     * Prefixes the date with the contact_trace_4 text and a space.
     */
    public final void showContactDate(String date) {
        TextView textView = findViewById(R.id.time_TV);
        textView.setText(getResources().getString(R.string.contact_trace_4) + " " + date);
    }

    /**
     * Opens the same intro screen as the first-run redirect, but flagged as a button click and
     * without finishing this activity.
     */
    public void showHelp(View view) {
        Intent intent = new Intent(this, HotelInfoIntroHealthActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("activityClassName", ".hotels.HotelInfoContactTracingActivity");
        bundle.putBoolean("isFromButtonClick", true);
        bundle.putString("url", "http://travel-site.example/rest/site/onboarding/5ebe78f50c0a36c1df2c609c/");
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Toggles Bluetooth only when the receiver was registered, so the icons can follow the change.
     */
    public void latchClick(View view) {
        if (receiverRegistered)
            setBluetoothEnabled(!bluetoothAdapter.isEnabled());
    }

    /**
     * Returns the adapter's enable or disable result, or true when the adapter is already in the
     * wanted state.
     */
    public static boolean setBluetoothEnabled(boolean enable) {
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }

        // No need to change bluetooth state
        return true;
    }

    /**
     * When on, the on text and the icon are at full opacity, the off text is at 0.3 and the icon
     * is unrotated. When off it is the reverse, with the icon turned 180 degrees.
     */
    public static void updateBleState(HotelInfoContactTracingActivity activity) {
        if (bluetoothAdapter.isEnabled()) {
            activity.bleOnText.setAlpha(1f);
            activity.bleOffText.setAlpha(0.3f);
            activity.bleStateIcon.setRotation(0);
            activity.bleStateIcon.setAlpha(1f);
        } else {
            activity.bleOnText.setAlpha(0.3f);
            activity.bleOffText.setAlpha(1f);
            activity.bleStateIcon.setRotation(180);
            activity.bleStateIcon.setAlpha(0.3f);
        }
    }

    /**
     * Shows the subscribe question with the portal domain appended and gray, neutral buttons; it
     * runs on the UI thread after every findInfectedContact outcome.
     */
    public static void showSubscribePrompt(HotelInfoContactTracingActivity activity) {
        activity.subscribeLayout.setVisibility(View.VISIBLE);
        String s = activity.getString(R.string.receive_notifications_question) + " travel-portal.example";
        activity.infoText.setText(s);
        activity.infoText.setTextColor(activity.getResources().getColor(R.color.color_dark_gray));
        activity.yesButtonCard.setCardBackgroundColor(activity.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
        activity.noButtonCard.setCardBackgroundColor(activity.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
        activity.yesButtonText.setTextColor(activity.getResources().getColor(R.color.color_gray));
        activity.noButtonText.setTextColor(activity.getResources().getColor(R.color.color_gray));

        // Layout mode 2 gets larger text and fixed-size cards: 180 by 50 dp converted to pixels,
        // for example 540 by 150 at density 3, with an 8 dp corner radius.
        if (AGActionBarActivity.bottomBarLayoutMode == 2) {
            activity.infoText.setTextSize(20);
            activity.yesButtonText.setTextSize(22);
            activity.noButtonText.setTextSize(22);

            activity.yesButtonCard.setRadius(8.0f * activity.metrics.density);
            activity.noButtonCard.setRadius(8.0f * activity.metrics.density);

            LinearLayout.LayoutParams yesLayoutParams = new LinearLayout.LayoutParams(
                    (int)(180.0f * activity.metrics.density), (int)(50.0f * activity.metrics.density));

            LinearLayout.LayoutParams noLayoutParams = new LinearLayout.LayoutParams(
                    (int)(180.0f * activity.metrics.density), (int)(50.0f * activity.metrics.density));

            // counter becomes the yes card's right margin and the no card's left margin; both
            // cards get a 2 dp bottom margin.
            yesLayoutParams.setMargins(0, 0, counter, (int)(2.0f * activity.metrics.density));
            noLayoutParams.setMargins(counter, 0, 0, (int)(2.0f * activity.metrics.density));

            activity.yesButtonCard.setLayoutParams(yesLayoutParams);
            activity.noButtonCard.setLayoutParams(noLayoutParams);
        }
    }
}
