package com.calvetec.utils.fileexplorerutil

import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile

/** Entry point the host app configures: its id and where selected files are sent. */
class FileExplorerSdk {

    interface OnSendListener {
        fun onShareMedia(sharableMediaFiles: ArrayList<SharableMediaFile>)
    }

    companion object {
        var applicationId: String = ""
        var onSendListener: OnSendListener? = null
    }
}
