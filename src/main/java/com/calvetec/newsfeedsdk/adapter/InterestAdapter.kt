/*
 * Binds each interest to one tab label. A selected tab is bold and fully opaque; the others are
 * normal weight at 0.6 alpha.
 */
package com.calvetec.newsfeedsdk.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.databinding.ItemInterestBinding
import com.calvetec.newsfeedsdk.model.Interest

/** The strip of interest tabs above the feed pages; a tap hands the interest and its position on. */
class InterestAdapter(
    private var interests: ArrayList<Interest>,
    private val onInterestSelected: (String?, Int) -> Unit
) : RecyclerView.Adapter<InterestAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemInterestBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = interests.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_interest, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val interest = interests[position]
        holder.binding.tvTitle.text = interest.label
        holder.binding.tvTitle.setTypeface(null, if (interest.isSelected) Typeface.BOLD else Typeface.NORMAL)
        holder.binding.tvTitle.alpha = if (interest.isSelected) 1f else 0.6f
        // The position is read when the tab is tapped, not when it is bound, so it follows later
        // inserts and removals. It can be RecyclerView.NO_POSITION if the item is gone.
        holder.binding.root.setOnClickListener { onInterestSelected(interest.keyId, holder.bindingAdapterPosition) }
    }

    /**
     * Keeps the caller's list itself and rebinds every row, so selection changes must be made on
     * the interests before this call.
     */
    fun updateList(list: ArrayList<Interest>) {
        interests = list
        notifyDataSetChanged()
    }
}
