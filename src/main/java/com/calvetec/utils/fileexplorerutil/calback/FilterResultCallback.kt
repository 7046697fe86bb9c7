package com.calvetec.utils.fileexplorerutil.calback

import com.calvetec.utils.fileexplorerutil.entity.Directory

/** Receives files grouped by folder. */
interface FilterResultCallback<T> {
    fun onResult(directories: MutableList<Directory<T>>)
}
