/*
 * A static store for the signed-in user's token, id and profile strings, backed by one private
 * SharedPreferences file that is fetched afresh on every call. Each public get/store pair maps to
 * one key through the private get and store helpers, and no instance is ever made. Because store
 * writes null as "", a stored null and a key never written read back identically.
 */
package com.cyrotia.audioguide.data.hotels;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotia.audioguide.AGApplication;

/**
 * The signed-in user's session and profile, kept in a SharedPreferences file of its own. Unset
 * values read as "".
 */
public final class HotelInfoPreferences {
    /**
     * Values already saved on a device are looked up by this file name and by the keys below, so
     * renaming any of them makes earlier values read as "".
     */
    private static final String PREFS_NAME = "hotel_info_preferences";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_SN_USER = "sn_user";

    private HotelInfoPreferences() {
    }

    private static SharedPreferences prefs() {
        // AGApplication.instance must already be set when any method here runs; the application
        // context is used, so no activity is held.
        return AGApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return prefs().getString(key, "");
    }

    private static void store(String key, String value) {
        // commit writes to disk before returning, so the calling thread waits for the file write;
        // null is turned into "" so a read never returns null.
        prefs().edit().putString(key, value != null ? value : "").commit();
    }

    public static String getToken() {
        return get(KEY_TOKEN);
    }

    public static void storeToken(String token) {
        store(KEY_TOKEN, token);
    }

    public static String getUserId() {
        return get(KEY_USER_ID);
    }

    public static void storeUserId(String userId) {
        store(KEY_USER_ID, userId);
    }

    public static String getLogin() {
        return get(KEY_LOGIN);
    }

    public static void storeLogin(String login) {
        store(KEY_LOGIN, login);
    }

    public static String getFirstName() {
        return get(KEY_FIRST_NAME);
    }

    public static void storeFirstName(String firstName) {
        store(KEY_FIRST_NAME, firstName);
    }

    public static String getLastName() {
        return get(KEY_LAST_NAME);
    }

    public static void storeLastName(String lastName) {
        store(KEY_LAST_NAME, lastName);
    }

    public static String getCompanyName() {
        return get(KEY_COMPANY_NAME);
    }

    public static void storeCompanyName(String companyName) {
        store(KEY_COMPANY_NAME, companyName);
    }

    public static String getProfileName() {
        return get(KEY_PROFILE_NAME);
    }

    public static void storeProfileName(String profileName) {
        store(KEY_PROFILE_NAME, profileName);
    }

    public static String getSnUser() {
        return get(KEY_SN_USER);
    }

    public static void storeSnUser(String snUser) {
        store(KEY_SN_USER, snUser);
    }
}
