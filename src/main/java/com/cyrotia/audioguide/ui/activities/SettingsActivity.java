package com.cyrotia.audioguide.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.cyrotia.audioguide.london.R;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On handset devices, settings are presented as a single list. On tablets, settings are
 * split by category, with category headers shown to the left of the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public final boolean onIsMultiPane() {
		// isSimplePreferences is the negation of isXLargeTablet, so this is true exactly on xlarge
		// screens.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Checks if the device is an xlarge tablet
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks the size bits out of screenLayout; size constants are ordered, so >= XLARGE
		// matches xlarge and any larger size.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Checks if the simplified or multi-pane preferences should be shown
	 */
	public static boolean isSimplePreferences(Context context) {
		return !isXLargeTablet(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			// Headers are loaded only in multi-pane mode; the simple mode builds its single list
			// in onPostCreate.
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * This method stops fragment injection in malicious applications: only known fragments are accepted.
	 */
	@Override
	public final boolean isValidFragment(String fragmentName) {
		// Only CommonPreferenceFragment may be launched; any other fragment named in the headers
		// will be refused unless it is added here.
		return CommonPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (isSimplePreferences(this)) {
			PreferenceCategory fakeHeader = null;

			// In the simplified UI, fragments are not used at all and we instead use the older PreferenceActivity APIs.

			// Add 'general' preferences.
			fakeHeader = new PreferenceCategory(this);
			addPreferencesFromResource(R.xml.pref_general);

			// Add 'common' preferences.
			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_common);
			// The category is added before the common preferences so they are listed under its
			// title.
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_common_hotelled);
		}
	}

	/**
	 * This fragment shows the common preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class CommonPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the same resource as the simple mode, so both layouts show the same settings.
			addPreferencesFromResource(R.xml.pref_common_hotelled);
		}
	}
}
