/*
 * Stand-in for LitePal's LitePalApplication (the LitePal library is not served here): an
 * Application that keeps itself as the process-wide context, as App and its callers use it.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
