/*
 * Caches the views of a swipeable vocabulary row, namely the word, subtitle, date and action
 * container, looked up once when the holder is built.
 */
package app.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.view.SwipeActionLayout;

public final class SwipeItemViewHolder extends RecyclerView.ViewHolder {
    public final SwipeActionLayout swipeLayout;
    public final TextView wordText;
    public final TextView subtitleText;
    public final FrameLayout actionContainer;
    public final TextView dateText;

    public SwipeItemViewHolder(View itemView) {
        super(itemView);
        // The inflated root itself must be a SwipeActionLayout; any other root fails this cast
        // when the holder is created.
        this.swipeLayout = (SwipeActionLayout) itemView;
        this.wordText = itemView.findViewById(R.id.tv_word);
        this.subtitleText = itemView.findViewById(R.id.tv_word_subtitle);
        this.actionContainer = itemView.findViewById(R.id.vocabularyActionContainer);
        this.dateText = itemView.findViewById(R.id.dateText);
    }
}
