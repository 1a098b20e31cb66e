/*
 * Project adapter base (not part of RecyclerView): a RecyclerView.Adapter whose subclasses implement
 * c (item count), e (view type), p (create holder), n (bind holder) and t (holder recycled);
 * g refreshes the whole list.
 */
package androidx.recyclerview.widget;

import android.view.ViewGroup;

public abstract class K_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Item count. */
    public abstract int c();

    /** View type at position; 0 unless overridden. */
    public int e(int position) {
        return 0;
    }

    /** Creates the holder for a view type. */
    public abstract RecyclerView.ViewHolder p(ViewGroup parent, int viewType);

    /** Binds the item at position. */
    public abstract void n(RecyclerView.ViewHolder holder, int position);

    /** Called when a holder is recycled. */
    public void t(RecyclerView.ViewHolder holder) {
    }

    /** Refreshes the whole list. */
    public final void g() {
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return c();
    }

    @Override
    public final int getItemViewType(int position) {
        return e(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return p(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        n(holder, position);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        t(holder);
    }
}
