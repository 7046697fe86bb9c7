/*
 * Shows the device's images (mediaType 0) or videos (any other value) in a three-column grid, with
 * a date header before each day's files. newInstance stores the media type in the arguments, and
 * onCreate reads it back. onViewCreated builds the grid and clears isDataLoaded, so onResume calls
 * loadData, whose FileFilter callback inserts the headers and fills the matching adapter. One
 * click listener serves both adapters: once a long click turns selection mode on, taps toggle
 * items and report them to MediaActivity; otherwise a tap opens a pager activity, with the file
 * list shared through AppConstant.
 */
package com.calvetec.utils.fileexplorerutil.fragment

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.activity.ImagePagerActivity
import com.calvetec.utils.fileexplorerutil.activity.MediaActivity
import com.calvetec.utils.fileexplorerutil.activity.VideoPagerActivity
import com.calvetec.utils.fileexplorerutil.adapter.ImageDisplayAdapter
import com.calvetec.utils.fileexplorerutil.adapter.VideoDisplayAdapter
import com.calvetec.utils.fileexplorerutil.calback.ImageFilterResultCallback
import com.calvetec.utils.fileexplorerutil.calback.OnMediaClick
import com.calvetec.utils.fileexplorerutil.calback.VideoFilterResultCallback
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.utils.FileFilter
import com.calvetec.utils.fileexplorerutil.utils.FileOpen
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.Objects

class FilesFragment : Fragment() {
    /**
     * Only the value 0 selects images; every other value takes the video branch in loadData and in
     * the click handlers.
     */
    private var mediaType: Int = 0
    /**
     * Turned on by the first long click and never turned off in this class; while it is on, taps
     * toggle selection instead of opening files.
     */
    private var isSelectionOn: Boolean = false
    /**
     * Set only inside a FileFilter callback once its result is used, so it stays false until the
     * media has actually arrived.
     */
    private var isDataLoaded: Boolean = false
    private val ARG_MEDIA_TYPE = "mediaType"

    /**
     * Only the adapter matching mediaType is ever created; the other stays null, and the click
     * handlers choose between them by mediaType.
     */
    private var mAdapter: ImageDisplayAdapter?= null
    private var mAdapterVideo: VideoDisplayAdapter?= null
    private var mRecyclerView : RecyclerView? = null
    private var layoutManager: GridLayoutManager?= null

