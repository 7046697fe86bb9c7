package com.calvetec.utils.fileexplorerutil.utils

import android.content.Context
import android.content.SharedPreferences

/** Preferences of the file explorer (e.g. the file counts the observers keep). */
class SpUtil private constructor() {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("file_explorer_util", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, default: Int): Int = prefs!!.getInt(key, default)
    fun putInt(key: String, value: Int) = prefs!!.edit().putInt(key, value).apply()
    fun getLong(key: String, default: Long): Long = prefs!!.getLong(key, default)
    fun putLong(key: String, value: Long) = prefs!!.edit().putLong(key, value).apply()

    companion object {
        private val spUtil = SpUtil()
        fun getSpUtilInstance(): SpUtil? = spUtil
    }
}
