/*
 * Holds the views of one order card. The constructor only keeps the root;
 * OrderListAdapter.onCreateViewHolder fills every field with findViewById, so a field is null when
 * the layout lacks that id, which the adapter checks for the footer and action views.
 */
package app.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class OrderViewHolder extends RecyclerView.ViewHolder {
    public TextView orderNo;
    public TextView statusText;
    public TextView shopName;
    public TextView totalText;
    public LinearLayout itemContainer;
    public LinearLayout actionContainer;
    public TextView remindButton;
    public TextView refundButton;
    public TextView cancelButton;
    public TextView detailButton;
    public TextView contactButton;
    public LinearLayout footerContainer;
    public TextView extraButton;
    public View primaryAction;
    public View secondaryAction;

    public OrderViewHolder(View itemView) {
        super(itemView);
    }
}
