/*
 * Caches the text views of one health record card, so the adapter binds them without repeated
 * findViewById calls, and keeps a reference to the owning HealthRecordsAdapter. A field is null if
 * the inflated layout lacks that id.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 健康记录列表项的 ViewHolder，持有卡片中各文本控件的引用。
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final HealthRecordsAdapter adapter;
    public final TextView titleView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView priceView;
    public final TextView actionView;
    public final TextView subtitleView;

    /**
     * v must come from a layout containing these ids for the fields to be usable when the adapter
     * binds.
     */
    public ItemViewHolder(HealthRecordsAdapter adapter, View v) {
        super(v);
        this.adapter = adapter;
        titleView = v.findViewById(R.id.tv_title);
        subtitleView = v.findViewById(R.id.tv_subtitle);
        timeView = v.findViewById(R.id.tvTime);
        statusView = v.findViewById(R.id.tv_status);
        priceView = v.findViewById(R.id.tv_price);
        actionView = v.findViewById(R.id.tv_action);
    }
}
