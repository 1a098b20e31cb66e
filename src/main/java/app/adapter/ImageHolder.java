/*
 * Holds one image row; iconView stays null until whoever creates the holder assigns it.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class ImageHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;

    public ImageHolder(View itemView) {
        super(itemView);
    }
}
