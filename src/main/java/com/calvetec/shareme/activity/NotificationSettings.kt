/*
 * The screen shows one of two panels depending on the launch intent: notification settings, or a
 * call panel. In the notification panel, one button turns on or off an ongoing notification with
 * send, receive, folder and videos shortcuts, and keeps that state in the default preferences. Two
 * switches store file and WhatsApp watching flags in a separate preferences file and start or stop
 * a file observer service that both switches share. Send and receive taps, from the screen or the
 * notification, go through the same routing: with Wi-Fi on and location usable, the "flowType"
 * preference picks the transfer screen, otherwise PreparationsActivity opens.
 */
package com.calvetec.shareme.activity

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.calvetec.shareme.R
import com.calvetec.shareme.util.AppUtils
import com.calvetec.utils.fileexplorerutil.activity.MediaActivity
import com.calvetec.utils.fileexplorerutil.activity.MoreActivity
import com.calvetec.utils.fileexplorerutil.utils.SpUtil
import com.calvetec.utils.fileexplorerutil.utils.startFileObserverService
import com.calvetec.utils.fileexplorerutil.utils.startFileObserverServiceForWhatsapp
import com.calvetec.utils.fileexplorerutil.utils.stopFileObserverService
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Random

class NotificationSettings : BasicActivity() {
    val TAG = "NotificationSettings"
    var enableText: TextView? = null
    var enableButton: TextView? = null
    var callEnableButton: TextView? = null
    private val PERMISSION_REQUEST_CODE = 213

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        findViewById<AppCompatImageView>(R.id.back_btn).setOnClickListener {
            onBackPressed()
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // This file holds only the two observer switch flags; notification state and "flowType"
        // live in the default preferences from AppUtils.
        var prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        val scrollView: View = findViewById(R.id.scrollViewNotifications)
        val callLayout: View = findViewById(R.id.callLayout)
        // Only the presence of the "spam" extra matters, not its value; it shows the call layout
        // and hides the notification scroll view.
        if(intent.hasExtra("spam")){
            toolbarTitle.text = getString(R.string.spam_detection)
            scrollView.visibility = View.GONE
            callLayout.visibility = View.VISIBLE
        } else {
            toolbarTitle.text = getString(R.string.notifications)
            scrollView.visibility = View.VISIBLE
            callLayout.visibility = View.GONE
        }
        enableText = findViewById(R.id.enableText)
        enableButton = findViewById(R.id.enableButton)
        callEnableButton = findViewById(R.id.callEnableButton)
        val sendLayout: View = findViewById(R.id.notification_send_layout)
        val receiveLayout: View = findViewById(R.id.notification_receive_layout)
        val folderLayout: View = findViewById(R.id.notification_folder_layout)
        val videosLayout: View = findViewById(R.id.notification_videos_layout)
        val defaultPreferences = AppUtils.getDefaultPreferences(this)
        // The labels are restored from the stored flag, which defaults to false, so a first launch
        // shows "enable".
        if (defaultPreferences.getBoolean("notificationEnabled", false)) {
            enableButton?.text = getString(R.string.disable)
            enableText?.text = getString(R.string.disable)
        } else {
            enableButton?.text = getString(R.string.enable)
            enableText?.text = getString(R.string.enable)
        }
        // Only the label is set from "callDoradoEnabled"; this screen never writes that flag.
        if (defaultPreferences.getBoolean("callDoradoEnabled", false)) {
            callEnableButton?.text = getString(R.string.disable)
        } else {
            callEnableButton?.text = getString(R.string.enable)
        }
        enableButton?.setOnClickListener {
            // The branch is chosen from the label text, not from preferences, so the labels set
            // above must stay in step with "notificationEnabled" for a tap to toggle correctly.
            if (enableText?.text!!.contains(getString(R.string.enable))) {
                setUpNotification(true)
                enableButton?.text = getString(R.string.disable)
                enableText?.text = getString(R.string.disable)
                val params = Bundle()
                params.putString("featureName", "sticky notification")
                firebaseAnalytics.logEvent("featureEnabled", params)
            } else {
                setUpNotification(false)
                enableButton?.text = getString(R.string.enable)
                enableText?.text = getString(R.string.enable)

            }
        }
        sendLayout.setOnClickListener {
            // Both conditions must hold; for example, Wi-Fi on but location permission denied
            // still leads to PreparationsActivity.
            if(isWifiEnabled() && isLocationEnabled()){
                // A missing "flowType" counts as "old"; in the old flow a sender goes to
                // SelectFilesActivity first.
                if (AppUtils.getDefaultPreferences(this).getString("flowType",
                        "old") == "old"
                ) {
                    val intent = Intent(this, SelectFilesActivity::class.java)
                    intent.putExtra("isSender", true)
                    startActivity(intent)
                }
                else {
                    val intent = Intent(this, WifiConnectionActivity::class.java)
                    intent.putExtra("isSender", true)
                    startActivity(intent)
                }
            }
            else{
                val intent = Intent(this, PreparationsActivity::class.java)
                intent.putExtra("isSender", true)
                startActivity(intent)
            }
        }
        receiveLayout.setOnClickListener {
            if(isWifiEnabled() && isLocationEnabled()){
                if (AppUtils.getDefaultPreferences(this).getString("flowType",
                        "old") == "old"
                ) {
                    // In the old flow the receiver goes straight to WifiConnectionActivityOld,
                    // unlike the sender, who picks files first.
                    val i = Intent(this, WifiConnectionActivityOld::class.java)
                    i.putExtra("isSender", false)
                    startActivity(i)
                }
                else {
                    val i = Intent(this, WifiConnectionActivity::class.java)
                    i.putExtra("isSender", false)
                    startActivity(i)
                }
            }
            else{
                val intent = Intent(this, PreparationsActivity::class.java)
                intent.putExtra("isSender", false)
                startActivity(intent)
            }
        }
        folderLayout.setOnClickListener {
            startActivity(Intent(this, MoreActivity::class.java))
        }
        videosLayout.setOnClickListener {
            val intent = Intent(this, MediaActivity::class.java)
            intent.putExtra("type", 1)
            startActivityForResult(intent, 256)
        }
        // Both flags default to true when nothing is stored. The checked states are restored
        // before the listeners are attached, so this restore does not start or stop the service.
        findViewById<SwitchCompat>(R.id.switchFiles).isChecked = prefs.getBoolean("isFileNotificationOn", true)
        findViewById<SwitchCompat>(R.id.switchWhatsApp).isChecked = prefs.getBoolean("isWhatsAppNotificationOn", true)
        findViewById<SwitchCompat>(R.id.switchFiles).setOnCheckedChangeListener { compoundButton, isFilesOn ->
            if (isFilesOn) {
                prefs.edit().putBoolean("isFileNotificationOn", true).apply()
                startFileObserverService(this)
            } else {
                prefs.edit().putBoolean("isFileNotificationOn", false).apply()
                // The same observer service serves both switches. It is stopped here only when the
                // WhatsApp switch is also off.
                if(findViewById<SwitchCompat>(R.id.switchWhatsApp).isChecked.not()){
                    stopFileObserverService(this)
                }
            }
        }
        // Turning this switch off stops the shared service only if the files switch is also off,
        // the mirror of the rule above.
        findViewById<SwitchCompat>(R.id.switchWhatsApp).setOnCheckedChangeListener { compoundButton, isWhatsAppOn ->
            if (isWhatsAppOn) {
                // The SpUtil instance, when one is returned, is initialised with this activity
                // before the WhatsApp observer starts; a null instance skips the call.
                SpUtil.getSpUtilInstance()?.init(this)
                prefs.edit().putBoolean("isWhatsAppNotificationOn", true).apply()
                startFileObserverServiceForWhatsapp(this)
            } else {
                prefs.edit().putBoolean("isWhatsAppNotificationOn", false).apply()
                if(findViewById<SwitchCompat>(R.id.switchFiles).isChecked.not()){
                    stopFileObserverService(this)
                }
            }
        }
    }

