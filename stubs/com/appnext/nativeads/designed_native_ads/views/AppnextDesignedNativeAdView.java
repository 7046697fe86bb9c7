/*
 * Stand-in for the Appnext SDK's designed native ad view: load() takes the network's recommended
 * apps, leaves out those installed on this device (PackageManager) and shows the rest, one title
 * each; a tap reports the click. With nothing left to show it reports an error.
 */
package com.appnext.nativeads.designed_native_ads.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.core.AppnextAdNetwork;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData;
import com.appnext.nativeads.designed_native_ads.interfaces.AppnextDesignedNativeAdViewCallbacks;

public class AppnextDesignedNativeAdView extends LinearLayout {
    public AppnextDesignedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void load(String placementId, AppnextDesignedNativeAdViewCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            for (AppnextDesignedNativeAdData ad : AppnextAdNetwork.getApps()) {
                try {
                    getContext().getPackageManager().getPackageInfo(ad.getAdPackage(), 0);
                } catch (PackageManager.NameNotFoundException notInstalled) {
                    TextView view = new TextView(getContext());
                    view.setText(ad.getAdTitle());
                    view.setOnClickListener(v -> callbacks.onAdClicked(ad));
                    addView(view);
                }
            }
            if (getChildCount() > 0) {
                callbacks.onAppnextAdsLoadedSuccessfully();
            } else {
                callbacks.onAppnextAdsError(new AppnextError("No Ads"));
            }
        });
    }
}
