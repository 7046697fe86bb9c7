/*
 * One language choice; id is the key matched against FeedSdk's saved languages.
 */
package com.calvetec.newsfeedsdk.model

class Language(
    var id: String = "",
    var name: String? = null,
    var isSelected: Boolean = false
)
