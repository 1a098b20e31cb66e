/*
 * View holder for a product row whose fields are filled by ProductListAdapter.onCreateViewHolder.
 * It also carries the shared rule for enabling the minus control.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ProductViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView detailView;
    public TextView priceView;
    public ImageView imageView;
    public CheckBox checkBox;
    public TextView countView;
    public TextView minusButton;
    public TextView plusButton;
    public TextView countLabel;
    public LinearLayout controlBar;
    public ImageView deleteIcon;

    public ProductViewHolder(final View view) {
        super(view);
    }

    /**
     * At quantity 1 or less the minus control is disabled and gets one text color; above 1 it is
     * enabled with another. Both listeners and the list binding call this, so the button always
     * matches the shown quantity.
     */
    public static void updateMinusState(final TextView textView, final int n) {
        if (n <= 1) {
            textView.setTextColor(-3355444);
            textView.setEnabled(false);
            return;
        }
        textView.setTextColor(-13421773);
        textView.setEnabled(true);
    }
}
