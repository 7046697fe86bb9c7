package com.calvetec.utils.fileexplorerutil.adapter

/** Told when an item of a picker list is selected or unselected. */
interface OnSelectStateListener<T> {
    fun OnSelectStateChanged(state: Boolean, file: T)
}
