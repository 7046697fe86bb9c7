/*
 * Lists the entries of one folder on external storage and lets the user open them, move between
 * folders, or pick files and send them. loadData reads basePath, gives each visible entry a type
 * code, and hands the list to a new StorageAdapter. onItemClick routes taps by holder type: into a
 * folder, to a viewer activity, or to a selection toggle. basePath is shared state: onCreate picks
 * its root from the "downloads" and "whatsapp" extras, and folder taps and back presses move it.
 * The list stays empty until permissionGranted, a folder tap, a back step or a resume refresh
 * calls loadData.
 */
package com.calvetec.utils.fileexplorerutil.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.FileExplorerSdk
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.adapter.StorageAdapter
import com.calvetec.utils.fileexplorerutil.calback.OnItemClick
import com.calvetec.utils.fileexplorerutil.entity.Directory
import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile
import com.calvetec.utils.fileexplorerutil.pdfviewer.PDFView
import com.calvetec.utils.fileexplorerutil.utils.FileOpen
import com.calvetec.utils.fileexplorerutil.utils.FileUtils
import com.calvetec.utils.fileexplorerutil.utils.Util
import java.io.File
import java.util.Objects

class StorageActivity : BaseActivity() {

    /**
     * While true, taps on non-folder rows toggle selection instead of opening. A long press sets
     * it and back clears it.
     */
    var isSelectionOn = false
    private var darkMode = false
    /**
     * Set only when the image viewer is opened, so onResume reloads the listing once after
     * returning from it.
     */
    private var refreshData = false

    /**
     * Type codes written into each entry's type by loadData, and checked there to place folders
     * ahead of other entries.
     */
    private var ITEM_DIRECTORY = 0
    private val ITEM_IMAGE = 1
    private val ITEM_VIDEO = 2
    private val ITEM_FILE = 3
    private val ITEM_AUDIO = 4
    private val ITEM_OTHER = 5

    private var myToolbar: Toolbar? = null
    private var textView: TextView? = null
    private var mRecyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var storageAdapter: StorageAdapter? = null
    private var ivSend: AppCompatImageView? = null

    /**
     * Folder currently listed. Folder taps move it down a level, back moves it up, and onCreate
     * may replace this default root.
     */
    private var basePath: File = Environment.getExternalStorageDirectory()

    /**
     * Exact MIME strings that class an entry as an image. Any other image type falls through to
     * the later checks.
     */
    var imageSelectionArgs = arrayListOf("image/jpeg", "image/png", "image/jpg", "image/gif")

    /**
     * Holds file suffixes, not MIME strings. They are matched ignoring case against an entry's
     * suffix to class it as a document.
     */
    val mimeTypes = arrayOf(
        "txt",
        "xlsx",
        "xls",
        "doc",
        "docx",
        "ppt",
        "pptx",
        "pdf",
        "ODT",
        "apk",
        "CSV",
        "SQL",
        "PSD"
    )

    /**
     * Entries picked in selection mode. They are sent by the send button and cleared when back
     * leaves selection mode.
     */
    var selectedFiles = ArrayList<Directory<*>>()


