package com.calvetec.utils.fileexplorerutil.calback

import com.calvetec.utils.fileexplorerutil.entity.MediaFile

/** A screen that collects the files picked in its lists. */
interface MediaSelectionListener {
    fun updateSelectedFiles(mediaFile: MediaFile)
}
