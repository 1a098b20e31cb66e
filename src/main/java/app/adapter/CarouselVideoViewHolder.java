/*
 * Holds the views of an inflated carousel video item. The poster and play button show while idle,
 * and the player surface and sound toggle show while playing. The carousel adapter switches their
 * visibility and attaches or detaches the player.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.R;

public final class CarouselVideoViewHolder extends RecyclerView.ViewHolder {

    // ==================== 视图引用 / Widget References ====================
    public final ImageView posterView;
    public final ImageView playButton;
    public final ImageView soundButton;
    public final PlayerView playerView;

    // ==================== 构造初始化 / Initialization ====================
    public CarouselVideoViewHolder(View itemView) {
        super(itemView);
        posterView = itemView.findViewById(R.id.mediaPosterView);
        playButton = itemView.findViewById(R.id.mediaPlayButton);
        soundButton = itemView.findViewById(R.id.mediaSoundButton);
        playerView = itemView.findViewById(R.id.playerView);
    }
}
