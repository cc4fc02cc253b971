/*
 * Receives Firebase Cloud Messaging callbacks and holds static helpers that turn server
 * notifications into system notifications, record them in preferences and push history, apply
 * partner context values and queue WorkManager jobs. onMessageReceived routes a data payload by
 * its system_message key: partner context values go to applyPartnerContextValues, a chat marker
 * records a time, and an incoming call is broadcast locally; a message with no data queues
 * NotificationsUpdateWorker instead. synchronizeNotifications fetches new notifications on its own
 * HandlerThread and either shows each one with showCustomNotification or only records it with
 * storeNotification. The static locks and status counters are shared state: partnerModeLock
 * serialises the preference read-modify-write steps of the sync and context paths, and syncStatus
 * and contextStatus report how those paths ended.
 */
package com.cyrotia.audioguide.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.hotels.filter.NotificationItem;
import app.player.ControllerRegistry;
import app.settings.AppPreferences;
import app.state.AppState;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.workers.NotificationsUpdateWorker;
import com.cyrotia.audioguide.workers.RegisterDeviceWorker;
import com.cyrotia.audioguide.workers.SubscribeWorker;
import com.cyrotia.audioguide.workers.UnsubscribeWorker;
import com.cyrotia.model.NotificationCriteria;
import com.cyrotia.model.NotificationList;
import com.cyrotia.mtg.model.json.NodeDoc;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger2;

import tasks.ActivityUpdateRunnable;

public class FirebaseService extends FirebaseMessagingService {

    /**
     * Held while a sync shows or stores its notifications, and while applyPartnerContextValues
     * reads, changes and writes back the partnersInAlterMode map, so those two paths never
     * interleave their preference updates.
     */
    public static final Object partnerModeLock = new Object();
    /** the same lock under the names the partner screens take it by */
    public static final Object PREFS_LOCK = partnerModeLock;
    public static final Object preferencesLock = partnerModeLock;
    public static final Object syncLock = new Object();
    /** guards registering a user's message subscription once */
    public static final Object lock = new Object();
    /** a context values request of the services screen is running */
    public static volatile boolean contextValuesLoading;
    /** new context values were stored and are not applied to the services screen yet */
    public static volatile boolean contextValuesUpdated;
    /** state of the store flow of the start page (0 or 1) */
    public static final AtomicInteger newBillingWorkFlowStatus = new AtomicInteger(0);
    /** notifications counted since the last restart of the app */
    public static final AtomicInteger notificationCounter = new AtomicInteger(0);
    /**
     * Outcome of synchronizeNotifications, changed only through set: 3 when notifications were
     * only stored (bShow false) and the stored set is not empty, 0 in every other finished or
     * skipped case.
     */
    public static volatile AtomicInteger syncStatus = new AtomicInteger(0);
    /**
     * Outcome of the partner context paths: 0 when a request is skipped for lack of connection,
     * hotel id or token, or when values arrive with no hotel id; 3 once applyPartnerContextValues
     * has run for a known hotel id, even if it threw.
     */
    public static volatile AtomicInteger contextStatus = new AtomicInteger(0);
    /**
     * Set true after a non-empty context value map was processed without an exception; nothing in
     * this class resets it.
     */
    public static volatile boolean partnerContextLoaded;
    /**
     * Wall-clock milliseconds of the latest partner_chat system message; 0 until one arrives.
     */
    public static volatile long lastPartnerChatTime;
    /**
     * Assigned in onCreate; onMessageReceived sends the CallDialog broadcast through it.
     */
    public LocalBroadcastManager broadcastManager;

