package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.entity.VideoFile

/** The videos of one folder with their durations; a tap ticks or unticks a video. */
class VideoPickAdapter(context: Context, isNeedCamera: Boolean) :
    PickAdapter<VideoFile>(context, ArrayList(), R.layout.vw_layout_item_video_pick, R.id.ivCheck, Int.MAX_VALUE)
