package storage;

import com.cyrotia.mtg.model.misc.UserCoupon;

import app.objects.ObjectDatabase;

/**
 * Saves user objects into the object database, from where the next sync pushes them.
 */
public final class DataStore {
    public static final DataStore instance = new DataStore();

    public void saveUserCoupon(UserCoupon coupon) {
        ObjectDatabase.instance.putObjectNoStamp(coupon);
    }
}
