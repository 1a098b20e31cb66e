/*
 * Handles taps in the action sheet and share sheet for one music creation, with type picking the
 * action. Simple types close the sheet and call one activity method. Types 3 and 6 replace the
 * sheet with a rename or share dialog whose buttons get new listeners, including new instances of
 * this class. Type 5 copies the downloaded audio file to shared storage: through MediaStore on API
 * 29 and later, or through a document picker on older releases. Each dialog it opens is stored in
 * the activity's currentDialog, which is closed first whenever a newer one is opened.
 */
package com.pelverex.ai;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.service.MusicShareManager;

import java.io.File;
import java.io.OutputStream;

import dialog.MusicDialog;

public final class MusicCreationClickListener3 implements View.OnClickListener {
    /**
     * 0 play, 1 remove, 2 pin, 3 rename dialog, 4 detail, 5 save, 6 share dialog, 7 regenerate, 8
     * and 9 share, and any other value goes to the default branch.
     */
    public final int type;
    public final MusicCreationActivity activity;
    /**
     * The dialog holding the tapped button; most branches close it before acting.
     */
    public final MusicDialog dialog;
    public final MusicCreation creation;

    public MusicCreationClickListener3(MusicCreationActivity activity, MusicDialog dialog, MusicCreation creation, int type) {
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
        this.creation = creation;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.dialog.dismiss();
                this.activity.manager.playCreation(this.creation);
                return;
            case 1:
                this.dialog.dismiss();
                this.activity.manager.remove(this.creation);
                return;
            case 2:
                this.dialog.dismiss();
                this.activity.manager.pin(this.creation);
                return;
            case 3:
                MusicCreationActivity activity = this.activity;
                MusicDialog sheet = this.dialog;
                MusicCreation creation = this.creation;
                sheet.dismiss();
                // Any dialog the activity already tracks is closed first, so the new one can take
                // its place in currentDialog.
                if (activity.currentDialog != null && activity.currentDialog.isShowing()) {
                    activity.currentDialog.dismiss();
                }
                MusicDialog dialog = new MusicDialog(activity);
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
                dialog.setContentView(dialogView);
                EditText etRenameInput = dialogView.findViewById(R.id.et_rename_input);
                TextView tvCharCount = dialogView.findViewById(R.id.tv_char_count);
                TextView tvRenameConfirm = dialogView.findViewById(R.id.tv_rename_confirm);
                // A null title starts the field empty; the cursor is then placed after the last
                // character.
                etRenameInput.setText(creation.title == null ? "" : creation.title);
                etRenameInput.setSelection(etRenameInput.getText().length());
                // Called once before the watcher is attached, so the counter and confirm button
                // match the prefilled text from the start.
                MusicCreationActivity.updateConfirmState(etRenameInput, tvCharCount, tvRenameConfirm);
                etRenameInput.addTextChangedListener(new MusicTextWatcher(activity, etRenameInput, tvCharCount, tvRenameConfirm));
                dialogView.findViewById(R.id.tv_rename_cancel).setOnClickListener(new DialogDismissClickListener2(dialog, 1));
                tvRenameConfirm.setOnClickListener(new ActionClickListener2(activity, etRenameInput, creation, dialog, 2));
                // Assigned before show, so a later rename or share tap finds this dialog through
                // the check above and closes it.
                activity.currentDialog = dialog;
                dialog.setOnDismissListener(new DialogDismissHandler(activity, dialog, 1));
                dialog.setOnShowListener(new SoftInputShowListener(dialog, etRenameInput));
                dialog.show();
                return;
            case 4:
                this.dialog.dismiss();
                this.activity.showDetail(this.creation);
                return;
            case 5:
                MusicCreationActivity musicCreationActivity = this.activity;
                MusicCreation musicCreation = this.creation;
                this.dialog.dismiss();
                File audioFile = musicCreation.getLocalFile();
                // A missing file or a zero-length one counts as not yet downloaded, so nothing is
                // written.
                if (audioFile == null || !audioFile.exists() || audioFile.length() <= 0) {
                    musicCreationActivity.showToast("音频还没下载好");
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String mimeType = "audio/aac";
                    ContentValues values = new ContentValues();
                    // getExtension includes the dot, as the cases below show, so base name plus
                    // extension gives a full file name.
                    values.put("_display_name", MusicCreationActivity.getBaseName(musicCreation) + MusicCreationActivity.getExtension(audioFile));
                    // Maps extension to MIME type: .aac keeps audio/aac, .m4a becomes audio/mp4,
                    // .ogg and .wav get their own types, and anything else, such as .mp3, is
                    // labelled audio/mpeg.
                    switch (MusicCreationActivity.getExtension(audioFile)) {
                        case ".aac":
                            break;
                        case ".m4a":
                            mimeType = "audio/mp4";
                            break;
                        case ".ogg":
                            mimeType = "audio/ogg";
                            break;
                        case ".wav":
                            mimeType = "audio/wav";
                            break;
                        default:
                            mimeType = "audio/mpeg";
                            break;
                    }
                    values.put("mime_type", mimeType);
                    values.put("relative_path", Environment.DIRECTORY_MUSIC + "/SampleApp");
                    // The row is inserted as pending so media readers skip a half-written file;
                    // the flag goes back to 0 only after the copy finishes.
                    values.put("is_pending", 1);
                    Uri outputUri = null;
                    try {
                        outputUri = musicCreationActivity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        if (outputUri == null) {
                            musicCreationActivity.showToast("保存失败");
                            return;
                        }
                        // try-with-resources closes the stream before the pending flag is cleared;
                        // a null stream is turned into an exception so the cleanup below still
                        // runs.
                        try (OutputStream outputStream = musicCreationActivity.getContentResolver().openOutputStream(outputUri)) {
                            if (outputStream == null) {
                                throw new IllegalStateException("无法写入");
                            }
                            MusicCreationActivity.copyFile(audioFile, outputStream);
                        }
                        values.clear();
                        values.put("is_pending", 0);
                        musicCreationActivity.getContentResolver().update(outputUri, values, null, null);
                        musicCreationActivity.showToast("已保存到 音乐/SampleApp");
                    } catch (Exception e2) {
                        androidx.recyclerview.widget.TextHelpers.m(e2, new StringBuilder("save failed: "), "MusicCreationActivity");
                        // A row inserted before the failure is deleted so no empty pending entry
                        // stays behind; errors from that delete are dropped so the user still gets
                        // the failure toast.
                        if (outputUri != null) {
                            try {
                                musicCreationActivity.getContentResolver().delete(outputUri, null, null);
                            } catch (Exception ignored) {
                            }
                        }
                        musicCreationActivity.showToast("保存失败：" + e2.getMessage());
                    }
                } else {
                    // Kept on the activity while the system picker is open, since the picker
                    // answers later under request code 4101.
                    musicCreationActivity.pendingSaveCreation = musicCreation;
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    String mimeType = "audio/aac";
                    switch (MusicCreationActivity.getExtension(audioFile)) {
                        case ".aac":
                            break;
                        case ".m4a":
                            mimeType = "audio/mp4";
                            break;
                        case ".ogg":
                            mimeType = "audio/ogg";
                            break;
                        case ".wav":
                            mimeType = "audio/wav";
                            break;
                        default:
                            mimeType = "audio/mpeg";
                            break;
                    }
                    intent.setType(mimeType);
                    intent.putExtra("android.intent.extra.TITLE", MusicCreationActivity.getBaseName(musicCreation) + MusicCreationActivity.getExtension(audioFile));
                    try {
                        musicCreationActivity.startActivityForResult(intent, 4101);
                    } catch (Exception e3) {
                        // Cleared again when no picker can be started, so no creation is left
                        // marked as waiting to be saved.
                        musicCreationActivity.pendingSaveCreation = null;
                        musicCreationActivity.showToast("无法打开保存页面");
                    }
                }
                return;
            case 6:
                MusicCreationActivity activity2 = this.activity;
                MusicDialog sheet2 = this.dialog;
                MusicCreation creation2 = this.creation;
                sheet2.dismiss();
                if (activity2.currentDialog != null && activity2.currentDialog.isShowing()) {
                    activity2.currentDialog.dismiss();
                }
                MusicDialog dialog2 = new MusicDialog(activity2);
                View dialogView2 = LayoutInflater.from(activity2).inflate(R.layout.dialog_share, null);
                dialog2.setContentView(dialogView2);
                ((TextView) dialogView2.findViewById(R.id.tv_share_title)).setText(TextUtils.isEmpty(creation2.title) ? "我的音乐创作" : creation2.title);
                View btnWechat = dialogView2.findViewById(R.id.btn_wechat_share);
                View btnTimeline = dialogView2.findViewById(R.id.btn_timeline_share);
                View btnSave = dialogView2.findViewById(R.id.btn_save_video);
                boolean wechatInstalled = MusicShareManager.getInstance(activity2).isWeChatInstalled();
                // 0 and 8 are View.VISIBLE and View.GONE, so both chat share buttons are hidden
                // when MusicShareManager reports the share app as not installed.
                btnWechat.setVisibility(wechatInstalled ? 0 : 8);
                btnTimeline.setVisibility(wechatInstalled ? 0 : 8);
                // New instances of this class bound to the share dialog, so their dismiss closes
                // that dialog rather than the original sheet.
                btnWechat.setOnClickListener(new MusicCreationClickListener3(activity2, dialog2, creation2, 8));
                btnTimeline.setOnClickListener(new MusicCreationClickListener3(activity2, dialog2, creation2, 9));
                btnSave.setOnClickListener(new MusicCreationClickListener3(activity2, dialog2, creation2, 10));
                dialogView2.findViewById(R.id.tv_share_cancel).setOnClickListener(new DialogDismissClickListener2(dialog2, 2));
                activity2.currentDialog = dialog2;
                dialog2.setOnDismissListener(new DialogDismissHandler(activity2, dialog2, 2));
                dialog2.setOnShowListener(new BottomSheetShowListener(dialog2, 1));
                if (dialog2.getWindow() != null) {
                    // Sets the dim behind the dialog to 0.35.
                    dialog2.getWindow().setDimAmount(0.35f);
                }
                dialog2.show();
                return;
            case 7:
                this.dialog.dismiss();
                this.activity.regenerate(this.creation);
                return;
            case 8:
                this.dialog.dismiss();
                // The boolean picks the share target: false here, and true for type 9.
                this.activity.share(this.creation, false);
                return;
            case 9:
                this.dialog.dismiss();
                this.activity.share(this.creation, true);
                return;
            default:
                this.dialog.dismiss();
                this.activity.confirmDelete(this.creation);
                return;
        }
    }
}
