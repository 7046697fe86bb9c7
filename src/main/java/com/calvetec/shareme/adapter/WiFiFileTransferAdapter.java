/*
 * Binds a list of Shareable transfer entries to RecyclerView rows, each showing the name, a
 * progress bar and either byte counts with a cancel action, a cancelled notice, or an
 * open/play/install button with an optional rating card on the last row. Items arrive through
 * addSelectedFiles, which copies them, or updateList, which swaps in the caller's list without
 * notifying. onBindViewHolder picks the row state, then calls setOpenButton and setThumbnail to
 * set the button label and the Glide thumbnail. Cancel routing and button visibility depend on
 * whether the host context's toString contains "QRFileTransfer" or "ServerActivity". The shared
 * showCancel flag is cleared by hideCancel or showFeatureCard, which then rebind every row.
 */
package com.calvetec.shareme.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetec.newsfeedsdk.utils.SpUtil;
import com.calvetec.shareme.R;
import com.calvetec.shareme.activity.MediaPlayActivity;
import com.calvetec.shareme.activity.ServerActivity;
import com.calvetec.shareme.model.Shareable;
import com.calvetec.shareme.util.MimeIconUtils;
import com.calvetec.shareme.util.ReceiveFilePayloadCallback;
import com.calvetec.shareme.util.SharableFiles;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class WiFiFileTransferAdapter extends RecyclerView.Adapter<WiFiFileTransferAdapter.TransferViewHolder> {
    /**
     * Tag used for every Log call in this adapter.
     */
    final String TAG = "WiFiFileTransferAdapter";
    final int FILE = 0;
    final int RATING = 1;
    /**
     * The adapter owns this list. addSelectedFiles refills it in place, while updateList replaces
     * the reference.
     */
    ArrayList<Shareable> files = new ArrayList<>();
    Context context;
    /**
     * Set only by the two-argument constructor. The QRFileTransfer cancel path calls it, so that
     * host must use the two-argument form.
     */
    ReceiveFilePayloadCallback receiveFilePayloadCallback;
    /**
     * Starts true and only goes false, through hideCancel or showFeatureCard. It gates the cancel
     * button on rows that are still transferring.
     */
    boolean showCancel = true;
    /**
     * Empty until addEndpointId is called. It is forwarded unchanged to cancelFilePayload.
     */
    String otherEndpointId = "";

    /**
     * The context must be the hosting activity: its toString picks the cancel behaviour, and it is
     * cast to ServerActivity and to Activity elsewhere.
     */
    public WiFiFileTransferAdapter(Context context) {
        this.context = context;
    }

    public WiFiFileTransferAdapter(Context context, ReceiveFilePayloadCallback receiveFilePayloadCallback) {
        this.context = context;
        this.receiveFilePayloadCallback = receiveFilePayloadCallback;
    }

    public void addEndpointId(String endpointId) {
        this.otherEndpointId = endpointId;
    }

    @Override
    public TransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: "+ getItemViewType(viewType) + getItemViewType(viewType));
        // Every view type inflates the same row layout, so one TransferViewHolder shape serves all
        // rows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transfer_peer , parent, false);
        return new TransferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransferViewHolder holder, int position) {
        // The item and position are captured by the click listeners below. Listeners are
        // reassigned on each bind so a recycled row never acts on an earlier item.
        Shareable object  = files.get(position);
        holder.titleText.setText(object.friendlyName);
        holder.tv_cancel_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: cancel Button");
                // The QR host handles cancellation itself through the callback. Any other host
                // hides the row's buttons locally, and only a ServerActivity host is additionally
                // asked to cancel by position.
                if (context.toString().contains("QRFileTransfer")) {
                    receiveFilePayloadCallback.cancelFilePayload(object.payloadId, position, otherEndpointId);
                } else {
                    holder.cancel_file_text.setVisibility(View.VISIBLE);
                    holder.tv_cancel_file.setVisibility(View.GONE);
                    holder.tvOpenFile.setVisibility(View.GONE);
                    if (context.toString().contains("ServerActivity")) {
                        ((ServerActivity)context).cancelTransfer(position);
                    }
                }
            }
        });
        // Three mutually exclusive states are chosen in order: status -4, then incomplete
        // (sentSize < size), then complete. Each branch sets visibility of every toggled view
        // because rows are recycled.
        if (object.status == -4) {
            holder.cancel_file_text.setVisibility(View.VISIBLE);
            holder.tv_cancel_file.setVisibility(View.GONE);
            holder.tvOpenFile.setVisibility(View.GONE);
            holder.ratingLayout.setVisibility(View.GONE);
        } else if (object.sentSize < object.size) {
            holder.tvOpenFile.setVisibility(View.GONE);
            holder.cancel_file_text.setVisibility(View.GONE);
            holder.ratingLayout.setVisibility(View.GONE);
            // Shows progress as two formatted sizes joined by "/", the sent amount followed by the
            // total.
            holder.firstText.setText(SharableFiles.Companion.sizeExpression(object.sentSize, false) + "/" + SharableFiles.Companion.sizeExpression(object.size, false));
            // The cancel button appears only while showCancel is true and the host is one of the
            // two activities that handle cancellation.
            if (showCancel && (context.toString().contains("QRFileTransfer") || context.toString().contains("ServerActivity"))) {
                holder.tv_cancel_file.setVisibility(View.VISIBLE);
            } else {
                holder.tv_cancel_file.setVisibility(View.GONE);
            }
        } else {
            holder.tv_cancel_file.setVisibility(View.GONE);
            holder.cancel_file_text.setVisibility(View.GONE);
            holder.tvOpenFile.setVisibility(View.VISIBLE);
            try {
                // A file counts as received when its URI path contains the app name string. A null
                // URI or path throws, and the catch falls back to "File Sent".
                if (object.uri.getPath().contains(holder.itemView.getContext().getString(R.string.app_name))) {
                    holder.firstText.setText("File Received");
                } else {
                    holder.firstText.setText("File Sent");
                }
            }catch (Exception ignored) {
                holder.firstText.setText("File Sent");
            }
            // The checks run in order: media MIME types open MediaPlayActivity with the URI string
            // and type as extras, then .apk names go to the installer, then any other file with a
            // MIME type and URI is opened generically, and otherwise a toast appears. A null
            // fileName throws here and is only logged.
            holder.tvOpenFile.setOnClickListener(view -> {
                try {
                    if (object.mimeType != null && (object.mimeType.contains("video") || object.mimeType.contains("audio") || object.mimeType.contains("image"))) {
                        Intent i = new Intent(holder.itemView.getContext(), MediaPlayActivity.class);
                        i.putExtra("uri", object.uri.toString());
                        i.putExtra("type", object.mimeType);
                        holder.itemView.getContext().startActivity(i);
                    } else if (object.fileName.endsWith(".apk")) {
                        SharableFiles.Companion.installAPK(holder.itemView.getContext(), Uri.parse(object.uri.toString()));
                    } else if (object.mimeType != null && object.uri != null) {
                        SharableFiles.Companion.openUri(holder.itemView.getContext(), object.uri);
                    } else {
                        Toast.makeText(holder.itemView.getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onBindViewHolder Error: " + e);
                    e.printStackTrace();
                }
            });
            // The rating card appears only on the last row, and only when SharableFiles reports it
            // should be shown.
            if (SharableFiles.Companion.getShowRatingCard() && position == getItemCount()-1) {
                holder.ratingLayout.setVisibility(View.VISIBLE);
                holder.rateUs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        float rating = holder.ratingBar.getRating();
                        // The threshold comes from preferences and defaults to 5. With that
                        // default, a rating of 3 hides the card and thanks the user, 0 stars makes
                        // the tap do nothing, and 5 stars starts rateUs.
                        if (rating < SpUtil.Companion.getSpUtilInstance().getInt("RATING_THRESHOLD", 5)) {
                            if (1 > rating) {
                                return;
                            }
                            holder.ratingLayout.setVisibility(View.GONE);
                            Toast.makeText(holder.itemView.getContext(), "Thanks for giving your feedback! :)", Toast.LENGTH_SHORT).show();
                        } else {
                            rateUs(holder.itemView.getContext(), holder);
                        }
                    }
                });
                // Remind-later only hides the card for this row. Nothing here is persisted, so a
                // later bind can show it again.
                holder.remindLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.ratingLayout.setVisibility(View.GONE);
                        Toast.makeText(holder.itemView.getContext(), "will remind you later :)", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Hidden explicitly so a recycled row that last showed the card does not keep it.
                holder.ratingLayout.setVisibility(View.GONE);
            }
        }

        // Progress is applied in every state, after the branch.
        holder.progressBar.setProgress(object.progress);

        // These run for every state, so the button label and thumbnail are refreshed even on rows
        // where the open button is hidden.
        setOpenButton(object, holder);
        setThumbnail(object, holder);
    }

    /**
     * Acts only when there are at least two items. It disables cancel buttons, sets the last
     * item's status to -5 and rebinds all rows. With zero or one item it does nothing. Errors are
     * printed and swallowed.
     */
    public void showFeatureCard() {
        try {
            if (getItemCount() > 1) {
                showCancel = false;
                int i = getItemCount() - 1;
                files.get(i).status = -5;
                notifyDataSetChanged();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off cancel buttons for all remaining rows and forces a full rebind so visible rows
     * update at once.
     */
    public void hideCancel() {
        showCancel = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Looks up each row's views once at inflation so binding does not repeat findViewById.
     */
    static public class TransferViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        ImageView thumbnail, image, sIcon;
        TextView titleText, firstText, thirdText, tvOpenFile, tv_cancel_file, cancel_file_text;
        LinearLayout ratingLayout;
        RatingBar ratingBar;
        TextView remindLater;
        AppCompatButton rateUs;
        public TransferViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar2);
            thumbnail  = itemView.findViewById(R.id.thumbnail);
            image = itemView.findViewById(R.id.transferImage);
            sIcon = itemView.findViewById(R.id.statusIcon);
            tvOpenFile = itemView.findViewById(R.id.tv_open_file);
            titleText = itemView.findViewById(R.id.text);
            firstText = itemView.findViewById(R.id.text2);
            thirdText = itemView.findViewById(R.id.text4);
            tv_cancel_file = itemView.findViewById(R.id.tv_cancel_file);
            cancel_file_text = itemView.findViewById(R.id.cancel_file_text);
            ratingLayout = itemView.findViewById(R.id.ratingLayout);
            ratingBar = itemView.findViewById(R.id.ratingbar);
            remindLater = itemView.findViewById(R.id.remindLater);
            rateUs = itemView.findViewById(R.id.rateUs);
        }
    }

    /**
     * Clears and then copies, so the adapter never shares the caller's list. If the copy throws,
     * the list stays empty, yet the rows are still refreshed.
     */
    public void addSelectedFiles(List<Shareable> files) {
        try {
            this.files.clear();
            this.files.addAll(files);
        }catch (Exception ignored){
        }
        notifyDataSetChanged();
    }

    /**
     * The button is re-enabled first because a recycled row may have been disabled for a sent APK.
     * Sent APKs show Done and stay disabled, received ones show Install, audio or video shows
     * Play, and anything else shows Open.
     */
    public void setOpenButton(Shareable file, TransferViewHolder holder) {
        holder.tvOpenFile.setEnabled(true);
        if (file.fileName != null) {
            if (file.fileName.endsWith(".apk")) {
                try {
                    if (file.isSent){
                        holder.tvOpenFile.setText(context.getString(R.string.butn_done));
                        holder.tvOpenFile.setEnabled(false);
                    }else {
                        holder.tvOpenFile.setText(context.getString(R.string.install));
                    }
                }catch (Exception e){
                    holder.tvOpenFile.setText(context.getString(R.string.install));
                }
            } else {
                if (file.mimeType != null && (file.mimeType.contains("video") || file.mimeType.contains("audio"))) {
                    holder.tvOpenFile.setText(context.getString(R.string.play));
                } else {
                    holder.tvOpenFile.setText(context.getString(R.string.open_caps));
                }
            }
        }
    }

    /**
     * Every thumbnail is center-cropped with 16-pixel rounded corners. The color filter is cleared
     * first because only the generic-file branch applies the purple tint, and a recycled row would
     * otherwise keep it. Load failures fall back to a type-specific drawable, and exceptions are
     * swallowed.
     */
    public void setThumbnail(Shareable file, TransferViewHolder holder) {
        RequestOptions requestOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16));
        holder.image.clearColorFilter();
        try {
            if (file.mimeType != null && file.mimeType.contains("video")) {
                Glide.with(holder.itemView.getContext()).load(file.uri).error(R.drawable.videos).placeholder(R.drawable.videos).apply(requestOptions).into(holder.image);
            } else if (file.mimeType != null && file.mimeType.contains("audio")) {
                Uri uri = getAudioAlbumImageContentUri(holder.itemView.getContext(), file.uri);
                Glide.with(holder.itemView.getContext()).load(uri).error(R.drawable.music).placeholder(R.drawable.music).apply(requestOptions).into(holder.image);
            } else if (file.mimeType != null && file.mimeType.contains("image")) {
                Glide.with(holder.itemView.getContext()).load(file.uri).error(R.drawable.images).placeholder(R.drawable.images).apply(requestOptions).into(holder.image);
            } else {
                holder.image.setColorFilter(holder.itemView.getResources().getColor(R.color.purple));
                Glide.with(holder.itemView.getContext()).load(file.uri).error(MimeIconUtils.loadMimeIcon(file.mimeType)).placeholder(MimeIconUtils.loadMimeIcon(file.mimeType)).apply(requestOptions).into(holder.image);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the list reference without notifying, so the caller must trigger a refresh. The
     * caller's object becomes the adapter's list, so a later addSelectedFiles clears and refills
     * that same object.
     */
    public void updateList(ArrayList<Shareable> list) {
        files = list;
    }

    /**
     * Queries the audio URI, reads the album ID from the first row and appends it to the media
     * store album-art base URI. It returns null when the query yields no cursor or no rows, which
     * makes Glide show the music drawable.
     */
    public Uri getAudioAlbumImageContentUri(Context context, Uri audioFileUri) {
        Uri uri = null;
        Log.d(TAG, "getAudioContentUri: returned " + audioFileUri);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(audioFileUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getLong(columnIndex));
        }
        // The cursor is closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }
        Log.d(TAG, "getAudioAlbumImageContentUri: returned null");
        return uri;
    }

    /**
     * Marks the app as rated in preferences before any review UI appears, so this is recorded even
     * if the flow fails. On API 21 and above it uses the Play Core in-app review flow, and below
     * that it opens the store listing directly.
     */
    private void rateUs(Context context, TransferViewHolder holder) {
        try {
            SpUtil.Companion.getSpUtilInstance().putBoolean("IS_ALREADY_RATED", true);
            SpUtil.Companion.getSpUtilInstance().putInt("RATED_FOR_VERSION", 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ReviewManager manager = ReviewManagerFactory.create(context);
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The cast requires the context to be an Activity. The completion listener
                    // hides the card and thanks the user whether or not a review was actually
                    // submitted.
                    manager.launchReviewFlow((Activity) context, reviewInfo).addOnCompleteListener(task1 -> {
                        holder.ratingLayout.setVisibility(View.GONE);
                        Toast.makeText(context, "Thanks for giving your feedback! :)", Toast.LENGTH_SHORT).show();
                    });
                }
                else{
                    // If the review request fails, the card is hidden and the store listing opens
                    // through a market details intent built from the package name.
                    holder.ratingLayout.setVisibility(View.GONE);
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
                }

            });
        } else {
            holder.ratingLayout.setVisibility(View.GONE);
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
        }

    }
}
