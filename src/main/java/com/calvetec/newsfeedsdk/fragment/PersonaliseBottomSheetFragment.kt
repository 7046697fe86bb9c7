/*
 * Builds a checkbox list for each of two fetched lists, interests and languages, and reports the
 * ticked items when Done is pressed. onCreateView starts both fetches. Each success callback adds
 * one checkbox per item to its LinearLayout, pre-ticked when FeedSdk's current list holds the same
 * key, and stores the checkbox with its model in a shared list. The Done handler reads those two
 * lists, so it can report only items whose fetch has already returned. The callback is set only in
 * newInstance.
 */
package com.calvetec.newsfeedsdk.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.apicalls.ApiGetInterests
import com.calvetec.newsfeedsdk.apicalls.ApiGetLanguages
import com.calvetec.newsfeedsdk.callbacks.PersonalizeCallback
import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.InterestResponseModel
import com.calvetec.newsfeedsdk.model.Language
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Lets the user tick interests and languages; Done hands the ticked ones to the callback. */
class PersonaliseBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set by newInstance; while it is null, Done only dismisses the sheet.
     */
    private var callback: PersonalizeCallback? = null
    /**
     * Each checkbox is paired with the model it stands for; the interest fetch fills this list and
     * Done reads it.
     */
    private val interests = ArrayList<Pair<CheckBox, Interest>>()
    private val languages = ArrayList<Pair<CheckBox, Language>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_personalise_bottom_sheet, container, false)
        val llInterests = view.findViewById<LinearLayout>(R.id.llInterests)
        val llLanguages = view.findViewById<LinearLayout>(R.id.llLanguages)
        ApiGetInterests().getInterests(FeedSdk.getUserId(), object : ApiGetInterests.InterestResponseListener {
            override fun onSuccess(interestResponseModel: InterestResponseModel) {
                // Matching is by keyId: a fetched interest with keyId X starts ticked if
                // FeedSdk.interestsList has any entry with keyId X, and a null keyId matches a
                // null keyId.
                val chosen = FeedSdk.interestsList.map { it.keyId }
                interestResponseModel.interestList.forEach {
                    interests.add(addCheckBox(llInterests, it.label, it.keyId in chosen) to it)
                }
            }
        })
        ApiGetLanguages().getLanguages(object : ApiGetLanguages.LanguageResponseListener {
            override fun onSuccess(languageResponseModel: MutableList<Language>) {
                // Languages are matched the same way, by id against FeedSdk.languagesList.
                val chosen = FeedSdk.languagesList.map { it.id }
                languageResponseModel.forEach {
                    languages.add(addCheckBox(llLanguages, it.name, it.id in chosen) to it)
                }
            }
        })
        view.findViewById<View>(R.id.btnDone).setOnClickListener {
            // Copies the ticked models into new ArrayLists, in the order they were fetched, before
            // the sheet closes.
            callback?.onPersonalize(
                ArrayList(interests.filter { it.first.isChecked }.map { it.second }),
                ArrayList(languages.filter { it.first.isChecked }.map { it.second })
            )
            dismiss()
        }
        return view
    }

    /**
     * Creates the checkbox, sets it, attaches it to parent and returns it so the caller can keep
     * the pair.
     */
    private fun addCheckBox(parent: LinearLayout, text: String?, checked: Boolean) =
        CheckBox(parent.context).apply {
            this.text = text
            isChecked = checked
            parent.addView(this)
        }

    companion object {
        fun newInstance(callback: PersonalizeCallback) =
            PersonaliseBottomSheetFragment().apply { this.callback = callback }
    }
}
