/*
 * Process-wide singleton holding enums for actions and media categories, MIME type strings, key
 * strings, two shared file lists and storage paths built from the external storage root.
 */
package com.calvetec.utils.fileexplorerutil

import android.os.Environment
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile

object AppConstant {

    enum class ACTION {
        STARTFOREGROUND,
        STOPFOREGROUND,
        READWHATSAPP
    }

    enum class MediaTypes {
        DOWNLOADS, WHATSAPP, VIDEOS, MUSIC, IMAGES, DOCUMENTS, ARCHIVES, STORAGE
    }

    /**
     * Kept in the interface's companion, so callers write
     * AppConstant.MimeTypeConstants.MIME_TYPE_PDF without any instance.
     */
    interface MimeTypeConstants {
        companion object {
            const val MIME_TYPE_PDF = "application/pdf"
            const val MIME_TYPE_PPT = "application/vnd.ms-powerpoint"
            const val MIME_TYPE_PPTX =
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            const val MIME_TYPE_DOC = "application/msword"
            const val MIME_TYPE_DOCX =
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            const val MIME_TYPE_XLS = "application/vnd.ms-excel"
            const val MIME_TYPE_XLSX =
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            const val MIME_TYPE_TXT = "text/plain"
            /**
             * CSV files are reported under either of these two MIME types, so both are kept.
             */
            const val MIME_TYPE_CSV_1 = "text/csv"
            const val MIME_TYPE_CSV_2 = "text/comma-separated-values"

            const val MIME_TYPE_IMAGE_JPG = "image/pjpeg"
            const val MIME_TYPE_IMAGE_JPEG = "image/jpeg"
            const val MIME_TYPE_IMAGE_PNG = "image/png"
        }

    }

    /**
     * Declared var, so any code can reassign these keys for every later reader.
     */
    var TIMESTAMP = "TIMESTAMP"
    var FILE_COUNT = "FILE_COUNT"
    var WHATSAPP_FILE_COUNT = "FILE_COUNT"
    /**
     * One list per process: whatever code adds or clears here is seen by every other reader.
     * ArrayList has no locking of its own.
     */
    var imagesList: ArrayList<ImageFile> = ArrayList()
    var videoList:ArrayList<VideoFile> = ArrayList()
    /**
     * Built once, when AppConstant is first used, from the external storage root at that moment.
     * The trailing slash lets a file name be appended directly.
     */
    val WHATSAPP_STORY_PATH = Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
    val WHATSAPP_BASE_PATH = Environment.getExternalStorageDirectory().absolutePath+"/WhatsApp/Media/"
    /**
     * Same media folder, but under Android/media inside the package's own directory.
     */
    val WHATSAPP_BASE_PATH_SCOPED = Environment.getExternalStorageDirectory().absolutePath.toString()+"/Android/media/com.whatsapp/WhatsApp/Media/"


}
