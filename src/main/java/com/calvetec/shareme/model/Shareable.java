package com.calvetec.shareme.model;

import android.net.Uri;

/**
 * One file (or app) picked for a transfer, with its progress while it is sent or received.
 */
public class Shareable {
    public long id, date, size, sentSize, payloadId;
    public String friendlyName, fileName, mimeType, packageName = "", uriString; // the QR transfer always sends a packageName
    public transient Uri uri; // kept as uriString when the list is stored
    public int progress, status;
    public boolean isSent;

    public Shareable(long id, String friendlyName, String fileName, String mimeType, long date, long size, Uri uri, boolean isSent) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.date = date;
        this.size = size;
        this.uri = uri;
        this.isSent = isSent;
        this.uriString = uri == null ? null : uri.toString();
    }

    public Shareable(long id, String friendlyName, String fileName, String packageName, String mimeType, long date, long size, Uri uri) {
        this(id, friendlyName, fileName, mimeType, date, size, uri, true);
        this.packageName = packageName;
    }

    public Shareable(long id, String friendlyName, String fileName, String mimeType, long size, String uriString) {
        this(id, friendlyName, fileName, mimeType, System.currentTimeMillis(), size, Uri.parse(uriString), true);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
