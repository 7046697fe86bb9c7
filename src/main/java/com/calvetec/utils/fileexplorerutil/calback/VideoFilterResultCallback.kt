package com.calvetec.utils.fileexplorerutil.calback

/** Receives all videos, newest first. */
abstract class VideoFilterResultCallback<T> {
    abstract fun onResult(list: MutableList<T>?)
}
