/*
 * Project row holder base (not part of RecyclerView): the RecyclerView.ViewHolder the lists' rows
 * extend, used with the K_2 adapters.
 */
package androidx.recyclerview.widget;

import android.view.View;

public abstract class m0_2 extends RecyclerView.ViewHolder {

    public m0_2(View itemView) {
        super(itemView);
    }
}
