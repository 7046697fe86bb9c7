/*
 * Describes an installed app's APK for listing and sharing: the constructor reads the file's
 * timestamp, size and file URI, builds a versioned file name, and wraps these values in a
 * Shareable that also carries the package name.
 */
package com.calvetec.shareme.model;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.calvetec.shareme.util.AppUtils;

import java.io.File;

public class AppModel {
    public Shareable shareableFile;
    public String FORMAT = ".apk";
    public String MIME_TYPE = "";
    public long lastModified, size;
    public String uriString = "", friendlyName = "", fileName = "", version = "", packageName = "";
    public Uri uri;
    public boolean isSelected = false;
    public ApplicationInfo appInfo;

    public AppModel(String friendlyName, ApplicationInfo applicationInfo,
                    String versionName, String packageName, File apkFile) {
        this.friendlyName = friendlyName;
        // For example, "Notes" with version "2.1" gives "Notes_2.1.apk"; neither part is altered
        // or checked.
        this.fileName = friendlyName + "_" + versionName + ".apk";
        this.packageName = packageName;
        MIME_TYPE = "application/vnd.android.package-archive";
        lastModified = apkFile.lastModified();
        size = apkFile.length();
        uri = Uri.fromFile(apkFile);
        uriString = uri.toString();
        appInfo = applicationInfo;
        version = versionName;
        // Each model gets its Shareable's id from AppUtils.getUniqueNumber(), taken when the model
        // is built.
        shareableFile = new Shareable(AppUtils.getUniqueNumber(), friendlyName, fileName, MIME_TYPE, lastModified, size, uri, true);
        shareableFile.packageName = packageName;
    }
}
