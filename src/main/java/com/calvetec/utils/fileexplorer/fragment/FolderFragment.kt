/*
 * Lists the device's image or video folders and, when one is picked, shows that folder's files in
 * a grid, all inside one RecyclerView. newInstance stores the media type in the arguments and
 * onCreate reads it back. onViewCreated attaches a linear folder list and its selection listener.
 * onResume then starts loadData, whose callback fills the list and animates it. isDataLoaded is
 * shared between onResume and both load callbacks, and the view must exist before a callback uses
 * mRecyclerView.
 */
package com.calvetec.utils.fileexplorer.fragment

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.adapter.ImageDirectoryAdapter
import com.calvetec.utils.fileexplorerutil.adapter.ImagePickAdapter
import com.calvetec.utils.fileexplorerutil.adapter.OnSelectStateListener
import com.calvetec.utils.fileexplorerutil.adapter.VideoPickAdapter
import com.calvetec.utils.fileexplorerutil.calback.FilterResultCallback
import com.calvetec.utils.fileexplorerutil.entity.Directory
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.utils.FileFilter
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [FolderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FolderFragment : Fragment() {
    /**
     * newInstance reads this property on the fresh instance inside apply, and onCreate reads it on
     * the same instance, so writer and reader always use the same key.
     */
    private val ARG_MEDIA_TYPE = "mediaType"
    /**
     * Stays 0 (images) when no arguments were set; loadData and the selection listener both branch
     * on 0 versus anything else.
     */
    private var mediaType = 0
    /**
     * The two managers take turns on the same RecyclerView: linear for the folder list, a
     * three-column grid for a picked folder's files.
     */
    private var layoutManager: GridLayoutManager? = null
    private var layoutManagerLinear: LinearLayoutManager? = null

    /**
     * Set once the first folder result for the current view arrives, so later onResume calls skip
     * reloading. The callbacks check it too, so a second result from an overlapping load is dropped.
     */
    private var isDataLoaded = false
    private var mRecyclerView: RecyclerView? = null
    /**
     * Filled only through refreshData or refreshVideoData, which copy the loaded folders into it.
     */
    private var mDirectoryAdapter: ImageDirectoryAdapter? = null
    private var isDirectory = false
    private var directory: Directory<*>? = null
    /**
     * Rebuilt with an empty list on every folder pick and then refreshed, so no files carry over
     * from the previous folder.
     */
    private var mAdapter: ImagePickAdapter? = null
    private var mAdapterVideo: VideoPickAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        // A new view starts empty, so onResume loads the folders into it again.
        isDataLoaded = false

        layoutManager = GridLayoutManager(requireActivity(), 3)
        layoutManagerLinear = LinearLayoutManager(requireActivity())
        mRecyclerView = view.findViewById(R.id.rv_image_pick)
        mRecyclerView?.layoutManager = layoutManagerLinear
        mDirectoryAdapter = ImageDirectoryAdapter(requireActivity())
        mRecyclerView?.adapter = mDirectoryAdapter

        // Picking a folder replaces the folder list in place: grid manager, new file adapter, that
        // folder's files, then the animation. The state argument is not read.
        mDirectoryAdapter?.setOnSelectStateListener(object :
            OnSelectStateListener<Directory<*>> {
            override fun OnSelectStateChanged(state: Boolean, file: Directory<*>) {
                directory = file
                isDirectory = true
                mRecyclerView?.layoutManager = layoutManager
                if (mediaType == 0) {
                    mAdapter = ImagePickAdapter(requireActivity(), ArrayList(), false, false, 5)
                    mRecyclerView?.adapter = mAdapter
                    // This unchecked cast holds only because mediaType == 0 means image folders
                    // were loaded.
                    mAdapter?.refresh(file.files as ArrayList<ImageFile>)
                    // runLayoutAnimation notifies whatever adapter is attached, so the new adapter
                    // must be set first, as above.
                    runLayoutAnimation(mRecyclerView!!)
                } else {
                    mAdapterVideo = VideoPickAdapter(requireActivity(), false)
                    mRecyclerView?.adapter = mAdapterVideo
                    mAdapterVideo?.refresh(file.files as ArrayList<VideoFile>)
                    runLayoutAnimation(mRecyclerView!!)
                }
            }
        })


    }

    override fun onResume() {
        super.onResume()
        // Because isDataLoaded stays true after the first result, resuming the fragment keeps a
        // picked folder's files on screen instead of reloading the folder list.
        if (!isDataLoaded) {
            loadData()
        }
    }

    /**
     * The image and video branches run the same steps. The result can arrive after the view is
     * gone, so each callback checks view before touching it.
     */
    private fun loadData() {
        if (mediaType == 0) {
            FileFilter.getImageFolders(
                requireActivity(),
                object : FilterResultCallback<ImageFile> {
                    override fun onResult(directories: MutableList<Directory<ImageFile>>) {
                        if (!isDataLoaded && view != null) {
                            val animationView =
                                view!!.findViewById<ProgressBar>(R.id.animation_view)
                            animationView.visibility = View.GONE
                            isDataLoaded = true
                            // Set again here so the folder list is shown linearly whatever manager
                            // was attached before the result.
                            mRecyclerView?.layoutManager = layoutManagerLinear
                            refreshData(directories)
                            runLayoutAnimation(mRecyclerView!!)
                        }
                    }

                })
        } else {
            FileFilter.getVideoFolders(
                requireActivity(),
                object : FilterResultCallback<VideoFile> {
                    override fun onResult(directories: MutableList<Directory<VideoFile>>) {
                        if (!isDataLoaded && view != null) {
                            val animationView =
                                view!!.findViewById<ProgressBar>(R.id.animation_view)
                            animationView.visibility = View.GONE
                            isDataLoaded = true
                            mRecyclerView?.layoutManager = layoutManagerLinear
                            refreshVideoData(directories)
                            runLayoutAnimation(mRecyclerView!!)
                        }
                    }

                })
        }
    }

    private fun refreshVideoData(directories: List<Directory<VideoFile>>) {
        // A copy is needed because MutableList is invariant: a List<Directory<VideoFile>> cannot
        // be passed where MutableList<Directory<*>> is expected.
        val dir: MutableList<Directory<*>> = ArrayList()
        dir.addAll(directories)
        mDirectoryAdapter?.refresh(dir)
    }

    private fun refreshData(directories: List<Directory<ImageFile>>) {
        // Same copy as refreshVideoData, for image folders.
        val dir: MutableList<Directory<*>> = ArrayList()
        dir.addAll(directories)
        mDirectoryAdapter?.refresh(dir)
    }

    private fun getDate(timeStamp: Long): String {
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        calendar.timeInMillis = timeStamp * 1000
        return (DateFormat.format("dd-MM-yyyy", calendar)).toString()
    }


    /**
     * Requires an attached adapter, or the !! below throws. A full data-change notice followed by
     * scheduleLayoutAnimation makes every visible item play the bottom-up animation on the next
     * layout.
     */
    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(
            context,
            R.anim.hippo_layout_animation_from_bottom
        )

        recyclerView.layoutAnimation = controller
        recyclerView.adapter!!.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param mediaType 0 for image folders, any other value for video folders.
         * @return A new instance of fragment Folder.
         */
        @JvmStatic
        fun newInstance(mediaType: Int) =
            FolderFragment().apply {
                // Arguments survive recreation, so onCreate restores mediaType after a
                // configuration change.
                arguments = Bundle().apply {
                    putInt(ARG_MEDIA_TYPE, mediaType)
                }
            }
    }
}
