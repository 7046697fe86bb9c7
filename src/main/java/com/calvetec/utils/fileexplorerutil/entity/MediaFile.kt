package com.calvetec.utils.fileexplorerutil.entity

/** A file in a mixed list; type is the view type (0 image, 1 video, 2 file, 3 audio). */
data class MediaFile(
    var path: String,
    var name: String,
    var size: Long,
    var type: Int,
    var isSelected: Boolean = false
)
