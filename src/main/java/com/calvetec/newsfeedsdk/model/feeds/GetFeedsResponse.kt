/*
 * Feed response body holding the card list, which is empty by default.
 */
package com.calvetec.newsfeedsdk.model.feeds

class GetFeedsResponse(var cards: MutableList<Card> = ArrayList())
