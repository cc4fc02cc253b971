/*
 * Opens HotelInfoStartPageActivity as soon as it is created and then finishes itself, so pressing
 * Back from the start page never returns to this activity.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

public class SplashScreenActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent =
                new Intent(SplashScreenActivity.this,
                        HotelInfoStartPageActivity.class);
        startActivity(mainIntent);
        finish();
    }
}
