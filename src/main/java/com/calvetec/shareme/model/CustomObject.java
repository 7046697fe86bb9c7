package com.calvetec.shareme.model;

/**
 * Progress counters of the file being sent, shared with the speed timer.
 */
public class CustomObject {
    public long dataIncrement, totalProgress, oldProgress;
}
