/*
 * Runs a background service that keeps polling a notifications REST endpoint and turns each
 * returned item into a system notification the user can tap. onCreate and onStartCommand both
 * re-arm a main-looper Handler, which runs updateRunnable after 10 ms and then every 20 seconds.
 * Each run reads the language, hotel id and last timestamp from AppPreferences and sends them as
 * criteria. For each item whose owner is in the push-owner set, it builds a NodeDoc, stores its
 * JSON and posts a notification that opens HotelInfoInformationActivity. The last-seen timestamp
 * in AppPreferences is the only state carried from one run to the next.
 */
package com.cyrotia.audioguide.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.model.Notification;
import com.cyrotia.model.NotificationCriteria;
import com.cyrotia.model.NotificationList;
import com.cyrotia.mtg.model.json.NodeDoc;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.List;

import app.settings.AppPreferences;

import app.state.AppState;

public class NotificationService extends Service {

    /**
     * Bound to the main looper, so each poll runs on the main thread; one shared instance lets
     * removeCallbacks find the pending run.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean running = true;

    /**
     * Self-rescheduling poll: after each poll it posts itself again 20000 ms later, so polls are
     * 20 s apart plus the time the poll itself takes.
     */
    public Runnable updateRunnable = ()-> {
            if (running == true) {
                sendNewNotifications();
                handler.postDelayed(this.updateRunnable, 20000);
            }
        };

    public void startNotificationsUpdate2() {

        Log.d("NotificationService", "startNotificationsUpdate()");

        // Drops any pending run first; on a first start both onCreate and onStartCommand call
        // this, and without the removal two poll chains would run.
        handler.removeCallbacks(updateRunnable);

        running = true;
        // The first poll is posted rather than called directly, so it runs only after the current
        // lifecycle callback returns.
        handler.postDelayed(updateRunnable, 10);
    }

    @Override
    public void onCreate() {

        // On API 26 and above the service promotes itself to foreground, using its own channel
        // created with IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= 26) {

            final String CHANNEL_ID = "1874639816923457816349578";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID + " Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_any);
            startForeground(1, notificationBuilder.build());
        }

        startNotificationsUpdate2();
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Log.i("EXIT", "ondestroy!");

        // Sends the "RestartSensor" action on every destroy; any restart depends on whichever
        // receiver handles that action.
        Intent broadcastIntent = new Intent("RestartSensor");
        sendBroadcast(broadcastIntent);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startNotificationsUpdate2();

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation goes through onCreate again and re-arms polling.
        return START_STICKY;
    }

    public static void sendNewNotifications() {
        // Skips the whole poll until a language and a hotel id are set and the connection is
        // usable; the stored timestamp is left unchanged.
        if (AppPreferences.instance.getDestinationLanguage() == null || AppPreferences.instance.getHotelId() == null || AppState.isConnectionUsable() == false)
            return; // we are not ready

        NotificationCriteria nc = new NotificationCriteria();

        // Only items newer than this are requested; the value advances in the loop below as items
        // are seen.
        long maxTimestamp = AppPreferences.instance.getLastNotificationTimeStamp();

        nc.setTimestampFrom(maxTimestamp);
        nc.setLanguage(AppPreferences.instance.getDestinationLanguage());
        nc.setOwnerId(AppPreferences.instance.getHotelId());

        ResponseHolder rh = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/getnew", nc,  NotificationList.class);

        // A non-null holder with a null response code is the success case; any other outcome skips
        // the batch and keeps the timestamp, so the next poll asks again from the same point.
        if (rh != null && rh.getResponseCode() == null) {
            NotificationList ni = (NotificationList)rh.getResponse();
            List<Notification> result = ni.getNotifications();

            if (result != null) {
                for (Notification n : result) {
                    // Items from owners outside the push-owner set get no notification, but they
                    // still advance the timestamp below, so they are not fetched again.
                    if(AppPreferences.instance.getPushOwners().contains(n.getOwnerId()))
                    {
                        NodeDocWrapper mNodeDoc;
                        NodeDoc notificationNode = new NodeDoc();
                        notificationNode.name = n.getTitle();
                        notificationNode.description = n.getDescription();
                        notificationNode.photos = n.getImageUrls().toArray();
                        mNodeDoc = new NodeDocWrapper(notificationNode);
                        mNodeDoc.setId(n.getId());

                        Intent notificationIntent = new Intent(AGApplication.instance, NotificationActivity.class);
                        notificationIntent.setAction(Intent.ACTION_MAIN);

                        String title = mNodeDoc.getName();
                        Bundle b = new Bundle();
                        String json;
                        json = new Gson().toJson(mNodeDoc);
                        // The stored set holds whole JSON strings, so an item is deduplicated only
                        // when its serialized form is identical; a changed title or description
                        // adds a second entry.
                        if (!AppPreferences.instance.getNotificationsSet().contains(json)) {
                            AppPreferences.instance.addNotification(json);
                        }
                        Intent intentInfo = new Intent(AGApplication.instance, HotelInfoInformationActivity.class);
                        b.putString("json_node", json);
                        b.putString("owner_id", n.getOwnerId());
                        b.putString("activityTitle", title);

                        intentInfo.putExtras(b);
                        intentInfo.addCategory(Intent.CATEGORY_LAUNCHER);
                        // SINGLE_TOP with CLEAR_TOP reuses an existing
                        // HotelInfoInformationActivity instead of stacking another copy.
                        intentInfo.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent contentIntent;
                        // FLAG_IMMUTABLE is added only from API 23 on. Both branches use the id's
                        // hashCode as the request code, so a repeat of the same id replaces the
                        // earlier extras through FLAG_UPDATE_CURRENT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            contentIntent = PendingIntent.getActivity(
                                    AGApplication.instance,
                                    mNodeDoc.getId().hashCode(),
                                    intentInfo,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            contentIntent = PendingIntent.getActivity(
                                    AGApplication.instance,
                                    mNodeDoc.getId().hashCode(),
                                    intentInfo,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        // The channel id is the app name string, so every item notification shares
                        // one channel.
                        String channelId = AGApplication.instance.getString(R.string.app_name_any);

                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AGApplication.instance, channelId);
                        mBuilder.setSmallIcon(R.drawable.ic_launcher_any);
                        mBuilder.setContentTitle(title);
                        mBuilder.setContentText(Html.fromHtml(mNodeDoc.getDescription()));
                        mBuilder.setAutoCancel(true);
                        mBuilder.setSound(alarmSound);
                        mBuilder.setContentIntent(contentIntent);
                        // This second setSmallIcon replaces the icon set a few lines above.
                        mBuilder.setSmallIcon(R.drawable.ic_launcher_any_tr);


                        mBuilder.setColor(Color.GRAY);

                        NotificationManager mNotificationManager =
                                (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel channel = new NotificationChannel(channelId, title, importance);
                            mNotificationManager.createNotificationChannel(channel);
                        }

                        // The id's hashCode is the notification id, so a later item with the same
                        // id replaces the earlier notification rather than adding another.
                        mNotificationManager.notify(mNodeDoc.getId().hashCode(), mBuilder.build());
                    }
                    // Saved inside the loop, so progress is kept item by item. Example: stored
                    // 1000, items updated at 1500 then 1200 give a stored value of 1500, and 1500
                    // is used in the next request.
                    if (n.getUpdated() > maxTimestamp) {
                        maxTimestamp = n.getUpdated();
                        AppPreferences.instance.setLastNotificationTimeStamp(maxTimestamp);
                    }
                }
            }
        }
    }
}
