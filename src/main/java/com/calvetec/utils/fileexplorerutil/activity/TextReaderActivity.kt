package com.calvetec.utils.fileexplorerutil.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvetec.utils.fileexplorerutil.R
import java.io.File

/** Shows the text file given in "txtPath". */
class TextReaderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_reader)
        val file = File(intent.getStringExtra("txtPath") ?: "")
        title = file.name
        findViewById<TextView>(R.id.tvText).text = try { file.readText() } catch (e: Exception) { getString(R.string.file_not_readable) }
    }
}
