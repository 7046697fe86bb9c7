/*
 * Runs one peer-to-peer file transfer over Nearby Connections. It plays the sender after a QR
 * scan, whose JSON result names the receiver, or the receiver once a connected endpoint is passed
 * in the intent. The sender discovers the scanned user's endpoint, connects, then sends files
 * chosen earlier or in SelectFilesActivity through shareFile, which pairs a metadata bytes payload
 * with each file payload and hands the file payloads to ReceiveFilePayloadCallback. Progress on
 * both sides reaches the FilePayloadListener registered in FilePayLoadSingleton, which updates
 * shared counters (sharableFiles, allPayloadFiles, totalSize, overAllTransferredBytes,
 * oldTransferredSize) and the views. onResume sends batches picked after "send again", and
 * createHistory stores the session and logs an analytics event on back or destroy.
 */
package com.calvetec.shareme.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData;
import com.appnext.nativeads.designed_native_ads.interfaces.AppnextDesignedNativeAdViewCallbacks;
import com.appnext.nativeads.designed_native_ads.views.AppnextDesignedNativeAdView;
import com.calvetec.shareme.R;
import com.calvetec.shareme.adapter.WiFiFileTransferAdapter;
import com.calvetec.shareme.appnext.AppNextAppLoggingKt;
import com.calvetec.shareme.listeners.FilePayloadListener;
import com.calvetec.shareme.model.AnalysisDetails;
import com.calvetec.shareme.model.PreloadedGroup;
import com.calvetec.shareme.model.Shareable;
import com.calvetec.shareme.object.FileDetails;
import com.calvetec.shareme.object.TransferObject;
import com.calvetec.shareme.util.AppUtils;
import com.calvetec.shareme.util.FilePayLoadSingleton;
import com.calvetec.shareme.util.Prefs;
import com.calvetec.shareme.util.ReceiveFilePayloadCallback;
import com.calvetec.shareme.util.SharableFiles;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QRFileTransferActivity extends BasicActivity {
    String TAG = "QRFileTransferActivity";
    Prefs prefs;
    /**
     * Connecting overlay for the sender, or waiting overlay for the receiver in the new flow. The
     * sender's onConnectionResult only proceeds while it is non-null, and addFile and onResume
     * dismiss it.
     */
    Dialog dialog;
    RecyclerView filesRecyclerView;
    ConnectionLifecycleCallback connectionLifecycleCallback;
    EndpointDiscoveryCallback endpointDiscoveryCallback;
    Context mContext;
    FirebaseAnalytics firebaseAnalytics;
    ReceiveFilePayloadCallback payloadCallback;
    private FilePayloadListener filePayloadListener;
    WiFiFileTransferAdapter adapter;
    TextView senderText, receiverText, filesCountText, sendLayoutButton;
    private TextView tvBytesSent, tvBytesUnit, tvTimeLeft, tvTimeUnit;
    private ProgressBar pbFileTransfer;
    private LinearLayout llCancel;
    private CircleImageView otherAvatar;
    /**
     * Every file of the session, sent or received, in display order. Positions in this list are
     * the values stored in allPayloadFiles and the positions passed to the adapter.
     */
    ArrayList<Shareable> sharableFiles = new ArrayList<>();
    /**
     * The batch about to be sent by startTransfer or onResume; its URIs are handed to shareFile in
     * list order.
     */
    private ArrayList<Shareable> tempFiles = new ArrayList<>();
    /**
     * File payloads of the latest shareFile batch, keyed by payload id; each shareFile call
     * replaces the map before passing it to sendFilePayload.
     */
    SimpleArrayMap<Long, Payload> payloadFiles = new SimpleArrayMap<>();
    /**
     * Payload id to position in sharableFiles for every file of every batch, filled by addFile on
     * the receiver and shareFile on the sender. Progress and completion callbacks whose id is not
     * in here are ignored.
     */
    SimpleArrayMap<Long, Integer> allPayloadFiles = new SimpleArrayMap<>();
    /**
     * Position of the file a callback is working on; before shareFile runs it holds the position
     * of the batch's first file, which shareFile copies into index.
     */
    int fileNumber = 0;
    private long bytesTransferred = 0, bytesTransferredOld = 0;
    /**
     * Sum of file sizes in bytes and the denominator of the overall percentage; each cancel lowers
     * it by that file's unsent bytes.
     */
    long totalSize = 0;
    /**
     * Sum of the full sizes of completed files, stored as the group's completed bytes in
     * createHistory.
     */
    private long currentSize = 0;
    /**
     * Bytes counted across all files so far, grown by the step between consecutive progress
     * reports of the current file.
     */
    long overAllTransferredBytes = 0;
    int completedFiles = 0;
    private int zeroCounter = 0;
    /**
     * Running position in sharableFiles while shareFile walks a batch.
     */
    int index = 0;
    String senderName = "";
    /**
     * Keys fixed for the activity's lifetime: groupId names this session's history entries, while
     * senderId and receiverId name its two analytics records, so repeated saves overwrite the same
     * entries.
     */
    final long groupId = AppUtils.getUniqueNumber();
    final long senderId = AppUtils.getUniqueNumber();
    final long receiverId = AppUtils.getUniqueNumber();
    private boolean sendingAgain = false;
    /**
     * Peer's display name and device id, taken from the QR JSON on the sender or from the endpoint
     * name on the receiver; an empty clientDeviceId blocks the analytics records.
     */
    String clientName = "", clientDeviceId = "";
    /**
     * Peer avatar number 1 to 8 as read by getAvatar; -1 until the peer is known.
     */
    int clientAvatar = -1;
    /**
     * An empty log makes createHistory report the transfer as a success.
     */
    String log = "";
    /**
     * Time-left text captured when a transfer is cancelled or disconnected, sent with the final
     * analytics event.
     */
    String time = "";
    /**
     * timeSeconds counts seconds ticked by totalmbps while a file is moving; timeSecondsSize sums
     * the bytes of files whose timing started, lowered on cancel to the bytes actually sent. Their
     * ratio is the average speed used in analytics and history.
     */
    long  timeSeconds = 0, timeSecondsSize = 0;
    /**
     * One-second ticker for timeSeconds, restarted when a file's first progress arrives and
     * stopped on completion, cancel or destroy.
     */
    Timer totalmbps;
    /**
     * Endpoint id of the peer, used for sending payloads, disconnecting and by the adapter.
     */
    String otherEndpointId = "";
    /**
     * Bytes of the current file already counted at the previous progress report; the next report
     * adds only the difference. It is reset to 0 when a file completes or a started file is
     * cancelled.
     */
    private long oldTransferredSize = 0;
    /**
     * Set by the user's cancel so onDisconnected shows no snackbar.
     */
    private boolean isCancelled = false;


    /**
     * Wires the views, the shared progress listener and the role-specific Nearby setup. The sender
     * branch needs the "result" extra, while the receiver branch reuses the payload callback kept
     * in FilePayLoadSingleton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_transfer_peer);
        // Keeps the screen on for the whole transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clears a leftover send-again flag so the first onResume does not take the current
        // selection for a pending batch.
        AppUtils.getDefaultPreferences(this).edit()
                .putBoolean("qrCodeSendAgain", false)
                .apply();
        prefs = new Prefs(this);
        filesRecyclerView = findViewById(R.id.transfer_files_list);
        pbFileTransfer = findViewById(R.id.pbFileTransfer);
        mContext = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        senderText = findViewById(R.id.text);
        llCancel = findViewById(R.id.llCancelTransfer);
        receiverText = findViewById(R.id.receive_name);
        otherAvatar = findViewById(R.id.image);
        sendLayoutButton = findViewById(R.id.sendLayoutButton);
        filesCountText = findViewById(R.id.text2);
        tvBytesSent = findViewById(R.id.tvDataBytes);
        tvBytesUnit = findViewById(R.id.tvBytesUnit);
        tvTimeLeft = findViewById(R.id.tvTimeLeft);
        tvTimeUnit = findViewById(R.id.tvTimeUnit);
        AppNextAppLoggingKt.fetchAppNextApps(this);


        // The suggested-apps block stays hidden unless an ad loads. Package names beginning with
        // "AppShare" skip ad loading altogether.
        View suggestedAppsContainer = findViewById(R.id.suggested_apps);
        suggestedAppsContainer.setVisibility(View.GONE);
        if (!getApplicationContext().getPackageName().startsWith("AppShare")) {
            AppnextDesignedNativeAdView designedNativeAdView = findViewById(R.id.designed_native_ads);
            String placementID;
            // The placement id depends on the role, with sender and receiver reading different
            // string resources.
            if (getIntent().getBooleanExtra("isSender", false)) {
                placementID = getString(R.string.suggested_apps_placement_id_transfer);
            } else {
                placementID = getString(R.string.suggested_apps_placement_id_receiver);
            }

            designedNativeAdView.load(placementID, new AppnextDesignedNativeAdViewCallbacks() {
                @Override
                public void onAppnextAdsLoadedSuccessfully() {
                    Log.d(TAG, "onAppnextAdsLoadedSuccessfully: ");
                    suggestedAppsContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAppnextAdsError(AppnextError appnextError) {
                    // A load error is only logged, which leaves the container hidden.
                    Log.d(TAG, "onAppnextAdsLoadedSuccessfully: " + appnextError.getErrorMessage());
                }

                @Override
                public void onAdClicked(AppnextDesignedNativeAdData appnextDesignedNativeAdData) {

                }
            });
        }
        // The cancel button confirms first; on "yes" it disconnects from the peer and switches the
        // header to the cancelled state.
        llCancel.setVisibility(View.VISIBLE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(QRFileTransferActivity.this)
                        .setTitle(R.string.cancel_file_transfer)
                        .setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before disconnecting so a following onDisconnected skips the
                                // snackbar.
                                isCancelled = true;
                                Nearby.getConnectionsClient(QRFileTransferActivity.this)
                                        .disconnectFromEndpoint(otherEndpointId);
                                llCancel.setVisibility(View.GONE);
                                if (adapter != null) {
                                    adapter.showFeatureCard();

                                }
                                // The remaining time is read here, before the time views are
                                // hidden, so history can report it.
                                time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                                tvBytesSent.setText("Transfer Cancelled!");
                                tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
                                tvBytesUnit.setText("");
                                tvTimeLeft.setVisibility(View.GONE);
                                tvTimeUnit.setVisibility(View.GONE);
                                sendLayoutButton.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(R.string.option_no, null)
                        .show();
            }
        });
        // Opens the file picker for another batch and raises qrCodeSendAgain, which onResume reads
        // when this activity comes back to the front.
        sendLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(QRFileTransferActivity.this, SelectFilesActivity.class);
                intent.putExtra("sendAgain", true);
                intent.putExtra("qrCode", true);
                AppUtils.getDefaultPreferences(QRFileTransferActivity.this).edit()
                        .putBoolean("qrCodeSendAgain", true)
                        .apply();

                startActivity(intent);
            }
        });
        filePayloadListener = new FilePayloadListener() {
            @Override
            public void addFile(JSONObject jsonObject, long payloadId) {
                try {

                    // The first metadata means the sender has chosen files, so the waiting overlay
                    // closes.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    sharableFiles.add(new Shareable(
                            jsonObject.getLong("id"),
                            jsonObject.getString("friendlyName"),
                            jsonObject.getString("fileName"),
                            jsonObject.getString("packageName"),
                            jsonObject.getString("mimeType"),
                            jsonObject.getLong("date"),
                            jsonObject.getLong("size"),
                            Uri.parse(jsonObject.getString("fileName"))));

                    sharableFiles.get(sharableFiles.size() - 1).payloadId = payloadId;
                    sharableFiles.get(sharableFiles.size() - 1).isSent = false;
                    totalSize = totalSize + jsonObject.getLong("size");
                    // The new file's position is recorded against its payload id so later progress
                    // for that payload reaches this row.
                    allPayloadFiles.put(payloadId, sharableFiles.size() - 1);
                    Log.d(TAG, "addFile: " + payloadId);
                    if (filesCountText != null) {
                        if (sharableFiles.size() == 1) {
                            filesCountText.setText(sharableFiles.size() + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                        } else {
                            filesCountText.setText(sharableFiles.size() + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                        }
                    }
                    Log.d("TAG", "addPayloadFilename: size outside " + sharableFiles.size());
                    if (adapter != null) {
                        Log.d("TAG", "addPayloadFilename: size inside " + sharableFiles.size());
                        adapter.updateList(sharableFiles);
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateProgress(long payloadId, long size, int currentProgress) {
                // A zero-byte report carries no step and is dropped before any counter changes.
                if(size == 0){
                    return;
                }
                try {

                    // Estimate the remaining time from the bytes sent since the last update
                    if (size != oldTransferredSize) {
                        setTimeRemaining((totalSize - overAllTransferredBytes)*100 / (size - oldTransferredSize) );
                        overAllTransferredBytes = overAllTransferredBytes + (size - oldTransferredSize);
                    }

                    oldTransferredSize = size;

                    Log.d(TAG, "updateProgress: " + payloadId);
                    if (allPayloadFiles == null || !allPayloadFiles.containsKey(payloadId)) {
                        return;
                    }
                    fileNumber = allPayloadFiles.get(payloadId);
                    Log.d(TAG, "updateProgress: " + fileNumber + " " + sharableFiles.size());
                    // Guards against a position that is past the end of the list.
                    if (sharableFiles.size() > fileNumber) {

                        // A sentSize of 0 marks the file's first report: its full size joins
                        // timeSecondsSize and the seconds ticker restarts for it.
                        if (sharableFiles.get(fileNumber).sentSize == 0 ) {

                            timeSecondsSize += sharableFiles.get(fileNumber).size;

                            if (totalmbps != null) {
                                totalmbps.cancel();
                            }
                            totalmbps = new Timer();
                            totalmbps.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timeSeconds++;

                                }
                            }, 0, 1000);

                        }

                        sharableFiles.get(fileNumber).sentSize = size;
                        sharableFiles.get(fileNumber).progress = currentProgress;

                        if (adapter != null) {
                            adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                        }
                    }
                    // Overall percent from the counted bytes; for example 2400 of 10000 bytes
                    // gives 24.
                    int overallProgress = (int) (overAllTransferredBytes * 100f / totalSize);

                    Log.e("QR-overAllTransferred", "" + overAllTransferredBytes);
                    Log.e("QR-totalSize", "" + totalSize);
                    Log.e("QR-currentSize", "" + size);
                    Log.e("QR-oldTransferredSize", "" + oldTransferredSize);
                    Log.e("QR-Progress", "" + overallProgress);

                    pbFileTransfer.setProgress(overallProgress);
                    String sizeString = SharableFiles.Companion.sizeExpression(overAllTransferredBytes, false);
                    // The formatted size is split by position: the last two characters, plus the
                    // "sent" label, go to the unit view and the rest to the number view. The
                    // formatter's text must therefore end in a two-letter unit.
                    tvBytesUnit.setText(sizeString.substring(sizeString.length() - 2) + getResources().getString(R.string.sent));
                    tvBytesSent.setText(sizeString.substring(0, sizeString.length() - 2));
                    tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateCompleteProgress(long payloadId, String currentFileUri, boolean isHistory) {

                if (allPayloadFiles == null || !allPayloadFiles.containsKey(payloadId)) {
                    return;
                }
                fileNumber = allPayloadFiles.get(payloadId);
                Log.d("TAG", "processFilePayload: " + fileNumber + " " + sharableFiles.size());

                // Timing for this file ends here, and the seconds already counted stay in
                // timeSeconds.
                if (totalmbps != null) {
                    totalmbps.cancel();
                    totalmbps = null;
                }

                if (sharableFiles.size() > fileNumber) {

                    sharableFiles.get(fileNumber).sentSize = sharableFiles.get(fileNumber).size;

                    sharableFiles.get(fileNumber).progress = 100;

                    overAllTransferredBytes = overAllTransferredBytes + (sharableFiles.get(fileNumber).size - oldTransferredSize);

                    int overallProgress = (int) (overAllTransferredBytes * 100f / totalSize);

                    Log.e("QR-overAllTransferred", "" + overAllTransferredBytes);
                    Log.e("QR-totalSize", "" + totalSize);
                    Log.e("QR-currentSize", "" + currentSize);
                    Log.e("QR-oldTransferredSize", "" + oldTransferredSize);
                    Log.e("QR-Progress", "" + overallProgress);

                    pbFileTransfer.setProgress(overallProgress);
                    // Resets the step base so the next file's first report counts from zero.
                    oldTransferredSize = 0;

                    // Only live files, not ones replayed from history, get their real URI and a
                    // media-scanner broadcast so other apps see them.
                    if (!isHistory) {
                        sharableFiles.get(fileNumber).uri = Uri.parse(currentFileUri);
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(currentFileUri)));
                        boolean isMarketSeller = getApplicationContext().getPackageName().startsWith("AppShare");
                        if (!isMarketSeller) {
                            try {
                                // Collects the package names of every APK in the session, not just
                                // this file, and reports them twice: an impression mark now and a
                                // sent mark one second later.
                                ArrayList<String> packageNames = new ArrayList<>();
                                for (int i = 0; i < sharableFiles.size(); i++) {
                                    try {
                                        if (sharableFiles.get(i).fileName.endsWith(".apk")) {
                                            packageNames.add(sharableFiles.get(i).packageName);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (packageNames.size() > 0) {
                                    AppNextAppLoggingKt.checkForExistingApps(QRFileTransferActivity.this,
                                            packageNames,
                                            AppNextAppLoggingKt.getMARK_IMPRESSION());
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppNextAppLoggingKt.checkForExistingApps(QRFileTransferActivity.this,
                                                    packageNames,
                                                    AppNextAppLoggingKt.getMARK_SENT());
                                        }
                                    }, 1000);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                    }
                    // currentSize grows by the full file size whether or not progress reports
                    // covered all of it.
                    completedFiles++;
                    currentSize += sharableFiles.get(fileNumber).size;
                    // The finished header is shown when the file at the last list position
                    // completes, which depends on position rather than on completedFiles.
                    if (sharableFiles.size() == fileNumber + 1) {
                        llCancel.setVisibility(View.GONE);


                        pbFileTransfer.setProgress(100);
                        tvBytesSent.setText(getString(R.string.transfer_complete));
                        tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
                        tvBytesUnit.setText("");
                        tvTimeLeft.setVisibility(View.GONE);
                        tvTimeUnit.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void cancelFile(int position) {
                if (adapter != null && position < sharableFiles.size()) {
                    if (sharableFiles.get(position).sentSize > 0){
                        if (totalmbps != null){

                            timeSecondsSize -= sharableFiles.get(position).size;
                            timeSecondsSize += sharableFiles.get(position).sentSize;

                            totalmbps.cancel();
                            totalmbps = null;
                        }
                        oldTransferredSize = 0;
                    }
                    sharableFiles.get(position).status = -4;
                    adapter.notifyItemChanged(position, sharableFiles.get(position));
                    totalSize = totalSize - (sharableFiles.get(position).size - sharableFiles.get(position).sentSize);

                    int overallProgress = (int) (overAllTransferredBytes * 100f / totalSize);

                    Log.e("QR-overAllTransferred", "" + overAllTransferredBytes);
                    Log.e("QR-totalSize", "" + totalSize);
                    Log.e("QR-currentSize", "" + currentSize);
                    Log.e("QR-oldTransferredSize", "" + oldTransferredSize);
                    Log.e("QR-Progress", "" + overallProgress);

                    // When the counted bytes now equal the reduced total, nothing is left to send,
                    // so the bar fills and the time left shows 0.
                    if (overAllTransferredBytes == totalSize) {
                        pbFileTransfer.setProgress(100);
                        setTimeRemaining(0);
                    } else {
                        pbFileTransfer.setProgress(overallProgress);
                    }
                }
            }

            @Override
            public void cancelFile(long payloadId) {
                if (allPayloadFiles != null && allPayloadFiles.containsKey(payloadId)) {
                    int i = allPayloadFiles.get(payloadId);
                    sharableFiles.get(i).status = -4;
                    if (sharableFiles.get(i).sentSize > 0){
                        if (totalmbps != null){

                            timeSecondsSize -= sharableFiles.get(i).size;
                            timeSecondsSize += sharableFiles.get(i).sentSize;

                            totalmbps.cancel();
                            totalmbps = null;
                        }
                        oldTransferredSize = 0;
                    }
                    totalSize = totalSize - (sharableFiles.get(i).size - sharableFiles.get(i).sentSize);
                    if (adapter != null) {
                        adapter.notifyItemChanged(i, sharableFiles.get(i));
                    }

                    int overallProgress = (int) (overAllTransferredBytes * 100f / totalSize);

                    Log.e("QR-overAllTransferred", "" + overAllTransferredBytes);
                    Log.e("QR-totalSize", "" + totalSize);
                    Log.e("QR-currentSize", "" + currentSize);
                    Log.e("QR-oldTransferredSize", "" + oldTransferredSize);
                    Log.e("QR-Progress", "" + overallProgress);

                    if (overAllTransferredBytes == totalSize) {
                        pbFileTransfer.setProgress(100);
                        setTimeRemaining(0);
                    } else {
                        pbFileTransfer.setProgress(overallProgress);
                    }
                }
            }

            @Override
            public void disconnect() {
                llCancel.setVisibility(View.GONE);
                sendLayoutButton.setVisibility(View.GONE);
                if (sharableFiles.size() != completedFiles) {
                    time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                    tvBytesSent.setText("Transfer Cancelled!");
                    tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
                    tvBytesUnit.setText("");
                    tvTimeLeft.setVisibility(View.GONE);
                    tvTimeUnit.setVisibility(View.GONE);


                    if (adapter != null) {
                        adapter.hideCancel();
                    }
                }
            }
        };

        // Registering here is what routes payload progress to this activity; onDestroy sets it
        // back to null.
        FilePayLoadSingleton.Companion.setFilePayLoadListener(filePayloadListener);


        // Sender branch: the "result" extra is the scanned QR JSON holding userId, name and
        // avatar_id. A missing extra or key throws, is caught below, and discovery never starts.
        if (getIntent().getBooleanExtra("isSender", false)) {
            try {
                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("result")));
                Log.d(TAG, "onCreate: " + jsonObject.toString());
                clientDeviceId = jsonObject.getString("userId");
                // The sender builds its own payload callback; it is shared with the adapter and
                // with the connection accepted below.
                payloadCallback = new ReceiveFilePayloadCallback(this,filePayloadListener);
                adapter = new WiFiFileTransferAdapter(this,payloadCallback);
                filesRecyclerView.setAdapter(adapter);

                connectionLifecycleCallback = new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(@NonNull String s, @NonNull ConnectionInfo connectionInfo) {
                        // Each initiated connection is accepted, with payloadCallback receiving
                        // its payloads.
                        Nearby.getConnectionsClient(QRFileTransferActivity.this).acceptConnection(s, payloadCallback);
                    }

                    @Override
                    public void onConnectionResult(@NonNull String s, @NonNull ConnectionResolution connectionResolution) {
                        // A successful connection is acted on only while the connecting overlay
                        // exists. In the "old" flow the pre-chosen files go out at once; otherwise
                        // the file picker opens with the send-again flag set, and onResume sends
                        // the picked files and closes the overlay.
                        if (connectionResolution.getStatus().getStatusCode() == ConnectionsStatusCodes.STATUS_OK) {
                            if (dialog != null) {
                                otherEndpointId = s;
                                if (adapter != null) {
                                    adapter.addEndpointId(otherEndpointId);

                                }
                                if (AppUtils.getDefaultPreferences(QRFileTransferActivity.this).getString("flowType", "old").equals("old")) {
                                    dialog.dismiss();
                                    startTransfer();
                                } else {

                                    Intent intent = new Intent(QRFileTransferActivity.this, SelectFilesActivity.class);
                                    intent.putExtra("sendAgain", true);
                                    intent.putExtra("qrCode", true);
                                    AppUtils.getDefaultPreferences(QRFileTransferActivity.this).edit()
                                            .putBoolean("qrCodeSendAgain", true)
                                            .apply();

                                    startActivity(intent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull String s) {
                        llCancel.setVisibility(View.GONE);
                        sendLayoutButton.setVisibility(View.GONE);
                        if (sharableFiles.size() != completedFiles) {
                            time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                            tvBytesSent.setText("Transfer Cancelled!");
                            tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
                            tvBytesUnit.setText("");
                            tvTimeLeft.setVisibility(View.GONE);
                            tvTimeUnit.setVisibility(View.GONE);


                            if (adapter != null) {
                                adapter.hideCancel();
                            }
                        }
                        if (!isCancelled) {
                            Snackbar.make(llCancel, "Facing issues with transfer? Enjoy smooth transfer with updated version", Snackbar.LENGTH_LONG)
                                    .setAction("Download", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sharekaro.shareit&hl=en_IN")));
                                        }
                                    })
                                    .setActionTextColor(getResources().getColor(android.R.color.holo_blue_bright))
                                    .show();
                        }
                    }
                };

                endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
                    @Override
                    public void onEndpointFound(@NonNull String id, @NonNull DiscoveredEndpointInfo discoveredEndpointInfo) {
                        Log.d(TAG, "onEndpointFound: " + discoveredEndpointInfo.getEndpointName() + "  " + discoveredEndpointInfo.getServiceId());
                        try {
                            if (discoveredEndpointInfo.getEndpointName().equals(jsonObject.getString("userId"))) {

                                Nearby.getConnectionsClient(QRFileTransferActivity.this)
                                        .requestConnection(
                                                getAvatarId(prefs.getInt("Key-User-Avatar")) + prefs.getString("Key-User-Name") + "!" + prefs.getString("userId"),
                                                id,

                                                connectionLifecycleCallback)
                                        .addOnSuccessListener(
                                                (Void unused) -> {
                                                    Log.d(TAG, "onClick: connectionRequested");
                                                })
                                        .addOnFailureListener(
                                                (Exception e) -> {
                                                    Log.d(TAG, "onClick: connectionn failed");
                                                    e.printStackTrace();
                                                });
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onEndpointLost(@NonNull String s) {
                    }
                };

                Log.d(TAG, "onCreate: " + jsonObject.getString("name"));

                if (getIntent().hasExtra("result")) {
                    dialog = new Dialog(QRFileTransferActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.getWindow()
                            .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.overlay_connecting);
                    // Back on the connecting overlay reacts on key release: it finishes the
                    // activity and stops all endpoints and discovery.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if ((keyCode == KeyEvent.KEYCODE_BACK)
                                    && event.getAction() == KeyEvent.ACTION_UP ) {
                                finish();
                                Nearby.getConnectionsClient(QRFileTransferActivity.this).stopAllEndpoints();
                                Nearby.getConnectionsClient(QRFileTransferActivity.this).stopDiscovery();
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    ImageView senderAvatar = dialog.findViewById(R.id.senderAvatar);
                    ImageView receiverAvatar = dialog.findViewById(R.id.receiverAvatar);
                    TextView textConnecting = dialog.findViewById(R.id.textConnecting);

                    // The stored avatar preference holds a drawable id used directly, while the
                    // peer's avatar arrives as a number mapped through getAvatar.
                    senderAvatar.setImageResource(prefs.getInt("Key-User-Avatar"));
                    clientName = jsonObject.getString("name");
                    clientAvatar = jsonObject.getInt("avatar_id");
                    receiverAvatar.setImageResource(getAvatar(jsonObject.getInt("avatar_id")));
                    textConnecting.setText("Connecting with " + jsonObject.getString("name"));
                    senderText.setText(prefs.getString("Key-User-Name") + " send to ");
                    receiverText.setText(clientName);
                    otherAvatar.setImageResource(getAvatar(clientAvatar));
                    dialog.show();
                }
                // Runs after endpointDiscoveryCallback and connectionLifecycleCallback are
                // assigned, because discovery hands the first of them to Nearby.
                startDiscovery();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Receiver branch: the payload callback kept in FilePayLoadSingleton is reused, so
            // payloads already flowing reach this adapter and listener.
            payloadCallback = FilePayLoadSingleton.Companion.getReceiveFilePayloadCallback();
            adapter = new WiFiFileTransferAdapter(this, payloadCallback);
            filesRecyclerView.setAdapter(adapter);
            if (getIntent().hasExtra("deviceName")) {

                String deviceName = getIntent().getStringExtra("deviceName");
                if (getIntent().hasExtra("endpointId")) {
                    otherEndpointId = getIntent().getStringExtra("endpointId");
                    if (adapter != null) {
                        adapter.addEndpointId(otherEndpointId);

                    }
                }
                if (deviceName != null) {
                    // Parses the sender's endpoint name: "3Phone!abc" splits into "3Phone" and
                    // "abc", giving device id "abc", name "Phone" and avatar 3 from the single
                    // leading digit. Without "!" the device id stays empty.
                    String[] splitString = deviceName.split("!");
                    String name = splitString[0];
                    if (splitString.length > 1) {
                        clientDeviceId = splitString[1];
                    }
                    clientName = name.substring(1);
                    clientAvatar = Integer.parseInt("" + name.charAt(0));
                    senderText.setText(clientName + " send to ");
                    receiverText.setText(prefs.getString("Key-User-Name"));
                    otherAvatar.setImageResource(getAvatar(clientAvatar));
                    // In the new flow the receiver waits on an overlay while the sender picks
                    // files; addFile closes it when the first metadata arrives.
                    if (!AppUtils.getDefaultPreferences(this).getString("flowType", "old").equals("old")) {
                        dialog = new Dialog(QRFileTransferActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.getWindow()
                                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.overlay_receive_waiting);
                        ImageView senderAvatar = dialog.findViewById(R.id.senderAvatar);
                        ImageView senderAvatarSmall = dialog.findViewById(R.id.senderSmallAvatar);
                        ImageView receiverAvatar = dialog.findViewById(R.id.receiverAvatar);
                        TextView textConnecting = dialog.findViewById(R.id.textConnected);
                        TextView textSelectingFiles = dialog.findViewById(R.id.textSelectingFiles);
                        TextView tvAvatarBig = dialog.findViewById(R.id.tvAvatarBig);
                        TextView tvAvatarSmall = dialog.findViewById(R.id.tvAvatarSmall);

                        tvAvatarBig.setVisibility(View.GONE);
                        tvAvatarSmall.setVisibility(View.GONE);
                        senderAvatar.setVisibility(View.VISIBLE);
                        senderAvatarSmall.setVisibility(View.VISIBLE);

                        senderAvatar.setImageResource(getAvatar(clientAvatar));
                        senderAvatarSmall.setImageResource(getAvatar(clientAvatar));
                        receiverAvatar.setImageResource(prefs.getInt("Key-User-Avatar"));
                        textConnecting.setText("Connected with " + clientName);
                        textSelectingFiles.setText(clientName + " selecting files...");

                        dialog.show();
                        // The listener consumes every key. Back or soft-left also finishes the
                        // activity and stops endpoints and advertising.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((keyCode == KeyEvent.KEYCODE_BACK)
                                        || (keyCode == KeyEvent.KEYCODE_SOFT_LEFT)) {
                                    finish();
                                    Nearby.getConnectionsClient(QRFileTransferActivity.this).stopAllEndpoints();
                                    Nearby.getConnectionsClient(QRFileTransferActivity.this).stopAdvertising();
                                }
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sends a batch picked in SelectFilesActivity once the picker returns, when the send-again
     * flag is set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            Log.d(TAG, "onResume: " + AppUtils.getDefaultPreferences(this).getBoolean("qrCodeSendAgain", false));
            if (AppUtils.getDefaultPreferences(this).getBoolean("qrCodeSendAgain", false)) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The flag is cleared before sending so a later resume does not resend the same
                // batch.
                AppUtils.getDefaultPreferences(this).edit().putBoolean("qrCodeSendAgain", false).apply();
                tempFiles = getSelectedFiles();
                // The old list length becomes the position of the batch's first file, which
                // shareFile uses to match URIs to rows. For example, with 2 files already listed
                // the new batch starts at position 2.
                fileNumber = sharableFiles.size();
                sharableFiles.addAll(tempFiles);
                if (adapter != null) {
                    adapter.updateList(sharableFiles);
                    adapter.notifyDataSetChanged();
                }
                if (!tempFiles.isEmpty()) {
                    ArrayList<Uri> selectedFileUriArray = new ArrayList<>();
                    for (Shareable shareable : tempFiles) {
                        selectedFileUriArray.add(shareable.uri);
                    }
                    shareFile(selectedFileUriArray);

                }
                // totalSize is rebuilt from the full size of every listed file, after shareFile
                // has already read the previous value for the metadata.
                totalSize = 0;
                for (int i = 0; i < sharableFiles.size(); i++) {
                    totalSize = totalSize + sharableFiles.get(i).size;
                }
                if (sharableFiles.size() == 1) {
                    filesCountText.setText(sharableFiles.size() + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                } else {
                    filesCountText.setText(sharableFiles.size() + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the files chosen before connecting. Starting fileNumber at 0 lines the first URI up
     * with list position 0.
     */
    void startTransfer() {
        try {


            Log.d(TAG, "startTransfer: ");
            fileNumber = 0;
            // With the "sharables" extra the list comes from JSON kept in SharedPreferences and
            // replaces sharableFiles. URIs are rebuilt from uriString and progress resets to 0.
            // Otherwise the current selection is appended.
            if (getIntent().hasExtra("sharables") && getIntent().getBooleanExtra("sharables", false)) {
                SharedPreferences sharedPreferences = getSharedPreferences("sharableFiles", MODE_PRIVATE);
                String sharableFilesString = sharedPreferences.getString("sharableFiles", "");
                Gson gson = new Gson();
                Type type = new TypeToken<List<Shareable>>() {
                }.getType();
                Log.d(TAG, "onCreate: " + sharableFilesString);
                sharableFiles = gson.fromJson(sharableFilesString, type);

                for (Shareable shareable : sharableFiles) {
                    shareable.uri = Uri.parse(shareable.uriString);
                    shareable.progress = 0;
                }
                tempFiles.addAll(sharableFiles);
            } else {
                if (getSelectedFiles() != null) {
                    sharableFiles.addAll(getSelectedFiles());
                    tempFiles.addAll(getSelectedFiles());
                }
            }

            if (adapter != null) {
                adapter.updateList(sharableFiles);
                adapter.notifyDataSetChanged();
            }
            if (!tempFiles.isEmpty()) {
                ArrayList<Uri> selectedFileUriArray = new ArrayList<>();
                for (Shareable shareable : tempFiles) {
                    selectedFileUriArray.add(shareable.uri);
                }
                shareFile(selectedFileUriArray);

            }
            // totalSize is added to rather than reset, and runs after shareFile, so the metadata
            // carries the value held before this call.
            for (int i = 0; i < sharableFiles.size(); i++) {
                totalSize = totalSize + sharableFiles.get(i).size;
            }
            if (sharableFiles.size() == 1) {
                filesCountText.setText(sharableFiles.size() + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
            } else {
                filesCountText.setText(sharableFiles.size() + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the URIs in step with sharableFiles from position fileNumber, so URI i must belong to
     * row fileNumber + i. For each file it sends a bytes payload of the file payload's id, "!" and
     * the metadata JSON, then records the id on the row and in allPayloadFiles. All file payloads
     * of the batch are handed to sendFilePayload together at the end. An exception while opening a
     * file ends the loop and skips that final call.
     */
    void shareFile(ArrayList<Uri> selectedFileUriArray) {
        try {
            index = fileNumber;
            payloadFiles = new SimpleArrayMap<>();
            ArrayList<Long> payloadID = new ArrayList<>();
            for (Uri uri : selectedFileUriArray) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("totalSize", totalSize);
                // totalFiles is the size of this batch, not of the whole session.
                jsonObject.put("totalFiles", selectedFileUriArray.size());
                jsonObject.put("fileSize", sharableFiles.get(index).size);
                jsonObject.put("id", sharableFiles.get(index).id);
                jsonObject.put("friendlyName", sharableFiles.get(index).friendlyName);
                jsonObject.put("fileName", sharableFiles.get(index).fileName);
                jsonObject.put("packageName", sharableFiles.get(index).packageName);
                jsonObject.put("mimeType", sharableFiles.get(index).mimeType);
                jsonObject.put("date", sharableFiles.get(index).date);
                jsonObject.put("size", sharableFiles.get(index).size);
                Payload payload = Payload.fromFile(getContentResolver().openFileDescriptor(uri, "r"));
                payloadFiles.put(payload.getId(), payload);
                payloadID.add(payload.getId());

                // The payload id prefix lets the receiver tie this metadata to the file payload
                // with the same id, which addFile then records.
                Payload filenameBytesPayload =
                        Payload.fromBytes((payload.getId() + "!" + jsonObject.toString()).getBytes(StandardCharsets.UTF_8));
                Nearby.getConnectionsClient(this)
                        .sendPayload(otherEndpointId, filenameBytesPayload);

                sharableFiles.get(index).payloadId = payload.getId();

                if (adapter != null){
                    adapter.notifyItemChanged(index, sharableFiles.get(index));
                }

                allPayloadFiles.put(payload.getId(), index);
                Log.d(TAG, "shareFile: " + payload.getId());
                index++;
            }
            payloadCallback.sendFilePayload(payloadID, payloadFiles, otherEndpointId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the shared selection kept by SharableFiles.
     */
    public ArrayList<Shareable> getSelectedFiles() {
        return SharableFiles.Companion.getSelectedSharableFiles();
    }

    /**
     * Discovers with the P2P_STAR strategy under this app's package name as service id. Found
     * endpoints go to endpointDiscoveryCallback, so that callback must be assigned first. A start
     * failure shows a toast.
     */
    private void startDiscovery() {
        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build();
        Nearby.getConnectionsClient(this)
                .startDiscovery(getPackageName(), endpointDiscoveryCallback, discoveryOptions)
                .addOnSuccessListener(
                        unused -> {
                            // We're discovering!
                            Log.d(TAG, "startDiscovery: ");
                        })
                .addOnFailureListener(
                        e -> {
                            // We were unable to start discovering.
                            Log.d(TAG, "Unable to start discovering.");
                            Toast.makeText(this, "Unable to start discovering", Toast.LENGTH_SHORT).show();
                        });
    }

    /**
     * Stops the ticker, detaches the shared listener so later payload events no longer touch these
     * views, saves history and stops all Nearby activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (totalmbps != null) {
            totalmbps.cancel();
        }
        adapter = null;
        FilePayLoadSingleton.Companion.setFilePayLoadListener(null);

        // History written here uses the same groupId key as any earlier save from onBackPressed,
        // so the later write replaces it.
        createHistory();

        Nearby.getConnectionsClient(this).stopAllEndpoints();
        Nearby.getConnectionsClient(this).stopDiscovery();
        Nearby.getConnectionsClient(this).stopAdvertising();

    }

    /**
     * Saves history, opens MainActivity and finishes every activity of this task.
     */
    @Override
    public void onBackPressed() {
        createHistory();
        startActivity(new Intent(QRFileTransferActivity.this, MainActivity.class));
        finishAffinity();
    }

    /**
     * Builds two analytics records from this device's view: files flagged isSent make up the sent
     * record, the rest the received one. Each file detail marks completion as sentSize == size,
     * and APK entries add their package name. A record is stored only when both user ids are known
     * and it lists at least one file. Here createHistory calls it on the receiving side only.
     */
    void addAnalyticsData() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("AnalysisDetails", MODE_PRIVATE);
            Gson gson = new Gson();

            AnalysisDetails details = new AnalysisDetails();
            details.sender = prefs.getString("userId");
            details.receiver = clientDeviceId;
            details.mode = "qrFlow";

            details.device = Build.DEVICE;
            details.model = Build.MODEL;
            details.manufacturer = Build.MANUFACTURER;
            details.product = Build.PRODUCT;
            details.totalRam = AppUtils.getMemorySize(this, false);
            details.availableRam = AppUtils.getMemorySize(this, true);
            details.osVersion = Build.VERSION.SDK_INT;
            details.brand = Build.BRAND;
            details.appVersion = 15;
            details.appVersionName = "2.3";
            details.applicationId = "xender.lite.filetransfer";


            AnalysisDetails detailsReceived = new AnalysisDetails();
            detailsReceived.receiver = prefs.getString("userId");
            detailsReceived.sender = clientDeviceId;
            detailsReceived.mode = "qrFlow";

            detailsReceived.device = Build.DEVICE;
            detailsReceived.model = Build.MODEL;
            detailsReceived.manufacturer = Build.MANUFACTURER;
            detailsReceived.product = Build.PRODUCT;
            detailsReceived.totalRam = AppUtils.getMemorySize(this, false);
            detailsReceived.availableRam = AppUtils.getMemorySize(this, true);
            detailsReceived.osVersion = Build.VERSION.SDK_INT;
            detailsReceived.brand = Build.BRAND;
            detailsReceived.appVersion = 15;
            detailsReceived.appVersionName = "2.3";
            detailsReceived.applicationId = "xender.lite.filetransfer";

            ArrayList<FileDetails> fileDetails = new ArrayList<>();
            ArrayList<FileDetails> fileDetailsReceived = new ArrayList<>();


            long sizeSent = 0, sizeReceived = 0;
            for (Shareable shareable : sharableFiles) {
                if (shareable.isSent) {
                    if (shareable.fileName.endsWith(".apk")) {
                        sizeSent = sizeSent + shareable.size;
                        FileDetails fileDetail = new FileDetails(shareable.mimeType, shareable.fileName, shareable.size,
                                shareable.packageName, shareable.sentSize == shareable.size);
                        fileDetails.add(fileDetail);
                    } else {
                        sizeSent = sizeSent + shareable.size;
                        FileDetails fileDetail = new FileDetails(shareable.mimeType, shareable.fileName, shareable.size,
                                shareable.sentSize == shareable.size);
                        fileDetails.add(fileDetail);
                    }
                } else {
                    if (shareable.fileName.endsWith(".apk")) {
                        sizeReceived = sizeReceived + shareable.size;
                        FileDetails fileDetail = new FileDetails(shareable.mimeType, shareable.fileName, shareable.size,
                                shareable.packageName, shareable.sentSize == shareable.size);
                        fileDetailsReceived.add(fileDetail);
                    } else {
                        sizeReceived = sizeReceived + shareable.size;
                        FileDetails fileDetail = new FileDetails(shareable.mimeType, shareable.fileName, shareable.size,
                                shareable.sentSize == shareable.size);
                        fileDetailsReceived.add(fileDetail);
                    }
                }
            }
            details.fileDetails = fileDetails;
            detailsReceived.fileDetails = fileDetailsReceived;
            details.totalSize = sizeSent;
            detailsReceived.totalSize = sizeReceived;
            detailsReceived.transferedOn = details.transferedOn = System.currentTimeMillis();


            // A KB or MB per second rate is stored in MB per second. For example, 512 KB/s is
            // stored as 0.5, while any other unit leaves 0.
            String sizePerSecond = SharableFiles.Companion.sizeExpression(timeSecondsSize / Math.max(timeSeconds, 1), false) + "/s";
            String[] splitSpace = sizePerSecond.split(" ");
            float sizeReal = 0;

            if (sizePerSecond.contains("KB")) {
                sizeReal = (Float.parseFloat(splitSpace[0]) / 1024F);
            } else if (sizePerSecond.contains("MB")) {
                sizeReal = Float.parseFloat(splitSpace[0]);
            }
            Log.d(TAG, "addAnalyticsData: " + sizePerSecond + "  " + splitSpace[0] + "  " + sizeReal);

            details.avgTransferSpeed = sizeReal;
            detailsReceived.avgTransferSpeed = sizeReal;

            // Each record is saved under its own fixed key, senderId or receiverId, so repeated
            // saves overwrite it.
            if (!clientDeviceId.equals("") && !prefs.getString("userId").equals("") &&  details.fileDetails.size() > 0) {
                String analysisString = gson.toJson(details);

                sharedPreferences.edit().putString(senderId + "", analysisString).apply();
            }

            if (!clientDeviceId.equals("") && !prefs.getString("userId").equals("") && detailsReceived.fileDetails.size() > 0) {
                String analysisString = gson.toJson(detailsReceived);

                sharedPreferences.edit().putString(receiverId + "", analysisString).apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the session. Each listed file becomes a TransferObject, OUTGOING on the sender and
     * INCOMING on the receiver, flagged DONE with its status, sent size and progress copied over.
     * These are stored under groupId, followed by a group summary under the same key. A
     * "finalTransferStatus" analytics event is logged on the way.
     */
    void createHistory() {
        try {
            Log.d(TAG, "createHistory: called");
            if (!getIntent().getBooleanExtra("isSender", false)) {
                addAnalyticsData();
            }
            SharedPreferences transferObjectPrefs = getSharedPreferences("transferObjects", MODE_PRIVATE);
            SharedPreferences transferGroupDetails = getSharedPreferences("transferDetails", MODE_PRIVATE);
            List<TransferObject> transferObjects = new ArrayList<>();

            Gson gson = new Gson();

            StringBuilder types = new StringBuilder();
            StringBuilder fileNames = new StringBuilder();

            for (int i = 0; i < sharableFiles.size(); i++) {
                Shareable shareable = sharableFiles.get(i);
                if (shareable != null) {
                    long id = AppUtils.getUniqueNumber();

                    TransferObject transferObject = new TransferObject(id,
                            groupId,
                            shareable.friendlyName,
                            shareable.uri.toString(),
                            shareable.mimeType,
                            shareable.size,
                            TransferObject.Type.OUTGOING);

                    if (!getIntent().getBooleanExtra("isSender", false)) {
                        transferObject.type = TransferObject.Type.INCOMING;
                    }
                    fileNames.append(shareable.fileName).append(",");
                    types.append(shareable.mimeType).append(",");
                    transferObject.flag = TransferObject.Flag.DONE;
                    transferObject.status = shareable.status;
                    transferObject.fileName = shareable.fileName;
                    transferObject.sentSize = shareable.sentSize;
                    transferObject.progress = shareable.progress;

                    transferObjects.add(transferObject);
                }
            }
            Bundle bundle = new Bundle();
            if (log.equals("")) {
                bundle.putString("status", "success");
                bundle.putString("log", "success");
            } else {
                bundle.putString("status", "failed");
                bundle.putString("log", log);
            }
            bundle.putString("fileTypes", types.toString());
            bundle.putString("fileSize", SharableFiles.Companion.sizeExpression(totalSize, false));
            bundle.putString("fileNames", fileNames.toString());
            bundle.putString("time", time);
            Log.d(TAG, "createHistory: timePerMB " + totalSize + " " + timeSeconds + "   " + SharableFiles.Companion.sizeExpression(totalSize / Math.max(timeSeconds, 1), false) + "/s");
            // Average rate for the event, from totalSize over at least one counted second; for
            // example 10000 bytes over 4 seconds gives 2500 bytes per second, formatted with "/s".
            bundle.putString("timePerMB", SharableFiles.Companion.sizeExpression(totalSize / Math.max(timeSeconds, 1), false) + "/s");
            bundle.putString("deviceModel", Build.DEVICE + " " + Build.MODEL);
            bundle.putInt("OSVersion", Build.VERSION.SDK_INT);
            bundle.putString("brand", Build.BRAND);
            bundle.putInt("appversion", 15);
            firebaseAnalytics.logEvent("finalTransferStatus", bundle);
            String json = gson.toJson(transferObjects);
            transferObjectPrefs.edit().putString(groupId + "", json).apply();

            PreloadedGroup preloadedGroup = new PreloadedGroup();
            preloadedGroup.dateCreated = System.currentTimeMillis();
            preloadedGroup.isSender = getIntent().getBooleanExtra("isSender", false);
            preloadedGroup.other = clientName;
            preloadedGroup.avatarId = clientAvatar;
            preloadedGroup.totalCount = transferObjects.size();
            preloadedGroup.totalCountCompleted = completedFiles;
            preloadedGroup.totalBytes = totalSize;
            preloadedGroup.totalBytesCompleted = currentSize;
            preloadedGroup.isRunning = false;

            Log.d(TAG, "createHistory: " + currentSize + " " + totalSize + " " + completedFiles);

            // totalPercent is a fraction of completed files, so 3 of 4 gives 0.75. With no files
            // totalSize is 0, so this branch avoids dividing by a zero count.
            if (totalSize == 0) {
                preloadedGroup.totalPercent = 0;
            } else {
                preloadedGroup.totalPercent = (completedFiles * 1.0) / transferObjects.size();
                Log.d(TAG, "createHistory: " + preloadedGroup.totalPercent + "  " + completedFiles + "  " + transferObjects.size());
            }
            preloadedGroup.groupId = groupId;
            preloadedGroup.isp2p = true;
            json = gson.toJson(preloadedGroup);
            transferGroupDetails.edit().putString(groupId + "", json).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads duration as milliseconds and shows only the largest non-zero unit. For example 5400000
     * gives hours 1 and shows "1 hours", and 90000 gives "1 mins". Hours wrap at 24, and anything
     * under a second shows 0 secs.
     */
    void setTimeRemaining(long duration) {
        try {
            long hours = (duration / (1000 * 60 * 60)) % 24;
            long minutes = (duration / (1000 * 60)) % 60;
            long seconds = (duration / (1000)) % 60;
            if (hours > 0) {
                tvTimeLeft.setText(hours + "");
                tvTimeUnit.setText("hours" + "\n" + getString(R.string.text_left));
            } else if (minutes > 0) {
                tvTimeLeft.setText("" + minutes);
                tvTimeUnit.setText("mins" + "\n" + getString(R.string.text_left));
            } else {
                tvTimeLeft.setText("" + seconds);
                tvTimeUnit.setText(getString(R.string.text_secs) + "\n" + getString(R.string.text_left));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps avatar numbers 1 to 8 to drawables; any other number, including the initial -1, falls
     * back to the eighth avatar.
     */
    private int getAvatar(int id) {
        int avatar;
        switch (id) {
            case 1:
                avatar = R.drawable.ic_myavatar;
                break;
            case 2:
                avatar = R.drawable.ic_myavatar_2;
                break;
            case 3:
                avatar = R.drawable.ic_myavatar_3;
                break;

            case 4:
                avatar = R.drawable.ic_myavatar_4;
                break;

            case 5:
                avatar = R.drawable.ic_myavatar_5;
                break;

            case 6:
                avatar = R.drawable.ic_myavatar_6;
                break;

            case 7:
                avatar = R.drawable.ic_myavatar_7;
                break;

            case 8:
                avatar = R.drawable.ic_myavatar_8;
                break;
            default:
                avatar = R.drawable.ic_myavatar_8;
                break;
        }
        return avatar;
    }

    /**
     * Inverse of getAvatar for the stored drawable id; unknown ids give 8. The result is a single
     * digit, which matches the one character the receiver reads back from the endpoint name.
     */
    private int getAvatarId(int res) {
        switch (res) {
            case R.drawable.ic_myavatar:
                return 1;
            case R.drawable.ic_myavatar_2:
                return 2;
            case R.drawable.ic_myavatar_3:
                return 3;
            case R.drawable.ic_myavatar_4:
                return 4;
            case R.drawable.ic_myavatar_5:
                return 5;
            case R.drawable.ic_myavatar_6:
                return 6;
            case R.drawable.ic_myavatar_7:
                return 7;
            case R.drawable.ic_myavatar_8:
                return 8;
        }
        return 8;
    }
}
