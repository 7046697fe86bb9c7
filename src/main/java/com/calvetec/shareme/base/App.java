/*
 * Application class that applies a saved language to the app context, starts Firebase, preferences
 * and the file explorer SDK, and keeps a process-wide singleton. Its main work is the send
 * listener installed in onCreate. Files picked in the file explorer become Shareable entries with
 * FileProvider URIs, stored in SharableFiles, and then a sender screen is launched. The "flowType"
 * preference picks the screen when the Wi-Fi and location checks pass; when they fail, the
 * preparations screen opens instead. chooseSenderActivity and chooseReceiverActivity map the same
 * flow values to connection activities for each role.
 */
package com.calvetec.shareme.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.location.LocationManagerCompat;

import com.calvetec.newsfeedsdk.utils.SpUtil;
import com.calvetec.pushNotifications.MyFirebaseMessagingService;
import com.calvetec.shareme.R;
import com.calvetec.shareme.activity.HotspotConnectionActivity;
import com.calvetec.shareme.activity.PreparationsActivity;
import com.calvetec.shareme.activity.WifiConnectionActivity;
import com.calvetec.shareme.activity.WifiConnectionActivityOld;
import com.calvetec.shareme.model.Shareable;
import com.calvetec.shareme.util.AppUtils;
import com.calvetec.shareme.util.SharableFiles;
import com.calvetec.utils.fileexplorerutil.FileExplorerSdk;
import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile;
import com.calvetec.utils.fileexplorerutil.utils.FileUtils;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.litepal.LitePalApplication;

public class App extends LitePalApplication {

    public static final String TAG = App.class
            .getSimpleName();


    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static App instance;
    /**
     * Opened in attachBaseContext before the language is read, and read again by
     * onConfigurationChanged.
     */
    SharedPreferences sharedPreferences;

    public static App getInstance() {
        return instance;
    }

    private static synchronized void setInstance(App application) {
        instance = application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in one configured for the saved language, which defaults to "en",
        // before the framework uses it. If reading preferences or building that context throws,
        // the unchanged base is attached instead. SplitCompat.install runs after attachment
        // because it works on the attached context.
        try {
            sharedPreferences = base.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String language = sharedPreferences.getString("language", "en");
            super.attachBaseContext(updateResources(base, language));
        } catch (Exception e) {
            e.printStackTrace();
            super.attachBaseContext(base);
        }
        SplitCompat.install(this);
    }

