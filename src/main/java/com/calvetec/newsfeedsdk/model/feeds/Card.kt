/*
 * One feed card; items holds nested cards, so a card can contain other cards, all text fields are
 * nullable, and isFollowing defaults to false.
 */
package com.calvetec.newsfeedsdk.model.feeds

class Card(
    var type: String? = null,
    var id: String? = null,
    var title: String? = null,
    var description: String? = null,
    var imageUrl: String? = null,
    var videoUrl: String? = null,
    var sourceName: String? = null,
    var link: String? = null,
    var hashtags: ArrayList<String>? = null,
    var items: ArrayList<Card>? = null,
    var isFollowing: Boolean = false
)
