/*
 * Checks three conditions on every resume and after each permission answer: both location
 * permissions granted, Wi-Fi enabled and location services on. Each unmet condition shows its
 * button, which requests the permissions, turns Wi-Fi on or opens location settings. Before Q the
 * app turns Wi-Fi on directly; from Q on it uses the settings panel. When all three hold, refresh
 * opens the next screen with "isSender" and "sharables" passed on and then finishes, so this
 * screen is not left behind.
 */
package com.calvetec.shareme.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.calvetec.shareme.R
import com.calvetec.shareme.util.AppUtils

/**
 * Asks for what the transfer needs (location permission, Wi-Fi, location services) and, once all
 * are there, opens the connection screen of the chosen flow type ("flowType": new, hotspot, old).
 * A sender with no files chosen yet goes to SelectFilesActivity first, except in the "new" flow.
 */
class PreparationsActivity : BasicActivity() {
    /**
     * Both must be granted; refresh checks each of them with all.
     */
    private val permissions =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preparations)
        findViewById<Button>(R.id.btnPermission).setOnClickListener {
            // The answer arrives in onRequestPermissionsResult, which rechecks whatever the code
            // or result.
            ActivityCompat.requestPermissions(this, permissions, 11)
        }
        findViewById<Button>(R.id.btnWifi).setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                wifiManager().isWifiEnabled = true
                refresh()
            } else startActivity(Intent(Settings.Panel.ACTION_WIFI))
        }
        findViewById<Button>(R.id.btnLocation).setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    private fun wifiManager() = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun refresh() {
        val granted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        val wifi = wifiManager().isWifiEnabled
        val location = LocationManagerCompat.isLocationEnabled(
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        )
        show(R.id.btnPermission, !granted)
        show(R.id.btnWifi, !wifi)
        show(R.id.btnLocation, !location)
        // Example: with permissions granted and location on but Wi-Fi off, only the Wi-Fi button
        // shows and the screen stays.
        if (granted && wifi && location) {
            startActivity(nextScreen())
            finish()
        }
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun nextScreen(): Intent {
        val isSender = intent.getBooleanExtra("isSender", false)
        val sharables = intent.getBooleanExtra("sharables", false)
        // A missing preference counts as "old".
        val flowType = AppUtils.getDefaultPreferences(this).getString("flowType", "old")
        // The order decides. The "new" flow wins even for a sender with nothing picked; otherwise
        // such a sender picks files first. Only after that do "hotspot" and the default "old"
        // choose the screen. Example: a sender with sharables false in the "hotspot" flow goes to
        // SelectFilesActivity, which comes back here with sharables true and then reaches
        // HotspotConnectionActivity.
        val screen: Class<*> = when {
            flowType == "new" -> WifiConnectionActivity::class.java
            isSender && !sharables -> SelectFilesActivity::class.java
            flowType == "hotspot" -> HotspotConnectionActivity::class.java
            else -> WifiConnectionActivityOld::class.java
        }
        return Intent(this, screen).putExtra("isSender", isSender).putExtra("sharables", sharables)
    }
}
