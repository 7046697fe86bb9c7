package com.calvetec.utils.fileexplorerutil.calback

import com.calvetec.utils.fileexplorerutil.model.MediaType

interface OnMediaItemClickListener {
    fun onMediaItemClicked(mediaType: MediaType)
}
