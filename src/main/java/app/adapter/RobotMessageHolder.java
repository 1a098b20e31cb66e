/*
 * Row holder for a bot chat line; the constructor only passes the row view on, so whoever creates
 * it must fill its six views.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class RobotMessageHolder extends RecyclerView.ViewHolder {
    public TextView content;
    public TextView time;
    public TextView sender;
    public ImageView avatar;
    public ImageView statusIcon;
    public ImageView menuIcon;

    public RobotMessageHolder(View view) {
        super(view);
    }
}
