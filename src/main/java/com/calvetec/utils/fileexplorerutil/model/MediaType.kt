package com.calvetec.utils.fileexplorerutil.model

import com.calvetec.utils.fileexplorerutil.AppConstant

/** A tile of MoreActivity: what it opens, its icon, title, file count and "new" badge. */
class MediaType(
    val mediaTypes: AppConstant.MediaTypes,
    val image: Int,
    val title: String,
    var count: Int,
    var isNew: Boolean = false
)
