package com.calvetec.utils.fileexplorerutil.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calvetec.utils.fileexplorerutil.R

/**
 * Base of the explorer screens: uses the toolbar theme and calls permissionGranted once storage
 * can be read (asking for it first when needed).
 */
abstract class BaseActivity : AppCompatActivity() {

    private var granted = false

    abstract fun permissionGranted()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.FileExplorerTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (hasStorageAccess()) grant()
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        }
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }

    override fun onRestart() {
        super.onRestart()
        if (!granted && hasStorageAccess()) grant()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (hasStorageAccess()) grant() else finish()
    }

    private fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun grant() {
        granted = true
        permissionGranted()
    }
}
