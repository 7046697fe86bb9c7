/*
 * Shows a mixed list of media entries in a grid RecyclerView and picks a row layout from each
 * entry's integer type. Image and video entries become thumbnail cells one column wide, while file
 * and audio entries become rows that span the full width. The constructor installs a span lookup
 * on the RecyclerView's GridLayoutManager, so that layout manager must be set before the adapter
 * is built. Binding loads thumbnails with Glide, reads durations through MediaMetadataRetriever,
 * picks document icons by file extension and pulls icons out of APK archives. Clicks and long
 * clicks go to the OnMediaClick callback, refresh swaps the backing list, and setSelection gates
 * long clicks.
 */
package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.calback.OnMediaClick
import com.calvetec.utils.fileexplorerutil.entity.MediaFile
import com.calvetec.utils.fileexplorerutil.utils.Util
import com.bumptech.glide.Glide

import java.io.File

class MediaAdapter(
    var mContext: Context,
    var mediaList: ArrayList<MediaFile>,
    var mRecyclerView: RecyclerView,
    var onItemClick: OnMediaClick
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These four codes are compared with MediaFile.type in the span lookup, onCreateViewHolder and
     * onBindViewHolder. Any other value falls back to the image layout in both of those methods.
     */
    private var IMAGE = 0
    private val VIDEO = 1
    private val FILE = 2
    private var AUDIO = 3
    /**
     * Divides the display width to get the height of image and video cells, for example 1080 px /
     * 3 = 360 px. It is not read from the layout manager's spanCount.
     */
    private var COLUMN_NUMBER = 3
    /**
     * While true, long clicks are consumed without reaching the callback; plain clicks still pass
     * through.
     */
    private var isSelectionOn=false
    init {
        /* change spcae of grid item*/
        val gridLayoutManager = (mRecyclerView.layoutManager as GridLayoutManager)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // File and audio entries take every column, so each sits on its own row. For
                // example, with spanCount 3 and the list image, image, audio, the two images share
                // a row and the audio entry starts a new one. The lookup reads the mediaList
                // property each time it is called, so it follows the list set by refresh.
                return if (mediaList[position].type == FILE || mediaList[position].type == AUDIO) gridLayoutManager.spanCount else 1
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        if (viewType == IMAGE) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vw_layout_item_image_pick, parent, false)
            // Layout params exist here because the view is inflated against the parent with
            // attachToRoot false. Only the height is forced; the width comes from the grid.
            val layoutParams = v.layoutParams
            if (layoutParams != null) {
                val display =
                    (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                layoutParams.height = display.width / COLUMN_NUMBER
            }
            return ImageViewHolder(v)
        } else if (viewType == VIDEO) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vw_layout_item_video_pick, parent, false)
            val layoutParams = v.layoutParams
            if (layoutParams != null) {
                val display =
                    (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                layoutParams.height = display.width / COLUMN_NUMBER
            }
            return VideoViewHolder(v)
        } else if (viewType == FILE) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.item_file_util_file, parent, false)
            return FileViewHolder(v)
        } else if (viewType == AUDIO) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vw_layout_item_audio_pick, parent, false)
            return AudioViewHolder(v)
        } else {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vw_layout_item_image_pick, parent, false)
            return ImageViewHolder(v)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The click handler captures the position from bind time. The long-click handler reads
        // adapterPosition when it fires.
        viewHolder.itemView.setOnClickListener { onItemClick.onClick(viewHolder, mediaList[position]) }
        viewHolder.itemView.setOnLongClickListener {
            // Returning true consumes the long press even when selection mode suppresses the
            // callback, so no click follows it.
            if(!isSelectionOn) onItemClick.onLongClick(viewHolder, mediaList[viewHolder.adapterPosition],viewHolder.adapterPosition)
            true
        }

        // The type is read again from the list, so it matches the holder that onCreateViewHolder
        // made for this position.
        when (getItemViewType(position)) {
            IMAGE -> {

                val requestBuilder = Glide
                    .with(viewHolder.itemView.context)
                    .load(mediaList[position].path)
                requestBuilder.into((viewHolder as ImageViewHolder).mIvThumbnail)
                // Both branches set the visibility, because a recycled holder keeps the check-mark
                // state of the entry it showed before.
                if(mediaList[viewHolder.adapterPosition].isSelected){
                    viewHolder.ivCheck.visibility=View.VISIBLE
                }else{
                    viewHolder.ivCheck.visibility=View.GONE
                }
            }
            VIDEO -> {

                val requestBuilder = Glide
                    .with(viewHolder.itemView.context)
                    .load(mediaList[position].path)
                requestBuilder.into((viewHolder as VideoViewHolder).mIvThumbnail)
                // The duration is read on the calling thread during binding. A missing or
                // unreadable file gives 0, which is then passed to Util.getDurationString.
                viewHolder.txt_duration.text  = Util.getDurationString(getMediaDuration(File(mediaList[position].path), viewHolder.itemView.context))
                if(mediaList[viewHolder.adapterPosition].isSelected){
                    viewHolder.ivCheck.visibility=View.VISIBLE
                }else{
                    viewHolder.ivCheck.visibility=View.GONE
                }
            }
            FILE -> {
                val myViewHolder: FileViewHolder = viewHolder as FileViewHolder
                val item = mediaList[position]
                // Matching uses the lowercased path with endsWith and no dot, so "Report.PDF"
                // matches pdf. The first matching branch wins.
                when {
                    item.path.lowercase().endsWith("xls") ||
                            item.path.lowercase().endsWith("xlsx") -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_excel)
                    }

                    item.path.lowercase().endsWith("doc") ||
                            item.path.lowercase().endsWith("docx") -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_word)
                    }

                    item.path.lowercase().endsWith("ppt") ||
                            item.path.lowercase().endsWith("pptx") -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_ppt)
                    }

                    item.path.lowercase().endsWith("pdf") -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_pdf)
                    }

                    item.path.lowercase().endsWith("txt") -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_txt)
                    }
                    item.path.lowercase().endsWith("apk") -> {
                        // Parses the APK file directly from its path, so the app does not need to
                        // be installed. A null result means the archive could not be read.
                        val packageInfo = viewHolder.itemView.context.packageManager.getPackageArchiveInfo(
                                mediaList[position].path, PackageManager.GET_ACTIVITIES
                        )
                        // When the archive can't be parsed, the generic file icon is set.
                        if (packageInfo != null) {
                            val appInfo = packageInfo.applicationInfo
                            // Pointing both source dirs at the archive lets loadIcon read the icon
                            // from the APK file's own resources.
                            appInfo.sourceDir = mediaList[position].path
                            appInfo.publicSourceDir = mediaList[position].path
                            val appIcon = appInfo.loadIcon(viewHolder.itemView.context.packageManager)
                            try {
                                // Below API 26 the app icon is not used and the generic file icon
                                // is shown instead.
                                if(Build.VERSION.SDK_INT >= 26){
                                    if (appIcon is AdaptiveIconDrawable) {
                                        // Adaptive icons are not BitmapDrawables, so they are
                                        // rasterized with getBitmapFromDrawable in a posted
                                        // Runnable that runs after the current bind.
                                        myViewHolder.mIvIcon.post(object : Runnable {
                                            override fun run() {
                                                // Only if the row still shows this file.
                                                if (mediaList.getOrNull(myViewHolder.adapterPosition) === item)
                                                    myViewHolder.mIvIcon
                                                        .setImageBitmap(getBitmapFromDrawable(appIcon))
                                            }
                                        })
                                    } else {
                                        try {
                                            // Any other non-bitmap drawable fails this cast. The
                                            // exception is caught and the generic file icon is set.
                                            val bitmap: Bitmap = (appIcon as BitmapDrawable).bitmap
                                            myViewHolder.mIvIcon.setImageBitmap(bitmap)
                                        }
                                        catch (e: Exception){
                                            e.printStackTrace()
                                            myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                                        }
                                    }
                                }
                                else{
                                    myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                                }
                            } catch (e: Exception) {
                                // This catch only logs, so the icon view keeps whatever image it
                                // already had.
                                e.printStackTrace()
                            }
                        } else {
                            myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                        }
                    }
                    else -> {
                        myViewHolder.mIvIcon.setImageResource(R.drawable.vw_ic_file)
                    }

                }
                // The label is set for every file type, including APKs whose icon lookup failed.
                myViewHolder.directoryName.text = mediaList[position].name
                if(mediaList[myViewHolder.adapterPosition].isSelected){
                    myViewHolder.ivCheck.visibility=View.VISIBLE
                }else{
                    myViewHolder.ivCheck.visibility=View.GONE
                }
            }
            AUDIO -> {

                val myViewHolder: AudioViewHolder = viewHolder as AudioViewHolder
                // Both views are nullable, so a layout that lacks either view simply skips that
                // field.
                myViewHolder.mTvTitle?.text = mediaList[position].name
                myViewHolder.mTvDuration?.let{
                    val item = mediaList[position]
                    it.text = Util.getDurationString(getMediaDuration(File(item.path), viewHolder.itemView.context))
                }
                if(mediaList[myViewHolder.adapterPosition].isSelected){
                    myViewHolder.ivCheck.visibility=View.VISIBLE
                }else{
                    myViewHolder.ivCheck.visibility=View.GONE
                }
            }
            else -> {
                // This branch is reached only for unknown type codes, which onCreateViewHolder
                // gave an ImageViewHolder. Glide or cast errors are logged and the cell stays
                // blank.
                try {
                    Glide.with(viewHolder.itemView.context)
                        .load(mediaList[position].path)
                        .into((viewHolder as ImageViewHolder).mIvThumbnail)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The type is taken straight from the entry, with no mapping or check.
        return mediaList[position].type
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mIvThumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val ivCheck: ImageView = itemView.findViewById(R.id.ivCheckk)
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mIvThumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val txt_duration: AppCompatTextView = itemView.findViewById(R.id.txt_duration)
        val ivCheck: AppCompatImageView = itemView.findViewById(R.id.ivCheck)
    }

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName = itemView.findViewById<TextView>(R.id.tvDirectoryName)
        val mIvIcon = itemView.findViewById<AppCompatImageView>(R.id.ivIcon)
        val ivCheck: AppCompatImageView = itemView.findViewById(R.id.ivSelection)
    }
    class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTvTitle: TextView? = itemView.findViewById(R.id.tv_audio_title)
        val mTvDuration: TextView? = itemView.findViewById(R.id.tv_duration)
        val ivCheck: AppCompatImageView = itemView.findViewById(R.id.ivCheck)
    }
    /**
     * Replaces the list reference rather than copying it. The span lookup and every later bind
     * read the new list, and notifyDataSetChanged rebinds all rows.
     */
    fun refresh(list: ArrayList<MediaFile>){
        mediaList = list
        notifyDataSetChanged()
    }
    /**
     * Does not notify the adapter; it only changes how later long clicks behave.
     */
    fun setSelection(isOn:Boolean){
        isSelectionOn=isOn
    }

    /**
     * Returns the live list the adapter binds from. Changing it alters what later binds show,
     * without any notify call.
     */
    fun getDirectoryList(): ArrayList<MediaFile> {
        return mediaList
    }
    /**
     * Returns null if parsing throws; the caller passes that result on unchanged.
     */
    private fun asUri(uriString: String): Uri? {
        try {
            return Uri.parse(uriString)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * An absolute path parses to a Uri with no scheme, which
     * MediaMetadataRetriever.setDataSource(Context, Uri) opens as a plain file path.
     */
    fun getUri(f: File): Uri? {
        return asUri(f.absolutePath)
    }

    /**
     * Returns the duration in milliseconds, or 0 when the file is missing, the duration key is
     * absent or not numeric, or any step throws.
     */
    fun getMediaDuration(f: File, context: Context): Long {
        var retriever: MediaMetadataRetriever? = null
        try {
            // This returns before a retriever exists, so the finally block finds it still null.
            if (!f.exists()) return 0
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, getUri(f))
            val duration: String? =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // METADATA_KEY_DURATION is a decimal string in milliseconds, for example "183000"
            // gives 183000L.
            return duration?.toLongOrNull() ?: 0

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Releases the retriever on both the success and the exception path.
            retriever?.release()
        }
        return 0
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap, so a 108×108 icon
     * becomes a 108×108 bitmap. setBounds stretches the drawing to fill the whole canvas.
     */
    private fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }


}
