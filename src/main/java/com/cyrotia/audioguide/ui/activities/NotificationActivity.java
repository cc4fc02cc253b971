/*
 * Headless activity that pages through pending notifications. Each pass takes one entry from the
 * stored notification set and opens the hotel information screen with it for a result; on return
 * it runs again and finishes once the set is empty. It starts only when the app data container was
 * updated and is present; otherwise it closes at once.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;

public class NotificationActivity extends Activity
{
    public final void showNextNotification() {
        // Runs under the partner-mode lock shared with the messaging service, so the set is read
        // while that service cannot hold it.
        synchronized (FirebaseService.partnerModeLock) {
            if (!AppPreferences.instance.getNotificationsSet().isEmpty()) {
                Bundle b = new Bundle();
                Intent rd = new Intent(AGApplication.context, HotelInfoInformationActivity.class);
                Object[] mess = AppPreferences.instance.getNotificationsSet().toArray();
                // Entries are JSON strings; the first one in the set's array is shown.
                b.putString("json_node", (String) mess[0]);
                // button_code is 1 while more remain (e.g. 3 pending) and 2 for the last one.
                b.putInt("button_code", mess.length > 1 ? 1 : 2);
                rd.putExtras(b);

                rd.addCategory(Intent.CATEGORY_LAUNCHER);

                startActivityForResult(rd, 5329);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5329) {
            showNextNotification();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppData.getInstance().getWasContainerUpdated() && AppData.getInstance().getContainer() != null) {
            showNextNotification();
        } else {
            finish();
        }
    }
}
