/*
 * Shows a profile header with the stored user name and avatar, a grid of per-category file counts,
 * a settings list, and shortcut tiles that start sending, receiving, folder browsing or video
 * browsing. onCreate prepares the content resolver and an empty options adapter, and registers a
 * callback that patches the document and archive counts once they arrive; onResume then fills the
 * grid from getOptions, whose helpers query MediaStore, the file system and stored counts. The
 * send and receive tiles check Wi-Fi, location and, for a hotspot receiver, Bluetooth. If the
 * checks pass, the stored flowType picks the connection or file-selection screen; otherwise a
 * preparations screen opens. A stored notificationEnabled flag, the enable button's label and the
 * visibility of notificationLayout and view3 are kept in step, and setUpNotification posts or
 * cancels a sticky notification offering the same four shortcuts.
 */
package com.calvetec.shareme.fragment

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvetec.newsfeedsdk.utils.SpUtil
import com.calvetec.shareme.R
import com.calvetec.shareme.activity.HotspotConnectionActivity
import com.calvetec.shareme.activity.MainActivity
import com.calvetec.shareme.activity.OnBoardingActivity
import com.calvetec.shareme.activity.PreparationsActivity
import com.calvetec.shareme.activity.SelectFilesActivity
import com.calvetec.shareme.activity.WifiConnectionActivity
import com.calvetec.shareme.activity.WifiConnectionActivityOld
import com.calvetec.shareme.adapter.MeListAdapter
import com.calvetec.shareme.adapter.OptionsListAdapter
import com.calvetec.shareme.listeners.GetFileTypesListener
import com.calvetec.shareme.model.Shareable
import com.calvetec.shareme.`object`.MeListObject
import com.calvetec.shareme.`object`.OptionsObject
import com.calvetec.shareme.util.AppUtils
import com.calvetec.shareme.util.ExpandableGridView
import com.calvetec.shareme.util.Prefs
import com.calvetec.shareme.util.SharableFiles
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.activity.MediaActivity
import com.calvetec.utils.fileexplorerutil.activity.MoreActivity
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.util.ArrayList
import java.util.Random

/**
 * View fields are assigned in onCreateView and read again in onResume and in the enable button
 * listener; the fragment lifecycle runs onCreateView before onResume, so they are set by the time
 * those reads happen.
 */
class MeListFragment : Fragment() {
    /**
     * Set in onCreate and used by getVideos, getMusics and getImages; if one of them ran before
     * onCreate, the !! would throw, the exception would be caught, and that category would report
     * 0.
     */
    private var mResolver: ContentResolver? = null
    private val mAdapter = MeListAdapter()
    private var mRecyclerView: RecyclerView? = null
    /**
     * notificationLayout, view3 and enableButton are set by onCreateView, onResume and the enable
     * button listener from the same rule: when notificationEnabled is true the two views are
     * hidden and the button shows the disable label.
     */
    var notificationLayout: View? = null
    var view3: View? = null
    var enableButton: TextView? = null
    private var prefs: Prefs? = null
    var firebaseAnalytics: FirebaseAnalytics?=null
    var optionsListAdapter: OptionsListAdapter? = null
    /**
     * Becomes true only when the documents callback registered in onCreate fires; until then
     * getOptions passes -2 as the count for both documents and archives instead of reading
     * SharableFiles.
     */
    var fetchedFiles = false
    var TAG = "MeListFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(requireContext())
        mResolver = requireContext().contentResolver
        optionsListAdapter =
            OptionsListAdapter(requireContext(), ArrayList<OptionsObject>())
        // The indexes 5 and 6 passed to changeCount are the positions of the documents and
        // archives entries in the list getOptions builds. The count > 4 check skips the update
        // while the adapter has too few entries to hold those positions, such as the empty list it
        // is created with. An early documents result still reaches the grid, because fetchedFiles
        // makes the next getOptions read the real size.
        SharableFiles.getFileTypes("MeListFragment",object : GetFileTypesListener {
            override fun getDocuments(documentFiles: ArrayList<Shareable>) {
                fetchedFiles = true
                if (optionsListAdapter != null && optionsListAdapter!!.count >  4) {
                    optionsListAdapter?.changeCount(
                        documentFiles.size,5
                    )
                }
            }

            override fun getEbooks(ebookFiles: ArrayList<Shareable>) {
            }

            override fun getArchives(archiveFiles: ArrayList<Shareable>) {
                if (optionsListAdapter != null && optionsListAdapter!!.count >  4) {
                    optionsListAdapter?.changeCount(
                        archiveFiles.size,6
                    )
                }
            }

        })


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layout: View = inflater.inflate(R.layout.layout_me_group_list, container, false)
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        val deviceName: TextView = layout.findViewById(R.id.device)
        val avatarImageView: ImageView = layout.findViewById(R.id.ivSelectedAvatar)
        enableButton = layout.findViewById(R.id.enableButton)
        notificationLayout = layout.findViewById(R.id.notificationLayout)
        view3 = layout.findViewById(R.id.view3)
        val sendFiles: View = layout.findViewById(R.id.notification_send_layout)
        val receiveFiles: View = layout.findViewById(R.id.notification_receive_layout)
        val folderLayout: View = layout.findViewById(R.id.notification_folder_layout)
        val videosLayout: View = layout.findViewById(R.id.notification_videos_layout)
        val gridView: ExpandableGridView = layout.findViewById(R.id.grid_options)
        // The stored flag sets the initial state, but the enable button listener later decides
        // from its own label, so the label set here must match the flag.
        val sharedPrefs = AppUtils.getDefaultPreferences(requireContext())
        Log.d(TAG, "onCreateView: "+sharedPrefs.getBoolean("notificationEnabled", false))
        if (sharedPrefs.getBoolean("notificationEnabled", false)){
            notificationLayout?.visibility= View.GONE
            view3?.visibility= View.GONE
            enableButton?.text = getString(R.string.disable)
        }
        else{
            notificationLayout?.visibility= View.VISIBLE
            view3?.visibility= View.VISIBLE
            enableButton?.text = getString(R.string.enable)
        }

