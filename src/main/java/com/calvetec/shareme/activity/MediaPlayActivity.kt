/*
 * Chooses by the "type" extra. A type containing "image" hides the VideoView and loads the uri
 * into the ImageView. Any other type, or no type at all, plays the uri in the VideoView with media
 * controls anchored to it.
 */
package com.calvetec.shareme.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import com.calvetec.shareme.R

/** Shows a received image, or plays a received video or audio file ("uri", "type" extras). */
class MediaPlayActivity : BasicActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_play)
        val uri = Uri.parse(intent.getStringExtra("uri"))
        val video = findViewById<VideoView>(R.id.videoView)
        // orEmpty makes a missing type count as not an image.
        if (intent.getStringExtra("type").orEmpty().contains("image")) {
            video.visibility = View.GONE
            findViewById<ImageView>(R.id.imageView).setImageURI(uri)
        } else {
            video.setMediaController(MediaController(this).also { it.setAnchorView(video) })
            video.setVideoURI(uri)
            video.start()
        }
    }
}
