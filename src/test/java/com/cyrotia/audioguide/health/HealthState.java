package com.cyrotia.audioguide.health;

import java.lang.reflect.Field;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.services.HealthAlarmReceiver;
import com.cyrotia.audioguide.services.HealthAlarmReceiver3;

/**
 * Robolectric keeps static fields between the tests of a class while each test gets a new
 * application: the health singletons are put back to a fresh process start.
 */
public final class HealthState {

    private HealthState() {
    }

    public static void freshProcess() throws Exception {
        Field db = PushHistoryDB.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        HealthAlarmReceiver.pushHistory = null;
        HealthAlarmReceiver.notificationManager = null;
        HealthAlarmReceiver.lastReceiveTime = 0;
        HealthAlarmReceiver.proximityMonitor = null;
        HealthAlarmReceiver.proximityActive = false;
        HealthAlarmReceiver3.lastReceiveTime = 0;
        HealthAlarmReceiver3.historyDb = null;
        HealthAlarmReceiver3.monitoring = false;
    }
}
