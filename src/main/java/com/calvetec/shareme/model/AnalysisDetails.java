package com.calvetec.shareme.model;

import com.calvetec.shareme.object.FileDetails;

import java.util.ArrayList;

/**
 * What a transfer (or its failure) reports to the analytics: both sides, the device and the files.
 */
public class AnalysisDetails {
    public String sender, receiver, mode, device, model, manufacturer, product, brand, adId;
    public String appVersionName, applicationId, exception, exceptionAt;
    public long totalRam, availableRam, totalSize, transferedOn;
    public int osVersion, appVersion;
    public float avgTransferSpeed;
    public ArrayList<FileDetails> fileDetails = new ArrayList<>();
}
