/*
 * One long-press listener shared by three screens, where kind decides how owner and payload are
 * cast. Kind 0 deletes a post comment, kind 1 forwards a device-history item, and any other kind
 * offers to save a bitmap. Each constructor call must pair the owner and payload types its kind
 * expects, or the casts fail at the first long press.
 */
package app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.ActivityTask;
import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.util.AppUtils;

import app.callbacks.DialogClickListener;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.SaveImageClickListener;

public final class ActionLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ActionLongClickListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    /**
     * Every branch returns true and consumes the long press, so no click is fired after it.
     */
    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                PostDetailActivity postDetailActivity = ((WordViewHolder) this.owner).adapter.activity;
                if (postDetailActivity != null) {
                    PostComment postComment = (PostComment) this.payload;
                    // Only the comment's author, matched by the activity's user id, gets the
                    // delete confirmation; everyone else sees a toast.
                    if (postDetailActivity.userId.equals(postComment.getAuthorExternalUserId())) {
                        // Task code 10 with the comment runs only when the delete button is
                        // pressed.
                        Dialog dialogueSocketListenerShowConfirmDialog = AppUtils.showConfirmDialog(postDetailActivity, "删除评论", "确定要删除这条评论吗？", "删除", new ActivityTask(postDetailActivity, 10, postComment), "取消", null);
                        if (dialogueSocketListenerShowConfirmDialog != null) {
                            dialogueSocketListenerShowConfirmDialog.setCancelable(true);
                        }
                    } else {
                        Toast.makeText(postDetailActivity, "只能删除自己的评论", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case 1:
                ((DeviceHistoryListener) ((HistoryAdapter) this.owner).headerUri).onSelect((DeviceHistoryItem) this.payload);
                return true;
            default:
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.owner;
                // Skips the dialog when the fragment is detached or has no context, because the
                // dialog builder needs one.
                if (!bleAudioFragment.isAdded() || bleAudioFragment.getContext() == null) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(bleAudioFragment.getContext());
                builder.setTitle("保存图片");
                builder.setMessage("是否将思维导图保存到相册？");
                // Saving the mind-map bitmap runs only from the positive button; the negative
                // button uses DialogClickListener code 3.
                builder.setPositiveButton("保存", new SaveImageClickListener(bleAudioFragment, (Bitmap) this.payload));
                builder.setNegativeButton("取消", new DialogClickListener(3));
                builder.show();
                return true;
        }
    }
}
