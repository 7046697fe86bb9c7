/*
 * Shows a grid of videos mixed with full-width date header rows, where each VideoFile's type picks
 * the row kind: 1 for a date, 0 for a video cell. Video cells load a Glide thumbnail and a
 * duration read from the file's metadata on every bind. Taps and long taps wrap the entry in a
 * MediaFile and pass it to OnMediaClick, and long taps are passed on only while selection mode,
 * set through setSelection, is off. refresh swaps in a new list and redraws every row.
 */
package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.OnMediaClick
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.utils.Util
import com.bumptech.glide.Glide

import java.io.File
import java.util.ArrayList

class VideoDisplayAdapter(
    var mContext: Context,
    var videoFiles: ArrayList<VideoFile>,
    var mRecyclerView: RecyclerView,
    var onItemClick: OnMediaClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Changed only by setSelection; while true, long taps are consumed without reaching the
     * listener.
     */
    private var isSelectionOn = false
    /**
     * View type codes compared against VideoFile.type; any other value falls through to the
     * fallback layouts below.
     */
    private val DATE = 1
    private var IMAGE = 0

    init {
        // The cast throws unless the RecyclerView already has a GridLayoutManager, so the layout
        // manager must be set before this adapter is built.
        val layoutManager = mRecyclerView.layoutManager as GridLayoutManager
        // Date headers take the whole row, media items one cell
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Reads the videoFiles property at call time, so after refresh the spans follow the
            // new list.
            override fun getSpanSize(position: Int): Int {
                if (videoFiles[position].type == DATE) {
                    return layoutManager.spanCount
                } else {
                    return 1
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == IMAGE) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.vw_layout_item_video_pick, parent, false)
            // Row height is a third of the display width, e.g. 360 px on a 1080 px display. It is
            // left unchanged if the inflated view has no layout params.
            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                val display = (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                layoutParams.height = display.width / 3
            }
            return ImageViewHolder(view)
        } else if (viewType == DATE) {
            val rowItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_date, parent, false)
            return DateViewHolder(rowItem)
        }
        // Types other than 0 and 1 get the image layout and an ImageViewHolder, which the last
        // branch of onBindViewHolder relies on.
        return ImageViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.vw_layout_item_image_pick, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType: Int = getItemViewType(position)
        if (viewType == IMAGE) {
            Glide.with(holder.itemView.context).load(videoFiles[position].path)
                .into((holder as ImageViewHolder).mIvThumbnail)
            // The duration is read from the file each time the row is bound and shows as 0 when
            // the file is missing or unreadable.
            holder.txt_duration.text = Util.getDurationString(
                getMediaDuration(
                    File(videoFiles[position].path),
                    holder.itemView.context
                )
            )
            // The check mark is set both ways so a recycled holder does not keep another item's
            // selection.
            if (videoFiles[holder.adapterPosition].isSelected)
                holder.ivCheck.visibility = View.VISIBLE
            else
                holder.ivCheck.visibility = View.GONE

            // Only path and name come from the entry; the other MediaFile fields are fixed at 0L,
            // 0 and false.
            holder.itemView.setOnClickListener {
                onItemClick.onClick(
                    holder,
                    MediaFile(videoFiles[position].path, videoFiles[position].name, 0L, 0, false)
                )
            }
            holder.itemView.setOnLongClickListener {
                val mediaFile = MediaFile(
                    videoFiles[position].path,
                    videoFiles[position].name, 0L, 0, false
                )
                if (!isSelectionOn) {
                    onItemClick.onLongClick(
                        holder,
                        mediaFile, holder.adapterPosition
                    )
                }
                // Returning true consumes the long tap even in selection mode, so no ordinary
                // click follows it.
                return@setOnLongClickListener true
            }
        } else if (viewType == DATE) {
            (holder as DateViewHolder).tvDate.text = videoFiles[position].dateTime
        } else {
            // Unknown types still try a thumbnail load; any exception is printed and the row is
            // left as inflated.
            try {
                Glide.with(holder.itemView.context).load(videoFiles[position].path)
                    .into((holder as ImageViewHolder).mIvThumbnail)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        return videoFiles.size
    }

    override fun getItemViewType(position: Int): Int {
        return videoFiles[position].type
    }

    /**
     * The new list replaces the old one by reference and every row is redrawn.
     */
    fun refresh(list: ArrayList<VideoFile>) {
        videoFiles = list
        notifyDataSetChanged()
    }


    /**
     * Returns null instead of throwing when parsing fails.
     */
    private fun String.asUri(): Uri? {
        return try {
            Uri.parse(this)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds a Uri from the absolute path alone, with no scheme added.
     */
    fun File.getUri(): Uri? {
        return this.absolutePath.asUri()
    }

    /**
     * Returns the duration metadata value, which is in milliseconds, or 0 when the file is
     * missing, has no Uri, lacks a numeric duration or throws while being read. The finally block
     * releases the retriever on both the success and the failure path.
     */
    private fun getMediaDuration(file: File, context: Context): Long {
        if (!file.exists())
            return 0
        if (file.getUri() == null)
            return 0
        val metaRetriever = MediaMetadataRetriever()
        return try {
            metaRetriever.setDataSource(context, file.getUri())
            val duration =
                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            duration?.toLongOrNull() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            metaRetriever.release()
        }
    }

    class ImageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mIvThumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val txt_duration: AppCompatTextView = itemView.findViewById(R.id.txt_duration)
        val ivCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }

    fun setSelection(isSelectionOn: Boolean) {
        this.isSelectionOn = isSelectionOn
    }

    /**
     * Returns the list the adapter is currently showing, not a copy, so changes to it affect the
     * grid.
     */
    val directoryList: ArrayList<VideoFile>
        get() = videoFiles

    class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: AppCompatTextView = itemView.findViewById(R.id.tvDate)
    }

}
