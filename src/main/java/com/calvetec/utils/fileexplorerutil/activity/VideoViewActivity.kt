package com.calvetec.utils.fileexplorerutil.activity

import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/** Plays the video given in "videoPath". */
class VideoViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = VideoView(this)
        setContentView(video)
        val path = intent.getStringExtra("videoPath") ?: ""
        title = File(path).name
        video.setMediaController(MediaController(this).also { it.setAnchorView(video) })
        video.setVideoPath(path)
        video.start()
    }
}
