package com.calvetec.shareme.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvetec.newsfeedsdk.utils.SpUtil
import com.calvetec.shareme.R
import com.calvetec.shareme.fragment.HomeFragment
import com.calvetec.shareme.util.AppUtils

/**
 * Hosts HomeFragment. Each start counts an app open, which the rate-us card reads. Opened from a push
 * notification, it sets the "isNotification" preference that makes HomeFragment show the Feeds tab.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val spUtil = SpUtil.getSpUtilInstance()!!
        spUtil.putInt("OPEN_COUNT", spUtil.getInt("OPEN_COUNT", 0) + 1)
        if (intent.getBooleanExtra("isNotification", false)) AppUtils.getDefaultPreferences(this).edit().putBoolean("isNotification", true).apply()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, HomeFragment()).commit()
        }
    }
}
