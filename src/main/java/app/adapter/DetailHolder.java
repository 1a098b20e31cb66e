/*
 * Holds the views of one address search row; the constructor leaves every field null, and
 * SearchResultAdapter's onCreateViewHolder fills them in mode 0.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DetailHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView addressView;
    public TextView timeView;
    public TextView distanceView;
    public TextView firstButton;
    public TextView secondButton;

    public DetailHolder(View itemView) {
        super(itemView);
    }
}
