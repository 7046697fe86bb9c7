/*
 * Shows a list of storage entries in a RecyclerView, picking a row layout and holder from each
 * entry's type code. onCreateViewHolder inflates a layout for that code, and onBindViewHolder
 * fills in the name, a file count, a Glide thumbnail, a file-extension icon or an APK icon, plus a
 * selection mark. Clicks and long clicks are sent to the OnItemClick callback. The long click is
 * held back while the selection flag is on. The list and the flag are shared state, replaced
 * through refresh and the selection property.
 */
package com.calvetec.utils.fileexplorerutil.adapter

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.OnItemClick
import com.calvetec.utils.fileexplorerutil.entity.Directory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The list can be swapped by refresh, so holders and click listeners always read it through the
 * field rather than keeping their own copy.
 */
class StorageAdapter(
    private var fileList: ArrayList<Directory<*>>,
    var onItemClick: OnItemClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes compared against each entry's type field. Entries must carry one of these
     * values to get a matching layout and bind branch.
     */
    private var ITEM_DIRECTORY: Int = 0
    private val ITEM_IMAGE = 1
    private val ITEM_VIDEO = 2
    private val ITEM_FILE = 3
    private val ITEM_AUDIO = 4
    private val ITEM_OTHER = 5
    /**
     * Read only by the long-click listener. Setting it changes what the next long press does but
     * does not redraw any row.
     */
    private var isSelectionOn: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_DIRECTORY -> {
                return DirectoryViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_directory,
                        parent,
                        false
                    )
                )
            }
            ITEM_IMAGE -> {
                return ImageViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_image,
                        parent,
                        false
                    )
                )
            }
            ITEM_VIDEO -> {
                return VideoViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_video,
                        parent,
                        false
                    )
                )
            }
            // Audio rows reuse the directory layout. AudioViewHolder keeps no view references, so
            // binding sets only the click listeners.
            ITEM_AUDIO -> {
                return AudioViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_directory,
                        parent,
                        false
                    )
                )
            }
            ITEM_FILE -> {
                return FileViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_file,
                        parent,
                        false
                    )
                )
            }
            ITEM_OTHER -> {
                return OtherViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_file_util_other,
                        parent,
                        false
                    )
                )
            }
        }
        // Any type code outside 0–5 gets an OtherViewHolder built on the directory layout. The
        // bind step has no branch for such a code, so only the listeners are set.
        return OtherViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_file_util_directory,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The same type code that chose the holder in onCreateViewHolder, so each cast below
        // matches the holder class created for it.
        val viewType = getItemViewType(position)

        if (viewType == ITEM_DIRECTORY) {
            holder as DirectoryViewHolder
            // For example, numberOfFiles 12 shows as "12 files".
            holder.totalCount.text = "${fileList[position].numberOfFiles} files"
            holder.directoryName.text = fileList[position].name
        } else if (viewType == ITEM_IMAGE) {
            holder as ImageViewHolder
            holder.directoryName.text = fileList[position].name
            // Glide loads the file at the entry's path, scaled to a 50×50 target, straight into
            // the thumbnail view.
            Glide.with(holder.itemView.context).load(fileList[position].path).apply(RequestOptions().override(50,50)).into(holder.ivImageThumbnail)
            // The selection mark is reset both ways on every bind, because a recycled holder may
            // still show the mark from a previously selected entry.
            if (fileList[holder.adapterPosition].isSelected)
                holder.ivSelection.visibility = View.VISIBLE
            else
                holder.ivSelection.visibility = View.GONE
        } else if (viewType == ITEM_VIDEO) {
            holder as VideoViewHolder
            holder.directoryName.text = fileList[position].name
            Glide.with(holder.itemView.context).load(fileList[position].path).apply(RequestOptions().override(50,50)).into(holder.ivImageThumbnail)
            if (fileList[holder.adapterPosition].isSelected)
                holder.ivSelection.visibility = View.VISIBLE
            else
                holder.ivSelection.visibility = View.GONE
        } else if (viewType == ITEM_FILE) {
            holder as FileViewHolder
            if (fileList[holder.adapterPosition].isSelected)
                holder.ivSelection.visibility = View.VISIBLE
            else
                holder.ivSelection.visibility = View.GONE
            val file = fileList[position]
            // The path is lowercased before the suffix checks, so "Report.XLSX" becomes
            // "report.xlsx" and gets the Excel icon. The checks run in order, and the first
            // matching suffix wins.
            if (file.path.toLowerCase().endsWith("xls") || file.path.toLowerCase().endsWith("xlsx"))
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_excel)
            else if (file.path.toLowerCase().endsWith("doc") || file.path.toLowerCase().endsWith("docx"))
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_word)
            else if (file.path.toLowerCase().endsWith("ppt") || file.path.toLowerCase().endsWith(
                    "pptx"
                )
            )
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_ppt)
            else if (file.path.toLowerCase().endsWith("pdf"))
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_pdf)
            else if (file.path.toLowerCase().endsWith("txt"))
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_txt)
            else if (file.path.toLowerCase().endsWith("apk")) {
                val pm: PackageManager =
                    holder.itemView.context.packageManager
                // Returns null when the archive cannot be parsed, and then the generic file icon is
                // set.
                val packageInfo: PackageInfo? = pm.getPackageArchiveInfo(
                    fileList[position].path,
                    PackageManager.GET_ACTIVITIES
                )
                if (packageInfo != null) {
                    // Point the archive's app info at the file so its icon can be loaded
                    val appInfo: ApplicationInfo = packageInfo.applicationInfo
                    appInfo.sourceDir = fileList[position].path
                    appInfo.publicSourceDir = fileList[position].path

                    val icon: Drawable =
                        appInfo.loadIcon(holder.itemView.context.packageManager)

                    try {
                        // Adaptive icons exist from Android 8.0 (O) on; older versions show the
                        // generic file icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            when (icon) {
                                is AdaptiveIconDrawable -> {
                                    // The bitmap is rendered later on the view's message queue, and
                                    // only if the row still shows this file. An exception thrown
                                    // there is outside the surrounding try.
                                    holder.mIvIcon.post(object : Runnable {
                                        override fun run() {
                                            // getOrNull returns null for NO_POSITION (-1) or an
                                            // index beyond a shrunken list. The identity check
                                            // then skips the bitmap when the row now holds a
                                            // different entry object, even one that compares
                                            // equal.
                                            if (fileList.getOrNull(holder.adapterPosition) === file)
                                                holder.mIvIcon.setImageBitmap(getBitmapFromDrawable(icon))
                                        }
                                    })
                                }
                                else -> {
                                    try {
                                        val bitmapDrawable =
                                            icon as BitmapDrawable
                                        val bitmap = bitmapDrawable.bitmap
                                        holder.mIvIcon.setImageBitmap(bitmap)
                                    } catch (e: Exception) {
                                        holder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                                    }
                                }
                            }
                        } else {
                            holder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                        }
                    } catch (exception: Exception) {
                        // Catches failures from the code that runs now, such as the setImage
                        // calls. It does not cover the posted Runnable.
                        holder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                    }

                } else {
                    holder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                }
            } else {
                holder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
            }
            // The name is set after the icon branches, so it is set for every file row whichever
            // icon path was taken.
            holder.directoryName.text = fileList[position].name
        } else if (viewType == ITEM_OTHER) {
            holder as OtherViewHolder
            holder.directoryName.text = fileList[position].name
            if (fileList[holder.adapterPosition].isSelected)
                holder.ivSelection.visibility = View.VISIBLE
            else
                holder.ivSelection.visibility = View.GONE
        }

        // The item is looked up by adapterPosition when the click happens, not by the position
        // captured at bind time. This way, the callback gets the entry currently shown in that
        // row; a row with no position (being removed or rebound) ignores the click.
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onItemClick.onClick(
                holder, fileList[holder.adapterPosition]
            )
        }

        holder.itemView.setOnLongClickListener {
            // While selection is on, a long press does nothing. The listener still returns true,
            // so the press is consumed and no ordinary click follows it.
            if(!isSelectionOn && holder.adapterPosition != RecyclerView.NO_POSITION) {
                onItemClick.onLongClick(
                    holder,
                    fileList[holder.adapterPosition],
                    holder.adapterPosition
                )
            }
            true
        }
    }

    class OtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
        val ivSelection: AppCompatImageView = itemView.findViewById(R.id.ivSelection)
    }

    class DirectoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val totalCount: TextView = itemView.findViewById(R.id.tvNumberOfFiles)
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
        val ivImageThumbnail : AppCompatImageView = itemView.findViewById(R.id.ivImageThumbnail)
        val ivSelection: AppCompatImageView = itemView.findViewById(R.id.ivSelection)
    }

    class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
        val ivImageThumbnail : AppCompatImageView = itemView.findViewById(R.id.ivImageThumbnail)
        val ivSelection: AppCompatImageView = itemView.findViewById(R.id.ivSelection)
    }

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
        val mIvIcon: AppCompatImageView = itemView.findViewById(R.id.ivIcon)
        val ivSelection: AppCompatImageView = itemView.findViewById(R.id.ivSelection)
    }

    /**
     * Only stores the flag. The caller must redraw rows if the change should show on screen.
     */
    var selection: Boolean
        get() = isSelectionOn
        set(isSelectionOn) { this.isSelectionOn = isSelectionOn }

    /**
     * Returns the adapter's own list instance, not a copy, so changes to it alter what the adapter
     * shows. Call refresh afterwards to redraw the rows.
     */
    val directoryList: ArrayList<Directory<*>>
        get() = fileList

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each entry's type field decides its view type. RecyclerView uses this to pick the layout
        // in onCreateViewHolder and to reuse holders only between rows of the same type.
        return fileList[position].type
    }

    fun refresh(directoryList: ArrayList<Directory<*>>?) {
        // A null argument keeps the current list, but every row is still redrawn.
        fileList = directoryList ?: fileList
        notifyDataSetChanged()
    }

    /**
     * Draws any drawable, including an adaptive icon, into a new ARGB_8888 bitmap at the
     * drawable's intrinsic size.
     */
    private fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        // createBitmap rejects a width or height of zero or less, so a drawable that reports no
        // intrinsic size throws here.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // The bounds must cover the whole canvas before drawing. Otherwise the drawable paints
        // into its old bounds, which can be empty.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }
}
