/*
 * Shows one coupon, chosen by the "couponId" intent extra, and on activation stores a new user
 * coupon record for it. onCreate finds the matching unused ads action in AdsActionRepository,
 * wraps it in an ActionWrapper and fills in the title and image. activateCoupon builds a
 * UserCoupon with a newly generated id plus the user, device, destination, action and campaign
 * details. It saves the coupon through DataStore and then finishes.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.json.ActionWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.mtg.model.misc.UserCoupon;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import app.ads.AdsActionRepository;
import logging.Logger;
import app.settings.AppPreferences;
import storage.DataStore;
import app.state.AppState;

public class HotelInfoCouponActivationActivity extends AGActionBarActivity {

    public ImageView couponImage;
    public TextView couponTitle;
    public ActionWrapper actionWrapper;
    public String couponId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_activation);

        couponImage = (ImageView) findViewById(R.id.couponActivationImage);
        couponTitle = (TextView) findViewById(R.id.couponActivationTitle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            couponId = extras.getString("couponId");
        }
        // Searches the unused actions in order, and the first one with an equal id wins. With no
        // match the wrapper is still created around a null action, and activateCoupon later skips
        // saving because getAction() returns null.
        if (couponId != null) {
            AdsActionRepository repository = AdsActionRepository.getInstance();
            AdsAction foundAction = null;
            Iterator iterator = ((ArrayList) repository.getUnusedAdsActions()).iterator();
            while (iterator.hasNext()) {
                AdsAction action = (AdsAction) iterator.next();
                if (action.getId().equals(couponId)) {
                    foundAction = action;
                    break;
                }
            }
            actionWrapper = new ActionWrapper(foundAction);
        }

        // The toolbar title stays empty when no couponId extra was given.
        String title = "";
        if (actionWrapper != null) {
            title = actionWrapper.getName();
            couponTitle.setText(title);
            couponImage.setImageDrawable(AppData.getInstance().getImageByName(actionWrapper.getImg(), couponImage));
        }
        setupToolbar(title);
    }

    public void activateCoupon(View view) {
        if (actionWrapper != null) {
            AdsAction action = actionWrapper.getAction();
            if (action != null) {
                UserCoupon coupon = new UserCoupon();
                String randomPart = AdsActionRepository.randomAlphanumeric(40);
                // The seed joins the user id, a 40-character random string and the current time in
                // milliseconds with underscores, then adds a dot and 16 more random characters.
                String seed = HotelInfoPreferences.getUserId() + "_" + randomPart + "_" + System.currentTimeMillis() + "."
                        + AdsActionRepository.randomAlphanumeric(16);
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (Exception e) {
                    Logger.error("AGCouponManager", "getRandomStrUsuallyBasedOnMD5Hash: MD5 probably not available", e);
                    digest = null;
                }
                // Coupon id: 32 hex digits from an MD5 hash, or a random string if MD5 is missing.
                String newCouponId;
                if (digest == null) {
                    newCouponId = AdsActionRepository.randomAlphanumeric(32);
                } else {
                    String hashInput = seed + AdsActionRepository.randomAlphanumeric(16);
                    digest.update(hashInput.getBytes(), 0, hashInput.length());
                    // The 16-byte MD5 digest is read as a positive BigInteger, and toString(16)
                    // drops leading zeros, so the loop pads the result to 32 digits. For example,
                    // a digest whose first byte is 0x0a prints as 31 digits and gets one "0" added
                    // in front.
                    newCouponId = new BigInteger(1, digest.digest()).toString(16);
                    while (newCouponId.length() < 32) {
                        newCouponId = "0" + newCouponId;
                    }
                }
                coupon.setId(newCouponId);
                coupon.setUserId(HotelInfoPreferences.getUserId());
                coupon.setDeviceCode(AppState.getDeviceCode());
                coupon.setDestinationId(AppPreferences.instance.getDestinationId());
                coupon.setAdsActionId(action.getId());
                coupon.setCampaignId(action.getCampaignId());
                coupon.setDt(new Timestamp(System.currentTimeMillis()));
                DataStore.instance.saveUserCoupon(coupon);
            }
        }
        // Finishes whether or not a coupon was saved.
        finish();
    }
}
