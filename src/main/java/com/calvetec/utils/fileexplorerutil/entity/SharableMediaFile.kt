package com.calvetec.utils.fileexplorerutil.entity

/** A picked file handed to FileExplorerSdk.onSendListener. */
data class SharableMediaFile(val path: String, val name: String)
