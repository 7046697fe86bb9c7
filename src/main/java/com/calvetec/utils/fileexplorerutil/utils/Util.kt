package com.calvetec.utils.fileexplorerutil.utils

import java.util.Locale

object Util {

    /** The part of the name after the last dot, "" when there is none. */
    @JvmStatic
    fun extractFileSuffix(path: String): String {
        val name = path.substringAfterLast('/')
        return if (name.contains('.')) name.substringAfterLast('.') else ""
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    @JvmStatic
    fun getDurationString(duration: Long): String {
        val s = duration / 1000
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }
}
