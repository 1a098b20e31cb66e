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
     * Starts false for every new holder, and nothing in this class changes it; the row click
     * toggles it together with actionView's visibility.
     */
    public boolean selected = false;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView noteView;
    public final View actionView;
    /**
     * Kept as a plain View rather than a TextView, since only its click area or visibility is
     * needed.
     */
    public final View valueView;

    public ItemViewHolder2(MultiTypeAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        titleView = (TextView) itemView.findViewById(R.id.tv_record_time);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_record_type);
        timeView = (TextView) itemView.findViewById(R.id.tv_record_summary);
        statusView = (TextView) itemView.findViewById(R.id.tv_record_remark);
        noteView = (TextView) itemView.findViewById(R.id.tv_record_ai_badge);
        actionView = itemView.findViewById(R.id.record_detail_container);
        valueView = itemView.findViewById(R.id.iv_record_delete);
    }
}
