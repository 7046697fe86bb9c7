/*
 * Shows the files of one or two folders as a three-column grid and opens or selects them on tap.
 * newInstance packs the folder paths and a default media type into the arguments, and onCreate
 * reads them back. onViewCreated attaches an empty MediaAdapter, and the first onResume lists the
 * folders through loadDataForPath and hands the merged list to the adapter. A tap opens the file
 * by its holder kind, or toggles its selection after a long click has switched selection mode on.
 */
package com.calvetec.utils.fileexplorerutil.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.activity.ImagePagerActivity
import com.calvetec.utils.fileexplorerutil.activity.TextReaderActivity
import com.calvetec.utils.fileexplorerutil.activity.VideoPagerActivity
import com.calvetec.utils.fileexplorerutil.activity.WhatsappActivity
import com.calvetec.utils.fileexplorerutil.adapter.MediaAdapter
import com.calvetec.utils.fileexplorerutil.calback.OnMediaClick
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.pdfviewer.PDFView
import com.calvetec.utils.fileexplorerutil.utils.FileOpen
import com.calvetec.utils.fileexplorerutil.utils.FileUtils
import java.io.File

class StatusFragment : Fragment() {

    /**
     * Read from the arguments in onCreate, so these hold their defaults only until then.
     */
    private var basePath: String = ""
    private var basePathScoped: String = ""
    private var type: Int = 0
    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same strings.
     */
    private var BASE_PATH: String = "BASE_PATH"
    private var BASE_PATH_SCOPED: String = "BASE_PATH_SCOPED"
    private var TYPE: String = "TYPE"

    private var layoutManager: GridLayoutManager? = null
    private var rvMedia: RecyclerView? = null
    private var mAdapter: MediaAdapter? = null
    /**
     * Switched on by the first long click; while it is on, taps toggle selection instead of
     * opening files.
     */
    private var isSelectionOn = false
    /**
     * Keeps the folder listing to once per fragment instance, even across later onResume calls.
     */
    private var isDataLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both strings must be in the arguments, or the !! throws; newInstance always puts
            // them there.
            basePath = it.getString(BASE_PATH)!!
            basePathScoped = it.getString(BASE_PATH_SCOPED)!!
            type = it.getInt(TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvMedia = view.findViewById(R.id.rvMediaType)

        // The layout manager and adapter are built only while the fragment is attached to an
        // activity, since both need it as their context.
        if (isAdded && activity != null) layoutManager =
            GridLayoutManager(requireActivity(), 3)
        rvMedia?.layoutManager = layoutManager
        // The adapter starts with an empty list and gets its files when loadData calls refresh.
        if (isAdded && activity != null) mAdapter =
            MediaAdapter(requireActivity(), ArrayList(), rvMedia!!, onItemClick)
        rvMedia?.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // Returning from a pager or reader activity calls onResume again, and this flag stops a
        // second listing.
        if (!isDataLoaded) loadData()
    }

