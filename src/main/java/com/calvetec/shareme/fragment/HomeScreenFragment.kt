/*
 * Opens the send or receive flow from the two home buttons. When the device is not ready, both go
 * to the preparation screen, which receives the same isSender flag. When it is ready, sending
 * opens file selection, and receiving is handed to the application object, which chooses the
 * receiver screen by a stored flow name.
 */
package com.calvetec.shareme.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import com.calvetec.shareme.R
import com.calvetec.shareme.activity.PreparationsActivity
import com.calvetec.shareme.activity.SelectFilesActivity
import com.calvetec.shareme.base.App
import com.calvetec.shareme.util.AppUtils

/**
 * First home page. Send picks the files first; receive opens the connection screen of the
 * "flowType" preference. Without Wi-Fi, location or its permissions both go through
 * PreparationsActivity.
 */
class HomeScreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home_screen, container, false)
        view.findViewById<View>(R.id.homeSend).setOnClickListener { start(true) }
        view.findViewById<View>(R.id.homeReceive).setOnClickListener { start(false) }
        return view
    }

    private fun start(isSender: Boolean) {
        val context = requireContext()
        // Not ready sends both roles to the preparations screen, which is told which role was
        // picked.
        if (!ready(context)) {
            startActivity(Intent(context, PreparationsActivity::class.java).putExtra("isSender", isSender))
        } else if (isSender) {
            startActivity(Intent(context, SelectFilesActivity::class.java).putExtra("isSender", true))
        } else {
            // "old" is used when no flow type has been stored.
            App.getInstance().chooseReceiverActivity(AppUtils.getDefaultPreferences(context).getString("flowType", "old")!!, context)
        }
    }

    /**
     * All three must hold: Wi-Fi on, location on, and both fine and coarse location granted. For
     * example, Wi-Fi on with only coarse location granted gives false.
     */
    private fun ready(context: Context): Boolean {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return wifi.isWifiEnabled && LocationManagerCompat.isLocationEnabled(location) &&
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
