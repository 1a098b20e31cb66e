/*
 * Holds one text view of a PostDetailAdapter row together with that adapter.
 */
package app.adapter;

import android.view.Gravity;
import com.pelverex.ai.R;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CenteredWordViewHolder extends RecyclerView.ViewHolder {
    public final PostDetailAdapter adapter;
    public final TextView centeredText;

    public CenteredWordViewHolder(PostDetailAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
        centeredText = (TextView) itemView.findViewById(R.id.tv_centered_text);
        // Gravity is set in code, overriding whatever the layout declares.
        centeredText.setGravity(Gravity.CENTER);
    }
}
