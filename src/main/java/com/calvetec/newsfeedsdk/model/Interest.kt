/*
 * Data holder for one interest; keyId is the key the personalise sheet matches on.
 */
package com.calvetec.newsfeedsdk.model

class Interest(
    var label: String? = null,
    var keyId: String? = null,
    var thumbnailUrl: String? = null,
    var isSelected: Boolean = false
)
