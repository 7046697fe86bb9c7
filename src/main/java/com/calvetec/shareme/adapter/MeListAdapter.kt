/*
 * Binds MeListObject rows, each with a name and an icon, into a RecyclerView and routes each tap
 * by the row's icon resource. onItemClick either opens history or notification settings, shows the
 * about or privacy dialog, opens store pages through view, shares text through a chooser or opens
 * language settings. setMeList swaps the list without notifying the adapter, so it must be called
 * before the list is shown or be followed by a notify call.
 */
package com.calvetec.shareme.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.shareme.R
import com.calvetec.shareme.activity.HistoryActivity
import com.calvetec.shareme.activity.NotificationSettings
import com.calvetec.shareme.`object`.MeListObject

/** Settings list of the Me screen; each row acts by its icon (history, notifications, share, rate...). */
class MeListAdapter : RecyclerView.Adapter<MeListAdapter.ViewHolder>() {
    private var items = ArrayList<MeListObject>()

    /**
     * Replaces the reference only; no redraw is requested here.
     */
    fun setMeList(list: ArrayList<MeListObject>) {
        items = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_me_list, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.icon.setImageResource(item.icon)
        holder.itemView.setOnClickListener { onItemClick(it.context, item) }
    }

    private fun onItemClick(context: Context, item: MeListObject) {
        // This web link is the fallback for rating and is also the text that gets shared.
        val store = "https://play.google.com/store/apps/details?id=" + context.packageName
        // An icon not listed below makes the tap do nothing.
        when (item.icon) {
            R.drawable.ic_history -> context.startActivity(Intent(context, HistoryActivity::class.java))
            R.drawable.ic_notifications -> context.startActivity(Intent(context, NotificationSettings::class.java))
            R.drawable.ic_about, R.drawable.ic_privacy -> AlertDialog.Builder(context).setTitle(item.name)
                .setMessage(if (item.icon == R.drawable.ic_about) R.string.me_about_text else R.string.me_privacy_text)
                .setPositiveButton(R.string.close, null).show()
            R.drawable.ic_rateus -> view(context, "market://details?id=" + context.packageName, store)
            // Uses the second dot-separated part of the package name as the publisher search term;
            // for example "com.calvetec.shareme" gives "calvetec". The package name needs at least
            // one dot.
            R.drawable.ic_more -> context.packageName.split(".")[1].let {
                view(context, "market://search?q=pub:$it", "https://play.google.com/store/search?q=pub:$it")
            }
            R.drawable.ic_share_app, R.drawable.ic_share_profile -> {
                // Sharing the app wraps the store link in me_share_app_text; sharing the profile
                // sends the bare link.
                val text = if (item.icon == R.drawable.ic_share_app)
                    context.getString(R.string.me_share_app_text, store) else store
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), item.name))
            }
            // On API 33 and up this opens the per-app language page for this package; older
            // systems open the system locale settings.
            R.drawable.change_language -> context.startActivity(
                if (Build.VERSION.SDK_INT >= 33) Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:" + context.packageName))
                else Intent(Settings.ACTION_LOCALE_SETTINGS)
            )
        }
    }

    /** Opens the store app, or the web page where no store app is installed. */
    private fun view(context: Context, market: String, web: String) {
        // Any exception from the store intent, such as no app handling the market scheme, falls
        // back to the web page; a failure of the web intent is not caught.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(market)))
        } catch (e: Exception) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)))
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.meIcon)
        val name: TextView = view.findViewById(R.id.meName)
    }
}
