package com.calvetec.utils.fileexplorerutil.pdfviewer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** Shows a PDF file page by page, drawn with PdfRenderer. Started through PDFView.with(...). */
class PDFView : AppCompatActivity() {

    class Builder(private val context: Context) {
        private var path: String? = null
        private var horizontal = false
        fun fromfilepath(path: String?) = apply { this.path = path }
        fun swipeHorizontal(horizontal: Boolean) = apply { this.horizontal = horizontal }
        fun start() = context.startActivity(Intent(context, PDFView::class.java)
            .putExtra(EXTRA_PATH, path).putExtra(EXTRA_HORIZONTAL, horizontal))
    }

    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this,
            if (intent.getBooleanExtra(EXTRA_HORIZONTAL, false)) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        setContentView(list)
        title = File(intent.getStringExtra(EXTRA_PATH) ?: "").name
        try {
            renderer = PdfRenderer(ParcelFileDescriptor.open(File(intent.getStringExtra(EXTRA_PATH)!!), ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (e: Exception) {
            Toast.makeText(this, "Cannot open PDF", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = renderer?.pageCount ?: 0
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                    adjustViewBounds = true
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as ImageView).setImageBitmap(renderPage(position))
            }
        }
    }

    /** Draws one page at the screen width on white. */
    fun renderPage(index: Int): Bitmap {
        val page = renderer!!.openPage(index)
        val width = resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        page.close()
        return bitmap
    }

    override fun onDestroy() {
        renderer?.close()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PATH = "pdfPath"
        const val EXTRA_HORIZONTAL = "swipeHorizontal"
        fun with(context: Context) = Builder(context)
    }
}
