/*
 * Shows a grid of media categories, each cell a square with an icon, a title, a count badge and a
 * "new" marker. Each bind reads the category at the holder's current position and sets every view
 * from it, since recycled holders keep the previous item's visibility. A tap passes the category
 * to the listener, then clears its new flag and rebinds that row.
 */
package com.calvetec.utils.fileexplorerutil.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.calvetec.utils.fileexplorer.utils.ScreenUtils
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.OnMediaItemClickListener
import com.calvetec.utils.fileexplorerutil.model.MediaType

import java.util.ArrayList

class MediaTypeAdapter(
    private var mediaTypeList: ArrayList<MediaType>,
    private var onMediaItemClickListener: OnMediaItemClickListener
) : RecyclerView.Adapter<MediaTypeAdapter.MediaViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_media_type,
                parent, false
            )
        return MediaViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // The holder's adapter position is used here and in the click handler, so both read the
        // same entry.
        val mediaType: MediaType = mediaTypeList[holder.adapterPosition]
        holder.ivMediaType.setImageResource(mediaType.image)
        // A zero count hides the badge; the text is still set, so a later non-zero count only
        // needs the visibility change.
        if(mediaType.count==0){
            holder.tvMediaCount.visibility=View.GONE
        }else{
            holder.tvMediaCount.visibility=View.VISIBLE
        }
        holder.tvMediaCount.text = mediaType.count.toString()
        holder.tvMediaType.text = mediaType.title
        // The listener sees the item while isNew is still true. The flag is cleared only after the
        // listener returns, and notifyItemChanged then rebinds the row so the block below hides
        // the marker.
        holder.itemView.setOnClickListener {
            onMediaItemClickListener.onMediaItemClicked(
                mediaTypeList[holder.adapterPosition]
            )
            mediaTypeList[holder.adapterPosition].isNew = false
            holder.tvNew.visibility = View.INVISIBLE
            notifyItemChanged(holder.adapterPosition)
        }

        // Set in both branches because a recycled holder may still show the marker from another
        // item.
        if (mediaTypeList[holder.adapterPosition].isNew) {
            holder.tvNew.visibility = View.VISIBLE
        } else {
            holder.tvNew.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return mediaTypeList.size
    }

    class MediaViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ivMediaType: AppCompatImageView
        var tvMediaType: AppCompatTextView
        var tvMediaCount: AppCompatTextView
        var tvNew: AppCompatTextView
        var llRoot: LinearLayout

        init {
            ivMediaType = itemView.findViewById(R.id.ivMediaType)
            tvMediaType = itemView.findViewById(R.id.tvMediaType)
            tvMediaCount = itemView.findViewById(R.id.tvMediaCount)
            tvNew = itemView.findViewById(R.id.tvNew)
            llRoot = itemView.findViewById(R.id.llRoot)
            // Cells are square at a quarter of the screen width; on a 1080 px wide screen that is
            // 270 by 270 px.
            val layoutParams = LinearLayout.LayoutParams(
                ScreenUtils.getScreenWidth() / 4,
                ScreenUtils.getScreenWidth() / 4
            )
            llRoot.layoutParams = layoutParams
        }
    }

}
