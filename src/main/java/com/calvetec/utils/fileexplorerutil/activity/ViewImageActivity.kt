package com.calvetec.utils.fileexplorerutil.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.io.File

/** Shows the image given in "imagePath". */
class ViewImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ImageView(this)
        setContentView(image)
        val path = intent.getStringExtra("imagePath") ?: ""
        title = File(path).name
        Glide.with(this).load(path).into(image)
    }
}
