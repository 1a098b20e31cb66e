/*
 * Opens a fullscreen viewer for a manual's media url. Mode 0 shows the url as an image in a dialog
 * that closes on tap. Any other mode plays the url as video in a PlayerView inside a fullscreen
 * dialog. The video path stores its player in the activity's pendingRequest and its dialog in
 * loadingDialog, after asking the activity to release whatever it held before. The activity's own
 * listeners handle the dismiss and the close button.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.view.LongPressView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class ManualMediaClickListener implements View.OnClickListener {
    public final int mode;
    public final ManualDetailActivity activity;
    public final String url;

    public ManualMediaClickListener(final ManualDetailActivity activity, final String url, final int n) {
        this.mode = n;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                final Pattern imagePattern = ManualDetailActivity.imagePattern;
                final ManualDetailActivity manualDetailActivity = this.activity;
                final String mediaUrl = this.url;
                // An empty or null url does nothing, so no player or dialog is created.
                if (TextUtils.isEmpty((CharSequence)mediaUrl)) {
                    return;
                }
                // Resources from a previous viewer are released before a new player and dialog
                // replace the activity's fields.
                manualDetailActivity.releaseResources();
                final View inflate = LayoutInflater.from((Context)manualDetailActivity).inflate(R.layout.dialog_manual_video, null);
                final PlayerView playerView = (PlayerView)inflate.findViewById(R.id.manual_player_view);
                final ImageView imageView = (ImageView)inflate.findViewById(R.id.manual_video_close);
                // The new player is stored in pendingRequest and attached to the view in one step;
                // the lines below read it back from that field.
                playerView.setPlayer(manualDetailActivity.pendingRequest = new ExoPlayer.Builder((Context)manualDetailActivity).build());
                final ExoPlayer pendingRequest = manualDetailActivity.pendingRequest;
                Uri parse;
                if (mediaUrl != null) {
                    parse = Uri.parse(mediaUrl);
                }
                else {
                    parse = null;
                }
                // The media item gets an empty id and is prepared and started at once, before the
                // dialog is shown.
                pendingRequest.setMediaItem(new MediaItem.Builder().setMediaId("").setUri(parse).build());
                manualDetailActivity.pendingRequest.prepare();
                manualDetailActivity.pendingRequest.play();
                (manualDetailActivity.loadingDialog = new Dialog((Context)manualDetailActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)).setContentView(inflate);
                // DialogDismissListener kind 4 on the activity runs when the dialog closes; the
                // image view in the layout gets ManualDetailClickListener kind 1.
                manualDetailActivity.loadingDialog.setOnDismissListener(new DialogDismissListener(manualDetailActivity, 4));
                imageView.setOnClickListener(new ManualDetailClickListener(manualDetailActivity, 1));
                manualDetailActivity.loadingDialog.show();
                return;
            }
            case 0: {
                final Pattern imagePattern2 = ManualDetailActivity.imagePattern;
                final ManualDetailActivity manualDetailActivity = this.activity;
                manualDetailActivity.getClass();
                // Image viewer: a fullscreen dialog holding a LongPressView that fills it, scaled
                // to fit the center.
                final Dialog dialog = new Dialog((Context)manualDetailActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                final LongPressView longPressView = new LongPressView((Context)manualDetailActivity);
                longPressView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                longPressView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Tapping the image runs DialogDismissListener3 kind 3, which holds this dialog.
                longPressView.setOnClickListener((View.OnClickListener)new DialogDismissListener3(dialog, 3));
                ((RequestBuilder)Glide.with((Context)manualDetailActivity).load(this.url).placeholder(R.drawable.ic_avatar_robot)).into((ImageView)longPressView);
                dialog.setContentView((View)longPressView);
                dialog.show();
                return;
            }
        }
    }
}
