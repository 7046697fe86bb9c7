/*
 * Fills a grid from a list of OptionsObject tiles, each showing an icon, a name, a count and a
 * "+n" badge for new items. A tap clears the badge and starts the activity that getIntent picks.
 * getIntent maps a tile's position to AppConstant.MediaTypes by ordinal, so the list must stay in
 * enum order and must not be longer than the enum.
 */
package com.calvetec.shareme.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.calvetec.shareme.R
import com.calvetec.shareme.`object`.OptionsObject
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.activity.MediaActivity
import com.calvetec.utils.fileexplorerutil.activity.MoreActivity
import com.calvetec.utils.fileexplorerutil.activity.StorageActivity
import com.calvetec.utils.fileexplorerutil.activity.WhatsappActivity

/**
 * Grid of the Me screen: one tile per OptionsObject, in the order of AppConstant.MediaTypes
 * (downloads, WhatsApp, videos, music, images, documents, archives, more). A tap opens the
 * screen for that kind of file.
 */
class OptionsListAdapter(private val context: Context, private var options: ArrayList<OptionsObject>) :
    BaseAdapter() {

    /**
     * Replaces the whole list and redraws.
     */
    fun addOptions(list: ArrayList<OptionsObject>) {
        options = list
        notifyDataSetChanged()
    }

    /**
     * The position indexes options, so it must match the tile order; the grid is redrawn at once.
     */
    fun changeCount(count: Int, position: Int) {
        options[position].count = count
        notifyDataSetChanged()
    }

    override fun getCount(): Int = options.size

    override fun getItem(position: Int): Any = options[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled view when there is one, so every field below is set again on each
        // call.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_me_option, parent, false)
        val option = options[position]
        val icon: ImageView = view.findViewById(R.id.optionIcon)
        val count: TextView = view.findViewById(R.id.optionCount)
        val badge: TextView = view.findViewById(R.id.optionNew)
        view.findViewById<TextView>(R.id.optionName).text = option.name
        // An icon of 0 means none was given, and the generic "more" drawable is shown instead.
        icon.setImageResource(if (option.icon != 0) option.icon else R.drawable.options_more)
        // A count of -1 hides the number, and -2 shows an ellipsis instead of a digit.
        count.visibility = if (option.count == -1) View.GONE else View.VISIBLE
        count.text = if (option.count == -2) "…" else option.count.toString()
        // The badge shows only when the tile is flagged updated and has a positive count; for
        // example, updated with a count of 3 shows "+3".
        badge.visibility = if (option.isUpdated && option.updationCount > 0) View.VISIBLE else View.GONE
        badge.text = "+" + option.updationCount
        view.setOnClickListener {
            // Clearing the flag on the object keeps the badge hidden on later redraws, not only on
            // this view.
            option.isUpdated = false
            badge.visibility = View.GONE
            context.startActivity(getIntent(position))
        }
        return view
    }

    /**
     * VIDEOS and IMAGES open the same screen, told apart by type 1 or 0 and the tile position;
     * every kind not listed opens StorageActivity.
     */
    private fun getIntent(position: Int): Intent = when (AppConstant.MediaTypes.values()[position]) {
        AppConstant.MediaTypes.DOWNLOADS -> Intent(context, StorageActivity::class.java).putExtra("downloads", true)
        AppConstant.MediaTypes.WHATSAPP -> Intent(context, WhatsappActivity::class.java)
        AppConstant.MediaTypes.STORAGE -> Intent(context, MoreActivity::class.java)
        AppConstant.MediaTypes.VIDEOS -> Intent(context, MediaActivity::class.java).putExtra("type", 1).putExtra("options", position)
        AppConstant.MediaTypes.IMAGES -> Intent(context, MediaActivity::class.java).putExtra("type", 0).putExtra("options", position)
        else -> Intent(context, StorageActivity::class.java)
    }
}
