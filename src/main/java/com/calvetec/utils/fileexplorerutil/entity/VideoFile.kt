package com.calvetec.utils.fileexplorerutil.entity

class VideoFile : BaseFile() {
    /** Milliseconds, from MediaStore. */
    var duration: Long = 0
}