    /**
     * Builds a notification from the custom_push layout, records it as JSON in the preferences set
     * and in push history, and posts it, all through the application context AGApplication.g, so
     * no Activity is needed. The partner name falls back to unknown_partner when owner info is
     * null, the description is rendered as HTML (the flags overload from API 24 on), and the date
     * shown is the moment of display in dd.MM.yyyy HH:mm, not a time carried by the notification.
     */
    public static void showCustomNotification(com.cyrotia.model.Notification notification){
        RemoteViews contentView = new RemoteViews(AGApplication.g.getPackageName(), R.layout.custom_push);
        String partnerName = notification.getOwnerInfo() != null? notification.getOwnerInfo() : AGApplication.g.getString(R.string.unknown_partner);
        contentView.setTextViewText(R.id.hotelName, partnerName);
        contentView.setTextViewText(R.id.title, notification.getTitle());
        CharSequence description = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(notification.getDescription(), 0) : Html.fromHtml(notification.getDescription());
        contentView.setTextViewText(R.id.text, description);
        contentView.setTextViewText(R.id.date, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date()));

        String channelId = AGApplication.g.getString(R.string.app_name_any);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The notification is wrapped as a NodeDoc (title, description, photo URLs) carrying the
        // notification id; its JSON is both the stored record and the json_node extra for
        // HotelInfoInformationActivity.
        NodeDoc doc = new NodeDoc();
        doc.name = notification.getTitle();
        doc.description = notification.getDescription();
        if (notification.getImageUrls() != null) {
            doc.photos = notification.getImageUrls().toArray();
        }
        NodeDocWrapper wrapper = new NodeDocWrapper(doc);
        wrapper.setId(notification.getId());
        Bundle bundle = new Bundle();
        String notificataionJson = new Gson().toJson(wrapper);
        // The contains check skips only an exact duplicate string; the same id with a changed
        // title or description serialises differently and passes the check.
        if (!AppPreferences.instance.getNotificationsSet().contains(notificataionJson)) {
            AppPreferences.instance.addNotification(notificataionJson);
        }
        Intent intent = new Intent(AGApplication.g, HotelInfoInformationActivity.class);
        intent.setAction("android.intent.action.MAIN");
        bundle.putString("json_node", notificataionJson);
        bundle.putString("owner_id", notification.getOwnerId());
        bundle.putString("activityTitle", notification.getTitle());
        intent.putExtras(bundle);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With an empty preferences set only NEW_TASK is used; otherwise CLEAR_TOP is added so an
        // existing instance of the activity receives the intent and the activities above it close.
        // NEW_TASK is needed in both cases because the start comes from the application context.
        intent.setFlags(AppPreferences.instance.getNotificationsSet().isEmpty() ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code here and the notify id below are both the hashCode of the notification
        // id, so the id must be non-null, and a second notification with the same id replaces the
        // shown one and its PendingIntent. FLAG_IMMUTABLE exists from API 23, hence the version
        // split; FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getActivity(AGApplication.g, notification.getId().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE):
                PendingIntent.getActivity(AGApplication.g, notification.getId().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AGApplication.g, channelId);
        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pIntent);
        builder.setContent(contentView);
        builder.setSmallIcon(R.drawable.ic_launcher_any);

