/*
 * Caches the owning MatchesActivity and seven child views of one list row, found by id once when
 * the holder is built, so binding code can fill the row without repeated lookups.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MatchViewHolder extends RecyclerView.ViewHolder {
    public final MatchesActivity activity;
    public final TextView actionView;
    public final ImageView icon;
    public final TextView priceView;
    public final TextView statusView;
    public final TextView subtitleView;
    public final TextView timeView;
    public final TextView titleView;

    public MatchViewHolder(MatchesActivity activity, View view) {
        // The row view goes to the superclass before any lookups; each id must exist in the row
        // layout, or its field stays null.
        super(view);
        this.activity = activity;
        this.icon = (ImageView) view.findViewById(R.id.iv_avatar);
        this.titleView = (TextView) view.findViewById(R.id.tv_product_title);
        this.subtitleView = (TextView) view.findViewById(R.id.match_subtitle_view);
        this.timeView = (TextView) view.findViewById(R.id.match_time_view);
        this.statusView = (TextView) view.findViewById(R.id.match_status_view);
        this.priceView = (TextView) view.findViewById(R.id.match_price_view);
        this.actionView = (TextView) view.findViewById(R.id.match_action_view);
    }
}
