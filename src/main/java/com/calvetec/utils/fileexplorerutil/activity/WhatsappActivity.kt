/*
 * Shows WhatsApp media folders in seven swipeable tabs and collects the files the user selects so
 * they can be shared. onCreate binds the toolbar, tab strip and send button. permissionGranted
 * builds the pager adapter and tab mediator, and onBackPressed runs it again to rebuild the pages
 * when leaving selection mode. Fragments report each tapped file through updateSelectedFiles. The
 * send button turns the collected files into SharableMediaFile objects and passes them to
 * FileExplorerSdk.onSendListener. The pager and mediator stay null until permissionGranted has
 * run.
 */
package com.calvetec.utils.fileexplorerutil.activity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.FileExplorerSdk
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.MediaSelectionListener
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile
import com.calvetec.utils.fileexplorerutil.fragment.StatusFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class WhatsappActivity : BaseActivity(), MediaSelectionListener {

    private var myToolbar: Toolbar? = null
    private var pager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    /**
     * Titles are looked up by pager position, so they must keep the same order and count (7) as
     * the adapter's paths and types.
     */
    private var tabTitles = arrayOf("Status", "Images", "Videos", "Documents", "Gifs", "Audios", "Voice Notes")
    private var whatsappPagerAdapter: WhatsappPagerAdapter? = null
    private var textView: TextView? = null
    /**
     * Set by the first selection; while it is true, Back clears the selection instead of closing
     * the screen.
     */
    private var isSelectionOn = false
    private var selectedFiles: ArrayList<MediaFile> = ArrayList()
    private var ivSend: AppCompatImageView? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp)
        myToolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        textView = myToolbar?.findViewById(R.id.tv_toolbar_name)
        tabLayout = findViewById(R.id.tab_layout)
        ivSend = findViewById(R.id.ivSend)
        setToolbar(textView, getString(R.string.whatsapp))
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered again on every resume, and the first tap removes it, so
        // repeated taps send only once until the next resume.
        ivSend?.setOnClickListener {
            ivSend?.setOnClickListener(null)
            val filesSelected = ArrayList<SharableMediaFile>()
            for (file in selectedFiles) {
                filesSelected.add(SharableMediaFile(file.path, file.name))
            }
            FileExplorerSdk.onSendListener?.onShareMedia(filesSelected)
        }
    }

    override fun permissionGranted() {
        whatsappPagerAdapter = WhatsappPagerAdapter(this)
        pager = findViewById(R.id.pager)
        pager?.adapter = whatsappPagerAdapter
        // The previous mediator is detached first, so the TabLayout is not linked twice when
        // permissionGranted runs again from onBackPressed.
        tabLayoutMediator?.detach()
        // Both views must already be bound, so this must run after onCreate or the !! operators
        // throw.
        tabLayoutMediator = TabLayoutMediator(tabLayout!!, pager!!, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = tabTitles[position]
            pager?.setCurrentItem(tab.position, true)
        })
        tabLayoutMediator?.attach()
    }

    private fun setToolbar(textView: TextView?, title: String): ActionBar? {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.picker_primary_color)))
            actionBar.setHomeAsUpIndicator(R.drawable.picker_ic_arrow_back)
            actionBar.setTitle("")
            // The title "0" shows the storage string instead; textView must be non-null here or
            // this throws.
            if (title.equals("0")) textView!!.setText(this.getString(R.string.storage)) else textView!!.text = title
            textView!!.setTextColor(this.resources.getColor(R.color.tb_text_color))
        }

        return supportActionBar
    }

    class WhatsappPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        private var IMAGE_FILE = 0
        private var VIDEO_FILE = 1
        private var DOCUMENT_FILE = 2
        private var AUDIO_FILE = 3
        /**
         * Type per tab position: for example, position 4 (Gifs) is loaded as VIDEO_FILE and
         * position 0 (Status) as IMAGE_FILE.
         */
        private var types = arrayOf(IMAGE_FILE, IMAGE_FILE, VIDEO_FILE, DOCUMENT_FILE, VIDEO_FILE, AUDIO_FILE, AUDIO_FILE)
        private var paths = arrayOf(
            ".Statuses/",
            "WhatsApp Images/",
            "WhatsApp Video/",
            "WhatsApp Documents/",
            "WhatsApp Animated Gifs/",
            "WhatsApp Audio/",
            "WhatsApp Voice Notes/",
        )

        /**
         * Must match the lengths of paths, types and tabTitles, or paths[position] goes out of
         * range.
         */
        override fun getItemCount(): Int = 7

        /**
         * Each page gets the folder under both the legacy and the scoped base path. For example,
         * position 1 gives WHATSAPP_BASE_PATH + "WhatsApp Images/".
         */
        override fun createFragment(position: Int): Fragment =
            StatusFragment.newInstance(
                AppConstant.WHATSAPP_BASE_PATH + paths[position],
                AppConstant.WHATSAPP_BASE_PATH_SCOPED + paths[position],
                types[position]
            )

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // Routing the up arrow through onBackPressed makes it clear an active selection
                // before leaving.
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (isSelectionOn) {
            // Creating a new adapter rebuilds every page with fresh fragments, replacing the ones
            // shown during selection.
            permissionGranted()
            isSelectionOn = false
            selectedFiles.clear()
            ivSend?.visibility = View.GONE
        } else super.onBackPressed()
    }

    override fun updateSelectedFiles(mediaFile: MediaFile) {
        isSelectionOn = true
        ivSend?.visibility = View.VISIBLE
        // A second report of the same file (by MediaFile equality) removes it. The flag and the
        // send button stay on even if the list becomes empty.
        if (!selectedFiles.contains(mediaFile)) {
            selectedFiles.add(mediaFile)
        } else {
            selectedFiles.remove(mediaFile)
        }
    }

}
