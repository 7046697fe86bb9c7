/* Stand-in for the Appnext SDK's ad data: one recommended app. */
package com.appnext.nativeads.designed_native_ads;

public class AppnextDesignedNativeAdData {
    private final String packageName, title;

    public AppnextDesignedNativeAdData(String packageName, String title) {
        this.packageName = packageName;
        this.title = title;
    }

    public String getAdPackage() {
        return packageName;
    }

    public String getAdTitle() {
        return title;
    }
}
