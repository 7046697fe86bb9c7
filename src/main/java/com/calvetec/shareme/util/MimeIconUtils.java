package com.calvetec.shareme.util;

import com.calvetec.shareme.R;

public class MimeIconUtils {
    /** The icon shown for a file of this type until (or instead of) its preview. */
    public static int loadMimeIcon(String mimeType) {
        if (mimeType == null) {
            return R.drawable.options_documents;
        } else if (mimeType.startsWith("image")) {
            return R.drawable.images;
        } else if (mimeType.startsWith("video")) {
            return R.drawable.videos;
        } else if (mimeType.startsWith("audio")) {
            return R.drawable.music;
        } else if (mimeType.equals("application/vnd.android.package-archive")) {
            return R.drawable.applogo;
        }
        return R.drawable.options_documents;
    }
}
