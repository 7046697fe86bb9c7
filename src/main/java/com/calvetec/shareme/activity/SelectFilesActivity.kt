/*
 * Lists shareable items in five tabs and keeps the user's picks in the shared
 * SharableFiles.selectedSharableFiles list, matched by uri. Each tab's list is loaded the first
 * time it is shown and cached, so later switches reuse the same Shareable objects. show rebuilds
 * the adapter and re-ticks rows whose uri is already picked, so picks survive tab switches. The
 * pick list is cleared on a fresh start but kept when "sendAgain" is set. Send needs at least one
 * pick; it then either just finishes (sendAgain) or starts PreparationsActivity as a sender with
 * sharables true.
 */
package com.calvetec.shareme.activity

import android.content.ContentUris
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calvetec.shareme.R
import com.calvetec.shareme.model.AppModel
import com.calvetec.shareme.model.Shareable
import com.calvetec.shareme.util.AppUtils
import com.calvetec.shareme.util.SharableFiles
import com.google.android.material.tabs.TabLayout
import java.io.File

/**
 * Picks what to send: installed apps, images, videos, music and files, one tab each. The picks
 * live in SharableFiles.selectedSharableFiles; send goes on to the connect step with them (or,
 * when picking more during a transfer, back to it).
 */
class SelectFilesActivity : AppCompatActivity() {
    /**
     * One cached list per tab index 0 to 4; each stays null until that tab is first shown.
     */
    private val tabs = arrayOfNulls<List<Shareable>>(5)
    private lateinit var list: ListView
    private lateinit var count: TextView
    /**
     * The rows currently in the ListView; click positions index into this list.
     */
    private var shown: List<Shareable> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_files)
        // When more files are picked during a transfer, the earlier picks stay, and their rows
        // come up ticked.
        if (!intent.getBooleanExtra("sendAgain", false)) SharableFiles.selectedSharableFiles.clear()
        list = findViewById(R.id.selectList)
        count = findViewById(R.id.selectCount)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // ListView toggles the row's checked state before this listener runs, so isItemChecked
        // already gives the new state.
        list.setOnItemClickListener { _, _, position, _ ->
            val item = shown[position]
            val selected = SharableFiles.selectedSharableFiles
            // Removal is by uri rather than by object, since picks kept from an earlier screen are
            // different objects.
            if (list.isItemChecked(position)) selected.add(item) else selected.removeAll { it.uri == item.uri }
            showCount()
        }
        val tabLayout = findViewById<TabLayout>(R.id.selectTabs)
        // load maps position 0 to apps, 1 to images, 2 to videos, 3 to audio and any other to
        // files, so the tab array must follow that order.
        resources.getStringArray(R.array.core2_tabs).forEach { tabLayout.addTab(tabLayout.newTab().setText(it)) }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        findViewById<TextView>(R.id.selectSend).setOnClickListener {
            if (SharableFiles.selectedSharableFiles.isEmpty()) {
                Toast.makeText(this, R.string.core2_select_first, Toast.LENGTH_SHORT).show()
            } else if (intent.getBooleanExtra("sendAgain", false)) {
                finish()
            } else {
                startActivity(Intent(this, PreparationsActivity::class.java)
                    .putExtra("isSender", true).putExtra("sharables", true))
                finish()
            }
        }
        // The selection listener was added after the tabs, so the first tab's automatic selection
        // showed nothing; this call shows it.
        show(0)
        showCount()
    }

    private fun show(tab: Int) {
        // An empty result is cached too, so that tab is not loaded again while the screen is open.
        shown = tabs[tab] ?: load(tab).also { tabs[tab] = it }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, shown.map { it.friendlyName })
        // Ticks follow the shared pick list by uri, so a row picked on an earlier visit shows
        // ticked.
        shown.forEachIndexed { i, s -> list.setItemChecked(i, SharableFiles.selectedSharableFiles.any { it.uri == s.uri }) }
    }

    private fun showCount() {
        count.text = getString(R.string.core2_selected, SharableFiles.selectedSharableFiles.size)
    }

    /**
     * Any exception while loading gives an empty list for that tab.
     */
    private fun load(tab: Int): List<Shareable> = try {
        when (tab) {
            0 -> packageManager.getInstalledApplications(0)
                .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 && it.packageName != packageName && it.sourceDir != null }
                .map {
                    val version = packageManager.getPackageInfo(it.packageName, 0).versionName
                    // Each app becomes the Shareable its AppModel exposes, and the list is sorted
                    // by name ignoring case.
                    AppModel(packageManager.getApplicationLabel(it).toString(), it, version, it.packageName, File(it.sourceDir)).shareableFile
                }.sortedBy { it.friendlyName.lowercase() }
            1 -> media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            2 -> media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            3 -> media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            else -> Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile && !it.isHidden }.map {
                Shareable(AppUtils.getUniqueNumber(), it.name, it.name,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase()) ?: "*/*",
                    it.lastModified(), it.length(), Uri.fromFile(it), true)
            }.toList()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }

    private fun media(table: Uri): List<Shareable> {
        val result = ArrayList<Shareable>()
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE)
        // Rows come newest first, and a null cursor leaves the list empty.
        contentResolver.query(table, columns, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")?.use {
            while (it.moveToNext()) {
                // Rows without a display name are skipped; the column indices follow the order of
                // columns.
                val name = it.getString(1) ?: continue
                // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to match the
                // milliseconds that lastModified gives for the files tab.
                result.add(Shareable(AppUtils.getUniqueNumber(), name, name, it.getString(2), it.getLong(3) * 1000,
                    it.getLong(4), ContentUris.withAppendedId(table, it.getLong(0)), true))
            }
        }
        return result
    }
}
