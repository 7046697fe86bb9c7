package com.calvetec.shareme.util

import android.content.Context

/**
 * The app's settings under their keys, in the default preferences.
 */
class Prefs(context: Context) {
    private val preferences = AppUtils.getDefaultPreferences(context)

    fun getString(key: String): String = preferences.getString(key, "")!!

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun getLong(key: String): Long = preferences.getLong(key, 0)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun setString(key: String, value: String) = putString(key, value)

    fun setLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
}