    companion object {
        @JvmStatic
        fun newInstance(
            mediaType: Int
        ) =
            FilesFragment().apply {
                arguments = Bundle().apply {
                    // ARG_MEDIA_TYPE belongs to the new instance, and onCreate reads it back under
                    // the same key.
                    putInt(ARG_MEDIA_TYPE, mediaType)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments mediaType keeps its default of 0, so images are shown.
        arguments?.let {
            mediaType = it.getInt(ARG_MEDIA_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view starts empty, so onResume loads the media into it again.
        isDataLoaded = false
        // The grid has three columns; each load callback sets spanCount to 3 again before filling
        // the list.
        layoutManager = GridLayoutManager(requireActivity(), 3)
        mRecyclerView = view.findViewById(R.id.rv_image_pick)
        mRecyclerView?.layoutManager = layoutManager
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded)
            loadData()
    }



    private fun loadData() {
        // The image and video branches are the same except for the item, callback and adapter
        // types.
        if (mediaType == 0){
            FileFilter.getImages(requireActivity(), object : ImageFilterResultCallback<ImageFile>() {
                override fun onResult(list: MutableList<ImageFile>?) {
                    // loadData runs on every onResume until a result lands, so several requests
                    // can be in flight; only the first result is used. A result that lands after
                    // the view is gone is dropped, and the next onResume loads again.
                    if (isDataLoaded || view == null) {
                        return
                    }
                    // The adapter starts with an empty list and is filled later by refresh, after
                    // it is attached to the RecyclerView.
                    mAdapter =
                        ImageDisplayAdapter(requireActivity(), ArrayList(), mRecyclerView!!, onItemClick)
                    isDataLoaded = true
                    layoutManager?.spanCount = 3
                    mRecyclerView?.layoutManager = layoutManager
                    val directoryList = ArrayList<ImageFile>()
                    // A date header item (type 1) precedes the first file of each day
                    for (i in list!!.indices) {
                        // Headers appear only where a file's day differs from the previous file's
                        // day, so the input is taken in its given order. For example, files dated
                        // 05-03-2024, 05-03-2024 and 06-03-2024 become a 05-03-2024 header, two
                        // files, a 06-03-2024 header and one file. If the same day appears in two
                        // separate runs, it gets two headers.
                        if (i > 0 && getDate(list[i].date) != getDate(list[i - 1].date)) {
                            val file = ImageFile()
                            file.dateTime = getDate(list[i].date)
                            file.type = 1
                            directoryList.add(file)
                        } else if (i == 0) {
                            val file = ImageFile()
                            file.dateTime = getDate(list[i].date)
                            file.type = 1
                            directoryList.add(file)
                        }

                        // Real files keep their own type, which the click handler takes to be 0,
                        // to tell them apart from headers.
                        val file = list[i]
                        directoryList.add(file)
                    }
                    // The progress bar is hidden only when a result is used, so it stays visible
                    // while requests are pending.
                    requireView().findViewById<ProgressBar>(R.id.animation_view).visibility =
                        View.GONE
                    // The adapter must be attached before runLayoutAnimation, because
                    // Objects.requireNonNull there throws if the RecyclerView has no adapter.
                    mRecyclerView!!.adapter = mAdapter
                    mAdapter!!.refresh(directoryList)
                    runLayoutAnimation(mRecyclerView!!)
                }
            })
        }else{
            FileFilter.getVideos(requireActivity(), object : VideoFilterResultCallback<VideoFile>() {
                override fun onResult(list: MutableList<VideoFile>?) {
                    if (isDataLoaded || view == null) {
                        return
                    }
                    mAdapterVideo =
                        VideoDisplayAdapter(requireActivity(), ArrayList(), mRecyclerView!!, onItemClick)
                    isDataLoaded = true
                    layoutManager?.spanCount = 3
                    mRecyclerView?.layoutManager = layoutManager
                    val directoryList = ArrayList<VideoFile>()
                    // A date header item (type 1) precedes the first file of each day
                    for (i in list!!.indices) {
                        // Grouping works the same as in the image branch: a header goes at index 0
                        // and wherever the day changes between neighbouring videos.
                        if (i > 0 && getDate(list[i].date) != getDate(list[i - 1].date)) {
                            val file = VideoFile()
                            file.dateTime = getDate(list[i].date)
                            file.type = 1
                            directoryList.add(file)
                        } else if (i == 0) {
                            val file = VideoFile()
                            file.dateTime = getDate(list[i].date)
                            file.type = 1
                            directoryList.add(file)
                        }

                        val file = list[i]
                        directoryList.add(file)
                    }
                    requireView().findViewById<ProgressBar>(R.id.animation_view).visibility =
                        View.GONE
                    mRecyclerView!!.adapter = mAdapterVideo
                    mAdapterVideo!!.refresh(directoryList)
                    runLayoutAnimation(mRecyclerView!!)
                }
            })
        }
    }

    /**
     * Dates from FileFilter are treated as seconds, so they are multiplied by 1000 for
     * milliseconds. The formatted string serves both as the header label and as the grouping key,
     * so two files share a header when they fall on the same calendar day in the device's time
     * zone. For example, 86400 becomes 02-01-1970 in UTC.
     */
    private fun getDate(time: Long): String {
        val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)
        calendar.timeInMillis = time * 1000
        return DateFormat.format("dd-MM-yyyy", calendar).toString()
    }

    /**
     * Sets the layout animation, forces a full rebind, and schedules the animation so that every
     * item animates in on the next layout pass.
     */
    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        recyclerView.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(context, R.anim.hippo_layout_animation_from_bottom)
        Objects.requireNonNull(recyclerView.adapter)?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }


    /**
     * Shared by ImageDisplayAdapter and VideoDisplayAdapter, and created when the fragment is
     * constructed, so it is ready before either adapter exists.
     */
    private val onItemClick = object : OnMediaClick {
        override fun onClick(holder: RecyclerView.ViewHolder, mediaFile: MediaFile){
            try {
                // Taps that arrive after the fragment has been detached are ignored, because the
                // code below needs requireActivity.
                if (!isAdded || activity == null) return
                if (isSelectionOn) {
                    if (mediaType == 0) {
                        // Flips isSelected on the item at the holder's current position and
                        // redraws only that row. The tapped file is then reported to
                        // MediaActivity, whichever way it was flipped.
                        mAdapter?.directoryList?.get(holder.adapterPosition)
                            ?.let {
                                it.isSelected =
                                    !mAdapter?.directoryList?.get(
                                        holder.adapterPosition
                                    )?.isSelected!!
                            }
                        mAdapter?.notifyItemChanged(holder.adapterPosition)
                    } else {
                        mAdapterVideo?.directoryList?.get(holder.adapterPosition)
                            ?.let {
                                it.isSelected =
                                    !mAdapterVideo?.directoryList?.get(
                                        holder.adapterPosition
                                    )?.isSelected!!
                            }
                        mAdapterVideo?.notifyItemChanged(holder.adapterPosition)
                    }
                    (requireActivity() as MediaActivity).updateSelectedFiles(mediaFile)
                } else if (holder is ImageDisplayAdapter.ImageViewHolder) {
                    try {
                        val images = ArrayList<ImageFile>()
                        var i = 0
                        // Number of date headers up to the clicked position
                        var headerCount = 0
                        // Builds the pager's list without the headers. For example, with header,
                        // image, image, header, image at positions 0 to 4, a tap at 4 counts 2
                        // headers, giving pos 2, and the tapped image is index 2 of the images
                        // list.
                        for (file in mAdapter?.directoryList!!) {
                            if (file.type == 0) {
                                images.add(file)
                            } else {
                                if (i <= holder.adapterPosition)
                                    headerCount++
                            }
                            i++
                        }
                        // The list is handed over through a static field in AppConstant, not the
                        // intent; only the index travels as the "pos" extra.
                        AppConstant.imagesList = images
                        val intent =
                            Intent(requireActivity(), ImagePagerActivity::class.java)
                        intent.putExtra(
                            "pos",
                            holder.adapterPosition - headerCount
                        )
                        startActivity(intent)
                    }catch (e: Exception){
                        FileOpen.openFile(requireActivity(), File(mediaFile.path))
                    }
                } else if (holder is VideoDisplayAdapter.ImageViewHolder) {
                    try {
                        val videos = ArrayList<VideoFile>()
                        var i = 0
                        // Number of date headers up to the clicked position
                        var headerCount = 0
                        // This uses the same header count as the image branch, so pos indexes the
                        // tapped video within the list of videos without headers.
                        for (file in mAdapterVideo?.directoryList!!) {
                            if (file.type == 0) {
                                videos.add(file)
                            } else {
                                if (i <= holder.adapterPosition)
                                    headerCount++
                            }
                            i++
                        }
                        AppConstant.videoList = videos
                        val intent =
                            Intent(requireActivity(), VideoPagerActivity::class.java)
                        intent.putExtra(
                            "pos",
                            holder.adapterPosition - headerCount
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                        FileOpen.openFile(requireActivity(), File(mediaFile.path))
                    }
                } else {
                    FileOpen.openFile(requireActivity(), File(mediaFile.path))
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        // Acts only when selection mode is off: it turns the mode on in the adapter, selects the
        // long-pressed item by holder.adapterPosition and reports it. Later long clicks do
        // nothing, and toggling is left to taps.
        override fun onLongClick(holder: RecyclerView.ViewHolder, mediaFile: MediaFile, position: Int) {
            if (!isSelectionOn) {
                isSelectionOn = true
                if (mediaType == 0) {
                    mAdapter?.setSelection(isSelectionOn)
                    mAdapter?.directoryList?.get(holder.adapterPosition)
                        ?.let {
                            it.isSelected =
                                !mAdapter?.directoryList?.get(
                                    holder.adapterPosition
                                )?.isSelected!!
                        }
                    mAdapter?.notifyItemChanged(holder.adapterPosition)
                } else {
                    mAdapterVideo?.setSelection(isSelectionOn)
                    mAdapterVideo?.directoryList?.get(holder.adapterPosition)
                        ?.let {
                            it.isSelected =
                                !mAdapterVideo?.directoryList?.get(
                                    holder.adapterPosition
                                )?.isSelected!!
                        }
                    mAdapterVideo?.notifyItemChanged(holder.adapterPosition)
                }
                (requireActivity() as MediaActivity).updateSelectedFiles(mediaFile)
            }
        }
    }
}