    // Adds the visible, non-directory files under path to data; video mime types are marked as type 1.
    fun loadDataForPath(path: String,
        data: ArrayList<MediaFile>): ArrayList<MediaFile>{
        try {
            Log.d("TAG", "loadData: ${path}")
            // listFiles gives null when the path is missing or unreadable; the !! then throws, the
            // outer catch handles it, and data comes back unchanged.
            val files = File(path).listFiles()!!
            for (f in files) {
                try {
                    val fileName = f.name
                    // Hidden entries (dot-prefixed) and subfolders are skipped, so the listing is
                    // flat and has only files.
                    if (fileName.startsWith(".")) {
                        continue
                    } else if (f.isDirectory) {
                        continue
                    }
                    val mf =
                        MediaFile(
                            f.absolutePath,
                            f.name,
                            f.length(),
                            type
                        )

                    // The MediaFile above was built with the type from the arguments, and a
                    // video mime type overrides it with 1.
                    val mimeType = FileUtils.getMimeType(f)
                    if (mimeType != null) {
                        if (mimeType.contains("video")) {
                            mf.type = 1
                        }
                    }

                    data.add(mf)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failure on one file ends the loop, but the files already added stay in
                    // data.
                    break
                }
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns the same list it was given, with the new files appended, so callers can chain
        // several folders into one list.
        return data
    }
    private fun loadData() {
        // The two folders are merged in order, basePath entries first, into a single list for the
        // adapter.
        var data: ArrayList<MediaFile> = ArrayList()
        data = loadDataForPath(basePath, data)
        // The scoped path is listed only on Android 10 (API 29) and later; on older versions only
        // basePath is shown.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
            data = loadDataForPath(basePathScoped, data)
        }
        // The progress view is hidden only after listing finishes, and this runs on the calling
        // thread.
        val loader = requireView().findViewById<ProgressBar>(R.id.animation_view)
        loader.visibility = View.GONE
        isDataLoaded = true
        mAdapter?.refresh(data)
    }

    companion object {
        @JvmStatic
        fun newInstance(basePath: String, basePathScoped: String, type: Int) =
            StatusFragment().apply {
                arguments = Bundle().apply {
                    putString(BASE_PATH, basePath)
                    putString(BASE_PATH_SCOPED, basePathScoped)
                    putInt(TYPE, type)
                }
            }
    }

    /**
     * Holds the click handlers the adapter calls; the holder's class decides how a tapped file
     * opens.
     */
    private val onItemClick: OnMediaClick = object : OnMediaClick {
        override fun onClick(holder: RecyclerView.ViewHolder, mediaFile: MediaFile) {
            try {
                if (isAdded && activity != null) {
                    if (!isSelectionOn) {
                        run {
                            // Image holders open a pager over just the type-0 items, so the
                            // adapter position is turned into an index in that smaller list.
                            if (holder is MediaAdapter.ImageViewHolder) {
                                val itemList: ArrayList<ImageFile> =
                                    ArrayList<ImageFile>()
                                // count = non-image items up to the clicked one, to map to the image-only list
                                var count = 0
                                var i = 0
                                // Example: the adapter holds image, video, image, image and the
                                // third item (position 2) is tapped. The video at position 1
                                // raises count to 1, so pos is 2 - 1 = 1, the second image in
                                // itemList.
                                for (mm in mAdapter!!.getDirectoryList()) {
                                    if (mm.type == 0) {
                                        val mf =
                                            ImageFile()
                                        mf.path = mm.path
                                        itemList.add(mf)
                                    } else {
                                        if (i <= holder.getAdapterPosition()) count++
                                    }
                                    i++
                                }
                                // The pager reads its list from this shared AppConstant field and
                                // gets only the start index in the intent.
                                AppConstant.imagesList = itemList
                                val intent =
                                    Intent(
                                        requireActivity(),
                                        ImagePagerActivity::class.java
                                    )
                                intent.putExtra("pos", holder.getAdapterPosition() - count)
                                startActivity(intent)
                            } else if (holder is MediaAdapter.VideoViewHolder) {
                                val itemList: ArrayList<VideoFile> =
                                    ArrayList<VideoFile>()
                                // count = non-video items up to the clicked one, to map to the video-only list
                                var count = 0
                                var i = 0
                                for (mm in mAdapter!!.getDirectoryList()) {
                                    if (mm.type == 1) {
                                        val mf =
                                            VideoFile()
                                        mf.path = mm.path
                                        itemList.add(mf)
                                    } else {
                                        if (i <= holder.getAdapterPosition()) count++
                                    }
                                    i++
                                }
                                // The video pager reads its list from this shared AppConstant
                                // field and gets only the start index in the intent.
                                AppConstant.videoList = itemList
                                val intent =
                                    Intent(
                                        requireActivity(),
                                        VideoPagerActivity::class.java
                                    )
                                intent.putExtra("pos", holder.getAdapterPosition() - count)
                                startActivity(intent)
                            } else if (holder is MediaAdapter.FileViewHolder) {
                                if (!isSelectionOn) {
                                    // The file extension is compared in lower case, so ".PDF" and
                                    // ".Txt" match too.
                                    if (mediaFile.path.lowercase().endsWith(".pdf")) {
                                        // PDFs open in the bundled PDF viewer, text files open in
                                        // TextReaderActivity, and any other file goes to FileOpen.
                                        PDFView.with(requireActivity())
                                            .fromfilepath(mediaFile.path)
                                            .swipeHorizontal(false)
                                            .start()
                                    } else if (mediaFile.path.lowercase()
                                            .endsWith(".txt")
                                    ) {
                                        val intent =
                                            Intent(
                                                requireActivity(),
                                                TextReaderActivity::class.java
                                            )
                                        intent.putExtra("txtPath", mediaFile.path)
                                        startActivity(intent)
                                    } else {
                                        FileOpen.openFile(
                                            requireActivity(),
                                            File(mediaFile.path)
                                        )
                                    }
                                } else {
                                    FileOpen.openFile(requireActivity(), File(mediaFile.path))
                                }
                            } else {
                                // Holders of any other kind are handed straight to FileOpen.
                                FileOpen.openFile(requireActivity(), File(mediaFile.path))
                            }
                        }
                    } else {
                        run {
                            // Flips the tapped item's selected flag in the adapter's list, redraws
                            // only that row, and reports the file to the host activity.
                            mAdapter?.getDirectoryList()?.get(holder.adapterPosition)
                                ?.isSelected =
                                !mAdapter?.getDirectoryList()?.get(holder.adapterPosition)!!.isSelected!!
                            mAdapter?.notifyItemChanged(holder.getAdapterPosition())
                            (requireActivity() as WhatsappActivity).updateSelectedFiles(mediaFile)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onLongClick(
            holder: RecyclerView.ViewHolder,
            mediaFile: MediaFile,
            position: Int
        ) {
            // Only the first long click does anything: it switches on selection mode, then selects
            // the pressed item the same way a tap does in that mode.
            if (!isSelectionOn) {
                run {
                    isSelectionOn = true
                    // The adapter is told before the row is redrawn, so notifyItemChanged draws it
                    // in selection style.
                    mAdapter?.setSelection(isSelectionOn)
                    mAdapter?.getDirectoryList()?.get(holder.adapterPosition)
                        ?.isSelected =
                        !mAdapter?.getDirectoryList()?.get(holder.adapterPosition)!!.isSelected!!
                    mAdapter?.notifyItemChanged(holder.getAdapterPosition())
                    (requireActivity() as WhatsappActivity).updateSelectedFiles(mediaFile)
                }
            }
        }
    }
}
