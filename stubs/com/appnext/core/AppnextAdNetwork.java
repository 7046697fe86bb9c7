/*
 * Stand-in for the Appnext ad network behind the SDK: its inventory of recommended apps (set with
 * setApps, else the "appnext.ads" system property "package=Title,..." , else a small sample) and the
 * app events reported to it, kept in order.
 */
package com.appnext.core;

import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData;

import java.util.ArrayList;
import java.util.List;

public final class AppnextAdNetwork {
    private static List<AppnextDesignedNativeAdData> apps;
    public static final List<String> reportedEvents = new ArrayList<>();

    private AppnextAdNetwork() {
    }

    public static synchronized List<AppnextDesignedNativeAdData> getApps() {
        if (apps == null) {
            apps = new ArrayList<>();
            for (String entry : System.getProperty("appnext.ads",
                    "com.example.notes=Notes,com.example.weather=Weather,com.example.puzzle=Puzzle").split(",")) {
                String[] parts = entry.split("=", 2);
                apps.add(new AppnextDesignedNativeAdData(parts[0], parts.length > 1 ? parts[1] : parts[0]));
            }
        }
        return new ArrayList<>(apps);
    }

    public static synchronized void setApps(List<AppnextDesignedNativeAdData> inventory) {
        apps = new ArrayList<>(inventory);
    }

    /** An event (mark) for a package, reported with the install's ad id. */
    public static synchronized void report(String mark, String packageName, String adId) {
        reportedEvents.add(mark + ":" + packageName + ":" + adId);
    }
}
