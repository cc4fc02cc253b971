/*
 * Preference dialog that, when confirmed, writes a fixed set of default values into the
 * preferences held by AppPreferences and then closes the settings screen. The context is kept so
 * the screen can be finished from onClick, and it has to be a SettingsActivity for that cast to
 * succeed.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.ui.activities.SettingsActivity;

public class ResetDialogPreference extends DialogPreference {

    public Context context;

    public ResetDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button resets anything, but every button still reaches the base class
        // below, so the dialog handles the click as usual.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppPreferences appPrefs = AppPreferences.instance;

            // Each value is written in its own edit and committed synchronously, so every default
            // is stored before the activity is finished.
            appPrefs.preferences.edit().putBoolean("autoplay", false).commit();
            appPrefs.preferences.edit().putBoolean("mute", false).commit();

            appPrefs.preferences.edit().putBoolean("allow_dow_map", false).commit();
            appPrefs.preferences.edit().putBoolean("repeat_poi_notification", false).commit();
            // The speech setting goes through AppPreferences' own setter rather than a raw key
            // write.
            appPrefs.setSpeechAlways(true);
            appPrefs.preferences.edit().putBoolean("vibration", true).commit();
            appPrefs.preferences.edit().putInt("audio_volume", 100).commit();
            appPrefs.preferences.edit().putInt("notification_volume", 100).commit();

            appPrefs.preferences.edit().putInt("engine_treshold_distance", 5).commit();
            appPrefs.preferences.edit().putInt("engine_segment_endpoint_radius", 30).commit();
            appPrefs.preferences.edit().putInt("engine_turn_notification_distance", 30).commit();
            appPrefs.preferences.edit().putInt("engine_turn_notification_distance", 30).commit();

            ((SettingsActivity)context).finish();
        }
        super.onClick(dialog, which);
    }

}
