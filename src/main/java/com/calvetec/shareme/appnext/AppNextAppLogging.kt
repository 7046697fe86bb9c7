package com.calvetec.shareme.appnext

import android.content.Context
import android.content.pm.PackageManager
import com.appnext.core.AppnextAdNetwork
import com.calvetec.shareme.util.AppUtils
import java.util.UUID

/*
 * Apps the ad network recommends: fetched when a transfer screen opens (those not installed here
 * are kept), and when such an app's apk goes across in a transfer it is reported to the network
 * under a mark, with this install's ad id.
 */
val MARK_IMPRESSION = "impression"
val MARK_SENT = "sent"

var adId = ""
    private set

private var appNextApps = listOf<String>()

fun fetchAppNextApps(context: Context) {
    val preferences = AppUtils.getDefaultPreferences(context)
    adId = preferences.getString("adId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("adId", it).apply() }
    appNextApps = AppnextAdNetwork.getApps().map { it.adPackage }.filter { !isInstalled(context, it) }
}

fun checkForExistingApps(context: Context, packageNames: ArrayList<String>, mark: String) {
    for (packageName in packageNames) {
        if (packageName in appNextApps && !isInstalled(context, packageName)) {
            AppnextAdNetwork.report(mark, packageName, adId)
        }
    }
}

private fun isInstalled(context: Context, packageName: String) = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
