/*
 * Holds the views of one list row for MultiTypeAdapter, looked up once when the holder is built so
 * binding does not search the row again. Each field is found by its resource id in the row layout.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public final MultiTypeAdapter adapter;
    /**
     * Starts false for every new holder, and nothing in this class changes it.
     */
    public boolean deleted = false;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView infoText;
    public final TextView stateText;
    public final TextView statusText;
    /**
     * Kept as a plain View rather than a TextView, since only its click area or visibility is
     * needed.
     */
    public final View deleteArea;

    public ItemViewHolder2(MultiTypeAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        titleText = (TextView) itemView.findViewById(2131363593);
        subtitleText = (TextView) itemView.findViewById(2131363594);
        timeText = (TextView) itemView.findViewById(2131363592);
        infoText = (TextView) itemView.findViewById(2131363590);
        stateText = (TextView) itemView.findViewById(2131363589);
        statusText = (TextView) itemView.findViewById(2131363329);
        deleteArea = itemView.findViewById(2131362693);
    }
}
