package com.calvetec.utils.fileexplorerutil.calback

/** Receives all images, newest first. */
abstract class ImageFilterResultCallback<T> {
    abstract fun onResult(list: MutableList<T>?)
}
