/*
 * Wraps the app's default SharedPreferences in one object that reads and writes named settings:
 * hotel and destination ids, languages, chat data, push-owner and notification sets, timestamps
 * and volume. Each setter opens its own editor and calls commit(), so the value is written before
 * the call returns, and each getter returns its default when the key is absent. String sets are
 * copied into a new HashSet, changed, and written back whole. String maps are stored as one JSON
 * object string. A listener registered in the constructor turns changes to the volume and mute
 * keys into events sent through RouteController. The later methods are further names that delegate
 * to the earlier getters and setters.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import app.player.RouteController;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.misc.Language;

import events2.FlagResult;
import events2.VolumeEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import logging.Logger2;

import org.json.JSONObject;

public final class AppPreferences {
    /**
     * Shared handle read by getInstance; the constructor does not assign it, so it stays null
     * until some other code stores an instance here.
     */
    public static volatile AppPreferences instance;
    /**
     * Default preferences of the context passed to the constructor; the three fields below point
     * to this same object, so a write through any of them is seen through all four.
     */
    public final SharedPreferences prefs;
    /** the same preferences under the names other classes read them by */
    public final SharedPreferences preferences;
    public final SharedPreferences sharedPreferences;
    public final SharedPreferences pref;
    public final AudioManager audioManager;


    /**
     * Returns the current value of instance without creating one, so callers get null if nothing
     * has been stored yet.
     */
    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it. Android keeps such listeners only weakly, so holding it in this
     * field keeps it active for as long as this object lives.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Both volume keys produce the same VolumeEvent, which carries no value, so receivers
            // must read the new level themselves, for example through getAudioVolume.
            if ("audio_volume".equals(s)) {
                RouteController.getInstance().dispatchEvent(new VolumeEvent());
            } else if ("notification_volume".equals(s)) {
                RouteController.getInstance().dispatchEvent(new VolumeEvent());
            } else if ("mute".equals(s)) {
                // The event carries the mute value just written, read from the preferences passed
                // to the callback; missing is treated as false, matching isMute.
                RouteController.getInstance().dispatchEvent(new FlagResult(sharedPreferences.getBoolean("mute", false)));
                AppPreferences.this.audioManager.setRingerMode(AppPreferences.this.isMute() ? 1 : 2);
            }
        }
    };

    public final long getLastNotificationTimeStamp() {
        return this.prefs.getLong("last_notification_time_stamp", 0L);
    }

    public final String getLastPageId() {
        return this.prefs.getString("last_page_id", null);
    }

    public final long getLastTimeStampFromServer() {
        return this.prefs.getLong("last_time_stamp_from_server", 0L);
    }

    public final long getLastTimeStartFillAppContainer() {
        return this.prefs.getLong("last_time_start_fill_app_container", 0L);
    }

    public final String getMobileGreenCertificateExpireDate() {
        return this.prefs.getString("mobile_green_certificate_expire_date", null);
    }

    public final String getMobileGreenCertificateUrl() {
        return this.prefs.getString("mobile_green_certificate_url", null);
    }

    public final String getOverwriteDestColor() {
        return this.prefs.getString("overwrite_dest_color", null);
    }

    public final String getOverwriteDestColorText() {
        return this.prefs.getString("overwrite_dest_color_text", null);
    }

    public final int getPhoneRegisteredForMessages() {
        return this.prefs.getInt("phone_is_registered_for_messages", 0);
    }

    public final String getRealDestinationName() {
        return this.prefs.getString("real_destination_name", null);
    }

    public final boolean isRepeatPoiNotification() {
        return this.prefs.getBoolean("repeat_poi_notification", false);
    }

    public final boolean isSpeechAlways() {
        return this.prefs.getBoolean("speech_always", true);
    }

    /**
     * A missing stay id comes back as the string "-1", not null, so callers compare against that
     * text to detect "no stay".
     */
    public final String getStayId() {
        return this.prefs.getString("stay_id", "-1");
    }

    /**
     * Generic read of any string key; a key absent from the preferences returns null.
     */
    public final String getStringPreference(String str) {
        return this.prefs.getString(str, null);
    }

    public final boolean isFirstRun() {
        return this.prefs.getBoolean("is_first_run", true);
    }

    public final boolean hasHotel() {
        // Null and empty both count as no hotel. Because setHotelId ignores null and empty values,
        // this stays true once any hotel id has been stored, until the key is removed.
        String hotelId = getHotelId();
        return hotelId != null && !hotelId.isEmpty();
    }

    public final boolean isNetworkPopupShown() {
        return this.prefs.getBoolean("is_network_popup_shown", false);
    }

    public final boolean isMute() {
        return this.prefs.getBoolean("mute", false);
    }

    /**
     * The new HashSet is only the default for a missing key; for a stored key the set comes from
     * SharedPreferences, and the add and remove methods copy it before changing it.
     */
    public final Set<String> getMustBePushOwners() {
        return this.prefs.getStringSet("must_be_push_owners", new HashSet<>());
    }

    public final Set<String> getNotificationsSet() {
        return this.prefs.getStringSet("notifications_set", new HashSet<>());
    }

    public final Set<String> getIntroFiles() {
        return this.prefs.getStringSet("intro_files_set", new HashSet<>());
    }

    public final Set<String> getRegisteredUsersIds() {
        return this.prefs.getStringSet("registered_users_ids", new HashSet<>());
    }

    public final Set<String> getDisPushOwners() {
        return this.prefs.getStringSet("dis_push_owners", new HashSet<>());
    }

    public final Set<String> getEnPushOwners() {
        return this.prefs.getStringSet("en_push_owners", new HashSet<>());
    }

    /**
     * Builds the wrapper around the context's default preferences and starts listening for changes
     * to them. Fetching the package info catches NameNotFoundException so that the constructor
     * always completes.
     */
    public AppPreferences(Context context) {
        PackageManager packageManager;

        packageManager = context.getPackageManager();
        // "audio" is the service name for the AudioManager, which the mute branch of the listener
        // uses to change the ringer mode.
        this.audioManager = (AudioManager) context.getSystemService("audio");
        try {
            String dataDir = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences = this.prefs;
        this.sharedPreferences = this.prefs;
        this.pref = this.prefs;
        // From this point on, every later write to audio_volume, notification_volume or mute,
        // through this object or any other holder of these preferences, reaches the listener.
        this.prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    /**
     * Reads a map that putJsonMap stored as one JSON object string. A missing key parses "{}" and
     * gives an empty map. Synchronized on this object together with putJsonMap, so a read does not
     * interleave with a write to the same map.
     */
    public final synchronized Map<String, String> getJsonMap(String key) {
        Map<String, String> map;

        map = new HashMap<>();
        try {
            String jsonString = this.prefs.getString(key, new JSONObject().toString());
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> it = json.keys();

            while (it.hasNext()) {
                String aKey = it.next();
                // The cast requires every JSON value to be a string. Stored {"a":"1","b":2} throws
                // at "b", and the caller gets the map with only the entries read before the
                // failure.
                map.put(aKey, (String) json.get(aKey));
            }
        } catch (Exception e) {
            // Any parse or cast error is logged and swallowed, so this method never throws. The
            // caller cannot tell a failed read from a short map.
            Logger2.error("Preferences", "Exception!!!", e);
        }

        return map;
    }

    /**
     * Returns "" for a missing id, while getDestinationIdOrNull returns null for the same case.
     * Callers pick the one whose empty value they test for.
     */
    public final String getDestinationId() {
        return this.prefs.getString("destination_id", "");
    }

    public final String getDestinationIdOrNull() {
        return this.prefs.getString("destination_id", null);
    }

    public final String getDestinationImage() {
        return this.prefs.getString("destination_image", null);
    }

    /**
     * Defaults to the text of Language.en when no destination language has been saved.
     * getHotelLanguage does the same for the hotel.
     */
    public final String getDestinationLanguage() {
        return this.prefs.getString("destination_language", Language.en.toString());
    }

    public final String getFirstDownloadPartner() {
        return this.prefs.getString("first_download_partner", null);
    }

    public final int getHotelsWithActiveChatExist() {
        return this.prefs.getInt("hotels_with_active_chat_exist", 0);
    }

    public final long getChatLastDateGetMessages() {
        return this.prefs.getLong("chat_last_date_get_messages", 0L);
    }

    public final String getChatPrivateKey() {
        return this.prefs.getString("chat_my_private_key", null);
    }

    public final String getChatProfileId() {
        return this.prefs.getString("chat_profile_id", null);
    }

    /**
     * Default level 100 when the user has never set a volume.
     */
    public final int getAudioVolume() {
        return this.prefs.getInt("audio_volume", 100);
    }

    /**
     * Returns the stored language if one exists. Otherwise it returns the device language if that
     * appears in the supported_languages_array resource, else "en".
     */
    public final String getCurrentLanguage() {
        boolean isLangSupported;
        String currentLang;
        CharSequence[] array;

        isLangSupported = false;
        // Reads through the application context rather than an argument, so this method needs
        // AGApplication.appContext to be set first.
        array = AGApplication.appContext.getResources().getTextArray(R.array.supported_languages_array);
        for (CharSequence value : array) {
            if (value.toString().equals(Locale.getDefault().getLanguage())) {
                isLangSupported = true;
                break;
            }
        }
        // The computed default only applies when current_language is absent. With no stored value
        // and a device language of "de": "de" is returned if the array lists "de", and "en"
        // otherwise.
        currentLang = this.prefs.getString("current_language", isLangSupported ? Locale.getDefault().getLanguage() : "en");

        return currentLang;
    }

    public final String getHotelCityId() {
        return this.prefs.getString("hotelCityId", null);
    }

    public final String getHotelId() {
        return this.prefs.getString("hotelId", null);
    }

    public final String getHotelImage() {
        return this.prefs.getString("hotel_image", null);
    }

    public final String getHotelLanguage() {
        return this.prefs.getString("hotel_language", Language.en.toString());
    }

    public final String getHotelName() {
        return this.prefs.getString("hotel_name", null);
    }

    public final void allowMobileConnection() {
        this.prefs.edit().putBoolean("mobile_connection_allowed", true).commit();
    }

    /**
     * Returns true only if str was in the stored notification set. The set is written back even
     * when nothing was removed.
     */
    public final boolean removeNotification(String str) {
        Set<String> set = getNotificationsSet();
        boolean remove = set.remove(str);
        this.prefs.edit().putStringSet("notifications_set", set).commit();
        return remove;
    }

    /**
     * Deletes any key, whatever its type. A later getter for that key returns its default again.
     */
    public final void removePreference(String key) {
        this.prefs.edit().remove(key).commit();
    }

    public final void removeDestinationId() {
        this.prefs.edit().remove("destination_id").commit();
    }

    public final void setLastTimeStampFromServer(long j) {
        this.prefs.edit().putLong("last_time_stamp_from_server", j).commit();
    }

    public final void setLastTimeStartFillAppContainer(long j) {
        this.prefs.edit().putLong("last_time_start_fill_app_container", j).commit();
    }


    public final void setSpeechAlways(boolean flag) {
        this.prefs.edit().putBoolean("speech_always", flag).commit();
    }


    @SuppressLint("ApplySharedPref")
    public final void setChatLastDateGetMessages(long j) {
        this.prefs.edit().putLong("chat_last_date_get_messages", j).commit();
    }


    public final void setLastNotificationTimeStamp(long l) {
        this.prefs.edit().putLong("last_notification_time_stamp", l).commit();
    }

    public final void setStoredLatitude(float f) {
        this.prefs.edit().putFloat("stored_latitude", f).commit();
    }


    public final void setStoredLongitude(float f) {
        this.prefs.edit().putFloat("stored_longitude", f).commit();
    }


    public final void setTimeCount(int i) {
        this.prefs.edit().putInt("time_count", i).commit();
    }


    public final void setRealDestinationName(String str) {
        this.prefs.edit().putString("real_destination_name", str).commit();
    }

    public final void setOwnerIdToUnsubscribe(String str) {
        this.prefs.edit().putString("owner_id_to_unsubscribe", str).commit();
    }

    public final void setSecondDownloadPartner(String str) {
        this.prefs.edit().putString("second_download_partner", str).commit();
    }

    public final void setStayId(String str) {
        this.prefs.edit().putString("stay_id", str).commit();
    }

    public final void setString(String str, String str2) {
        this.prefs.edit().putString(str, str2).commit();
    }


    public final void setChatProfileId(String str) {
        this.prefs.edit().putString("chat_profile_id", str).commit();
    }

    public final void setDestinationId(String currentLang) {
        this.prefs.edit().putString("destination_id", currentLang).commit();
    }

    public final void setDestinationImage(String str) {
        this.prefs.edit().putString("destination_image", str).commit();
    }

    public final void setDestinationLanguage(String currentLang) {
        this.prefs.edit().putString("destination_language", currentLang).commit();
    }

    public final void setDestinationPassword(String currentLang) {
        this.prefs.edit().putString("destination_password", currentLang).commit();
    }


    public final void setFirstDownloadPartnerBgColor(String str) {
        this.prefs.edit().putString("first_download_partner_bg_color", str).commit();
    }


    public final void setFirstDownloadPartnerFontColor(String str) {
        this.prefs.edit().putString("first_download_partner_font_color", str).commit();
    }


    public final void setFirstDownloadPartner(String str) {
        this.prefs.edit().putString("first_download_partner", str).commit();
    }


    public final void setHotelCityId(String str) {
        // Null or empty city ids are ignored, so an earlier non-empty value is kept rather than
        // cleared.
        if (str != null && !str.isEmpty()) {
            this.prefs.edit().putString("hotelCityId", str).commit();
        }
    }

    public final void setHotelId(String currentLang) {
        // Same guard as setHotelCityId. setHotelId(null) or setHotelId("") leaves the stored hotel
        // id and hasHotel() unchanged, so use removePreference("hotelId") to clear it.
        if (currentLang != null && !currentLang.isEmpty()) {
            this.prefs.edit().putString("hotelId", currentLang).commit();
        }
    }

    public final void setHotelImage(String str) {
        this.prefs.edit().putString("hotel_image", str).commit();
    }

    public final void setHotelLanguage(String currentLang) {
        this.prefs.edit().putString("hotel_language", currentLang).commit();
    }


    public final void setHotelName(String str) {
        this.prefs.edit().putString("hotel_name", str).commit();
    }

    public final void setHotelPassword(String currentLang) {
        this.prefs.edit().putString("hotel_password", currentLang).commit();
    }

    public final void setLastPageId(String str) {
        this.prefs.edit().putString("last_page_id", str).commit();
    }

    public final void setObbUriPathString(String str) {
        this.prefs.edit().putString("obb_uri_path_string", str).commit();
    }


    /**
     * The lint suppression only silences the advice to use apply(); the write stays a blocking
     * commit().
     */
    @SuppressLint({"ApplySharedPref"})
    public final void addDisPushOwner(String ref) {
        Set<String> disPushOwners = getDisPushOwners();
        // The union is built in a new set instead of adding to the set returned by getStringSet,
        // which SharedPreferences does not allow callers to modify. Adding an id that is already
        // present writes back an equal set.
        Set<String> result = new HashSet<>();
        result.add(ref);
        result.addAll(disPushOwners);
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putStringSet("dis_push_owners", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void addEnPushOwner(String ref) {
        Set<String> enPushOwners = getEnPushOwners();
        Set<String> result = new HashSet<>();
        result.add(ref);
        result.addAll(enPushOwners);
        this.prefs.edit().putStringSet("en_push_owners", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void addIntroFile(String ref) {
        Set<String> introFiles = getIntroFiles();
        Set<String> result = new HashSet<>();
        result.add(ref);
        result.addAll(introFiles);
        this.prefs.edit().putStringSet("intro_files_set", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void addIntroHealthFile(String ref) {
        Set<String> introHealthFiles = this.prefs.getStringSet("intro_health_files_set", new HashSet<>());
        Set<String> result = new HashSet<>();
        result.add(ref);
        result.addAll(introHealthFiles);
        this.prefs.edit().putStringSet("intro_health_files_set", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void addNotification(String ref) {
        Set<String> notifications = getNotificationsSet();
        Set<String> result = new HashSet<>();
        result.add(ref);
        result.addAll(notifications);
        this.prefs.edit().putStringSet("notifications_set", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void addStayNeedToSend(String id) {
        Set<String> staysNeedToSend = this.prefs.getStringSet("stays_need_to_send", new HashSet<>());
        Set<String> result = new HashSet<>();
        result.add(id);
        result.addAll(staysNeedToSend);
        this.prefs.edit().putStringSet("stays_need_to_send", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void removeDisPushOwner(String ref) {
        Set<String> result = getDisPushOwners();
        // Copies before removing for the same reason as the add methods. Removing an id that is
        // absent rewrites the unchanged set.
        Set<String> disPushOwners = new HashSet<>(result);
        disPushOwners.remove(ref);
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putStringSet("dis_push_owners", disPushOwners).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void removeEnPushOwner(String ref) {
        Set<String> enPushOwners = getEnPushOwners();
        Set<String> result = new HashSet<>(enPushOwners);
        result.remove(ref);
        this.prefs.edit().putStringSet("en_push_owners", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void removeMustBePushOwner(String ref) {
        Set<String> mustBePushOwners = getMustBePushOwners();
        Set<String> result = new HashSet<>(mustBePushOwners);
        result.remove(ref);
        this.prefs.edit().putStringSet("must_be_push_owners", result).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final synchronized void putJsonMap(Map<String, String> map, String str) {
        try {
            // JSONObject builds from the map's entries, so any key or value type the map holds is
            // serialised into the string.
            String jsonString = new JSONObject(map).toString();
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.remove(str).commit();
            edit.putString(str, jsonString);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setChatPrivateKey(String str) {
        this.prefs.edit().putString("chat_my_private_key", str).commit();
    }

    @SuppressLint({"ApplySharedPref"})
    public final void setHotelsWithActiveChatExist(int count) {
        this.prefs.edit().putInt("hotels_with_active_chat_exist", count).commit();
    }

    public final void setFirstRun(boolean flag) {
        this.prefs.edit().putBoolean("is_first_run", flag).commit();
    }

    public final void markNetworkPopupShown() {
        this.prefs.edit().putBoolean("is_network_popup_shown", true).commit();
    }

    // Other names for the values above, as other classes ask for them.

    public final Map<String, String> getStringMap(String key) {
        return getJsonMap(key);
    }

    public final void putStringMap(Map<String, String> map, String key) {
        putJsonMap(map, key);
    }

    public final Map<String, String> getMap(String key) {
        return getJsonMap(key);
    }

    public final void putMap(Map<String, String> map, String key) {
        putJsonMap(map, key);
    }

    /**
     * Same as getStringPreference: null for a missing key.
     */
    public final String getString(String key) {
        return getStringPreference(key);
    }

    public final void putString(String key, String value) {
        setString(key, value);
    }

    /** the partner is the hotel */
    public final String getPartnerId() {
        // Reads the hotelId key, so the partner id and the hotel id are always the same value.
        return getHotelId();
    }

    public final String getCityId() {
        return getHotelCityId();
    }

    /**
     * getContentLanguage and getUiLanguage both return getCurrentLanguage, so there is one setting
     * for both.
     */
    public final String getContentLanguage() {
        return getCurrentLanguage();
    }

    public final String getUiLanguage() {
        return getCurrentLanguage();
    }

    public final String getDestinationName() {
        return getRealDestinationName();
    }

    public final Set<String> getRegisteredUserIds() {
        return getRegisteredUsersIds();
    }

    /**
     * Returns only the must_be_push_owners set, not the en_ or dis_ push owner sets.
     */
    public final Set<String> getPushOwners() {
        return getMustBePushOwners();
    }

    public final String getHotelBackground() {
        return getHotelImage();
    }

    public final String getCityBackground() {
        return getDestinationImage();
    }

    /** a hotel (partner) is chosen */
    public final boolean isHotelMode() {
        return hasHotel();
    }

    public final void clearDestinationId() {
        removeDestinationId();
    }

    /** the user's login names the user's question tables and answers */
    public final String getUsername() {
        // Read from HotelInfoPreferences' login, not from these preferences.
        return com.cyrotia.audioguide.data.hotels.HotelInfoPreferences.getLogin();
    }

    /** the app's id at the destinations service: its package name */
    public final String getAppId() {
        // Comes from the application context, not from stored preferences, so it cannot be changed
        // through this class.
        return AGApplication.appContext.getPackageName();
    }

    public final String getDownloadOption() {
        // When no option has been saved, returns JsonRequestHelper.DOWNLOAD_ALL.
        return this.prefs.getString("download_option", com.cyrotia.audioguide.json.JsonRequestHelper.DOWNLOAD_ALL);
    }

    /**
     * 0 means no pause time has been recorded. This class has no setter for last_pause_time.
     */
    public final long getLastPauseTime() {
        return this.prefs.getLong("last_pause_time", 0L);
    }

    public final void setLastOpenedScreen(String screen) {
        this.prefs.edit().putString("last_opened_screen", screen).commit();
    }
}
