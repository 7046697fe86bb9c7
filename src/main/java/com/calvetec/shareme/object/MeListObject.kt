package com.calvetec.shareme.`object`

/** One row of the Me screen's settings list. */
class MeListObject(var name: String, var icon: Int, var count: Int)
