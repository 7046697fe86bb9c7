package com.calvetec.utils.fileexplorerutil.activity

import android.content.Intent
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.entity.BaseFile

/** Swipes through AppConstant.videoList from the extra "pos"; a tap plays the video. */
class VideoPagerActivity : ImagePagerActivity() {

    override val files: List<BaseFile> get() = AppConstant.videoList

    override fun onPageClick(file: BaseFile) {
        startActivity(Intent(this, VideoViewActivity::class.java).putExtra("videoPath", file.path))
    }
}
