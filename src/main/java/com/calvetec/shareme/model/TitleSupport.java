package com.calvetec.shareme.model;

import android.content.Context;

public interface TitleSupport {
    CharSequence getTitle(Context context);
}