        NotificationManager notificationManager = (NotificationManager) AGApplication.g.getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels are required from API 26; the channel id is the app_name_any string, its
        // visible name is this notification's title and its importance is 4 (IMPORTANCE_HIGH).
        // Creating an existing channel again does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, notification.getTitle(), 4);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notification.getId().hashCode(), builder.build());
        saveNotificationHistory(notification);
    }

    /**
     * Writes the same JSON record and history entry as showCustomNotification but posts nothing;
     * synchronizeNotifications uses it when bShow is false.
     */
    public static void storeNotification(com.cyrotia.model.Notification notification) {
        NodeDoc doc = new NodeDoc();
        doc.name = notification.getTitle();
        doc.description = notification.getDescription();
        if (notification.getImageUrls() != null) {
            doc.photos = notification.getImageUrls().toArray();
        }
        NodeDocWrapper wrapper = new NodeDocWrapper(doc);
        wrapper.setId(notification.getId());
        String notificataionJson = new Gson().toJson(wrapper);
        if (!AppPreferences.instance.getNotificationsSet().contains(notificataionJson)) {
            AppPreferences.instance.addNotification(notificataionJson);
        }
        saveNotificationHistory(notification);
    }

    /**
     * Without a usable connection, a hotel id and a non-empty token it only resets contextStatus
     * to 0; otherwise it starts a new HandlerThread and posts an ActivityUpdateRunnable to its
     * looper, passing the thread and 0, so the work runs off the calling thread. The random prefix
     * keeps the thread names of separate calls distinct.
     */
    public static void requestPartnerContextValues() {
        if (!(AppState.isConnectionUsable() && AppPreferences.instance.getHotelId() != null && !HotelInfoPreferences.getToken().isEmpty())) {
            FirebaseService.contextStatus.set(0);
        }
        else {
            String uuid = AppData.getInstance().getRandomString();
            HandlerThread handlerThread = new HandlerThread(uuid + "_" + "makeRequestForPartnerContextValues");
            handlerThread.start();

            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new ActivityUpdateRunnable(handlerThread, 0));
        }
    }
    /**
     * Stores the key/value pairs of a partner_context_values message for the current hotel and
     * decides whether the partner changes mode. Nothing is stored unless the map is non-empty and
     * AppData has a container that was updated; with a hotel id, contextStatus ends at 3 whatever
     * happens, including an exception.
     */
    public static void applyPartnerContextValues(Map<String, String> partnerConditions) {
        if (AppPreferences.instance.getHotelId() == null) {
            FirebaseService.contextStatus.set(0);
        }
        else {
            try {
                if (!partnerConditions.isEmpty()) {
                    boolean triggerEnterAlterMode = false;
                    boolean triggerEnterBaseMode = false;
                    // A TreeMap sorts the keys, so the same values always give the same joined
                    // string whatever order the incoming map had.
                    partnerConditions = new TreeMap<>(partnerConditions);
                    if (AppData.getInstance().getContainer() != null && AppData.getInstance().getWasContainerUpdated()) {
                        synchronized (partnerModeLock) {
                            // secondsConditionsMap maps a hotel id to the key whose value "true"
                            // asks for the alternate mode; with no entry mainVar stays null and no
                            // key can trigger it.
                            Map<String, String> secondsConditions = AppPreferences.instance.getJsonMap("secondsConditionsMap");
                            String mainVar = null;
                            if (secondsConditions.get(AppPreferences.instance.getHotelId()) != null) {
                                mainVar = secondsConditions.get(AppPreferences.instance.getHotelId());
                            }
                            Map<String, String> partnersInAlterMode = AppPreferences.instance.getJsonMap("partnersInAlterMode");
                            StringBuilder conditionValues = new StringBuilder();

                            // Joins key:value pairs with @@, skipping null keys or values and the
                            // system_message key itself; for example {a=1, b=true,
                            // system_message=x} gives a:1@@b:true.
                            for (Map.Entry<String, String> entry : partnerConditions.entrySet()) {
                                if (entry.getKey() != null && entry.getValue() != null && !entry.getKey().equals("system_message")) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    if (!conditionValues.toString().isEmpty()) {
                                        conditionValues.append("@@");
                                    }
                                    conditionValues.append(key);
                                    conditionValues.append(":");
                                    conditionValues.append(value);
                                    if (mainVar != null && entry.getKey().equals(mainVar) && value.equals("true")) {
                                        triggerEnterAlterMode = true;
                                    }
                                }
                            }
                            // A small state machine per hotel: a trigger moves state_0 to state_1
                            // and signals alternate mode; without a trigger, state_2 moves to
                            // state_3 and signals base mode. Any other state, or no entry, changes
                            // nothing and signals nothing, so a repeated trigger in state_1 is
                            // ignored.
                            if (triggerEnterAlterMode) {
                                if (partnersInAlterMode.get(AppPreferences.instance.getHotelId()) != null && partnersInAlterMode.get(AppPreferences.instance.getHotelId()).equals("state_0")) {
                                    partnersInAlterMode.put(AppPreferences.instance.getHotelId(), "state_1");
                                    triggerEnterAlterMode = true;
                                }
                                else {
                                    triggerEnterAlterMode = false;
                                }
                            }
                            else {
                                if (partnersInAlterMode.get(AppPreferences.instance.getHotelId()) != null && partnersInAlterMode.get(AppPreferences.instance.getHotelId()).equals("state_2")) {
                                    partnersInAlterMode.put(AppPreferences.instance.getHotelId(), "state_3");
                                    triggerEnterBaseMode = true;
                                }
                            }
                            // The joined values are kept in the same map under the hotel id plus
                            // _cv, and the whole map is written back while the lock is still held.
                            partnersInAlterMode.put(AppPreferences.instance.getHotelId() + "_cv", conditionValues.toString());
                            AppPreferences.instance.putJsonMap(partnersInAlterMode, "partnersInAlterMode");
                        }
                    }

                    // The listener is called after the lock is released, and at most one command
                    // is sent per call because base mode is only chosen when no trigger was set.
                    if (triggerEnterAlterMode) {
                        ControllerRegistry controllerRegistry = ControllerRegistry.getInstance();
                        if (controllerRegistry != null) {
                            PartnerModeListener javaSucks = (PartnerModeListener) controllerRegistry.navigationManager;
                            if (javaSucks != null) {
                                javaSucks.onCommand("setPartnerInAlterMode");
                            }
                        }
                    }
                    else if (triggerEnterBaseMode) {
                        ControllerRegistry controllerRegistry = ControllerRegistry.getInstance();
                        if (controllerRegistry != null) {
                            PartnerModeListener javaSucks = (PartnerModeListener) controllerRegistry.navigationManager;
                            if (javaSucks != null) {
                                javaSucks.onCommand("setPartnerInBaseMode");
                            }
                        }
                    }
                    // Reached even when no mode change happened, as long as the map was non-empty
                    // and nothing threw.
                    partnerContextLoaded = true;
                }
            } catch (Exception e) {
                Logger2.logException("FirebaseService", "Exception!!!", e);
            } finally {
                FirebaseService.contextStatus.set(3);
            }
        }
    }

    /**
     * Records the notification as unseen with the current time in milliseconds and passes it to
     * PushHistoryDB for insert or update.
     */
    public static void saveNotificationHistory(com.cyrotia.model.Notification notification) {
        NotificationItem notificationItem = new NotificationItem();
        notificationItem.timestamp = new Date().getTime();
        notificationItem.seen = false;
        notificationItem.notification = notification;
        PushHistoryDB.getInstance().insertOrUpdateHotelNotificationAndImageUrls(notificationItem);
    }

    /**
     * Expects the int used when posting, which for showCustomNotification is the hashCode of the
     * notification id.
     */
    public static void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) AGApplication.g.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Queues a one-time RegisterDeviceWorker run that WorkManager starts only once a network
     * connection exists.
     */
    public static void enqueueRegisterDeviceWorker() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        OneTimeWorkRequest.Builder builder2 = new OneTimeWorkRequest.Builder(RegisterDeviceWorker.class);
        builder2.setConstraints(constraints);
        OneTimeWorkRequest myWork = builder2.build();
        WorkManager.getInstance().beginWith(Collections.singletonList(myWork)).enqueue();
    }

    /**
     * Each call queues a new, independent request with no unique name, so calling it twice runs
     * the worker twice.
     */
    public static void enqueueWorker(Class<? extends ListenableWorker> worker) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        OneTimeWorkRequest.Builder builder2 = new OneTimeWorkRequest.Builder(worker);
        builder2.setConstraints(constraints);
        OneTimeWorkRequest myWork = builder2.build();
        WorkManager.getInstance().beginWith(Collections.singletonList(myWork)).enqueue();
    }

    /**
     * Fetches notifications newer than the stored timestamp for the owners in getDisPushOwners,
     * then shows them (bShow true) or only records them. With no owners, no usable connection or
     * no token it just sets syncStatus to 0. The request runs on a fresh HandlerThread that quits
     * after its one task.
     */
    public static void synchronizeNotifications(final boolean bShow) {

        if (AppPreferences.instance.getDisPushOwners().isEmpty() || !AppState.isConnectionUsable() || HotelInfoPreferences.getToken().isEmpty()) {
            syncStatus.set(0);
        }
        else {
            HandlerThread handlerThread = new HandlerThread("synchronizedNotificationsUpdate");
            handlerThread.start();

            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationCriteria criteria = new NotificationCriteria();
                    // now holds the last stored sync time: the query's lower bound and the value
                    // put back on any failure.
                    long now = AppPreferences.instance.getLastNotificationTimeStamp();
                    criteria.setTimestampFrom(now);
                    criteria.setLanguage(AppPreferences.instance.getDestinationLanguage());
                    List<String> ownerIds = criteria.getOwnerIds();
                    for(String ownerId : AppPreferences.instance.getDisPushOwners()){
                        ownerIds.add(ownerId);
                    }

                    // For a set hotel, when the hotel city and the destination both equal one
                    // fixed id, the hotel's language replaces the destination language in the
                    // query.
                    if (AppPreferences.instance.getHotelId() != null) {
                        if (AppPreferences.instance.getHotelCityId().equals("6013cb190c0ab3a3829adfdc") && AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc")) {
                            criteria.setLanguage(AppPreferences.instance.getHotelLanguage());
                        }
                    }
                    // Stored before the request is sent, so notifications arriving during the call
                    // fall into the next window; each failure branch below restores now, so a
                    // failed fetch is retried from the same point.
                    AppPreferences.instance.setLastNotificationTimeStamp(System.currentTimeMillis());
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                    ResponseHolder result = HttpRequestHelper.sendHttpRequest("https://tour-backend.example/rest/notifications/getnew", criteria, NotificationList.class);

                    // A null response code marks success; the processing runs under
                    // partnerModeLock so it does not interleave with applyPartnerContextValues.
                    if (result != null && result.getResponseCode() == null ) {
                        synchronized (partnerModeLock) {
                            try {
                                List<com.cyrotia.model.Notification> notifications = (((NotificationList) result.getResponse()).getNotifications());
                                boolean bAlterMode = false;
                                if (notifications != null) {
                                    for (com.cyrotia.model.Notification nextNotification : notifications) {
                                        // Only owners still in the push owner list, read again for
                                        // each notification, are shown or stored.
                                        if (!AppPreferences.instance.getDisPushOwners().contains(nextNotification.getOwnerId())) {
                                            continue;
                                        }
                                        // A failure on one notification is logged and the loop
                                        // goes on with the next.
                                        try {
                                            if (AppPreferences.instance.getHotelId() != null && AppPreferences.instance.getHotelId().equals(nextNotification.getOwnerId())) {
                                                bAlterMode = true;
                                            }
                                            if (bShow) {
                                                showCustomNotification(nextNotification);
                                            }
                                            else {
                                                storeNotification(nextNotification);
                                            }
                                        } catch (Exception e) {
                                            Logger2.logException("FirebaseService", "Exception!!!", e);
                                        }
                                    }

                                    // When a shown notification came from the current hotel and
                                    // the connection is still usable, app data is refreshed as
                                    // well.
                                    if (bAlterMode && bShow && AppState.isConnectionUsable()) {
                                        AppData.getInstance().synchronizedAppDataUpdate();
                                    }

                                    // 3 signals that stored-only notifications are waiting in the
                                    // set; the null-list branch below follows the same rule.
                                    if (!bShow && !AppPreferences.instance.getNotificationsSet().isEmpty()) {
                                        syncStatus.set(3);
                                    } else {
                                        syncStatus.set(0);
                                    }
                                }
                                else if (!bShow && !AppPreferences.instance.getNotificationsSet().isEmpty()) {
                                    syncStatus.set(3);
                                }
                                else {
                                    syncStatus.set(0);
                                }
                            } catch (Exception e) {
                                AppPreferences.instance.setLastNotificationTimeStamp(now);
                                syncStatus.set(0);
                                Logger2.logException("FirebaseService", "Exception!!!", e);
                            }
                        }
                    }
                    else if (result != null && result.getResponseCode() != null) {
                        AppPreferences.instance.setLastNotificationTimeStamp(now);
                        syncStatus.set(0);
                        Logger2.logError("FirebaseService", "Exception!!!, result.getResponseCode() = " + result.getResponseCode());
                    }
                    else if (result == null) {
                        AppPreferences.instance.setLastNotificationTimeStamp(now);
                        syncStatus.set(0);
                        Logger2.logError("FirebaseService", "Exception!!!, result = null");
                    }
                    // Ends the thread created for this one task; quitSafely lets already queued
                    // messages finish first.
                    handlerThread.quitSafely();
                }
            });
        }
    }

    /**
     * Messages whose notification title is one of three fixed titles are dropped, and so are those
     * titled test. A data payload is routed by its system_message value; a message with an empty
     * payload queues NotificationsUpdateWorker instead of being handled here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getNotification() == null || remoteMessage.getNotification().getTitle() == null || (!remoteMessage.getNotification().getTitle().equals("Schutz Ihrer Gesundheit")
                && !remoteMessage.getNotification().getTitle().equals("Protect your health") && !remoteMessage.getNotification().getTitle().equals("Забота о Вашем здоровье")))
        {
            if (remoteMessage.getNotification() != null && "test".equals(remoteMessage.getNotification().getTitle())) {
                return;
            }
            if (!remoteMessage.getData().isEmpty()) {
                if (remoteMessage.getData().get("system_message") != null && remoteMessage.getData().get("system_message").equals("partner_context_values")) {
                    // Values are applied only when the sender string (a topic path for topic
                    // messages) contains the current hotel id, so values sent for another partner
                    // are ignored.
                    if (AppPreferences.instance.getHotelId() != null && remoteMessage.getFrom() != null && remoteMessage.getFrom().contains(AppPreferences.instance.getHotelId())) {
                        try {
                            remoteMessage.toString();
                            FirebaseService.applyPartnerContextValues(remoteMessage.getData());
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                } else if (remoteMessage.getData().get("system_message") != null && remoteMessage.getData().get("system_message").equals("partner_chat")) {
                    FirebaseService.lastPartnerChatTime = System.currentTimeMillis();
                } else {
                    // An incoming call's value starts with incoming_call before a colon, and the
                    // room id is its second space-separated word; for "incoming_call: r42" the
                    // broadcast carries roomId r42.
                    if (remoteMessage.getData().get("system_message") != null && remoteMessage.getData().get("system_message").split(":")[0].equals("incoming_call")) {
                        Intent i = new Intent("CallDialog");
                        i.putExtra("roomId", remoteMessage.getData().get("system_message").split(" ")[1]);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
            } else {
                enqueueWorker(NotificationsUpdateWorker.class);
            }
        }

    }

    /**
     * Keeps the old token as previous_firebase_token before storing the new one, then queues
     * RegisterDeviceWorker, which runs once a network is present.
     */
    @Override
    public void onNewToken(String s) {
        AppPreferences.instance.setString("previous_firebase_token", AppPreferences.instance.getStringPreference("current_firebase_token"));
        AppPreferences.instance.setString("current_firebase_token", s);

        enqueueWorker(RegisterDeviceWorker.class);
    }

    /**
     * Both helpers queue their worker under the same connected-network constraint as
     * enqueueWorker.
     */
    public static void enqueueSubscribeWorker() {
        enqueueWorker(SubscribeWorker.class);
    }

    public static void enqueueUnsubscribeWorker() {
        enqueueWorker(UnsubscribeWorker.class);
    }

    /** subscribes the device to the current hotel's notifications */
    public static void subscribe() {
        enqueueSubscribeWorker();
    }

    /** unsubscribes the device from the current hotel's notifications */
    public static void unsubscribe() {
        enqueueUnsubscribeWorker();
    }

    /** applies a changed push owner: UnsubscribeWorker drops the owner stored to unsubscribe */
    public static void updateSubscriptions() {
        enqueueUnsubscribeWorker();
    }

    public static void registerTokenOnServer() {
        enqueueRegisterDeviceWorker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the Service context is usable from onCreate on; onMessageReceived
        // depends on this field being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
