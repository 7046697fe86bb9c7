/*
 * Binds a mixed list of ImageFile rows to a grid RecyclerView: rows of type 0 are image
 * thumbnails, rows of type 1 are date headers, and any other type gets a plain thumbnail. The
 * constructor expects the RecyclerView to already use a GridLayoutManager and installs a span
 * lookup on it. Clicks and long clicks wrap the row's path and name in a MediaFile and forward it
 * to OnMediaClick. Long clicks are forwarded only while the selection mode set by setSelection is
 * off. refresh swaps in a new list and redraws every row.
 */
package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import android.view.Display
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
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ImageDisplayAdapter(
    mContext: Context,
    imagesList: ArrayList<ImageFile>,
    mRecyclerView: RecyclerView,
    onItemClick: OnMediaClick
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var imagesList: ArrayList<ImageFile>
    private var isSelectionOn = false
    var mContext: Context
    var mRecyclerView: RecyclerView
    var onItemClick: OnMediaClick
    /**
     * IMAGE and DATE match the values stored in ImageFile.type.
     */
    private var IMAGE = 0
    private val DATE = 1

    fun refresh(list: ArrayList<ImageFile>) {
        imagesList = list
        notifyDataSetChanged()
    }

    fun setSelection(isSelectionOn: Boolean) {
        this.isSelectionOn = isSelectionOn
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is simply the row's own type field, so headers and images share one list.
        return this.imagesList[position].type
    }

    class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: AppCompatTextView

        init {
            tvDate = itemView.findViewById(R.id.tvDate)
        }
    }

    init {
        this.imagesList = imagesList
        this.mContext = mContext
        this.mRecyclerView = mRecyclerView
        this.onItemClick = onItemClick
        // Fails with an exception if the RecyclerView has no layout manager or a non-grid one.
        val gridLayoutManager = mRecyclerView.layoutManager as GridLayoutManager
        // Date headers span the whole row, images take a single cell.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter's current list, so the lookup still works after refresh
                // replaces it.
                val item = this@ImageDisplayAdapter.imagesList[position]
                // With spanCount 3, a header takes all 3 cells and each image takes 1.
                return if (item.type == 1) gridLayoutManager.spanCount else 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType determines which type of view holder to use.
        return if (viewType == IMAGE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vw_layout_item_image_pick, parent, false)
            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = wm.getDefaultDisplay()
                // Row height is one third of the display width. For example, a 1080 px wide
                // display gives 360 px rows.
                layoutParams.height = display.width / 3
            }
            ImageViewHolder(view)
        } else if (viewType == DATE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_date, parent, false)
            DateViewHolder(
                view
            )
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vw_layout_item_image_pick, parent, false)
            ImageViewHolder(
                view
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == IMAGE) {
            // Thumbnails are decoded at 200×200 rather than at full size.
            Glide.with(holder.itemView.context)
                .load(imagesList[position].path)
                .apply(RequestOptions().override(200, 200))
                .into((holder as ImageViewHolder).mIvThumbnail)
            // The check mark reflects the row's isSelected flag.
            val imageFile = imagesList[holder.getAdapterPosition()]
            if (imageFile.isSelected) {
                holder.ivCheck.visibility = View.VISIBLE
            } else holder.ivCheck.visibility = View.GONE
            holder.itemView.setOnClickListener {
                // The listener captures the position at bind time. Size and date are passed as 0,
                // and selected as false.
                val mediaFile = MediaFile(imagesList[position].path, imagesList[position].name, 0, 0, false)
                onItemClick.onClick(holder, mediaFile)
            }
            holder.itemView.setOnLongClickListener {
                val file = MediaFile(imagesList[position].path, imagesList[position].name, 0, 0, false)
                // A long press starts a selection only when none is active.
                if (!isSelectionOn) {
                    onItemClick.onLongClick(holder, file, holder.adapterPosition)
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        } else if (type == DATE) {
            (holder as DateViewHolder).tvDate.text = imagesList[position].dateTime
        } else {
            // Rows of an unknown type load the full-size image with no click handling, and load
            // errors are only printed.
            try {
                Glide.with(holder.itemView.context)
                    .load(imagesList[position].path)
                    .into((holder as ImageViewHolder).mIvThumbnail)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int = imagesList.size

    /**
     * Exposes the current list itself, not a copy.
     */
    val directoryList get() = imagesList

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mIvThumbnail: ImageView
        val ivCheck: ImageView


        init {
            mIvThumbnail = itemView.findViewById(R.id.iv_thumbnail)
            ivCheck = itemView.findViewById(R.id.ivCheckk)
        }
    }
}
