/* Stand-in for the Appnext SDK's designed native ad callbacks. */
package com.appnext.nativeads.designed_native_ads.interfaces;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData;

public interface AppnextDesignedNativeAdViewCallbacks {
    void onAppnextAdsLoadedSuccessfully();

    void onAppnextAdsError(AppnextError error);

    void onAdClicked(AppnextDesignedNativeAdData data);
}
