package com.calvetec.utils.fileexplorerutil.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.calvetec.utils.fileexplorer.fragment.FolderFragment
import com.calvetec.utils.fileexplorerutil.FileExplorerSdk
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.MediaSelectionListener
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile
import com.calvetec.utils.fileexplorerutil.fragment.FilesFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The images (extra "type" 0) or videos (any other type) of the device, by date and by folder.
 * Like WhatsappActivity it collects the picked files and sends them through
 * FileExplorerSdk.onSendListener.
 */
class MediaActivity : BaseActivity(), MediaSelectionListener {
    private var type = 0
    private var selectedFiles: ArrayList<MediaFile> = ArrayList()
    private var ivSend: AppCompatImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp)
        type = intent.getIntExtra("type", 0)
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.tv_toolbar_name).text = getString(if (type == 0) R.string.me_images else R.string.videos)
        ivSend = findViewById(R.id.ivSend)
        ivSend?.setOnClickListener {
            FileExplorerSdk.onSendListener?.onShareMedia(ArrayList(selectedFiles.map { SharableMediaFile(it.path, it.name) }))
        }
    }

    override fun permissionGranted() {
        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment =
                if (position == 0) FilesFragment.newInstance(type) else FolderFragment.newInstance(type)
        }
        TabLayoutMediator(findViewById<TabLayout>(R.id.tab_layout), pager) { tab, position ->
            tab.text = getString(if (position == 0) R.string.media_by_date else R.string.media_folders)
        }.attach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun updateSelectedFiles(mediaFile: MediaFile) {
        // A second tap on the same file takes it out again.
        if (!selectedFiles.remove(mediaFile)) selectedFiles.add(mediaFile)
        ivSend?.visibility = if (selectedFiles.isEmpty()) View.GONE else View.VISIBLE
    }
}
