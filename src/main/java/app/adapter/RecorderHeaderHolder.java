/*
 * Caches the text fields and the selection container of a recorder section header row. Each view
 * is looked up once by id in the constructor, so binding code can set title, subtitle, selection
 * count, status, count and time without searching again.
 */
package app.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class RecorderHeaderHolder extends RecyclerView.ViewHolder {

    // ==================== 视图引用 / Widget References ====================
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout container;
    public final TextView priceView;
    public final TextView statusView;
    public final TextView countView;
    public final TextView timeView;

    // ==================== 构造初始化 / Initialization ====================
    public RecorderHeaderHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.productName);
        subtitleView = itemView.findViewById(R.id.productSubtitle);
        // This field refers to the productPackage layout only, not to the whole row.
        container = itemView.findViewById(R.id.productPackage);
        priceView = itemView.findViewById(R.id.productPrice);
        statusView = itemView.findViewById(R.id.productStatus);
        countView = itemView.findViewById(R.id.orderCount);
        timeView = itemView.findViewById(R.id.orderTime);
    }
}
