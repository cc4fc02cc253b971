/*
 * Each permission's current state is read into an array parallel to the names. If any is not
 * granted, a notification on the "permissions" channel lists the names and opens the app's details
 * page in settings. The listener is then called on the same thread. The request code serves as
 * both the PendingIntent request code and the notification id, so a second call with the same code
 * replaces the earlier notification.
 */
package tg.mob.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions from code that has no activity (a service): the missing ones are asked
 * for through a notification that opens the app's settings page. The listener gets the current grant
 * results at once.
 */
public final class PermissionTool {

    private static final String CHANNEL_ID = "permissions";

    private PermissionTool() {
    }

    public static void requestPermissionsViaNotification(Context context,
            ActivityCompat.OnRequestPermissionsResultCallback listener, String[] permissions, int requestCode) {
        // An empty permissions array gives empty results and no notification.
        int[] grants = new int[permissions.length];
        boolean missing = false;
        for (int i = 0; i < permissions.length; i++) {
            grants[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
            missing |= grants[i] != PackageManager.PERMISSION_GRANTED;
        }
        if (missing) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O; older systems show the notification
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Permissions",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // Needed because the context may be a service, and starting an activity from outside
            // an activity requires a new task.
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent open = PendingIntent.getActivity(context, requestCode, settings, PendingIntent.FLAG_IMMUTABLE);
            // Tapping the notification removes it (auto cancel); the text is the comma-joined
            // permission names.
            manager.notify(requestCode, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Permission needed")
                    .setContentText(String.join(", ", permissions))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
        // The grants reflect the state at this call, so a permission the user grants later in
        // settings is not reported through this callback.
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grants);
        }
    }
}
