/*
 * Chat message row holder that looks up its content, sender, avatar placeholder, avatar, time and
 * typing-dot views once, when it is constructed.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class ItemInfoHolder extends RecyclerView.ViewHolder {
    public final TextView contentText;
    public final TextView senderText;
    public final TextView avatarPlaceholder;
    public final ImageView avatarImage;
    public final TextView timeText;
    public final View[] loadingDots;

    public ItemInfoHolder(final View view) {
        super(view);
        contentText = (TextView) view.findViewById(R.id.product_name);
        senderText = (TextView) view.findViewById(R.id.tv_manual_version);
        avatarPlaceholder = (TextView) view.findViewById(R.id.tv_ticket_status);
        // Ids without a named constant are used as raw numbers here and below; a missing view
        // leaves the field null.
        avatarImage = (ImageView) view.findViewById(R.id.iv_avatar);
        timeText = (TextView) view.findViewById(R.id.tv_user_nickname);
        final View viewById = view.findViewById(R.id.typing_dots);
        // When the first action view is missing, actionViews is null rather than an empty array,
        // so callers must check it; otherwise it holds the three typing dots, and the last two may be null.
        loadingDots = ((viewById == null) ? null : new View[] { viewById, view.findViewById(R.id.avg_text), view.findViewById(R.id.av_logo) });
    }
}
