package com.calvetec.utils.fileexplorerutil.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.utils.fileexplorerutil.R
import com.calvetec.utils.fileexplorerutil.entity.Directory

/** The media folders, one row each with its file count; a tap hands the folder to the listener. */
class ImageDirectoryAdapter(private val mContext: Context) :
    RecyclerView.Adapter<ImageDirectoryAdapter.DirectoryViewHolder>() {
    private var directories: MutableList<Directory<*>> = ArrayList()
    private var listener: OnSelectStateListener<Directory<*>>? = null

    fun refresh(list: MutableList<Directory<*>>) {
        directories = list
        notifyDataSetChanged()
    }

    fun setOnSelectStateListener(listener: OnSelectStateListener<Directory<*>>) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DirectoryViewHolder(
        LayoutInflater.from(mContext).inflate(R.layout.item_file_util_directory, parent, false)
    )

    override fun onBindViewHolder(holder: DirectoryViewHolder, position: Int) {
        val directory = directories[position]
        holder.directoryName.text = directory.name
        holder.totalCount.text = directory.numberOfFiles.toString()
        holder.itemView.setOnClickListener {
            listener?.OnSelectStateChanged(true, directories[holder.adapterPosition])
        }
    }

    override fun getItemCount(): Int = directories.size

    class DirectoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val directoryName: TextView = itemView.findViewById(R.id.tvDirectoryName)
        val totalCount: TextView = itemView.findViewById(R.id.tvNumberOfFiles)
    }
}
