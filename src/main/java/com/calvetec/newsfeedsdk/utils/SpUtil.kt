/*
 * Wraps the "news_feed_sdk" SharedPreferences for the whole process and adds a location check that
 * signals the feed. The single instance lives in the companion. init must run before any getter or
 * putter, because each one dereferences prefs with !! and throws until then. getGEOPoints reads
 * the passive provider's last location and rounds it to two decimals. Only when that string
 * differs from the stored one does it save it and call the registered PersonalizeCallListener.
 */
package com.calvetec.newsfeedsdk.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import com.calvetec.newsfeedsdk.callbacks.PersonalizeCallListener
import java.util.Locale

class SpUtil private constructor() {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Uses the application context, so the stored preferences reference does not hold on to an
        // Activity.
        prefs = context.applicationContext.getSharedPreferences("news_feed_sdk", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, default: Int): Int = prefs!!.getInt(key, default)
    fun getBoolean(key: String): Boolean = prefs!!.getBoolean(key, false)
    fun getString(key: String): String? = prefs!!.getString(key, null)
    /**
     * apply writes to disk asynchronously, but a read right after it already sees the new value in
     * memory.
     */
    fun putInt(key: String, value: Int) = prefs!!.edit().putInt(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = prefs!!.edit().putBoolean(key, value).apply()
    fun putString(key: String, value: String) = prefs!!.edit().putString(key, value).apply()

    companion object {
        const val GEO_POINTS = "GEO_POINTS"
        private val spUtil = SpUtil()

        @JvmField
        var personalizeCallListener: PersonalizeCallListener? = null

        // Never null; it returns the eagerly created instance.
        fun getSpUtilInstance(): SpUtil? = spUtil

        fun setPersonalizeCallListener(listener: PersonalizeCallListener) {
            personalizeCallListener = listener
        }

        /** Reads the last known location; when it moved, stores it and has the feed reload. */
        fun getGEOPoints(context: Context) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A missing location permission or the lack of a last fix ends the call, with nothing
            // stored or signalled.
            val location = try {
                manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            } catch (e: SecurityException) {
                null
            } ?: return
            // Example: 12.3456, 77.9876 becomes "12.35,77.99". Locale.US keeps the dot as decimal
            // separator, so the stored string does not depend on the device locale, and moves
            // smaller than the rounding step do not count as a change.
            val points = String.format(Locale.US, "%.2f,%.2f", location.latitude, location.longitude)
            // On the first fix the stored value is null, so the strings differ and the listener
            // fires.
            if (points != spUtil.getString(GEO_POINTS)) {
                spUtil.putString(GEO_POINTS, points)
                personalizeCallListener?.onGEOPointsUpdate()
            }
        }
    }
}
