/*
 * Finds which ad actions the current user has not yet used by matching stored coupons against the
 * actions of the loaded ads, and creates random alphanumeric strings. Coupons are read as JSON
 * rows of type UserCoupon from the objwatch table through the shared ObjectDatabase helper and
 * parsed with a pooled Gson. The action ids of the current user's coupons are then subtracted from
 * the actions of all banners held by AdsManager. The per-banner query reuses this full scan and
 * intersects the result with one banner's actions.
 */
package app.ads;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.objects.ObjectDatabase;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.misc.UserCoupon;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class AdsActionRepository {

    public static AdsActionRepository instance;
    public static final SecureRandom random;

    /**
     * @return instance of class {@link AdsActionRepository} or does initializes and creates an empty one before
     */
    public static AdsActionRepository getInstance() {
        // Created lazily on the first call and kept for the process; the class holds no
        // per-instance state.
        if(instance == null) {
            instance = new AdsActionRepository();
        }
        return instance;
    }

    /**
     * @return List of unused ads actions, which are part of ads that are in couchbase
     */
    public List<AdsAction> getUnusedAdsActions() {
        SQLiteOpenHelper openHelper = ObjectDatabase.instance;
        Objects.requireNonNull(openHelper);
        ObjectDatabase.log("getObjects(UserCoupon");
        Cursor cursor = openHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM objwatch where type=?", new String[]{"UserCoupon"});
        List<UserCoupon> coupons;
        if (cursor == null) {
            coupons = null;
        } else {
            coupons = new ArrayList<UserCoupon>();
            Gson gson = ObjectDatabase.obtainGson();
            while (cursor.moveToNext()) {
                // Each row's data column holds a UserCoupon serialized as JSON.
                coupons.add(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("data")), UserCoupon.class));
            }
            // The Gson was borrowed from ObjectDatabase and is handed back once all rows are
            // parsed.
            ObjectDatabase.returnGson(gson);
        }
        ArrayList<String> couponActionIds = new ArrayList<String>();
        for(UserCoupon coupon : coupons) {
            // Only coupons of the current user count, so an action redeemed by another user still
            // counts as unused here.
            if(coupon.getUserId().equals(HotelInfoPreferences.getUserId())) {
                couponActionIds.add(coupon.getAdsActionId());
            }
        }
        ArrayList<AdsAction> unusedAdsActions = new ArrayList<AdsAction>();
        // AdsManager.getInstance() loads the cached ads on its first call, so the ads list is
        // filled before it is iterated.
        for(AdsBanner ad : AdsManager.getInstance().ads) {
            for(AdsAction adsAction : ad.adsActions) {
                if(!couponActionIds.contains(adsAction.getId())) {
                    unusedAdsActions.add(adsAction);
                }
            }
        }
        return unusedAdsActions;
    }

    /**
     * @return unused adsActions for the given ads banner
     */
    public List<AdsAction> getUnusedAdsActionsFor(AdsBanner ad) {
        List<AdsAction> adsActions = new ArrayList<AdsAction>(ad.adsActions);
        // retainAll keeps the banner's actions that also appear in the unused list, using
        // AdsAction equality, and keeps duplicates of this banner's list.
        adsActions.retainAll(getUnusedAdsActions());
        return adsActions;
    }

    /**
     * Creates random alphanumeric String.
     *
     * @param length Length of the resulting String
     * @return random alphanumeric String containing digits and letters
     */
    public static String randomAlphanumeric( int length )
    {
        StringBuffer sb = new StringBuffer();
        String digitsAndLetters = "0123456789abcdefghiklmnopqrstuvwxyz";

        for (int i=0; i<length; i++)
        {
            // Each character is drawn uniformly from the 35 characters of the alphabet string, so
            // length 0 yields an empty string and length 4 yields, for example, four independent
            // picks.
            int ndx = random.nextInt( digitsAndLetters.length() );
            char digitOrLetter = digitsAndLetters.charAt( ndx );
            sb.append( digitOrLetter );
        }
        return sb.toString();
    }

    static {
        random = new SecureRandom();
    }

}