        // The switch row and its divider are always hidden on this screen.
        val switchContainer: View = layout.findViewById(R.id.switchContainer)
        switchContainer.visibility = View.GONE

        val divider: View = layout.findViewById(R.id.view4)
        divider.visibility = View.GONE
        // Opens OnBoardingActivity; name and avatar are read from prefs again in onResume, so any
        // change to those keys shows when the fragment resumes.
        avatarImageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        OnBoardingActivity::class.java
                    )
                )
            }

        })
        // The grid starts with the adapter's empty list and is filled in onResume.
        gridView.adapter = optionsListAdapter
        gridView.isExpanded = true

        // The branch is chosen by the button label. The enable label stores true, posts the sticky
        // notification, hides the prompt views, switches the label and logs a featureEnabled
        // analytics event. Otherwise it stores false and cancels notifications. firebaseAnalytics
        // is assigned earlier in onCreateView, so the !! holds once a click can happen.
        enableButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (enableButton?.text.toString().contains(getString(R.string.enable))){
                    setUpNotification(true)
                    notificationLayout?.visibility= View.GONE
                    view3?.visibility= View.GONE
                    enableButton?.text = getString(R.string.disable)
                    val bundle = Bundle()
                    bundle.putString("featureName", "sticky notification")
                    firebaseAnalytics!!.logEvent("featureEnabled", bundle)
                }
                else{
                    setUpNotification(false)
                    notificationLayout?.visibility= View.VISIBLE
                    view3?.visibility= View.VISIBLE
                    enableButton?.text = getString(R.string.enable)
                }

            }
        })

        deviceName.text = prefs!!.getString("Key-User-Name")
        // The avatar key must hold a drawable resource id, since it goes straight to
        // setImageResource.
        avatarImageView.setImageResource(prefs!!.getInt("Key-User-Avatar"))
        mRecyclerView = layout.findViewById(R.id.me_recycler)
        mRecyclerView!!.layoutManager = LinearLayoutManager(requireContext())
        mRecyclerView!!.adapter = mAdapter
        mRecyclerView!!.isNestedScrollingEnabled = false
        addSettings()
        // flowType defaults to "old" when unset. Senders pass isHotspotFlow as false, so Bluetooth
        // is never required for them. If the checks pass, chooseSenderActivity picks the screen;
        // otherwise PreparationsActivity opens with isSender=true.
        sendFiles.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val sharedPrefs = AppUtils.getDefaultPreferences(requireContext())
                val flowType = sharedPrefs.getString("flowType", "old")
                if (checkPermissions(true,false)) {
                    chooseSenderActivity(flowType, requireContext())
                } else {
                    val intent = Intent(requireContext(), PreparationsActivity::class.java)
                    intent.putExtra("isSender", true)
                    startActivity(intent)
                }
            }

        })
        // Receivers pass whether the flow is "hotspot", which adds the Bluetooth check. For
        // example, a hotspot receiver with Wi-Fi and location on but Bluetooth off fails and is
        // sent to PreparationsActivity with isSender=false.
        receiveFiles.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val sharedPrefs = AppUtils.getDefaultPreferences(requireContext())
                val flowType = sharedPrefs.getString("flowType", "old")
                if (checkPermissions(false,flowType == "hotspot")) {
                    chooseReceiverActivity(flowType, requireContext())
                } else {
                    val intent = Intent(requireContext(), PreparationsActivity::class.java)
                    intent.putExtra("isSender", false)
                    startActivity(intent)

                }
            }

        })
        // Opens MoreActivity directly, with no permission checks.
        folderLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(requireContext(), MoreActivity::class.java)
                requireContext().startActivity(intent)
            }

        })
        // Starts MediaActivity with type 1 through the host activity, so this fragment must be
        // hosted by MainActivity; the result goes to that activity under request code 256, not to
        // this fragment.
        videosLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, MediaActivity::class.java)
                intent.putExtra("type", 1)
                (requireContext() as MainActivity).startActivityForResult(intent, 256)
            }

        })
        return layout
    }


    /**
     * Maps the stored flowType to an index: "new" is 1, "hotspot" is 2, and "old", null or any
     * other value is 0.
     */
    fun getPosition(flowType: String?): Int {
        return when (flowType) {
            "new" -> {
                1
            }
            "hotspot" -> {
                2
            }
            else -> {
                0
            }
        }
    }
    /**
     * Rebuilds the grid counts and refreshes the header and notification views on every resume.
     * Any exception, for example from a !! on a field that is still null, is printed and ends the
     * refresh at that step.
     */
    override fun onResume() {
        super.onResume()
        try {
            // getOptions runs its MediaStore queries and directory listings on the calling thread,
            // which here is the main thread.
            optionsListAdapter!!.addOptions(getOptions())
            val deviceName: TextView = requireView().findViewById(R.id.device)
            val avatarImageView: ImageView = requireView().findViewById(R.id.ivSelectedAvatar)
            deviceName.text = prefs!!.getString("Key-User-Name")
            avatarImageView.setImageResource(prefs!!.getInt("Key-User-Avatar"))
            val sharedPrefs = AppUtils.getDefaultPreferences(requireContext())
            Log.d(TAG, "onResume: ")
            if (sharedPrefs.getBoolean("notificationEnabled", false)){
                notificationLayout!!.visibility= View.GONE
                view3!!.visibility= View.GONE
                enableButton!!.text = getString(R.string.disable)
            }
            else{
                notificationLayout!!.visibility= View.VISIBLE
                view3!!.visibility= View.VISIBLE
                enableButton!!.text = getString(R.string.enable)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Builds eight grid entries in a fixed order: downloads 0, WhatsApp 1, videos 2, music 3,
     * images 4, documents 5, archives 6, more 7. The onCreate callbacks address documents and
     * archives by these indexes, so reordering this list means changing them too. The last entry
     * has icon 0 and count -1.
     */
    fun getOptions(): ArrayList<OptionsObject> {
        val items = ArrayList<OptionsObject>()
        items.add(getDownloads())
        items.add(getWhatsapp())
        items.add(getVideos())
        items.add(getMusics())
        items.add(getImages())
        items.add(
            OptionsObject(
                getString(R.string.me_documents),
                R.drawable.options_documents,
                if (fetchedFiles)
                    SharableFiles.getDocumentFiles().size
                else
                    -2
            )
        )
        items.add(
            OptionsObject(
                getString(R.string.me_archives),
                R.drawable.options_archive,
                if (fetchedFiles)
                    SharableFiles.getArchiveFiles().size
                else
                    -2
            )
        )
        items.add(
            OptionsObject(
                getString(R.string.me_more),
                0,
                -1
            )
        )
        return items
    }

    /**
     * Counts the direct entries of the Download folder on shared storage, files and subfolders
     * alike, without recursing. A missing folder, a null listing or any exception gives 0.
     */
    fun getDownloads(): OptionsObject {
        val name = getString(R.string.me_downloads)
        return try {
            val downloadsDirectory =
                File(Environment.getExternalStorageDirectory().toString() + "/Download")
            if (!downloadsDirectory.exists()) OptionsObject(
                name,
                R.drawable.options_downloads,
                0
            ) else {
                var files = 0
                if (downloadsDirectory.listFiles() != null) files = downloadsDirectory.listFiles().size
                OptionsObject(
                    name,
                    R.drawable.options_downloads,
                    files
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            OptionsObject(
                name,
                R.drawable.options_downloads,
                0
            )
        }
    }

    /**
     * Reports the WhatsApp file count and how far it moved since the value stored at the last
     * call. Example: stored 40 and current 46 give isUpdated=true and updationCount=6, and 46 is
     * saved, so an immediate second call reports false and 0. A drop from 46 to 40 also gives 6,
     * since the difference is absolute.
     */
    fun getWhatsapp(): OptionsObject {
        val name = getString(R.string.me_whatsapp)
        var files = 0
        var isUpdated = false
        var updationCount = 0
        try {
            val preferences = SpUtil.getSpUtilInstance()
            val previousFiles = preferences!!.getInt(AppConstant.WHATSAPP_FILE_COUNT, 0)
            var count: Int = SharableFiles.getWhatsAppCount(false)
            // From Android 10, a second count from getWhatsAppCount(true) is added to the first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                count += SharableFiles.getWhatsAppCount(true)
            }
            files = count
            if (previousFiles != files) {
                updationCount = Math.abs(previousFiles - files)
                isUpdated = true
                preferences.putInt(AppConstant.WHATSAPP_FILE_COUNT, files)
            }
        } catch (e: Exception) {
            // On an exception, files keeps whatever it held: 0 if the failure came before the
            // count was read, such as a null SpUtil instance.
            e.printStackTrace()
        }
        return OptionsObject(
            name,
            R.drawable.options_whatsapp,
            files,
            isUpdated,
            updationCount
        )
    }

    /**
     * Counts the direct entries of a folder named after the app on shared storage. A missing
     * folder gives 0; a null listing throws on size and is caught, which also gives 0.
     */
    fun getReceived(): OptionsObject {
        return try {
            val receivedDirectory =
                File(
                    Environment.getExternalStorageDirectory()
                        .toString() + "/" + getString(R.string.app_name)
                )
            if (!receivedDirectory.exists()) OptionsObject(
                "Received",
                R.drawable.options_downloads,
                0
            ) else {
                val files = receivedDirectory.listFiles().size
                OptionsObject(
                    "Received",
                    R.drawable.options_downloads,
                    files
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            OptionsObject(
                "Received",
                R.drawable.options_downloads,
                0
            )
        }
    }

    /**
     * The row count of an unfiltered query on external video media is used as the count, and the
     * cursor is closed before returning. A null cursor or an exception gives 0.
     */
    fun getVideos(): OptionsObject {
        val name = getString(R.string.videos)
        return try {
            val cursor =
                mResolver!!.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
            if (cursor == null) OptionsObject(
                name,
                R.drawable.options_videos,
                0
            ) else {
                val videos: Int = cursor.getCount()
                cursor.close()
                OptionsObject(
                    name,
                    R.drawable.options_videos,
                    videos
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            OptionsObject(
                name,
                R.drawable.options_videos,
                0
            )
        }
    }

    /**
     * Works like getVideos but counts only audio rows whose IS_MUSIC column equals 1, so audio not
     * flagged as music is left out.
     */
    fun getMusics(): OptionsObject {
        val name = getString(R.string.me_music)
        return try {
            val cursor = mResolver!!.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "=?",
                arrayOf(1.toString())     //only the files marked is_music = 1
                , null
            )
            if (cursor == null) OptionsObject(
                name,
                R.drawable.options_music,
                0
            ) else {
                val music: Int = cursor.getCount()
                cursor.close()
                OptionsObject(
                    name,
                    R.drawable.options_music,
                    music
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            OptionsObject(
                name,
                R.drawable.options_music,
                0
            )
        }
    }

    /**
     * Counts rows the same way as getVideos, over external image media.
     */
    fun getImages(): OptionsObject {
        val name = getString(R.string.me_images)
        return try {
            val cursor =
                mResolver!!.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
            if (cursor == null) OptionsObject(
                name,
                R.drawable.options_images,
                0
            ) else {
                val images: Int = cursor.getCount()
                cursor.close()
                OptionsObject(
                    name,
                    R.drawable.options_images,
                    images
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            OptionsObject(
                name,
                R.drawable.options_images,
                0
            )
        }
    }

    /**
     * Fills the settings list once per view creation. The order passed to setMeList is history,
     * notifications, about us, privacy policy, rate us, share download link, share app, change
     * language, more apps, which differs from the declaration order; the third argument is 0 for
     * every item.
     */
    fun addSettings() {
        val items = ArrayList<MeListObject>()
        val itemGroupHistory =
            MeListObject(getString(R.string.me_history), R.drawable.ic_history, 0)
        val itemGroupNotifications =
            MeListObject(getString(R.string.notifications), R.drawable.ic_notifications, 0)
        val itemGroupChangeLanguage =
            MeListObject(getString(R.string.menu_langugae), R.drawable.change_language, 0)
        val itemGroupShareApp =
            MeListObject(getString(R.string.menu__share_app), R.drawable.ic_share_app, 0)
        val itemGroupShareDownloadLink =
            MeListObject(getString(R.string.menu__share_download_link), R.drawable.ic_share_profile, 0)
        val itemGroupAboutUs =
            MeListObject(getString(R.string.menu_about_us), R.drawable.ic_about, 0)
        val itemGroupPrivacyPolicy =
            MeListObject(getString(R.string.menu_privacy_policy), R.drawable.ic_privacy, 0)
        val itemGroupRateUs =
            MeListObject(getString(R.string.menu_rate_us), R.drawable.ic_rateus, 0)
        val itemGroupMoreApps =
            MeListObject(getString(R.string.menu_more_apps), R.drawable.ic_more, 0)
        items.add(itemGroupHistory)
        items.add(itemGroupNotifications)
        items.add(itemGroupAboutUs)
        items.add(itemGroupPrivacyPolicy)
        items.add(itemGroupRateUs)
        items.add(itemGroupShareDownloadLink)
        items.add(itemGroupShareApp)
        items.add(itemGroupChangeLanguage)
        items.add(itemGroupMoreApps)
        mAdapter.setMeList(items)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Decides whether a transfer can start directly. Bluetooth must be on only for a receiver in
     * the hotspot flow on a device that has a Bluetooth adapter; in every other case Wi-Fi on plus
     * isLocationEnabled is enough. A hotspot receiver on a device with no adapter is checked like
     * everyone else.
     */
    fun checkPermissions(isSender: Boolean,isHotspotFlow : Boolean): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return if (isHotspotFlow && adapter != null && !isSender) {
            adapter.isEnabled && isWifiEnabled() && isLocationEnabled()
        } else {
            isWifiEnabled() && isLocationEnabled()
        }
    }

    /**
     * Reports only whether the Wi-Fi radio is on, not whether a network is connected.
     */
    fun isWifiEnabled(): Boolean {
        val wifiManager =
            requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * True only when location services are on and both coarse and fine location permissions are
     * granted; a user who granted only approximate location fails.
     */
    fun isLocationEnabled(): Boolean {
        val lm =
            requireContext().applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return LocationManagerCompat.isLocationEnabled(lm)
                && ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stores the flag first. Then it either posts an ongoing notification with four shortcut
     * buttons or, when disabled, cancels every notification this app has posted, not only the
     * sticky one.
     */
    private fun setUpNotification(notificationAllowed: Boolean) {
        val context = requireContext()
        AppUtils.getDefaultPreferences(context).edit().putBoolean("notificationEnabled", notificationAllowed)?.apply()


        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (notificationAllowed) {

            // Request codes 581 to 584 keep the PendingIntents apart. The send and receive intents
            // target the same activity and differ only in extras, which the system ignores when
            // matching PendingIntents. With one shared code, FLAG_UPDATE_CURRENT would make both
            // buttons carry the last isSender value.
            val sendIntent = Intent(requireContext(), PreparationsActivity::class.java)
            sendIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            sendIntent.putExtra("isSender", true)
            val sendPendingIntent =
                PendingIntent.getActivity(context, 581, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val receiveIntent = Intent(requireContext(), PreparationsActivity::class.java)
            receiveIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            receiveIntent.putExtra("isSender", false)
            val receivePendingIntent =
                PendingIntent.getActivity(
                    context,
                    582,
                    receiveIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )


            val folderIntent = Intent(context, MoreActivity::class.java)
            folderIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val folderPendingIntent =
                PendingIntent.getActivity(context, 583, folderIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // The videos shortcut passes type 1, like the in-screen videos tile, plus options 2.
            // It starts MediaActivity directly rather than through MainActivity, so no result
            // comes back.
            val videosIntent = Intent(context, MediaActivity::class.java)
            videosIntent.putExtra("type", 1)
            videosIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            videosIntent.putExtra("options", 2)
            val videosPendingIntent =
                PendingIntent.getActivity(context, 584, videosIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val remoteViews: RemoteViews = RemoteViews(
                context.packageName,
                R.layout.sticky_notification_remote_view
            )

            // Each label's color is set explicitly: white when the system night mode is on, black
            // otherwise.
            if (isDarkTheme()){
                remoteViews.setTextColor(R.id.appName, Color.WHITE);
                remoteViews.setTextColor(R.id.sendName, Color.WHITE);
                remoteViews.setTextColor(R.id.recName, Color.WHITE);
                remoteViews.setTextColor(R.id.folderName, Color.WHITE);
                remoteViews.setTextColor(R.id.videosName, Color.WHITE);

            }
            else{
                remoteViews.setTextColor(R.id.appName, Color.BLACK);
                remoteViews.setTextColor(R.id.sendName, Color.BLACK);
                remoteViews.setTextColor(R.id.recName, Color.BLACK);
                remoteViews.setTextColor(R.id.folderName, Color.BLACK);
                remoteViews.setTextColor(R.id.videosName, Color.BLACK);
            }
            remoteViews.setOnClickPendingIntent(R.id.sendLayoutButton, sendPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.receiveLayoutButton, receivePendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.folderLayoutButton, folderPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.videosLayoutButton, videosPendingIntent)
            // Tapping the notification outside its buttons opens MainActivity, using request code
            // 0.
            val contentIntent = Intent(context, MainActivity::class.java)
            val contentPendingIntent =
                PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // nextInt(101)+1 gives 1..101, and the notification is posted as notId+1, so its id
            // falls in 2..102. Each enable draws a fresh id rather than a fixed one, and the
            // disable branch relies on cancelAll to remove it.
            val notId: Int = Random().nextInt(101) + 1
            // The same RemoteViews serves as the legacy content, collapsed and expanded views;
            // setOngoing keeps the notification from being swiped away.
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, "main")
                .setContent(remoteViews)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setSmallIcon(R.drawable.applogo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentPendingIntent)
                .setOngoing(true)

            // From Android 8 the "main" channel must exist before notify, so it is created each
            // time; creating a channel that already exists does not reset its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel("main", "Easy Access", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(notificationChannel)
                notificationManager.notify(notId + 1, notificationBuilder.build())
            } else notificationManager.notify(notId + 1, notificationBuilder.build())
        } else {
            notificationManager.cancelAll()
        }
    }

    /**
     * Masks uiMode with NIGHT_YES | NIGHT_NO, which covers the night bits, and compares the result
     * with NIGHT_YES. Example: 0x21 masked with 0x30 gives 0x20, so true; 0x11 gives 0x10, so
     * false. It reads the activity's configuration, so it needs an attached activity.
     */
    fun isDarkTheme(): Boolean {
        val uiMode =
            requireActivity().resources.getConfiguration().uiMode
        return (uiMode and (Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_NIGHT_NO)) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Only "new" leads to WifiConnectionActivity; "old", "hotspot", null and any other value go to
     * SelectFilesActivity. Both routes pass isSender=true.
     */
    fun chooseSenderActivity(flowType: String?, context: Context) {
        if (flowType == "new") {
            val intent = Intent(context, WifiConnectionActivity::class.java)
            intent.putExtra("isSender", true)
            startActivity(intent)
        } else {
            val intent = Intent(context, SelectFilesActivity::class.java)
            intent.putExtra("isSender", true)
            startActivity(intent)
        }
    }

    /**
     * Receivers have three routes: "new" goes to WifiConnectionActivity and "hotspot" to
     * HotspotConnectionActivity. Every other value, including null and the "old" default, goes to
     * WifiConnectionActivityOld. Each route passes isSender=false.
     */
    fun chooseReceiverActivity(flowType: String?, context: Context) {
        when {
            flowType == "new" -> {
                startActivity(
                    Intent(context, WifiConnectionActivity::class.java).putExtra(
                        "isSender",
                        false
                    )
                )
            }
            flowType == "hotspot" -> {
                startActivity(
                    Intent(
                        context,
                        HotspotConnectionActivity::class.java
                    ).putExtra("isSender", false)
                )
            }
            else -> {
                startActivity(
                    Intent(
                        context,
                        WifiConnectionActivityOld::class.java
                    ).putExtra("isSender", false)
                )
            }
        }
    }
}
