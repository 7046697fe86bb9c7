/*
 * Runs one side of a phone-to-phone file transfer over TCP sockets, showing progress, speed and
 * time left. Each batch takes two connections: SendFileDataThread sends a JSON list of names and
 * sizes to the peer's ReceiveFileDataThread, then SenderClass streams the contents back to back to
 * the peer's ReceiverClass, which cuts them into files by those sizes. The listeners restart after
 * each batch, so either side can send more with the send-again button. The threads share
 * sharableFiles, its fileNumber cursor and the byte counters with the screen, and each finished or
 * failed run is saved as history and analytics.
 */
package com.calvetec.shareme.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData;
import com.appnext.nativeads.designed_native_ads.interfaces.AppnextDesignedNativeAdViewCallbacks;
import com.appnext.nativeads.designed_native_ads.views.AppnextDesignedNativeAdView;
import com.calvetec.newsfeedsdk.utils.SpUtil;
import com.calvetec.shareme.R;
import com.calvetec.shareme.adapter.WiFiFileTransferAdapter;
import com.calvetec.shareme.appnext.AppNextAppLoggingKt;
import com.calvetec.shareme.model.AnalysisDetails;
import com.calvetec.shareme.model.CustomObject;
import com.calvetec.shareme.model.PreloadedGroup;
import com.calvetec.shareme.model.Shareable;
import com.calvetec.shareme.object.FileDetails;
import com.calvetec.shareme.object.TransferObject;
import com.calvetec.shareme.util.AppUtils;
import com.calvetec.shareme.util.Prefs;
import com.calvetec.shareme.util.SharableFiles;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotTransferActivity extends BasicActivity {
    // each side listens on a file-data port; the file content port is the file-data port + 1
    private static final int FILE_DATA_PORT = 39947;
    private static final int FILE_PORT = 39948;
    /**
     * Second port pair: the side that opened as sender listens here, so the receiving side can
     * send files back without meeting the listeners on the first pair.
     */
    private static final int FILE_DATA_PORT_2 = 39957;
    private static final int FILE_PORT_2 = 39958;
    private final String TAG = "HotspotTransferActivity";
    FirebaseAnalytics firebaseAnalytics;
    private TextView filesCountText;
    RecyclerView filesRecyclerView;
    WiFiFileTransferAdapter adapter;
    /**
     * Every file of the session in display order: the sender's picks, then entries appended by
     * each received metadata list or send-again batch. fileNumber indexes into it, so the byte
     * stream must follow this order.
     */
    private ArrayList<Shareable> sharableFiles = new ArrayList<>();
    /**
     * Queue of files this side still has to send. SenderClass removes the head after each file and
     * treats an empty queue as the end of the batch; send again appends to it.
     */
    private ArrayList<Shareable> tempFiles = new ArrayList<>();
    private WifiP2pManager.Channel channel;
    private WifiP2pManager manager;
    Context mContext;
    /**
     * Index in sharableFiles of the file now being sent or received. It only grows, so a later
     * batch continues where the previous one stopped.
     */
    private int fileNumber = 0;
    /**
     * Bytes moved in either direction since the screen opened, raised by the transfer threads and
     * read once a second by the timers for the bar, the byte label and the speed.
     */
    private long bytesTransferred = 0;
    /**
     * Value of bytesTransferred at the previous one-second tick of the receiver's speed timer; the
     * difference between the two is the speed shown.
     */
    private long bytesTransferredOld = 0;
    /**
     * Sum of the sizes of all listed files, grown by onCreate, onResume and each received metadata
     * list; the progress bar and the time-left estimate divide by it or subtract from it.
     */
    private long totalSize = 0;
    /**
     * Bytes of the files that finished in full; with completedFiles it feeds the final progress
     * and the history summary.
     */
    private long currentSize = 0;
    int completedFiles = 0;
    private TextView tvTimeLeft;
    private TextView tvTimeUnit;
    private TextView tvBytesSent;
    private TextView tvBytesUnit;
    private LinearLayout llCancel;
    private ProgressBar pbFileTransfer;
    private String mPath;
    private CircleImageView otherAvatar;
    WifiP2pInfo wifiP2pInfo;
    NetworkInfo networkInfo;
    Prefs prefs;
    /**
     * Counts consecutive one-second ticks whose measured speed text is 0 B; once it passes five
     * the timer that saw it cancels itself. Every speed timer shares this one counter.
     */
    private int zeroCounter = 0;
    /**
     * Position in sharableFiles of the first file not yet announced to the peer.
     * SendFileDataThread sends entries from here on and then moves it to the end of the list.
     */
    int index = 0;
    String senderName = "";
    /**
     * Ids drawn once per screen: groupId keys this session's history records, while senderId and
     * receiverId key the analytics and error records, so each save under the same key replaces the
     * one before.
     */
    final long groupId = AppUtils.getUniqueNumber();
    final long senderId = AppUtils.getUniqueNumber();
    final long receiverId = AppUtils.getUniqueNumber();
    private boolean sendingAgain = false;
    String clientName = "";
    int clientAvatar = -1;
    String clientDeviceId = "";
    TextView senderText;
    TextView receiverText;
    /**
     * log holds the last transfer error message, and an empty log means success in createHistory;
     * time holds the time-left text shown when the transfer ended or was cancelled.
     */
    String log = "", time = "";
    /**
     * Whole seconds spent transferring, counted by a one-second timer in each sender and receiver
     * run, and used as the divisor for the average speed.
     */
    long timeSeconds = 0L;
    TextView sendLayoutButton;
    InetAddress nonGroupOwnerAddress;
    /**
     * Retry counters for the metadata connection and for the content connection, plus the file
     * count the last received metadata list announced; ReceiverClass reads exactly noOfFiles
     * files.
     */
    int tryFileData = 0, tryCount = 0, noOfFiles = 0;
    /**
     * Set only by the cancel dialog. The thread error handlers check it, so a user cancel neither
     * shows an error text nor starts a retry.
     */
    boolean isCancelled = false;
    ReceiveFileDataThread receiveFileDataClass;
    SendFileDataThread sendFileDataClass;
    ReceiverClass receiverClass;
    SenderClass senderClass;
    /**
     * Closes this screen when it receives an intent whose action is finish_activity.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_activity")) {
                finish();
            }
        }
    };

    /**
     * Builds the screen and starts the role given by the isSender extra. The sender loads the
     * picked files, fills the header from the peer's details JSON (name and avatarId), schedules
     * sending and listens on the second port pair so the peer can send back; the receiver listens
     * on the first pair and waits for metadata. In both roles the two listener threads are started
     * before the method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_transfer_peer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences defaultSharedPreferences = AppUtils.getDefaultPreferences(this);
        boolean isBluetoothOn = defaultSharedPreferences.getBoolean("isBluetoothOn", false);
        if (isBluetoothOn) {
            AppUtils.getDefaultPreferences(this).
                    edit()
                    .putBoolean("isBluetoothOn", false)
                    .apply();
        }
        filesRecyclerView = findViewById(R.id.transfer_files_list);
        mContext = HotspotTransferActivity.this;

        AppNextAppLoggingKt.fetchAppNextApps(this);
        View suggestedApps;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        adapter = new WiFiFileTransferAdapter(this);
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The peer-to-peer channel is set up here, but the transfer itself runs over plain sockets
        // to the hostAddress extra.
        channel = manager.initialize(this, getMainLooper(), null);

        filesRecyclerView.setAdapter(adapter);
        tvBytesSent = this.findViewById(R.id.tvDataBytes);
        tvBytesUnit = this.findViewById(R.id.tvBytesUnit);
        tvTimeLeft = this.findViewById(R.id.tvTimeLeft);
        tvTimeUnit = this.findViewById(R.id.tvTimeUnit);
        pbFileTransfer = findViewById(R.id.pbFileTransfer);
        senderText = findViewById(R.id.text);
        llCancel = this.findViewById(R.id.llCancelTransfer);
        receiverText = findViewById(R.id.receive_name);
        otherAvatar = findViewById(R.id.image);
        sendLayoutButton = findViewById(R.id.sendLayoutButton);
        filesCountText = findViewById(R.id.text2);
        prefs = new Prefs(this);
        sendLayoutButton.setVisibility(View.GONE);
        suggestedApps = findViewById(R.id.suggested_apps);
        suggestedApps.setVisibility(View.GONE);
        Log.d(TAG, "Socket hostAddress: " + getIntent().getStringExtra("hostAddress"));
        SharedPreferences defaultPreferences = AppUtils.getDefaultPreferences(this);
        defaultPreferences.edit().putBoolean("canShowRating", false).apply();
        // Ads load only when the package name lacks a given prefix. Sender and receiver use
        // different placement ids, and the suggested-apps block stays hidden unless the ads load.
        if (!getApplicationContext().getPackageName().startsWith("AppShare")) {
            AppnextDesignedNativeAdView designedNativeAdView = findViewById(R.id.designed_native_ads);
            String transferPlacementId = getString(R.string.suggested_apps_placement_id_transfer);
            String receiverPlacementId = getString(R.string.suggested_apps_placement_id_receiver);
            designedNativeAdView.load(getIntent().getBooleanExtra("isSender", false) ? transferPlacementId : receiverPlacementId, new AppnextDesignedNativeAdViewCallbacks() {
                @Override
                public void onAppnextAdsLoadedSuccessfully() {
                    Log.d(TAG, "onAppnextAdsLoadedSuccessfully: ");
                    suggestedApps.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAppnextAdsError(AppnextError appnextError) {
                    Log.d(TAG, "onAppnextAdsLoadedSuccessfully: " + appnextError.getErrorMessage());
                }

                @Override
                public void onAdClicked(AppnextDesignedNativeAdData appnextDesignedNativeAdData) {

                }

            });
        }
        // The rating card stays off until a batch completes.
        SharableFiles.Companion.setShowRatingCard(false);
        if (this.getIntent().getBooleanExtra("isSender", false)) {
            // Both lists get the same files: sharableFiles for display and indexing, tempFiles as
            // the send queue. A null selection leaves both empty.
            if (this.getSelectedFiles() != null) {
                sharableFiles.addAll(this.getSelectedFiles());
                tempFiles.addAll(this.getSelectedFiles());
            }
            if (adapter != null) {
                adapter.addSelectedFiles(sharableFiles);
            }
            if (this.getIntent().hasExtra("details")) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(this.getIntent().getStringExtra("details"));
                    senderText.setText(prefs.getString("Key-User-Name") + " to ");
                    receiverText.setText(jsonObject.getString("name"));
                    this.clientName = jsonObject.getString("name");
                    otherAvatar.setImageResource(getAvatar(jsonObject.getInt("avatarId")));
                    this.clientAvatar = jsonObject.getInt("avatarId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // startSharing only posts its connect, one second later. The listeners started here
            // take the second port pair, on which the peer sends files back.
            this.startSharing();
            receiveFileDataClass = new ReceiveFileDataThread(FILE_DATA_PORT_2);
            receiveFileDataClass.start();
            receiverClass = new ReceiverClass(FILE_PORT_2);
            receiverClass.start();
        } else {
            // The receiving side listens on the first port pair, which the sender's
            // SendFileDataThread and SenderClass target.
            receiveFileDataClass = new ReceiveFileDataThread(FILE_DATA_PORT);
            receiveFileDataClass.start();
            receiverClass = new ReceiverClass(FILE_PORT);
            receiverClass.start();
            if (this.getIntent().hasExtra("details")) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(this.getIntent().getStringExtra("details"));
                    receiverText.setText(prefs.getString("Key-User-Name"));
                    senderText.setText(jsonObject.getString("name") + " to ");
                    this.clientName = jsonObject.getString("name");
                    otherAvatar.setImageResource(getAvatar(jsonObject.getInt("avatarId")));
                    this.clientAvatar = jsonObject.getInt("avatarId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // On the receiver this list is still empty here, so the count starts at zero and the total
        // at zero bytes until metadata arrives.
        for (int i = 0; i < sharableFiles.size(); i++) {
            totalSize += sharableFiles.get(i).size;
        }
        // The singular label is used only for exactly one file; zero and larger counts read files.
        if (sharableFiles.size() == 1) {
            filesCountText.setText(sharableFiles.size() + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
        } else {
            filesCountText.setText(sharableFiles.size() + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
        }
        // Send again: the flag goes into preferences so that onResume, which runs when the
        // selection screen returns, can append the new picks and start another batch.
        sendLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendingAgain = true;
                Intent intent = new Intent(HotspotTransferActivity.this, SelectFilesActivity.class);
                intent.putExtra("sendAgain", true);
                AppUtils.getDefaultPreferences(HotspotTransferActivity.this).
                        edit()
                        .putBoolean("sendAgain", true)
                        .apply();
                startActivity(intent);
            }
        });
        if (getIntent().hasExtra("otherUserId")) {
            this.clientDeviceId = getIntent().getStringExtra("otherUserId");
        }
        // Cancel asks first. On yes it closes every socket, which makes any blocked accept,
        // connect, read or write in the threads throw, while isCancelled keeps their handlers from
        // retrying or showing an error text.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(HotspotTransferActivity.this)
                        .setTitle(R.string.cancel_file_transfer)
                        .setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isCancelled = true;
                                llCancel.setVisibility(View.GONE);
                                if (senderClass != null) {
                                    senderClass.closeSocket();
                                }
                                if (sendFileDataClass != null) {
                                    sendFileDataClass.closeSocket();
                                }
                                if (receiverClass != null) {
                                    receiverClass.closeSocket();
                                }
                                if (receiveFileDataClass != null) {
                                    receiveFileDataClass.closeSocket();
                                }
                                // Keeps the time-left text for the history record before these
                                // views are hidden.
                                time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                                tvBytesSent.setText("Transfer Cancelled!");
                                tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                tvBytesUnit.setText("");
                                tvTimeLeft.setVisibility(View.GONE);
                                tvTimeUnit.setVisibility(View.GONE);
                                sendLayoutButton.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(R.string.option_no, null).show();

            }
        });
    }

    /**
     * Sends the files queued in tempFiles as one batch. Their URIs are gathered into a new list
     * now, and one second later SendFileDataThread connects to the peer: the sender targets the
     * first data port, the receiving side, when sending back, the second. Nothing is sent when the
     * queue is empty, but the cancel button is shown either way.
     */
    public void startSharing() {
        if (!tempFiles.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (Shareable shareable : tempFiles) {
                uris.add(shareable.uri);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getBooleanExtra("isSender", false)) {
                        sendFileDataClass = new SendFileDataThread(getIntent().getStringExtra("hostAddress"), uris, FILE_DATA_PORT);
                        sendFileDataClass.start();
                    } else {
                        sendFileDataClass = new SendFileDataThread(getIntent().getStringExtra("hostAddress"), uris, FILE_DATA_PORT_2);
                        sendFileDataClass.start();
                    }
                }
            }, 1000);

        }
        llCancel.setVisibility(View.VISIBLE);

    }

    /**
     * Reads the current selection held by SharableFiles; onCreate and onResume add it to this
     * screen's lists.
     */
    public ArrayList<Shareable> getSelectedFiles() {
        return SharableFiles.Companion.getSelectedSharableFiles();
    }

    /**
     * Runs on every return to the screen but only acts when the send-again flag is set, and clears
     * the flag first so the batch starts once. index is set to the old list length before the new
     * files are appended, so the next metadata message describes only the new files: with 3 files
     * listed and 2 picked, entries 3 and 4 are sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getDefaultPreferences(this).edit().putBoolean("canShowRating", false).apply();
        sendingAgain = false;
        if (AppUtils.getDefaultPreferences(this).getBoolean("sendAgain", false)) {
            AppUtils.getDefaultPreferences(this).edit().putBoolean("sendAgain", false).apply();
            SharableFiles.Companion.setShowRatingCard(false);
            // Refreshes the last row, which may be showing the rating card that was just turned
            // off.
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
            }
            ArrayList<Shareable> selectedFiles = getSelectedFiles();
            index = sharableFiles.size();
            sharableFiles.addAll(selectedFiles);
            tempFiles.addAll(selectedFiles);
            if (adapter != null) {
                adapter.updateList(sharableFiles);
                adapter.notifyDataSetChanged();
                llCancel.setVisibility(View.VISIBLE);
            }
            for (Shareable shareable : selectedFiles) {
                totalSize += shareable.size;
                Log.d(TAG, "onResume: " + shareable.fileName);
            }
            if (sharableFiles.size() == 1) {
                filesCountText.setText(sharableFiles.size() + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
            } else {
                filesCountText.setText(sharableFiles.size() + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
            }
            startSharing();
        }
    }

    /**
     * Closes all four transfer sockets so their threads end, releases any binding of this process
     * to one network (a call available from Android 6.0) and broadcasts stopHotspot. Any failure
     * is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharableFiles.Companion.setShowRatingCard(false);
        try {
            if (receiverClass != null) {
                receiverClass.closeSocket();
            }
            if (senderClass != null) {
                senderClass.closeSocket();
            }
            if (sendFileDataClass != null) {
                sendFileDataClass.closeSocket();
            }
            if (receiveFileDataClass != null) {
                receiveFileDataClass.closeSocket();
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            }
            Intent intent = new Intent();
            intent.setAction("stopHotspot");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onDestroy: " + e.getMessage());
        }
    }
    /**
     * Shows the rating dialog unless the user already rated for app version 15. Pressing rate
     * records the rated flag whatever the stars. Five stars start the Play in-app rating flow, or
     * open the store page if that request fails or the system is older than 5.0; one to four stars
     * just thank the user, and zero stars leave the dialog open.
     */
    private void rateus(Context context) {
        try {
            if (!SpUtil.Companion.getSpUtilInstance().getBoolean("IS_ALREADY_RATED") || (SpUtil.Companion.getSpUtilInstance().getInt("RATED_FOR_VERSION", 0) != 15)) {
                final float[] appRating = {0};
                final Dialog rateDialog = new Dialog(context);
                rateDialog.setContentView(R.layout.layout_rating_dialog);
                Button mBtnstart = rateDialog.findViewById(R.id.rateUs);
                RatingBar dialog_ratingbar = rateDialog.findViewById(R.id.dialog_ratingbar);
                TextView mcancel = rateDialog.findViewById(R.id.noThanks);
                mBtnstart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view1) {
                        try {
                            SpUtil.Companion.getSpUtilInstance().putBoolean("IS_ALREADY_RATED", true);
                            SpUtil.Companion.getSpUtilInstance().putInt("RATED_FOR_VERSION", 15);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        appRating[0] = dialog_ratingbar.getRating();
                        if (appRating[0] == 5) {
                            rateDialog.dismiss();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ReviewManager manager = ReviewManagerFactory.create(context);
                                com.google.android.gms.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
                                request.addOnCompleteListener(task1 -> {
                                    if (task1.isSuccessful()) {
                                        ReviewInfo reviewInfo = task1.getResult();
                                        com.google.android.gms.tasks.Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                                        flow.addOnCompleteListener(task3 -> {
                                            rateDialog.dismiss();
                                        });
                                    } else {
                                        rateDialog.dismiss();
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
                                    }
                                });
                            } else {
                                rateDialog.dismiss();
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
                            }
                        } else if (appRating[0] >= 1.0) {
                            rateDialog.dismiss();
                            Toast.makeText(context, "Thanks for giving your feedback! :)", Toast.LENGTH_SHORT).show();
                        }

                    }

                });

                mcancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        rateDialog.dismiss();
                    }
                });

                rateDialog.show();

            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the avatarId sent by the peer to a drawable; any id outside 1 to 8 gets the eighth
     * avatar.
     */
    private int getAvatar(int avatarId) {
        switch (avatarId) {
            case 1:
                return R.drawable.ic_myavatar;
            case 2:
                return R.drawable.ic_myavatar_2;
            case 3:
                return R.drawable.ic_myavatar_3;
            case 4:
                return R.drawable.ic_myavatar_4;
            case 5:
                return R.drawable.ic_myavatar_5;
            case 6:
                return R.drawable.ic_myavatar_6;
            case 7:
                return R.drawable.ic_myavatar_7;
            case 8:
                return R.drawable.ic_myavatar_8;
            default:
                return R.drawable.ic_myavatar_8;
        }
    }

    /**
     * Inverse of getAvatar: turns a drawable back into an id from 1 to 8, with any unknown
     * drawable giving 8.
     */
    private int getAvatarId(int avatar) {
        switch (avatar) {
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
            default:
                return 8;
        }

    }

    /**
     * Receives the contents of one batch on the given port. It accepts a single connection, then
     * for each of the noOfFiles files from the latest metadata reads exactly that file's announced
     * size from the stream and writes it under the app-named folder on external storage. When done
     * it starts a fresh ReceiverClass on the same port for the next batch, and every run ends with
     * createHistory.
     */
    public class ReceiverClass extends Thread {
        Socket socket;
        ServerSocket serverSocket;
        byte[] buffer = new byte[1024 * 1];
        int length;
        int port;
        /**
         * Becomes true once any file in this run comes out shorter than announced and stays true
         * for the rest of the run, so the end screen shows cancelled.
         */
        boolean isInterupted = false;
        Timer totalTime, progressTimer;
        FileOutputStream outputStream;

        ReceiverClass(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket();
                // Address reuse lets the fresh listener started after each batch bind the same
                // port again right after the old one closes.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                Log.d(TAG, "Socket : waiting for receiving " + port);
                // Blocks until the peer's SenderClass connects, or until closeSocket closes the
                // server, which makes this call throw.
                socket = serverSocket.accept();
                InputStream inputStream = socket.getInputStream();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendLayoutButton.setVisibility(View.GONE);
                    }
                });
                // Speed timer: each second it turns the bytes moved since the last tick into size
                // text, keeps the number part and estimates time left as remaining bytes over that
                // number times 1024. With 10,240,000 bytes left and a parsed value of 100 the
                // estimate is 100. When parsing fails it tries again with any comma turned into a
                // dot.
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        String[] speed = new String[1];
                        speed[0] = SharableFiles.Companion.sizeExpression(bytesTransferred - bytesTransferredOld, false);
                        bytesTransferredOld = bytesTransferred;
                        Log.d(TAG, speed[0]);
                        if (speed[0].equals("0 B")) {
                            zeroCounter++;
                        } else {
                            zeroCounter = 0;
                        }

                        if (zeroCounter > 5) {
                            timer.cancel();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int integerValueOfSpeed = (int) Float.parseFloat(speed[0].substring(0, speed[0].length() - 2).trim());
                                    if (integerValueOfSpeed > 0) {
                                        long timeLeft = (totalSize - bytesTransferred) / (integerValueOfSpeed * 1024);
                                        setTimeRemaining(timeLeft);
                                    }
                                } catch (Exception e) {
                                    try {
                                        speed[0] = speed[0].replace(",", ".");
                                        int integerValueOfSpeed = (int) Float.parseFloat(speed[0].substring(0, speed[0].length() - 2).trim());
                                        if (integerValueOfSpeed > 0) {
                                            long timeLeft = (totalSize - bytesTransferred) / (integerValueOfSpeed * 1024);
                                            setTimeRemaining(timeLeft);
                                        }
                                    } catch (Exception e1) {
                                    }
                                }

                            }
                        });
                    }
                }, 0, 1000);
                // Counts seconds for the average speed stored in history and analytics.
                totalTime = new Timer();
                totalTime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeSeconds++;
                    }
                }, 0, 1000);
                // The count comes from noOfFiles, set by ReceiveFileDataThread; the peer opens
                // this connection one second after its metadata socket closes. fileNumber must
                // equal the position of the first entry that metadata appended.
                for (int k = 0; k < noOfFiles; k++) {
                    String fileName = sharableFiles.get(fileNumber).fileName;
                    Log.d(TAG, fileName);
                    // The name may contain folders. It is resolved under the app-named folder, and
                    // a canonical path outside that folder, such as a name like ../x, throws and
                    // ends the whole run with an error.
                    File baseDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + fileName);
                    if (!isInsideFolder(baseDir, file)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    // Creates any missing folders named in the file name before the file itself.
                    File parent = new File(file.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                    // The announced size, not the connection, decides where this file ends in the
                    // stream.
                    long fileLength = sharableFiles.get(fileNumber).size;
                    outputStream = new FileOutputStream(file);
                    // Progress timer for this file: each second it refreshes the file's row and
                    // sets the bar to bytesTransferred times 100 over totalSize, so 5,000,000 of
                    // 20,000,000 bytes gives 25; a zero totalSize throws and is only logged. The
                    // last two characters of the size text become the unit label and the rest the
                    // number.
                    progressTimer = new Timer();
                    progressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                try {
                                    if (adapter != null)
                                        if (adapter.getItemCount() != fileNumber)
                                            adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                                    String sizeDisp = SharableFiles.Companion.sizeExpression(bytesTransferred, false);
                                    pbFileTransfer.setProgress((int) (bytesTransferred * 100 / totalSize));
                                    tvBytesUnit.setText(sizeDisp.substring(sizeDisp.length() - 2) + getResources().getString(R.string.sent));
                                    tvBytesSent.setText(sizeDisp.substring(0, sizeDisp.length() - 2));
                                    tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }, 0, 1000);
                    long trasferedSize = 0;
                    while (trasferedSize < fileLength) {
                        // Asks for no more than the bytes left in this file, such as 1024, 1024
                        // and then 452 for a 2500-byte file, so the next file's bytes stay in the
                        // stream. An end of stream leaves the loop early, and the length check
                        // below marks the run interrupted.
                        length = inputStream.read(buffer, 0, fileLength - trasferedSize > buffer.length ? buffer.length : (int) (fileLength - trasferedSize));
                        if (length == -1) break;
                        outputStream.write(buffer, 0, length);
                        trasferedSize += length;
                        bytesTransferred += length;
                        // While the adapter has no row for this file yet, the list is pushed to it
                        // instead of recording progress.
                        if (adapter != null && adapter.getItemCount() == fileNumber) {
                            Log.d(TAG, "new");
                            runOnUiThread(() -> {
                                if (adapter != null) {
                                    adapter.updateList(sharableFiles);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            sharableFiles.get(fileNumber)
                                    .progress = (int) (100 * trasferedSize / fileLength);
                            sharableFiles.get(fileNumber)
                                    .sentSize = trasferedSize;
                        }
                    }
                    progressTimer.cancel();
                    Log.d(TAG, "check transfer for file " + fileNumber + " flength " + file.length() + " filesize " + fileLength + "  total " + trasferedSize + " current " + sharableFiles.get(fileNumber)
                            .sentSize
                            + "  " + sharableFiles.get(fileNumber).size);
                    // A saved file whose length differs from the announced size marks the run
                    // interrupted; its entry keeps the partial progress.
                    if (file.length() != fileLength)
                        isInterupted = true;
                    // On success the entry's uri switches to the saved file, the media scanner is
                    // told about it and the row shows 100 percent.
                    if (!isInterupted) {
                        sharableFiles.get(fileNumber)
                                .uri = Uri.parse(file.toURI()
                                .toString());
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse(file.toURI()
                                        .toString())
                        ));
                        sharableFiles.get(fileNumber)
                                .progress = 100;
                        sharableFiles.get(fileNumber)
                                .sentSize = fileLength;
                        runOnUiThread(() -> {
                            if (adapter != null) {
                                adapter.updateList(sharableFiles);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Only files whose sentSize reached their full size count toward currentSize
                    // and completedFiles.
                    if (sharableFiles.get(fileNumber)
                            .sentSize == sharableFiles.get(fileNumber)
                            .size) {
                        currentSize += sharableFiles.get(fileNumber)
                                .size;
                        completedFiles++;
                    }
                    fileNumber++;
                    outputStream.close();
                }
                totalTime.cancel();
                String sizeDisp = SharableFiles.Companion.sizeExpression(currentSize, false);
                // End screen: complete with the send-again button, plus the rating card when the
                // user has not rated for version 15, or cancelled if any file came up short. The
                // bar shows finished files over all listed files.
                runOnUiThread(() -> {
                    try {
                        if (!isInterupted) {
                            time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                            timer.cancel();
                            try {
                                if (!SpUtil.Companion.getSpUtilInstance().getBoolean("IS_ALREADY_RATED") || (SpUtil.Companion.getSpUtilInstance().getInt("RATED_FOR_VERSION", 0) != 15)) {
                                    SharableFiles.Companion.setShowRatingCard(true);
                                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (sharableFiles.size() > 0) {
                                pbFileTransfer.setProgress(completedFiles * 100 / sharableFiles.size());
                            }
                            tvBytesSent.setText(getString(R.string.transfer_complete));
                            tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                            tvBytesUnit.setText("");
                            tvTimeLeft.setVisibility(View.GONE);
                            tvTimeUnit.setVisibility(View.GONE);
                            sendLayoutButton.setVisibility(View.VISIBLE);

                        } else {
                            timer.cancel();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                                    tvBytesSent.setText("Transfer Cancelled!");
                                    tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                                    tvBytesUnit.setText("");
                                    tvTimeLeft.setText("");
                                    tvTimeUnit.setText("");

                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                });
                // Closes this connection and its server, then starts a new ReceiverClass on the
                // same port and stores it in receiverClass, so cancel and onDestroy close the new
                // listener.
                inputStream.close();
                serverSocket.close();
                receiverClass = new ReceiverClass(port);
                receiverClass.start();
                Bundle event = new Bundle();
                event.putString("deviceModel", Build.DEVICE + " " + Build.MODEL);
                event.putInt("OSVersion", Build.VERSION.SDK_INT);
                event.putString("brand", Build.BRAND);
                firebaseAnalytics.logEvent("receiveFile", event);
            } catch (Exception e) {
                // Any failure, including a rejected file name or a socket closed by cancel, stops
                // both timers and the sockets. Only failures that were not a user cancel show
                // cancelled and are recorded, while the message always goes into log for the
                // history record.
                if (totalTime != null) totalTime.cancel();
                if (progressTimer != null) progressTimer.cancel();
                closeSocket();
                if (!isCancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Exception777 " + e);
                            time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                            tvBytesSent.setText("Transfer Cancelled!");
                            tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                            tvBytesUnit.setText("");
                            tvTimeLeft.setText("");
                            tvTimeUnit.setText("");
                        }
                    });
                    addExceptions(e, TAG);
                }
                log = e.getMessage();
                e.printStackTrace();
            } finally {
                // History is saved after every run, finished or failed.
                createHistory();
            }
        }

        /**
         * Closing the server ends a blocked accept, closing the connection ends a blocked read,
         * and closing the file stream releases the partly written file. Does nothing unless the
         * server exists and was bound.
         */
        void closeSocket() {
            if (serverSocket != null && serverSocket.isBound()) {
                try {
                    serverSocket.close();
                    if (socket != null) socket.close(); // the open transfer too, so a cancel stops it
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Compares canonical paths, so dot-dot segments and links are resolved first. The base gets a
     * trailing separator before the prefix test, so a sibling whose name merely starts with the
     * folder's name does not pass, and neither does the folder itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Splits the value as thousandths of a second: divided by 1000 for seconds, 60,000 for minutes
     * and 3,600,000 for hours, each kept within its range, and only the largest non-zero unit is
     * shown. For example 90,000 shows 1 with mins, and anything under 1000 shows 0 seconds.
     */
    void setTimeRemaining(long seconds) {
        try {
            long second = (seconds / 1000) % 60;
            long minute = (seconds / (1000 * 60)) % 60;
            long hour = (seconds / (1000 * 60 * 60)) % 24;
            if (hour > 0) {
                tvTimeLeft.setText(hour + "");
                tvTimeUnit.setText("hours\n" + getString(R.string.text_left));
            } else if (minute > 0) {
                tvTimeLeft.setText(minute + "");
                tvTimeUnit.setText("mins\n" + getString(R.string.text_left));
            } else {
                tvTimeLeft.setText(second + "");
                tvTimeUnit.setText(getString(R.string.text_secs) + "\n" + getString(R.string.text_left));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the contents of one batch to the peer's ReceiverClass on the given port with no
     * framing: files go back to back and the receiver splits them by the sizes in the metadata
     * sent just before. Sizes and progress are read from sharableFiles at fileNumber, so the uris
     * must be in the same order as those entries, and the screen thread moves fileNumber on before
     * each next file starts.
     */
    public class SenderClass extends Thread {
        Socket socket;
        Timer totalTime, progressTimer;
        InputStream inputStream;

        byte[] buf = new byte[1024 * 1];
        int len;

        String hostAddress;
        ArrayList<Uri> uris;
        /**
         * Bytes read from all files in this run, used only in the log.
         */
        long total = 0;
        int port;

        public SenderClass(String hostAddress, ArrayList<Uri> uris, int port) {
            this.hostAddress = hostAddress;
            this.uris = uris;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                socket = new Socket();
                socket.setReuseAddress(true);
                Log.d(TAG, "Socket : waiting for sending " + port);
                // Gives up after two seconds if the peer's listener does not answer; the error
                // handler then retries.
                socket.connect(new InetSocketAddress(hostAddress, port), 2000);
                OutputStream outputStream = socket.getOutputStream();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendLayoutButton.setVisibility(View.GONE);
                    }
                });
                totalTime = new Timer();
                totalTime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeSeconds++;
                    }
                }, 0, 1000);
                for (Uri uri : uris) {
                    Log.d(TAG, "run: transferCancel " + sharableFiles.size() + "  " + fileNumber + " " + sharableFiles.get(fileNumber)
                            .status);
                    inputStream = getContentResolver().openInputStream(uri);
                    long fileSize = sharableFiles.get(fileNumber).size;
                    CustomObject customObject = new CustomObject();
                    customObject.dataIncrement = 0;
                    customObject.totalProgress = 0;
                    customObject.oldProgress = 0;
                    // Per-file speed timer, like the receiver's, except that the speed is the
                    // change in half of totalProgress, which is what this file reports as
                    // sentSize.
                    final Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            String[] speed = new String[1];
                            speed[0] = SharableFiles.Companion.sizeExpression((customObject.totalProgress / 2) - customObject.oldProgress, false);
                            customObject.oldProgress = customObject.totalProgress / 2;
                            Log.d(TAG, speed[0]);
                            if (speed[0].equals("0 B")) {
                                zeroCounter++;
                            } else {
                                zeroCounter = 0;
                            }

                            if (zeroCounter > 5) {
                                timer.cancel();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int integerValueOfSpeed = (int) Float.parseFloat(speed[0].substring(0, speed[0].length() - 2).trim());
                                        if (integerValueOfSpeed > 0) {
                                            long timeLeft = (totalSize - bytesTransferred) / (integerValueOfSpeed * 1024);
                                            setTimeRemaining(timeLeft);
                                        }
                                    } catch (Exception e) {
                                        try {
                                            speed[0] = speed[0].replace(",", ".");
                                            int integerValueOfSpeed = (int) Float.parseFloat(speed[0].substring(0, speed[0].length() - 2).trim());
                                            if (integerValueOfSpeed > 0) {
                                                long timeLeft = (totalSize - bytesTransferred) / (integerValueOfSpeed * 1024);
                                                setTimeRemaining(timeLeft);
                                            }
                                        } catch (Exception e1) {

                                        }
                                    }

                                }
                            });
                        }
                    }, 0, 1000);
                    progressTimer = new Timer();
                    progressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                try {
                                    if (adapter != null) {
                                        adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                                    }
                                    String sizeDisp = SharableFiles.Companion.sizeExpression(bytesTransferred, false);
                                    pbFileTransfer.setProgress((int) (bytesTransferred * 100 / totalSize));
                                    tvBytesUnit.setText(sizeDisp.substring(sizeDisp.length() - 2) + getResources().getString(R.string.sent));
                                    tvBytesSent.setText(sizeDisp.substring(0, sizeDisp.length() - 2));
                                    tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }, 0, 1000);
                    Log.d(TAG, "File Start");
                    while (true) {
                        len = inputStream.read(buf);
                        if (len == -1) break;
                        try {
                            total += len;
                            customObject.dataIncrement = len;
                            // totalProgress adds a chunk twice when the chunk leaves the whole
                            // percent unchanged and once when the percent moves; half of it
                            // becomes sentSize. For a 100,000-byte file a first 1024-byte chunk
                            // moves the percent from 0 to 1, so totalProgress is 1024 and sentSize
                            // 512. A zero fileSize throws here; the inner catch logs it and the
                            // chunk is still written.
                            int oldPercent = (int) (customObject.totalProgress * 100 / fileSize);
                            if (oldPercent == (int) ((customObject.totalProgress + customObject.dataIncrement) * 100 / fileSize))
                                customObject.totalProgress += customObject.dataIncrement;
                            customObject.totalProgress += customObject.dataIncrement;
                            bytesTransferred += customObject.dataIncrement;
                            sharableFiles.get(fileNumber).progress = (int) (100 * (customObject.totalProgress / 2) / fileSize);
                            sharableFiles.get(fileNumber)
                                    .sentSize = customObject.totalProgress / 2;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        outputStream.write(buf, 0, len);
                    }
                    progressTimer.cancel();
                    Log.d(TAG, "check transfer for file " + fileNumber + "  total " + total + " current " + sharableFiles.get(fileNumber)
                            .sentSize
                            + "  " + sharableFiles.get(fileNumber).size);
                    // Every file that reaches end of stream counts as complete, with its announced
                    // size added to currentSize.
                    currentSize += sharableFiles.get(fileNumber)
                            .size;
                    completedFiles++;
                    // One analytics event per file; for an APK mime type the file name is logged
                    // as packageName.
                    Bundle event = new Bundle();
                    event.putString("fileTypes", sharableFiles.get(fileNumber)
                            .mimeType);
                    event.putString("fileSize", sharableFiles.get(fileNumber)
                            .size + "");
                    if (sharableFiles.get(fileNumber)
                            .mimeType.contains("apk")) {
                        event.putString("packageName", sharableFiles.get(fileNumber)
                                .fileName + "");
                    }
                    event.putString("deviceModel", Build.DEVICE + " " + Build.MODEL);
                    event.putInt("OSVersion", Build.VERSION.SDK_INT);
                    event.putString("brand", Build.BRAND);
                    firebaseAnalytics.logEvent("sendFile", event);
                    // Completion step run on the screen thread: drops the head of tempFiles, marks
                    // the file as 100 percent and moves fileNumber on. When the queue is then
                    // empty it also shows the finished screen, on the receiving device outside the
                    // excluded package prefix reports the package names of all listed APK files to
                    // the ad library, and turns on the rating card if the user has not rated for
                    // version 15.
                    FutureTask<Void> fileSent = new FutureTask<>(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Log.d(TAG, (fileNumber + 1 + "- File sent"));
                            tempFiles.remove(0);
                            if (!tempFiles.isEmpty()) {
                                sharableFiles.get(fileNumber)
                                        .progress = 100;
                                sharableFiles.get(fileNumber)
                                        .sentSize = sharableFiles.get(fileNumber)
                                        .size;
                                if (adapter != null) {
                                    adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                                }
                                fileNumber = fileNumber + 1;
                            } else {
                                sharableFiles.get(fileNumber)
                                        .progress = 100;
                                sharableFiles.get(fileNumber)
                                        .sentSize = sharableFiles.get(fileNumber)
                                        .size;
                                if (adapter != null) {
                                    adapter.notifyItemChanged(fileNumber, sharableFiles.get(fileNumber));
                                    adapter.notifyDataSetChanged();
                                }
                                // Finished files over all listed files, so 3 of 4 gives 75.
                                pbFileTransfer.setProgress(completedFiles * 100 / sharableFiles.size());
                                sendLayoutButton.setVisibility(View.VISIBLE);
                                String sizeDisp = SharableFiles.Companion.sizeExpression(currentSize, false);
                                time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                                tvBytesSent.setText(getString(R.string.transfer_complete));
                                tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                tvBytesUnit.setText("");
                                tvTimeLeft.setVisibility(View.GONE);
                                tvTimeUnit.setVisibility(View.GONE);
                                if (!getIntent().getBooleanExtra("isSender", false) && !getApplicationContext().getPackageName().startsWith("AppShare")) {
                                    try {
                                        ArrayList<String> packages = new ArrayList<>();
                                        for (int i = 0; i < sharableFiles.size(); i++) {
                                            try {
                                                if (sharableFiles.get(i).fileName.endsWith(".apk")) {
                                                    packages.add(sharableFiles.get(i).packageName);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (packages.size() > 0) {
                                            AppNextAppLoggingKt.checkForExistingApps(HotspotTransferActivity.this,packages,AppNextAppLoggingKt.getMARK_IMPRESSION());
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppNextAppLoggingKt.checkForExistingApps(HotspotTransferActivity.this,packages,AppNextAppLoggingKt.getMARK_SENT());
                                                }
                                            }, 1000);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                try {
                                    if (!SpUtil.Companion.getSpUtilInstance().getBoolean("IS_ALREADY_RATED") || (SpUtil.Companion.getSpUtilInstance().getInt("RATED_FOR_VERSION", 0) != 15)) {
                                        SharableFiles.Companion.setShowRatingCard(true);
                                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fileNumber = fileNumber + 1;
                            }
                        }
                    }, null);
                    runOnUiThread(fileSent);
                    fileSent.get(); // the next file starts once the screen has moved fileNumber on
                    inputStream.close();
                }
                // After the last file the cancel button is hidden and the content stream closed.
                totalTime.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llCancel.setVisibility(View.GONE);
                    }
                });
                outputStream.close();
            } catch (
                    Exception e) {
                if (totalTime != null) totalTime.cancel();
                if (progressTimer != null) progressTimer.cancel();
                // Unless the user cancelled, the whole run is retried with a fresh SenderClass
                // while tryCount is at most 6, giving up to seven retries, after which the screen
                // shows cancelled. tryCount is never reset, so retries are counted across every
                // batch of the screen.
                if (!isCancelled) {
                    if (tryCount > 6) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        time = tvTimeLeft.getText() + " " + tvTimeUnit.getText();
                                        tvBytesSent.setText("Transfer Cancelled!");
                                        tvBytesSent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                        tvBytesUnit.setText("");
                                        tvTimeLeft.setText("");
                                        tvTimeUnit.setText("");
                                    }
                                });

                            }
                        });
                    } else {
                        closeSocket();
                        tryCount++;
                        senderClass = new SenderClass(hostAddress, uris, port);
                        senderClass.start();
                    }
                    Log.d(TAG, "Exception " + e);
                    e.printStackTrace();
                    addExceptions(e, TAG);
                }
                log = e.getMessage();
            } finally {
                // Closes the connection and the current source stream in every case, then saves
                // history, so each retry also writes a record.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                        if (inputStream != null) inputStream.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception " + e);
                        e.printStackTrace();
                    }
                }
                createHistory();
            }
        }

        /**
         * Closing the socket makes a blocked connect or write throw, which ends run through its
         * error handler.
         */
        void closeSocket() {
            if (socket != null && socket.isBound()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sends one metadata message for the files not yet announced, then hands over to SenderClass.
     * The message is a single serialized string of JSON with totalFiles, totalSize for this batch
     * and filesData, itself the text of a JSON array holding each file's id, names, mime type,
     * date and size. One second after it closes, a SenderClass connects to port + 1 for the
     * contents.
     */
    public class SendFileDataThread extends Thread {
        Socket socket;
        String hostAddress;
        ArrayList<Uri> uris;
        int port;

        public SendFileDataThread(String hostAddress, ArrayList<Uri> uris, int port) {
            this.hostAddress = hostAddress;
            this.port = port;
            this.uris = uris;
        }

        @Override
        public void run() {
            try {
                socket = new Socket();
                socket.setReuseAddress(true);
                Log.d(TAG, "fileData trying to connect : " + port);
                // Waits up to five seconds for the peer's ReceiveFileDataThread.
                socket.connect(new InetSocketAddress(hostAddress, port), 5000);
                OutputStream outputStream = socket.getOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
                JSONObject details = new JSONObject();
                // totalFiles is the number of queued uris, which the receiver uses as its file
                // count and loop bound.
                details.put("totalFiles", uris.size());
                JSONArray filesData = new JSONArray();
                long batchSize = 0;
                // Walks from index to the end of the list, with index moving in step with i: with
                // index 2 and five entries, entries 2, 3 and 4 are sent and index ends at 5. Both
                // fileSize and size carry the same byte count.
                for (int i = index; i < sharableFiles.size(); i++) {
                    batchSize += sharableFiles.get(index).size;
                    JSONObject fileData = new JSONObject();
                    fileData.put("fileSize", sharableFiles.get(index).size);
                    fileData.put("id", sharableFiles.get(index).id);
                    fileData.put("friendlyName", sharableFiles.get(index).friendlyName);
                    fileData.put("fileName", sharableFiles.get(index).fileName);
                    fileData.put("mimeType", sharableFiles.get(index).mimeType);
                    fileData.put("date", sharableFiles.get(index).date);
                    fileData.put("size", sharableFiles.get(index).size);
                    filesData.put(fileData);
                    index++;
                }
                index = sharableFiles.size();
                details.put("totalSize", batchSize);
                details.put("filesData", filesData.toString());
                Log.d(TAG, "fileData: " + details.toString());
                // A String is written as a plain serialized string, which the receiver's stream
                // reads without looking up any class.
                objectOutputStream.writeObject(details.toString());
                objectOutputStream.close();
                outputStream.close();
                // The content sender is started from the main thread one second after this socket
                // closes, on the paired port.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        senderClass = new SenderClass(hostAddress, uris, port + 1);
                        senderClass.start();
                    }
                }, 1000);
            } catch (Exception e) {
                // A failed connect or write is recorded and retried with a new thread while
                // tryFileData is below 6, giving up to six retries; after that no metadata is sent
                // and no SenderClass starts.
                Log.d(TAG, "Exception " + e);
                addExceptions(e, TAG);
                e.printStackTrace();
                closeSocket();
                if (tryFileData < 6) {
                    sendFileDataClass = new SendFileDataThread(hostAddress, uris, port);
                    sendFileDataClass.start();
                    tryFileData++;
                }
            } finally {
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception " + e);
                        e.printStackTrace();
                    }
                }
            }
        }

        void closeSocket() {
            if (socket != null && socket.isBound()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Waits on the given port for one metadata message, appends an entry to sharableFiles for each
     * announced file, adds the batch size to totalSize and sets noOfFiles for ReceiverClass. It
     * then starts a fresh listener on the same port for the next batch.
     */
    public class ReceiveFileDataThread extends Thread {
        ServerSocket serverSocket;
        Socket socket;
        int port;

        ReceiveFileDataThread(int port) {
            this.port = port;
        }


        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                Log.d(TAG, "fileData trying to connect : ");
                socket = serverSocket.accept();
                // the message is a text: no class is read from the network
                ObjectInputStream objectInputStream = new ObjectInputStream(socket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                        throw new InvalidClassException(desc.getName(), "not a text message");
                    }
                };
                // readObject returns the string sent by SendFileDataThread; its JSON is parsed and
                // the connection closed at once.
                JSONObject details = new JSONObject(objectInputStream.readObject().toString());
                socket.close();
                Log.d(TAG, "fileData: " + details.toString());
                noOfFiles = details.getInt("totalFiles");
                long incomingSize = details.getLong("totalSize");
                // totalSize grows by the batch size so the bar, label and time-left estimate cover
                // all batches.
                totalSize += incomingSize;
                JSONArray filesData = new JSONArray(details.getString("filesData"));
                // Reads exactly totalFiles entries from filesData; a shorter array throws and ends
                // the whole message with an error.
                for (int i = 0; i < noOfFiles; i++) {
                    Log.d(TAG, "run: receiving " + noOfFiles);
                    JSONObject jsonObject = (JSONObject) filesData.get(i);
                    Log.d(TAG, "transfer json " + details.toString());
                    // The entry's uri is first set from the file name; ReceiverClass switches it
                    // to the saved file once that file arrives in full.
                    sharableFiles.add(new Shareable(jsonObject.getLong("id"), jsonObject.getString("friendlyName"), jsonObject.getString("fileName"), jsonObject.getString("mimeType"), jsonObject.getLong("date"), jsonObject.getLong("size"), Uri.parse(jsonObject.getString("fileName")), false));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label counts rows already shown plus the incoming files, using
                            // the singular only when that sum is one.
                            if (adapter != null && adapter.getItemCount() + noOfFiles > 1) {
                                filesCountText.setText(adapter.getItemCount() + noOfFiles + " files, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                            } else {
                                filesCountText.setText(adapter.getItemCount() + noOfFiles + " file, " + SharableFiles.Companion.sizeExpression(totalSize, false) + " total ");
                            }
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the rating card left from the previous batch and refreshes its row
                        // before the list grows.
                        SharableFiles.Companion.setShowRatingCard(false);
                        if (adapter != null) {
                            if (adapter.getItemCount() > 0) {
                                adapter.notifyItemChanged(adapter.getItemCount() - 1);
                            }
                            adapter.updateList(sharableFiles);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                serverSocket.close();
                // Starts the next listener before this thread ends; receiveFileDataClass now
                // refers to it, so cancel and onDestroy close the new one.
                receiveFileDataClass = new ReceiveFileDataThread(this.port);
                receiveFileDataClass.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the receiving device, outside the excluded package prefix, the
                        // package names of listed APK files are reported to the ad library twice,
                        // the second mark one second after the first.
                        if (!getIntent().getBooleanExtra("isSender", false) && !getApplicationContext().getPackageName().startsWith("AppShare")) {
                            try {
                                ArrayList<String> packages = new ArrayList<>();
                                for (int i = 0; i < sharableFiles.size(); i++) {
                                    try {
                                        if (sharableFiles.get(i).fileName.endsWith(".apk")) {
                                            packages.add(sharableFiles.get(i).packageName);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (packages.size() > 0) {
                                    AppNextAppLoggingKt.checkForExistingApps(HotspotTransferActivity.this,packages,AppNextAppLoggingKt.getMARK_IMPRESSION());
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppNextAppLoggingKt.checkForExistingApps(HotspotTransferActivity.this,packages,AppNextAppLoggingKt.getMARK_SENT());
                                        }
                                    }, 1000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure is recorded and the sockets closed; no new listener is started on
                // this path.
                Log.d(TAG, "Exception " + e);
                addExceptions(e, TAG);
                e.printStackTrace();
                closeSocket();
            }
        }

        void closeSocket() {
            if (serverSocket != null && serverSocket.isBound()) {
                try {
                    serverSocket.close();
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Stores one error record in the ExceptionDetails preferences, filling sender and receiver
     * from this side's role. Errors whose message contains Socket closed, which Java gives when a
     * socket is closed under a blocked call such as on cancel, are skipped; a null message throws
     * inside and is swallowed. The record is written under senderId only when both user ids are
     * known, replacing any earlier one.
     */
    void addExceptions(Exception e, String exceptionAt) {
        try {
            if (e.getMessage().contains("Socket closed")) {
                return;
            }
            SharedPreferences sharedPreferences = getSharedPreferences("ExceptionDetails", MODE_PRIVATE);
            Gson gson = new Gson();
            AnalysisDetails analysisDetails = new AnalysisDetails();
            if (getIntent().getBooleanExtra("isSender", false)) {
                analysisDetails.sender = prefs.getString("userId");
                analysisDetails.receiver = clientDeviceId;
            } else {
                analysisDetails.receiver = prefs.getString("userId");
                analysisDetails.sender = clientDeviceId;
            }

            if (getIntent().getBooleanExtra("isQr", false)) {
                analysisDetails.mode = "hotspotQrFlow";
            } else {
                analysisDetails.mode = "hotspotAvatarFlow";
            }
            analysisDetails.device = Build.DEVICE;
            analysisDetails.model = Build.MODEL;
            analysisDetails.manufacturer = Build.MANUFACTURER;
            analysisDetails.product = Build.PRODUCT;
            analysisDetails.totalRam = AppUtils.getMemorySize(this, false);
            analysisDetails.availableRam = AppUtils.getMemorySize(this, true);
            analysisDetails.adId = AppNextAppLoggingKt.getAdId();
            analysisDetails.osVersion = Build.VERSION.SDK_INT;
            analysisDetails.brand = Build.BRAND;
            analysisDetails.appVersion = 15;
            analysisDetails.applicationId = "xender.lite.filetransfer";
            analysisDetails.exception = e.getMessage();
            analysisDetails.exceptionAt = exceptionAt;
            if (!clientDeviceId.equals("") && !prefs.getString("userId").equals("")) {
                String infoData = gson.toJson(analysisDetails);
                sharedPreferences.edit().putString(senderId + "", infoData).apply();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds two records for the AnalysisDetails preferences: files marked isSent go into the sent
     * record keyed by senderId, the rest into the received record keyed by receiverId. Each file
     * counts as complete when its sentSize equals its size, and a record is saved only with both
     * user ids known and at least one file in it.
     */
    void addAnalyticsData() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("AnalysisDetails", MODE_PRIVATE);
            Gson gson = new Gson();
            AnalysisDetails analysisDetails = new AnalysisDetails();
            analysisDetails.sender = prefs.getString("userId");
            analysisDetails.receiver = clientDeviceId;
            if (getIntent().getBooleanExtra("isQr", false)) {
                analysisDetails.mode = "hotspotQrFlow";
            } else {
                analysisDetails.mode = "hotspotAvatarFlow";
            }
            analysisDetails.device = Build.DEVICE;
            analysisDetails.model = Build.MODEL;
            analysisDetails.manufacturer = Build.MANUFACTURER;
            analysisDetails.product = Build.PRODUCT;
            analysisDetails.totalRam = AppUtils.getMemorySize(this, false);
            analysisDetails.availableRam = AppUtils.getMemorySize(this, true);
            analysisDetails.adId = AppNextAppLoggingKt.getAdId();
            analysisDetails.osVersion = Build.VERSION.SDK_INT;
            analysisDetails.brand = Build.BRAND;
            analysisDetails.appVersion = 15;
            analysisDetails.appVersionName = "2.3";
            analysisDetails.applicationId = "xender.lite.filetransfer";
            AnalysisDetails analysisDetailsReceived = new AnalysisDetails();
            analysisDetailsReceived.receiver = prefs.getString("userId");
            analysisDetailsReceived.sender = clientDeviceId;
            if (getIntent().getBooleanExtra("isQr", false)) {
                analysisDetailsReceived.mode = "hotspotQrFlow";
            } else {
                analysisDetailsReceived.mode = "hotspotAvatarFlow";
            }
            analysisDetailsReceived.device = Build.DEVICE;
            analysisDetailsReceived.model = Build.MODEL;
            analysisDetailsReceived.manufacturer = Build.MANUFACTURER;
            analysisDetailsReceived.product = Build.PRODUCT;
            analysisDetailsReceived.totalRam = AppUtils.getMemorySize(this, false);
            analysisDetailsReceived.availableRam = AppUtils.getMemorySize(this, true);
            analysisDetailsReceived.adId = AppNextAppLoggingKt.getAdId();
            analysisDetailsReceived.osVersion = Build.VERSION.SDK_INT;
            analysisDetailsReceived.brand = Build.BRAND;
            analysisDetailsReceived.appVersion = 15;
            analysisDetailsReceived.appVersionName = "2.3";
            analysisDetailsReceived.applicationId = "xender.lite.filetransfer";
            ArrayList<FileDetails> files = new ArrayList<>();
            ArrayList<FileDetails> filesReceived = new ArrayList<>();
            long sentSize = 0, receivedSize = 0;
            for (Shareable sharable : sharableFiles) {
                if (sharable.isSent) {
                    FileDetails fileDetails;
                    if (sharable.fileName.endsWith(".apk")) {
                        fileDetails = new FileDetails(sharable.mimeType, sharable.fileName, sharable.size, sharable.packageName, sharable.sentSize == sharable.size);
                        files.add(fileDetails);
                    } else {
                        fileDetails = new FileDetails(sharable.mimeType, sharable.fileName, sharable.size, sharable.sentSize == sharable.size);
                        files.add(fileDetails);
                    }
                    sentSize += sharable.size;

                } else {
                    FileDetails fileDetails;
                    if (sharable.fileName.endsWith(".apk")) {
                        fileDetails = new FileDetails(sharable.mimeType, sharable.fileName, sharable.size, sharable.packageName, sharable.sentSize == sharable.size);
                        filesReceived.add(fileDetails);
                    } else {
                        fileDetails = new FileDetails(sharable.mimeType, sharable.fileName, sharable.size, sharable.sentSize == sharable.size);
                        filesReceived.add(fileDetails);
                    }
                    receivedSize += sharable.size;
                }
            }
            analysisDetails.fileDetails = files;
            analysisDetailsReceived.fileDetails = filesReceived;
            analysisDetails.totalSize = sentSize;
            analysisDetailsReceived.totalSize = receivedSize;
            analysisDetailsReceived.transferedOn = analysisDetails.transferedOn = System.currentTimeMillis();
            // Average speed is totalSize over the counted seconds, taken as at least one so a zero
            // count cannot divide by zero, written as size text; the number before the space is
            // divided by 1024 when the text contains KB and kept as it is otherwise. A number that
            // fails to parse ends the method without saving.
            String speed = SharableFiles.Companion.sizeExpression(totalSize / Math.max(timeSeconds, 1), false) + "/s";
            String speedParent[] = speed.split(" ");
            float avgSpeed = 0.0f;
            if (speed.contains("KB")) {
                avgSpeed = Float.parseFloat(speedParent[0]) / 1024;
            } else {
                avgSpeed = Float.parseFloat(speedParent[0]);
            }
            Log.d(TAG, "addAnalyticsData: " + speed + "  " + speedParent[0] + "  " + avgSpeed);
            analysisDetails.avgTransferSpeed = avgSpeed;
            analysisDetailsReceived.avgTransferSpeed = avgSpeed;
            if (!clientDeviceId.equals("") && !prefs.getString("userId").equals("") && analysisDetails.fileDetails.size() > 0) {
                String infoData = gson.toJson(analysisDetails);
                sharedPreferences.edit().putString(senderId + "", infoData).apply();
            }
            if (!clientDeviceId.equals("") && !prefs.getString("userId").equals("") && analysisDetailsReceived.fileDetails.size() > 0) {
                String infoData = gson.toJson(analysisDetailsReceived);
                sharedPreferences.edit().putString(receiverId + "", infoData).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves this session's history under groupId: one TransferObject per listed file in
     * transferObjects and a PreloadedGroup summary in transferDetails, and logs a
     * finalTransferStatus event. It runs at the end of every sender and receiver run, so later
     * runs replace earlier records under the same key; the receiving side saves analytics first.
     */
    void createHistory() {
        try {
            Log.d(TAG, "createHistory: called");
            if (!getIntent().getBooleanExtra("isSender",false)) {
                addAnalyticsData();
            }
            SharedPreferences transferObjectPrefs = getSharedPreferences("transferObjects", MODE_PRIVATE);
            SharedPreferences transferGroupDetails = getSharedPreferences("transferDetails", MODE_PRIVATE);
            ArrayList<TransferObject> transferObjects = new ArrayList<>();
            Gson gson = new Gson();
            StringBuilder fileTypes = new StringBuilder();
            StringBuilder fileNames = new StringBuilder();
            for (int i = 0; i < sharableFiles.size(); i++) {
                Shareable sharable = sharableFiles.get(i);
                if (sharable != null) {
                    // Each entry's uri is turned into text, so an entry with a null uri throws and
                    // the whole save is skipped.
                    TransferObject transferObject = new TransferObject(AppUtils.getUniqueNumber(), groupId, sharable.friendlyName, sharable.uri.toString(), sharable.mimeType, sharable.size, TransferObject.Type.OUTGOING);
                    if (!getIntent().getBooleanExtra("isSender",false)) {
                        transferObject.type = TransferObject.Type.INCOMING;
                    }
                    fileNames.append(sharable.fileName).append(",");
                    fileTypes.append(sharable.mimeType).append(",");
                    transferObject.flag = TransferObject.Flag.DONE;
                    transferObject.status = sharable.status;
                    transferObject.fileName = sharable.fileName;
                    transferObject.sentSize = sharable.sentSize;
                    transferObject.progress = sharable.progress;
                    transferObjects.add(transferObject);
                }
            }
            Bundle event = new Bundle();
            // log is never cleared, so any failed run since the screen opened marks this and every
            // later record as failed.
            if (log.equals("")) {
                event.putString("status", "success");
                event.putString("log", "success");
            } else {
                event.putString("status", "failed");
                event.putString("log", log);
            }
            event.putString("fileTypes", fileTypes.toString());
            event.putString("fileSize", SharableFiles.Companion.sizeExpression(totalSize, false));
            event.putString("fileNames", fileNames.toString());
            event.putString("time", time);
            Log.d(TAG, "createHistory: timePerMB " + totalSize + " " + timeSeconds + "   " + SharableFiles.Companion.sizeExpression(totalSize / Math.max(timeSeconds, 1), false) + "/s");
            event.putString("timePerMB", SharableFiles.Companion.sizeExpression(totalSize / Math.max(timeSeconds, 1), false) + "/s");
            event.putString("deviceModel", Build.DEVICE + " " + Build.MODEL);
            event.putInt("OSVersion", Build.VERSION.SDK_INT);
            event.putString("brand", Build.BRAND);
            event.putInt("appversion", 15);
            firebaseAnalytics.logEvent("finalTransferStatus", event);
            String infoData = gson.toJson(transferObjects);
            transferObjectPrefs.edit().putString(groupId + "", infoData).apply();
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
            // totalPercent is the fraction of finished files, so 3 of 4 gives 0.75, and it is 0
            // when nothing listed had a size.
            if (totalSize == 0) {
                preloadedGroup.totalPercent = 0;
            } else {
                preloadedGroup.totalPercent = (double) completedFiles / transferObjects.size();
                Log.d(TAG, "createHistory: " + preloadedGroup.totalPercent + "  " + completedFiles + "  " + transferObjects.size());
            }
            preloadedGroup.groupId = groupId;
            preloadedGroup.isp2p = true;
            String data = gson.toJson(preloadedGroup);
            transferGroupDetails.edit().putString(groupId + "", data).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back always returns to the main screen and closes every activity in this task, which ends
     * the transfer through onDestroy.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }
}
