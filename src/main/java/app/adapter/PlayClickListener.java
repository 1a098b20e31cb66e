/*
 * Forwards a tapped recording to the callback's onFileItemChosen unless the row is read-only. It
 * first shows a short toast when the row is still loading its audio duration.
 */
package app.adapter;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.model.RecorderFileItem;

public final class PlayClickListener implements View.OnClickListener {
    public final RecorderCallback callback;
    public final RecorderFileItem fileItem;
    public final RecorderFileHolder holder;
    public final boolean isLoading;
    public final boolean readonly;

    public PlayClickListener(RecorderFileHolder holder, boolean isLoading, RecorderCallback callback, boolean readonly, RecorderFileItem fileItem, int position) {
        this.holder = holder;
        this.isLoading = isLoading;
        this.callback = callback;
        this.readonly = readonly;
        this.fileItem = fileItem;
    }

    @Override
    public void onClick(View view) {
        // A loading row still forwards the item after the toast, so isLoading only adds the
        // notice. A null callback or a read-only row makes the tap a no-op apart from that toast.
        if (this.isLoading) {
            Toast.makeText(this.holder.itemView.getContext(), "正在获取音频时长...", Toast.LENGTH_SHORT).show();
            if (this.callback != null && !this.readonly) {
                this.callback.onFileItemChosen(this.fileItem);
            }
        } else if (this.callback != null && !this.readonly) {
            this.callback.onFileItemChosen(this.fileItem);
        }
    }
}