    private val onItemClick = object : OnItemClick {
        override fun onClick(
            holder: RecyclerView.ViewHolder,
            directory: Directory<*>
        ) {
            // Folder entries carry only a name, so the new path is built from basePath. Folder
            // taps do nothing in selection mode.
            if (holder is StorageAdapter.DirectoryViewHolder) {
                if (!isSelectionOn) {
                    setToolbar(textView, directory.name)
                    basePath = File("${basePath.absoluteFile}/${directory.name}")
                    loadData()
                }
            } else if (holder is StorageAdapter.ImageViewHolder) {
                if (!isSelectionOn) {
                    // Only this branch marks the listing for reload when the user returns from the
                    // opened activity.
                    refreshData = true
                    val intent = Intent(this@StorageActivity, ViewImageActivity::class.java)
                    intent.putExtra("imagePath", directory.path)
                    startActivity(intent)
                } else {
                    chooseFile(holder, directory)
                }
            } else if (holder is StorageAdapter.VideoViewHolder) {
                if (!isSelectionOn) {
                    val intent = Intent(
                        this@StorageActivity, VideoViewActivity::class.java
                    )
                    intent.putExtra("videoPath", directory.path)
                    startActivity(intent)
                } else {
                    chooseFile(holder, directory)
                }
            } else if (holder is StorageAdapter.FileViewHolder) {
                if (!isSelectionOn) {
                    // Lowercasing first means ".PDF" and ".Txt" take the same routes as their
                    // lowercase forms.
                    if (directory.path.lowercase().endsWith(
                            ".pdf"
                        )
                    ) {
                        PDFView.with(this@StorageActivity)
                            .fromfilepath(directory.path)
                            .swipeHorizontal(false)
                            .start()
                    } else if (directory.path.lowercase().endsWith(
                            ".txt"
                        )
                    ) {
                        val intent = Intent(this@StorageActivity, TextReaderActivity::class.java)
                        intent.putExtra("txtPath", directory.path)
                        startActivity(intent)
                    } else {
                        FileOpen.openFile(this@StorageActivity, File(directory.path))
                    }
                } else {
                    chooseFile(holder, directory)
                }
            } else {
                // Remaining row types are opened through FileOpen. Any exception is printed, so a
                // file with no handler does not crash the screen.
                try {
                    if (!isSelectionOn) {
                        FileOpen.openFile(this@StorageActivity, File(directory.path))
                    } else {
                        chooseFile(holder, directory)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onLongClick(
            holder: RecyclerView.ViewHolder,
            directory: Directory<*>,
            position: Int
        ) {
            // A long press on a folder is ignored, so only files can start selection mode.
            if (holder is StorageAdapter.DirectoryViewHolder) {
                return
            } else {
                ivSend?.visibility = View.VISIBLE
                isSelectionOn = true
                storageAdapter?.selection = isSelectionOn
                // The entry is added without a membership check. Later taps in selection mode go
                // through chooseFile, which toggles membership.
                selectedFiles.add(directory)
                val directories = storageAdapter?.directoryList
                directories?.let {
                    // Flips the flag of the row at the holder's current adapter position, then
                    // refresh redraws the list with the changed flag.
                    directories[holder.getAdapterPosition()]?.isSelected =
                        !(directories[holder.getAdapterPosition()]?.isSelected!!)
                }
                storageAdapter?.refresh(directories)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)
        myToolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        textView = myToolbar?.findViewById<TextView>(R.id.tv_toolbar_name)
        mRecyclerView = findViewById(R.id.rv_image_pick)
        ivSend = findViewById(R.id.ivSend)
        setToolbar(textView, getString(R.string.storage_picker))
        // The extras are checked in order, so "downloads" wins if both are set. Without either,
        // the title stays storage_picker and the root stays the storage directory.
        if (intent.getBooleanExtra("downloads", false)) {
            setToolbar(textView, getString(R.string.downloads))
            basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else if (intent.getBooleanExtra("whatsapp", false)) {
            setToolbar(textView, getString(R.string.whatsapp))
            basePath = File(AppConstant.WHATSAPP_STORY_PATH)
        }

        // Dark mode only changes the list background colour.
        darkMode = intent.getBooleanExtra("DARKMODE", false)

        if (darkMode) {
            mRecyclerView?.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_mode_color))
        } else {
            mRecyclerView?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        }

        linearLayoutManager = LinearLayoutManager(this@StorageActivity)
        // Starts with an empty adapter; rows appear only once loadData runs.
        storageAdapter = StorageAdapter(ArrayList(), onItemClick)
        mRecyclerView?.adapter = storageAdapter
        mRecyclerView?.layoutManager = linearLayoutManager
    }

    /**
     * Does nothing when there is no support action bar. Otherwise it blanks the built-in title and
     * writes into the custom TextView, which must then be non-null. A title of "0" is shown as the
     * storage string.
     */
    private fun setToolbar(textView: TextView?, title: String): ActionBar? {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(R.color.picker_primary_color)
                )
            )
            actionBar.setHomeAsUpIndicator(R.drawable.picker_ic_arrow_back)
            actionBar.title = ""
            if (title != "0") {
                textView!!.text = title
            } else {
                textView!!.text = getString(R.string.storage)
            }
            textView.setTextColor(resources.getColor(R.color.tb_text_color))
        }
        return actionBar
    }

    private fun chooseFile(holder: RecyclerView.ViewHolder, directory: Directory<*>) {
        // Toggles membership and the row flag together. For example, tapping the same file twice
        // adds it and sets its flag, then removes it and clears the flag.
        if (!selectedFiles.contains(directory)) {
            selectedFiles.add(directory)
        } else {
            selectedFiles.remove(directory)
        }
        val directories = storageAdapter?.directoryList
        directories?.let {
            directories[holder.getAdapterPosition()]?.isSelected =
                !(directories[holder.getAdapterPosition()]?.isSelected!!)
        }

        storageAdapter?.refresh(directories)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home arrow reuses the back logic, so it leaves selection mode or climbs one
            // folder.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun permissionGranted() {
        // Posting to the main looper makes the listing and view updates run on the UI thread.
        Handler(Looper.getMainLooper()).post { loadData() }
    }

    private fun loadData() {
        // When list() returns null (basePath is not a readable folder), nothing changes and the
        // progress bar stays visible.
        basePath.list()?.let {
            val mFiles = ArrayList<Directory<*>>()
            // number of non-directory entries added so far; directories are inserted ahead of them
            var counter = 0
            for (file in basePath.listFiles()!!) {
                // Names starting with a dot are skipped, so hidden entries are neither listed nor
                // counted.
                if (!file.name.startsWith(".")) {
                    var mFile: Directory<Any?> = Directory()
                    mFile.name = file.name


                    mFile.apply {
                        // The first matching check wins. For example, "clip.mp4" with a
                        // "video/mp4" MIME becomes a video, while "Notes.TXT" with a non-null MIME
                        // matches "txt" ignoring case and becomes a file. Folders are the only
                        // entries left without a path.
                        if (File(basePath.absolutePath + "/" + file.name).isDirectory) {
                            mFile.type = ITEM_DIRECTORY
                        } else if (imageSelectionArgs.contains(FileUtils.getMimeType(file))) {
                            mFile.type = ITEM_IMAGE
                            mFile.path = file.absolutePath
                        } else if (FileUtils.getMimeType(file) != null && FileUtils.getMimeType(
                                file
                            )
                                .contains("video")
                        ) {
                            mFile.type = ITEM_VIDEO
                            mFile.path = file.absolutePath
                        } else if (FileUtils.getMimeType(file) != null && mimeTypes.any {
                                it.equals(Util.extractFileSuffix(file.absolutePath), true)
                            }
                        ) {
                            mFile.type = ITEM_FILE
                            mFile.path = file.absolutePath
                        } else {
                            mFile.type = ITEM_OTHER
                            mFile.path = file.absolutePath
                        }
                    }

                    // Only folders give a non-null list(), so only they get numberOfFiles. The
                    // count includes hidden children.
                    if (File(basePath.absolutePath + "/" + file.name).list() != null) {
                        mFile.numberOfFiles =
                            File(basePath.absolutePath + "/" + file.name).list()!!.size

                    }
                    if (mFile.type == ITEM_DIRECTORY) {
                        // Folders go just before all non-folder entries, keeping listing order in
                        // each group. Listing a.txt, B, c.jpg, D gives [a], then B at 1-1=0 →
                        // [B,a], then [B,a,c], then D at 3-2=1 → [B,D,a,c].
                        mFiles.add(mFiles.size - counter, mFile)
                    } else {
                        counter++
                        mFiles.add(mFile)

                    }
                }
            }
            findViewById<ProgressBar>(R.id.animation_view).visibility = View.GONE
            // Each load builds a fresh adapter around the new list instead of refreshing the old
            // one.
            storageAdapter = StorageAdapter(mFiles, onItemClick)
            mRecyclerView?.adapter = storageAdapter
            mRecyclerView?.layoutManager = linearLayoutManager
            mRecyclerView?.let { runLayoutAnimation(it) }


        }
    }

    private fun refreshData(directories: ArrayList<Directory<*>>) {
        val directoryList = ArrayList<Directory<*>>()
        directoryList.addAll(directories)
        storageAdapter?.refresh(directoryList)
    }


    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(
            context, R.anim.hippo_layout_animation_from_bottom
        )
        recyclerView.layoutAnimation = controller
        // Data is marked changed before the layout animation is scheduled, so rows animate in.
        // requireNonNull throws if no adapter is set, and loadData sets one just before.
        Objects.requireNonNull(recyclerView.adapter).notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    override fun onBackPressed() {
        try {
            // Back first leaves selection mode and clears the picks and every row's flag. It only
            // moves up a folder when no selection is active.
            if (isSelectionOn) {
                isSelectionOn = false
                selectedFiles.clear()

                ivSend?.visibility = View.GONE
                storageAdapter?.selection = isSelectionOn
                val directories = storageAdapter?.directoryList
                directories?.let {
                    for (directory in it) {
                        directory.isSelected = false
                    }
                    storageAdapter?.refresh(directories)
                }
            } else {
                // The root used here depends on the same launch extra as onCreate. At that root,
                // back finishes through super; below it, back moves to the parent, retitles with
                // the folder name and reloads.
                if (intent.getBooleanExtra("downloads", false)) {
                    if (basePath == Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )
                    ) {
                        super.onBackPressed()
                    } else {
                        // If parent is null, the File constructor throws and the catch below falls
                        // back to the default back action.
                        basePath = File(basePath.parent)
                        setToolbar(textView, basePath.name)
                        loadData()
                    }
                } else if (intent.getBooleanExtra("whatsapp", false)) {
                    if (basePath == File(AppConstant.WHATSAPP_STORY_PATH)) {
                        super.onBackPressed()
                    } else {
                        basePath = File(basePath.parent)
                        setToolbar(textView, basePath.name)
                        loadData()
                    }
                } else {
                    if (basePath == Environment.getExternalStorageDirectory()) {
                        super.onBackPressed()
                    } else {
                        basePath = File(basePath.parent)
                        setToolbar(textView, basePath.name)
                        loadData()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during back handling ends in the default back action, so the user is
            // never stuck on this screen.
            e.printStackTrace()
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        ivSend?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener removes itself, so one tap sends once. onResume installs it again
                // on the next resume.
                ivSend?.setOnClickListener(null)
                val sharableFiles = ArrayList<SharableMediaFile>()
                selectedFiles.forEach {
                    // Each picked entry is passed on as its path and name only.
                    sharableFiles.add(SharableMediaFile(it.path, it.name))
                }
                FileExplorerSdk.onSendListener?.onShareMedia(sharableFiles)
            }
        })

        // Resetting the flag before reloading makes this a one-shot refresh per image view.
        if (refreshData) {
            refreshData = false
            loadData()
        }
    }

    /**
     * Uses plain String.compareTo, so ordering is case-sensitive: for ASCII names, "Zeta" sorts
     * before "alpha".
     */
    class SortFileName : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return f1.name.compareTo(f2.name)
        }
    }

    class SortFolder : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            // Entries of the same kind compare equal, so a stable sort keeps their existing order
            // while moving directories first.
            return if (f1.isDirectory == f2.isDirectory) {
                0
            } else if (f1.isDirectory && !f2.isDirectory) {
                -1
            } else {
                1
            }
        }
    }
}
