/*
 * Holds the title and subtitle TextViews of a list row, looked up once by id when the holder is
 * created, so binding can set text without repeated lookups.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class TextPairHolder extends RecyclerView.ViewHolder {

    public final TextView titleText;
    public final TextView subtitleText;

    public TextPairHolder(View view) {
        super(view);
        this.titleText = view.findViewById(R.id.title);
        this.subtitleText = view.findViewById(R.id.subtitle);
    }
}
