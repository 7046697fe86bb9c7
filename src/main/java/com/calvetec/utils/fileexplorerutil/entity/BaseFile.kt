package com.calvetec.utils.fileexplorerutil.entity

/**
 * One file or folder entry. type is the view type the lists switch on (for the date lists: 0 file,
 * 1 date header whose text is dateTime); date is in seconds, as MediaStore's DATE_ADDED.
 */
open class BaseFile {
    var id: Long = 0
    var name: String = ""
    var path: String = ""
    var size: Long = 0
    var date: Long = 0
    var type: Int = 0
    var dateTime: String = ""
    var isSelected: Boolean = false
}
