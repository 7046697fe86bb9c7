package com.calvetec.utils.fileexplorerutil.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.entity.BaseFile

/** Swipes through AppConstant.imagesList full screen, starting at the extra "pos". */
open class ImagePagerActivity : AppCompatActivity() {

    open val files: List<BaseFile> get() = AppConstant.imagesList

    /** What a tap on the page of [file] does; images only show. */
    open fun onPageClick(file: BaseFile) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pager = ViewPager2(this)
        setContentView(pager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val file = files[position]
                title = file.name
                Glide.with(this@ImagePagerActivity).load(file.path).into(holder.itemView as ImageView)
                holder.itemView.setOnClickListener { onPageClick(file) }
            }

            override fun getItemCount(): Int = files.size
        }
        pager.setCurrentItem(intent.getIntExtra("pos", 0), false)
    }
}
