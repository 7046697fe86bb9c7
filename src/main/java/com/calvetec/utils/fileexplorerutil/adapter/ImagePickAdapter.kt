package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.MediaSelectionListener
import com.calvetec.utils.fileexplorerutil.entity.BaseFile
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.utils.Util

/** The images of one folder; a tap ticks or unticks an image, at most maxNumber at once. */
class ImagePickAdapter(
    context: Context,
    list: ArrayList<ImageFile>,
    isNeedCamera: Boolean,
    isNeedImagePager: Boolean,
    maxNumber: Int
) : PickAdapter<ImageFile>(context, list, R.layout.vw_layout_item_image_pick, R.id.ivCheckk, maxNumber)

/**
 * Thumbnail grid of one folder's files. A tap ticks or unticks a file and hands it to the screen
 * (a MediaSelectionListener), which keeps the selection.
 */
open class PickAdapter<T : BaseFile>(
    private val mContext: Context,
    private var files: ArrayList<T>,
    private val layout: Int,
    private val checkId: Int,
    private val maxNumber: Int
) : RecyclerView.Adapter<PickAdapter.PickViewHolder>() {

    fun refresh(list: ArrayList<T>) {
        files = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickViewHolder {
        val view = LayoutInflater.from(mContext).inflate(layout, parent, false)
        return PickViewHolder(view, view.findViewById(checkId))
    }

    override fun onBindViewHolder(holder: PickViewHolder, position: Int) {
        val file = files[position]
        Glide.with(mContext).load(file.path).into(holder.mIvThumbnail)
        if (file is VideoFile) holder.duration?.text = Util.getDurationString(file.duration)
        holder.ivCheck.visibility = if (file.isSelected) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            val picked = files[holder.adapterPosition]
            if (!picked.isSelected && files.count { it.isSelected } >= maxNumber) return@setOnClickListener
            picked.isSelected = !picked.isSelected
            notifyItemChanged(holder.adapterPosition)
            (mContext as? MediaSelectionListener)?.updateSelectedFiles(MediaFile(picked.path, picked.name, 0, 0, false))
        }
    }

    override fun getItemCount(): Int = files.size

    class PickViewHolder(itemView: View, val ivCheck: ImageView) : RecyclerView.ViewHolder(itemView) {
        val mIvThumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val duration: TextView? = itemView.findViewById(R.id.txt_duration)
    }
}
