/*
 * Keeps the sender's settings (target URL, send interval in seconds and location label) in one
 * private SharedPreferences file. Every accessor opens that file by name, so all of them share it.
 * Setters use apply, which updates the in-memory copy for later getters before the write reaches
 * disk.
 */
package com.example.pressuresender

import android.content.Context

/**
 * Holds no fields, so each call needs a Context to reach the preferences file.
 */
object PrefsManager {

    private const val PREFS_NAME = "pressure_sender_prefs"

    private const val KEY_URL = "target_url"
    private const val KEY_INTERVAL = "send_interval_sec"
    private const val KEY_LOCATION = "location_label"

    /**
     * Returns the empty string when no URL has been saved. The elvis operator also covers a null
     * result.
     */
    fun getUrl(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_URL, "") ?: ""
    }

    fun setUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, url)
            .apply()
    }

    /**
     * Returns 60 seconds when no interval has been saved.
     */
    fun getInterval(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_INTERVAL, 60L)
    }

    /**
     * The value is stored as given, with no range check, so zero or negative seconds are accepted.
     */
    fun setInterval(context: Context, seconds: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_INTERVAL, seconds)
            .apply()
    }

    /**
     * Like getUrl, this returns the empty string when nothing is stored.
     */
    fun getLocation(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOCATION, "") ?: ""
    }

    fun setLocation(context: Context, location: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOCATION, location)
            .apply()
    }
}
