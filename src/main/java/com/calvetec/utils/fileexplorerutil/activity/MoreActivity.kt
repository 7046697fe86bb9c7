package com.calvetec.utils.fileexplorerutil.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.AppConstant.MediaTypes
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.adapter.MediaTypeAdapter
import com.calvetec.utils.fileexplorerutil.calback.ImageFilterResultCallback
import com.calvetec.utils.fileexplorerutil.calback.OnMediaItemClickListener
import com.calvetec.utils.fileexplorerutil.calback.VideoFilterResultCallback
import com.calvetec.utils.fileexplorerutil.entity.ImageFile
import com.calvetec.utils.fileexplorerutil.entity.VideoFile
import com.calvetec.utils.fileexplorerutil.model.MediaType
import com.calvetec.utils.fileexplorerutil.utils.FileFilter

/** One tile per kind of file (MediaType); a tap opens the screen that browses it. */
class MoreActivity : AppCompatActivity(), OnMediaItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tiles = arrayListOf(
            MediaType(MediaTypes.DOWNLOADS, R.drawable.options_downloads, getString(R.string.me_downloads), 0),
            MediaType(MediaTypes.WHATSAPP, R.drawable.options_whatsapp, getString(R.string.me_whatsapp), 0),
            MediaType(MediaTypes.VIDEOS, R.drawable.options_videos, getString(R.string.videos), 0),
            MediaType(MediaTypes.MUSIC, R.drawable.options_music, getString(R.string.me_music), 0),
            MediaType(MediaTypes.IMAGES, R.drawable.options_images, getString(R.string.me_images), 0),
            MediaType(MediaTypes.DOCUMENTS, R.drawable.options_documents, getString(R.string.me_documents), 0),
            MediaType(MediaTypes.ARCHIVES, R.drawable.options_archive, getString(R.string.me_archives), 0),
            MediaType(MediaTypes.STORAGE, R.drawable.storage_ic_folder, getString(R.string.storage), 0)
        )
        val adapter = MediaTypeAdapter(tiles, this)
        setContentView(RecyclerView(this).also {
            it.layoutManager = GridLayoutManager(this, 4)
            it.adapter = adapter
        })
        FileFilter.getVideos(this, object : VideoFilterResultCallback<VideoFile>() {
            override fun onResult(list: MutableList<VideoFile>?) {
                tiles[2].count = list!!.size
                adapter.notifyItemChanged(2)
            }
        })
        FileFilter.getImages(this, object : ImageFilterResultCallback<ImageFile>() {
            override fun onResult(list: MutableList<ImageFile>?) {
                tiles[4].count = list!!.size
                adapter.notifyItemChanged(4)
            }
        })
    }

    override fun onMediaItemClicked(mediaType: MediaType) {
        startActivity(when (mediaType.mediaTypes) {
            MediaTypes.DOWNLOADS -> Intent(this, StorageActivity::class.java).putExtra("downloads", true)
            MediaTypes.WHATSAPP -> Intent(this, WhatsappActivity::class.java)
            MediaTypes.VIDEOS -> Intent(this, MediaActivity::class.java).putExtra("type", 1)
            MediaTypes.IMAGES -> Intent(this, MediaActivity::class.java).putExtra("type", 0)
            else -> Intent(this, StorageActivity::class.java)
        })
    }
}
