package com.calvetec.shareme.object;

public class FileDetails {
    public String mimeType, fileName, packageName;
    public long size;
    public boolean isCompleted;

    public FileDetails(String mimeType, String fileName, long size, String packageName, boolean isCompleted) {
        this(mimeType, fileName, size, isCompleted);
        this.packageName = packageName;
    }

    public FileDetails(String mimeType, String fileName, long size, boolean isCompleted) {
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.size = size;
        this.isCompleted = isCompleted;
    }
}
