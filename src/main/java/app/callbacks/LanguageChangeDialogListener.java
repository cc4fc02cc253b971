/*
 * Applies a language switch after the user confirms. It resets the services-loaded marker, stores
 * the new language, points text-to-speech at the current language, and restarts loading through
 * the multi-city start page with the new language and destination id.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadMultiCityActivity;

import app.settings.AppPreferences;
import app.tts.TtsHelper;

import java.util.Locale;

public class LanguageChangeDialogListener implements DialogInterface.OnClickListener {
    private final AGActionBarActivity activity;
    private final String languageCode;

    public LanguageChangeDialogListener(AGActionBarActivity activity, String languageCode) {
        this.activity = activity;
        this.languageCode = languageCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null or empty code makes the confirm button do nothing.
        if (languageCode != null && !languageCode.isEmpty()) {
            AppData.getInstance().setServicesLoaded(0L);
            activity.setLanguage(languageCode);
            // The locale is read from preferences after setLanguage has run, not taken from
            // languageCode.
            TtsHelper.getInstance().applyLocale(new Locale(AppPreferences.instance.getCurrentLanguage()));
            TtsHelper.getInstance().engine.speakFlush("", null, "");
            Intent intent = new Intent(this.activity, HotelInfoStartPageLoadMultiCityActivity.class);
            intent.putExtra("newLang", languageCode);
            intent.putExtra("cityId", AppPreferences.instance.getDestinationId());
            activity.startActivity(intent);
        }
    }
}
