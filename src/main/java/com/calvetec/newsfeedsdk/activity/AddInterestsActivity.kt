/*
 * Builds a screen of check boxes from the server's interest list and ticks those whose keyId is in
 * FeedSdk.interestsList. Save posts the ticked interests together with the current
 * FeedSdk.languagesList. On success it notifies SpUtil.personalizeCallListener and closes the
 * screen; on failure it shows a toast and stays open.
 */
package com.calvetec.newsfeedsdk.activity

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.apicalls.ApiGetInterests
import com.calvetec.newsfeedsdk.apicalls.ApiUpdateUserPersonalization
import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.InterestResponseModel
import com.calvetec.newsfeedsdk.utils.SpUtil

/** Lists every interest, the followed ones ticked; Save stores the choice and reloads the feed. */
class AddInterestsActivity : AppCompatActivity() {
    /**
     * Each box is paired with its interest in server order, so Save can read the ticks back
     * without looking up labels.
     */
    private val interests = ArrayList<Pair<CheckBox, Interest>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_interests)
        val llInterests = findViewById<LinearLayout>(R.id.llInterests)
        ApiGetInterests().getInterests(FeedSdk.getUserId(), object : ApiGetInterests.InterestResponseListener {
            override fun onSuccess(interestResponseModel: InterestResponseModel) {
                // Matching by keyId lets the freshly parsed server objects match the stored
                // choice.
                val chosen = FeedSdk.interestsList.map { it.keyId }
                interestResponseModel.interestList.forEach {
                    val checkBox = CheckBox(this@AddInterestsActivity)
                    checkBox.text = it.label
                    checkBox.isChecked = it.keyId in chosen
                    llInterests.addView(checkBox)
                    interests.add(checkBox to it)
                }
            }
        })
        // Until the interest list arrives, interests is empty, so a save at that point sends no
        // interests.
        findViewById<View>(R.id.btnSave).setOnClickListener {
            // getUserId must be non-null here, so the SDK has to be initialised before this screen
            // opens.
            ApiUpdateUserPersonalization().updateUserPersonalization(
                FeedSdk.getUserId()!!,
                ArrayList(interests.filter { it.first.isChecked }.map { it.second }),
                FeedSdk.languagesList,
                object : ApiUpdateUserPersonalization.UpdatePersonalizationListener {
                    override fun onSuccess() {
                        SpUtil.personalizeCallListener?.onGEOPointsUpdate()
                        finish()
                    }

                    override fun onFailure() {
                        Toast.makeText(this@AddInterestsActivity, R.string.feed_save_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}
