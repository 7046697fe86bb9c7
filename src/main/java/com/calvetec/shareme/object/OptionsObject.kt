package com.calvetec.shareme.`object`

/** One tile of the Me screen's option grid: count -2 while loading, -1 for no count. */
class OptionsObject(
    var name: String,
    var icon: Int,
    var count: Int,
    var isUpdated: Boolean = false,
    var updationCount: Int = 0
)
