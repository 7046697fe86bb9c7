package com.calvetec.utils.fileexplorerutil.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.calvetec.utils.fileexplorerutil.calback.FilterResultCallback
import com.calvetec.utils.fileexplorerutil.calback.ImageFilterResultCallback
import com.calvetec.utils.fileexplorerutil.calback.VideoFilterResultCallback
import com.calvetec.utils.fileexplorerutil.entity.BaseFile
import com.calvetec.utils.fileexplorerutil.entity.Directory
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import java.io.File

/**
 * Reads images and videos from MediaStore on a background thread, newest first, and hands the
 * result to the callback on the main thread.
 */
object FileFilter {

    fun getImages(context: Context, callback: ImageFilterResultCallback<ImageFile>) =
        load(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, { ImageFile() }) { callback.onResult(it) }

    fun getVideos(context: Context, callback: VideoFilterResultCallback<VideoFile>) =
        load(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, { VideoFile() }) { callback.onResult(it) }

    fun getImageFolders(context: Context, callback: FilterResultCallback<ImageFile>) =
        load(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, { ImageFile() }) { callback.onResult(byFolder(it)) }

    fun getVideoFolders(context: Context, callback: FilterResultCallback<VideoFile>) =
        load(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, { VideoFile() }) { callback.onResult(byFolder(it)) }

    /** One Directory per parent folder, in the order the folders first appear. */
    private fun <T : BaseFile> byFolder(files: List<T>): MutableList<Directory<T>> {
        val folders = LinkedHashMap<String, Directory<T>>()
        for (file in files) {
            val parent = File(file.path).parentFile ?: continue
            folders.getOrPut(parent.path) {
                Directory<T>().apply { id = parent.path; name = parent.name; path = parent.path }
            }.addFile(file)
        }
        return ArrayList(folders.values)
    }

    private fun <T : BaseFile> load(context: Context, table: Uri, create: () -> T, deliver: (MutableList<T>) -> Unit) {
        val resolver = context.applicationContext.contentResolver
        Thread {
            val files = ArrayList<T>()
            try {
                val video = table == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED,
                    if (video) MediaStore.Video.Media.DURATION else MediaStore.MediaColumns.SIZE)
                resolver.query(table, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
                    while (it.moveToNext()) {
                        val file = create()
                        file.id = it.getLong(0)
                        file.name = it.getString(1) ?: ""
                        file.path = it.getString(2) ?: continue
                        file.size = it.getLong(3)
                        file.date = it.getLong(4)
                        if (file is VideoFile) file.duration = it.getLong(5)
                        files.add(file)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post { deliver(files) }
        }.start()
    }
}
