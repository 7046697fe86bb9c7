package com.calvetec.shareme.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.calvetec.shareme.R
import com.calvetec.shareme.util.Prefs

/**
 * Takes the device name and avatar. On the first run it leads on to MainActivity; once a name is
 * saved the launcher goes straight there, and the Me screen opens this to edit them.
 */
class OnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        val firstRun = prefs.getString("Key-User-Name").isNullOrEmpty()
        if (!firstRun && Intent.ACTION_MAIN == intent.action) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_on_boarding)
        val name: EditText = findViewById(R.id.etName)
        val selected: ImageView = findViewById(R.id.ivSelectedAvatar)
        val avatarList: LinearLayout = findViewById(R.id.avatarList)
        var avatar = if (firstRun) AVATARS[0] else prefs.getInt("Key-User-Avatar")
        name.setText(if (firstRun) Build.MODEL else prefs.getString("Key-User-Name"))
        selected.setImageResource(avatar)
        for (res in AVATARS) {
            val imageView = ImageView(this)
            imageView.setImageResource(res)
            imageView.setOnClickListener {
                avatar = res
                selected.setImageResource(res)
            }
            avatarList.addView(imageView)
        }
        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            prefs.putString("Key-User-Name", name.text.toString())
            prefs.putInt("Key-User-Avatar", avatar)
            if (firstRun) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
    }

    companion object {
        /** The avatars to pick from; the transfer screens number them 1 to 8 in this order. */
        val AVATARS = listOf(
            R.drawable.ic_myavatar, R.drawable.ic_myavatar_2, R.drawable.ic_myavatar_3,
            R.drawable.ic_myavatar_4, R.drawable.ic_myavatar_5, R.drawable.ic_myavatar_6,
            R.drawable.ic_myavatar_7, R.drawable.ic_myavatar_8
        )
    }
}