    /**
     * Reads the radio state through the application context; this says nothing about whether a
     * network is connected.
     */
    fun isWifiEnabled(): Boolean {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wm.isWifiEnabled
    }

    /**
     * True only when location services are on and both coarse and fine location are granted. No
     * permission is requested here, so a missing grant routes the user to PreparationsActivity
     * instead.
     */
    fun isLocationEnabled(): Boolean {
        val locationManager: LocationManager =
            applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager) && ContextCompat.checkSelfPermission(
            this@NotificationSettings,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this@NotificationSettings,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The flag is saved before the notification is built or cancelled, so preferences reflect the
     * request even if posting the notification fails.
     */
    private fun setUpNotification(enable: Boolean) {
        var defaultPreferences =
            AppUtils.getDefaultPreferences(this)
        defaultPreferences.edit().putBoolean("notificationEnabled", enable).apply()
        val manager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (enable) {
            //Intent to send activity
            val sendIntent: Intent
            // The destination is fixed when the notification is built. If Wi-Fi, location or
            // "flowType" change later, the button keeps its old target until the notification is
            // built again.
            if(isWifiEnabled() && isLocationEnabled()){
                if (AppUtils.getDefaultPreferences(this).getString("flowType",
                        "old") == "old"
                ) {
                    sendIntent = Intent(this, SelectFilesActivity::class.java)
                }
                else {
                    sendIntent = Intent(this, WifiConnectionActivity::class.java)
                }
            }
            else{
                sendIntent = Intent(this, PreparationsActivity::class.java)
            }
            // SINGLE_TOP reuses an instance of the target that is already at the top of the task
            // instead of stacking a new one.
            sendIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            sendIntent.putExtra("isSender", true)
            // Each shortcut has its own request code (581 to 584), so the PendingIntents stay
            // apart. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
            // same code.
            val sendPendingIntent = PendingIntent.getActivity(this, 581, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            //Intent for receive activity
            val receiveIntent: Intent
            if(isWifiEnabled() && isLocationEnabled()){
                if (AppUtils.getDefaultPreferences(this).getString("flowType",
                        "old") == "old"
                ) {
                    receiveIntent = Intent(this, WifiConnectionActivityOld::class.java)
                }
                else {
                    receiveIntent = Intent(this, WifiConnectionActivity::class.java)
                }
            }
            else{
                receiveIntent = Intent(this, PreparationsActivity::class.java)
            }
            receiveIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            receiveIntent.putExtra("isSender", false)
            val receivePendingIntent = PendingIntent.getActivity(this, 582, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            //Intent for activity to be opened when notification click is triggered
            val clickIntent = Intent(this, MainActivity::class.java)
            // Tapping the body of the notification opens MainActivity. It uses request code 0 and
            // no launch flags.
            val pendingClickIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val expandedIntent = Intent(this, MoreActivity::class.java)
            expandedIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val expandedClickIntent =
                PendingIntent.getActivity(this, 583, expandedIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val videosIntent = Intent(this, MediaActivity::class.java)
            videosIntent.putExtra("type", 1)
            videosIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The "options" extra is added only on this notification route; the on-screen videos
            // tap passes only "type".
            videosIntent.putExtra("options", 2)
            val videosClickIntent =
                PendingIntent.getActivity(this, 584, videosIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val remoteViewsBig = RemoteViews(this.packageName, R.layout.sticky_notification_remote_view)

            // Text colours are picked from the night mode at build time, so they do not follow a
            // later theme switch until the notification is built again.
            if(isDarkTheme()){
                remoteViewsBig.setTextColor(R.id.appName, Color.WHITE)
                remoteViewsBig.setTextColor(R.id.sendName, Color.WHITE)
                remoteViewsBig.setTextColor(R.id.recName, Color.WHITE)
                remoteViewsBig.setTextColor(R.id.folderName, Color.WHITE)
                remoteViewsBig.setTextColor(R.id.videosName, Color.WHITE)
            } else {
                remoteViewsBig.setTextColor(R.id.appName, Color.BLACK)
                remoteViewsBig.setTextColor(R.id.sendName, Color.BLACK)
                remoteViewsBig.setTextColor(R.id.recName, Color.BLACK)
                remoteViewsBig.setTextColor(R.id.folderName, Color.BLACK)
                remoteViewsBig.setTextColor(R.id.videosName, Color.BLACK)
            }

            remoteViewsBig.setOnClickPendingIntent(R.id.sendLayoutButton, sendPendingIntent)
            remoteViewsBig.setOnClickPendingIntent(R.id.receiveLayoutButton, receivePendingIntent)
            remoteViewsBig.setOnClickPendingIntent(R.id.folderLayoutButton, expandedClickIntent)
            remoteViewsBig.setOnClickPendingIntent(R.id.videosLayoutButton, videosClickIntent)
            // nextInt(101) returns 0 to 100, so this gives 1 to 101, and the posted ID below is 2
            // to 102. Each enable can post under a different ID, so repeated enables may leave
            // several copies; disabling clears them all with cancelAll.
            val notificationId = Random().nextInt(101) + 1

            //Generating the sticky notification
            val builder =
                NotificationCompat.Builder(this, "main").setContent(remoteViewsBig)
                    .setCustomContentView(remoteViewsBig).setCustomBigContentView(remoteViewsBig)
                    .setSmallIcon(R.drawable.applogo).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingClickIntent).setOngoing(true)
            // One RemoteViews object serves as the plain, custom and expanded content, and
            // setOngoing keeps the notification from being swiped away. From Android O a "main"
            // channel must exist before posting, and creating it again with the same ID does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val notificationChannel = NotificationChannel("main", "Easy Access", importance)
                manager.createNotificationChannel(notificationChannel)
                manager.notify(notificationId + 1, builder.build())
            } else manager.notify(notificationId + 1, builder.build())
        } else {
            // cancelAll removes every notification this app has posted, not only the ongoing one,
            // because its random ID is not stored.
            manager.cancelAll()
        }
    }

    /**
     * Masking uiMode keeps only the night bits. Both "not night" and "undefined" count as light,
     * so only an explicit night mode returns true.
     */
    fun isDarkTheme(): Boolean {
        val currentNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }
}
