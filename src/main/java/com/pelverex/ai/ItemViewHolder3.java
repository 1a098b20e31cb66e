/*
 * Row view holder for MultiTypeAdapter. It keeps a reference to its adapter and looks up an image
 * and five text views once at construction, so binding code can set them without repeated
 * findViewById calls.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.m0_2;

public final class ItemViewHolder3 extends m0_2 {
    public final MultiTypeAdapter adapter;
    public final ImageView imageView;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView priceText;
    public final TextView quantityText;
    public final TextView statusText;

    public ItemViewHolder3(MultiTypeAdapter multiTypeAdapter, View view) {
        super(view);
        this.adapter = multiTypeAdapter;
        // The ids are fixed resource constants. If the inflated layout lacks one of them,
        // findViewById returns null and that field stays null.
        imageView = view.findViewById(2131362559);
        titleText = view.findViewById(2131363348);
        subtitleText = view.findViewById(2131363526);
        priceText = view.findViewById(2131363560);
        quantityText = view.findViewById(2131363670);
        statusText = view.findViewById(2131363687);
    }
}