    /**
     * Sets the JVM default locale as a side effect, then returns a context whose configuration
     * carries that locale. For example, "fr" yields a context whose resources resolve French
     * strings where the app has them.
     */
    Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String language = sharedPreferences.getString("language", "en");
        updateResources(this, language);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialised first so that the analytics and messaging calls later in this
        // method find a default app.
        FirebaseApp.initializeApp(this);
        SpUtil.Companion.getSpUtilInstance().init(this);
        FileExplorerSdk.Companion.setApplicationId("xender.lite.filetransfer");
        // Runs when the file explorer hands over files to send. Any exception in building the list
        // or starting the screen is only logged.
        FileExplorerSdk.Companion.setOnSendListener(new FileExplorerSdk.OnSendListener() {
            @Override
            public void onShareMedia(ArrayList<SharableMediaFile> sharableMediaFiles) {
                try {
                    // The shared selection is cleared first, so each send replaces the previous
                    // set rather than extending it; the loop index becomes each Shareable's id.
                    SharableFiles.Companion.getSelectedSharableFiles().clear();
                    for (int i=0; i<sharableMediaFiles.size(); i++){
                        File file = new File(sharableMediaFiles.get(i).getPath());
                        // The authority is the package name plus ".fileprovider", and it must
                        // match the provider the app declares; each file gets a content URI that
                        // other components can open.
                        Uri outputFileUri = FileProvider.getUriForFile(
                                App.this, getPackageName() + ".fileprovider", file);
                        // The name is passed twice, the mime type comes from the path, and the
                        // size comes from File.length, which is 0 for a missing file.
                        Shareable shareable = new Shareable(i,
                                sharableMediaFiles.get(i).getName(),
                                sharableMediaFiles.get(i).getName(),
                                FileUtils.getMimeType(new File(sharableMediaFiles.get(i).getPath())),
                                new File(sharableMediaFiles.get(i).getPath()).length(),
                                outputFileUri.toString());
                        shareable.uri = outputFileUri;
                        shareable.progress = 0;
                        // Only names ending in ".apk" get a package name, read from the archive.
                        // If the archive can't be parsed, the null PackageInfo throws here and is
                        // caught, so that file is still added without one.
                        try {
                            if (sharableMediaFiles.get(i).getName().endsWith(".apk")){
                                PackageManager packageManager = getPackageManager();
                                PackageInfo packageInfo = packageManager.getPackageArchiveInfo
                                        (sharableMediaFiles.get(i).getPath(), 0);
                                String packageName = packageInfo.packageName;
                                shareable.setPackageName(packageName);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        SharableFiles.Companion.getSelectedSharableFiles().add(shareable);
                    }
                    SharedPreferences sharedPreferences =
                            AppUtils.getDefaultPreferences(LitePalApplication.getContext());
                    // flowType defaults to "old", which chooseSenderActivity sends to the legacy
                    // Wi-Fi screen.
                    String flowValue = sharedPreferences.getString("flowType", "old");
                    // With isHotspot true and isMostLikely false, this needs only Wi-Fi on and
                    // location on with both location permissions granted.
                    if (checkPermissions(true, false)) {
                        chooseSenderActivity(flowValue, LitePalApplication.getContext());
                    } else {
                        // Carries the same extras as the direct path so the preparations screen
                        // continues a send of the prepared files. NEW_TASK is required because the
                        // start comes from the application, not from an activity.
                        Intent intent = new Intent(LitePalApplication.getContext(),
                                PreparationsActivity.class);
                        intent.putExtra("isSender", true);
                        intent.putExtra("sharables", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        FirebaseAnalytics.getInstance(this);
        new MyFirebaseMessagingService().addTopics(this,getString(R.string.topicName),false);
        // The null guard keeps the first instance if onCreate runs again.
        if(instance == null)
            setInstance(this);
    }

    /**
     * Bluetooth is checked only when isMostLikely is true, an adapter exists and isHotspot is
     * false; every other combination reduces to Wi-Fi plus location. For example, (false, true)
     * with Bluetooth switched off returns false even when Wi-Fi and location are ready.
     */
    boolean checkPermissions(boolean isHotspot, boolean isMostLikely) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (isMostLikely) {
            if (mBluetoothAdapter != null && !isHotspot) {
                return mBluetoothAdapter.isEnabled() && isWifiEnabled() && isLocationEnabled();
            } else {
                return isWifiEnabled() && isLocationEnabled();
            }
        } else {
            return isWifiEnabled() && isLocationEnabled();
        }
    }

    boolean isWifiEnabled() {
        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * True only when system location is on and both coarse and fine location permissions are
     * granted. When location is off, it returns false without checking permissions.
     */
    boolean isLocationEnabled() {
        Context context = getApplicationContext();
        android.location.LocationManager locationService = (android.location.LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        if (LocationManagerCompat.isLocationEnabled(locationService)) {
            int accessCoarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int accessFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            return accessCoarsePermission == PackageManager.PERMISSION_GRANTED
                    && accessFinePermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    /**
     * Any value other than "new" or "hotspot", including the default "old", opens the legacy Wi-Fi
     * screen, and a null value throws. Each target gets isSender true, sharables true and
     * NEW_TASK, because startActivity is called on the application.
     */
    public void chooseSenderActivity(String flowvalue, Context context) {
        if (flowvalue.equals("new")) {
            Intent intent = new Intent(context, WifiConnectionActivity.class);
            intent.putExtra("isSender", true);
            intent.putExtra("sharables", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (flowvalue.equals("hotspot")) {
            Intent intent = new Intent(context, HotspotConnectionActivity.class);
            intent.putExtra("isSender", true);
            intent.putExtra("sharables", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, WifiConnectionActivityOld.class);
            intent.putExtra("isSender", true);
            intent.putExtra("sharables", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Receiver counterpart of chooseSenderActivity with the same mapping of flow values, but
     * isSender is false and no sharables extra is added.
     */
    public void chooseReceiverActivity(String flowvalue, Context context) {
        if (flowvalue.equals("new")) {
            Intent intent = new Intent(context, WifiConnectionActivity.class);
            intent.putExtra("isSender", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (flowvalue.equals("hotspot")) {
            Intent intent = new Intent(context, HotspotConnectionActivity.class);
            intent.putExtra("isSender", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, WifiConnectionActivityOld.class);
            intent.putExtra("isSender", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
