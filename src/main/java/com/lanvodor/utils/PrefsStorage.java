package com.lanvodor.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvodor.App;

/**
 * The values the web screen sends to the page, kept in the app's shared preferences.
 */
public class PrefsStorage {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getLat() {
        return prefs().getString("lat", "");
    }

    public static void setLat(String lat) {
        put("lat", lat);
    }

    public static String getLon() {
        return prefs().getString("lon", "");
    }

    public static void setLon(String lon) {
        put("lon", lon);
    }

    public static String getToken() {
        return prefs().getString("token", null);
    }

    public static void setToken(String token) {
        put("token", token);
    }

    /** The path to open instead of the start page, once; "" when there is none. */
    public static String getForward() {
        return prefs().getString("forward", "");
    }

    public static void setForward(String forward) {
        put("forward", forward);
    }

    public static String getDeeplink() {
        return prefs().getString("deeplink", null);
    }

    public static void setDeeplink(String deeplink) {
        put("deeplink", deeplink);
    }

    /** Whether the camera may be used; null until it was first asked. */
    public static Boolean getCameraState() {
        return prefs().contains("camera") ? prefs().getBoolean("camera", false) : null;
    }

    public static void setCameraState(boolean state) {
        prefs().edit().putBoolean("camera", state).apply();
    }
}
