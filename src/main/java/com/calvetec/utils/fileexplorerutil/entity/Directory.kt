package com.calvetec.utils.fileexplorerutil.entity

/**
 * A folder (or, in the storage list, any entry) with the files grouped under it.
 */
class Directory<T> {
    var id: String = ""
    var name: String = ""
    var path: String = ""
    var type: Int = 0
    var numberOfFiles: Int = 0
    var isSelected: Boolean = false
    var files: ArrayList<T> = ArrayList()

    fun addFile(file: T) {
        files.add(file)
        numberOfFiles = files.size
    }
}
