/*
 * Wrapper around the fetched interest list, which defaults to an empty list.
 */
package com.calvetec.newsfeedsdk.model

class InterestResponseModel(var interestList: ArrayList<Interest> = ArrayList())
