package com.calvetec.shareme.model;

/**
 * One finished transfer as kept in the history: who with, how many files and bytes, how far it got.
 */
public class PreloadedGroup {
    public long groupId, dateCreated, totalBytes, totalBytesCompleted;
    public int totalCount, totalCountCompleted, avatarId;
    public double totalPercent;
    public boolean isSender, isRunning, isp2p;
    public String other;
}
