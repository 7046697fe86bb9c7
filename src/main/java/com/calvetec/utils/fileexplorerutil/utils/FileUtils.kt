package com.calvetec.utils.fileexplorerutil.utils

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

object FileUtils {

    /** Mime type from the file's extension, or the any-type pattern when it is unknown. */
    @JvmStatic
    fun getMimeType(file: File): String {
        val ext = Util.extractFileSuffix(file.name).lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: URLConnection.guessContentTypeFromName(file.name.lowercase())
            ?: "*/*"
    }
}
