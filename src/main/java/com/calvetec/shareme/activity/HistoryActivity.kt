/*
 * Builds a read-only list of past transfers from two preference files. Every value in
 * "transferDetails" is parsed as a PreloadedGroup JSON string, the groups are sorted by
 * dateCreated, and an inline adapter binds each group to a row. The file names for a row are
 * looked up in "transferObjects" under the group's id, as a JSON array of TransferObject. The
 * groups are parsed once in onCreate, so the list does not change while the screen is open.
 */
package com.calvetec.shareme.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.shareme.R
import com.calvetec.shareme.model.PreloadedGroup
import com.calvetec.shareme.`object`.TransferObject
import com.calvetec.shareme.util.SharableFiles
import com.google.gson.Gson
import java.text.DateFormat
import java.util.Date

/** The transfers the transfer screens saved (prefs "transferDetails", their files in "transferObjects"), newest first. */
class HistoryActivity : BasicActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        val gson = Gson()
        val files = getSharedPreferences("transferObjects", MODE_PRIVATE)
        // Every value in that file must be a JSON string, because the cast fails on any other
        // stored type.
        val groups = getSharedPreferences("transferDetails", MODE_PRIVATE).all.values
            .map { gson.fromJson(it as String, PreloadedGroup::class.java) }.sortedByDescending { it.dateCreated }
        // The empty-state view is shown or hidden once, from the parsed count.
        findViewById<View>(R.id.emptyHistory).visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.historyList).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = groups.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_history, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val group = groups[position]
                val view = holder.itemView
                // avatarId is 1 to 8, as the transfer screens' getAvatar maps it (anything else: the 8th)
                view.findViewById<ImageView>(R.id.historyAvatar).setImageResource(OnBoardingActivity.AVATARS.getOrElse(group.avatarId - 1) { R.drawable.ic_myavatar_8 })
                view.findViewById<TextView>(R.id.historyOther).text = group.other
                // Example: a received group with 3 of 4 files completed fills the format with the
                // received label, 3, 4, the size text of totalBytes and the formatted creation
                // date.
                view.findViewById<TextView>(R.id.historyDetails).text = getString(R.string.history_details,
                    getString(if (group.isSender) R.string.history_sent else R.string.history_received),
                    group.totalCountCompleted, group.totalCount, SharableFiles.sizeExpression(group.totalBytes, false),
                    DateFormat.getDateTimeInstance().format(Date(group.dateCreated)))
                // A group with no stored entry falls back to "[]" and gets an empty file line.
                // Names are joined with the default ", " separator, and the JSON is parsed again
                // on each bind.
                view.findViewById<TextView>(R.id.historyFiles).text = gson.fromJson(
                    files.getString(group.groupId.toString(), "[]"), Array<TransferObject>::class.java).joinToString { it.fileName }
            }
        }
    }
}
