/*
 * Looks up and keeps the child views of one recording row: name, size, progress bar, status texts
 * and the play, rename and delete buttons. All lookups run once in the constructor, so each rebind
 * reuses the same final references.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class RecorderFileHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView dateView;
    public final TextView statusView;

    public final LinearLayout rootLayout;
    public final ProgressBar progressBar;
    public final TextView nameView;
    public final TextView sizeView;
    public final LinearLayout actionsLayout;
    public final TextView durationView;
    public final TextView timeView;
    public final ImageButton playButton;
    public final ImageButton renameButton;
    public final ImageButton deleteButton;

    /**
     * Field names do not always match their ids, so go by the id when changing the layout. A
     * missing id leaves that field null and fails only when binding code uses it.
     */
    public RecorderFileHolder(View itemView) {
        super(itemView);
        this.rootLayout = itemView.findViewById(R.id.layout_parent);
        this.progressBar = itemView.findViewById(R.id.progress_download);
        this.nameView = itemView.findViewById(R.id.tv_file_name);
        this.sizeView = itemView.findViewById(R.id.tv_file_size);
        TextView infoView = itemView.findViewById(R.id.tv_download_status);
        this.iconView = itemView.findViewById(R.id.iv_recorder_icon);
        this.actionsLayout = itemView.findViewById(R.id.layout_actions);
        this.dateView = itemView.findViewById(R.id.tv_progress);
        this.statusView = itemView.findViewById(R.id.tv_audio_size);
        this.durationView = itemView.findViewById(R.id.tv_download_speed);
        this.timeView = itemView.findViewById(R.id.tv_time);
        this.playButton = itemView.findViewById(R.id.btn_play);
        this.renameButton = itemView.findViewById(R.id.btn_rename);
        this.deleteButton = itemView.findViewById(R.id.btn_delete);
    }
}
