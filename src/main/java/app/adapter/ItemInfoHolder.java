/*
 * View holder that looks up its title, detail, status, thumbnail and time views once, when it is
 * constructed.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class ItemInfoHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView detailView;
    public final TextView statusView;
    public final ImageView thumbView;
    public final TextView timeView;
    public final View[] actionViews;

    public ItemInfoHolder(final View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.product_name);
        detailView = (TextView) view.findViewById(R.id.tv_manual_version);
        statusView = (TextView) view.findViewById(R.id.tv_ticket_status);
        // Ids without a named constant are used as raw numbers here and below; a missing view
        // leaves the field null.
        thumbView = (ImageView) view.findViewById(2131362559);
        timeView = (TextView) view.findViewById(R.id.tv_user_nickname);
        final View viewById = view.findViewById(2131362331);
        // When the first action view is missing, actionViews is null rather than an empty array,
        // so callers must check it; otherwise it holds three views, and the last two may be null.
        actionViews = ((viewById == null) ? null : new View[] { viewById, view.findViewById(R.id.avg_text), view.findViewById(R.id.av_logo) });
    }
}
