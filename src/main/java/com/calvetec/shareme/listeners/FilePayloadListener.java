package com.calvetec.shareme.listeners;

import org.json.JSONObject;

/**
 * What a Nearby transfer screen hears of its payloads: a file announced by its metadata, its
 * progress, its completion (with the saved file's uri on the receiving side), cancels and the end
 * of the connection.
 */
public interface FilePayloadListener {
    void addFile(JSONObject jsonObject, long payloadId);

    void updateProgress(long payloadId, long size, int currentProgress);

    void updateCompleteProgress(long payloadId, String currentFileUri, boolean isHistory);

    void cancelFile(int position);

    void cancelFile(long payloadId);

    void disconnect();
}
