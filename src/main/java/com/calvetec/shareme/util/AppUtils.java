package com.calvetec.shareme.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppUtils {
    private static long lastUniqueNumber;

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Bytes of RAM, available or in all. */
    public static long getMemorySize(Context context, boolean available) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return available ? memoryInfo.availMem : memoryInfo.totalMem;
    }

    /** A number no earlier call in this process has returned, growing with the clock. */
    public static synchronized long getUniqueNumber() {
        lastUniqueNumber = Math.max(lastUniqueNumber + 1, System.currentTimeMillis());
        return lastUniqueNumber;
    }
}
