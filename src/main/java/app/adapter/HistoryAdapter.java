/*
 * Drives a RecyclerView in one of two modes fixed by the constructor. Mode 0 lists
 * DeviceHistoryItem rows, each with an icon picked from the device name and a connection badge
 * looked up in connectionStates by device address. Mode 1 shows a grid of image Uris, with an
 * optional header image in headerUri and a trailing action cell. getItemCount, getItemViewType,
 * onCreateViewHolder and onBindViewHolder all switch on mode, so items must hold DeviceHistoryItem
 * objects in mode 0 and Uri objects in mode 1. In mode 1 the count, the type and the bind share
 * the same position arithmetic, so changing one without the others shifts every index.
 */
package app.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.pelverex.ai.ItemClickListener;
import com.pelverex.ai.R;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.ConnectionState;

public final class HistoryAdapter extends RecyclerView.Adapter {
    /**
     * Read by adapter position in both modes; the type of its elements depends on mode, and the
     * adapter itself never adds to it.
     */
    public final java.util.ArrayList items;
    /**
     * Cast to a Map from device address to ConnectionState in mode 0. It starts as an empty map,
     * so rows bound before any update all show as disconnected.
     */
    public Object connectionStates;
    /**
     * In mode 1 this is the header image Uri, and setting it adds one cell at position 0; in mode
     * 0 the constructor stores the listener here.
     */
    public Object headerUri;
    /**
     * 0 selects the device-history list and 1 the image grid; it cannot change after construction.
     */
    public final int mode;

    /**
     * Builds a mode-1 adapter with no header, so an empty grid still has one cell, the trailing
     * action cell (0 + 0 + 1).
     */
    public HistoryAdapter() {
        super();
        this.mode = 1;
        this.items = new java.util.ArrayList();
    }

    /**
     * Builds a mode-0 adapter that starts with no connection states.
     */
    public HistoryAdapter(DeviceHistoryListener deviceHistoryListener) {
        super();
        this.mode = 0;
        this.items = new java.util.ArrayList();
        this.connectionStates = java.util.Collections.emptyMap();
        this.headerUri = deviceHistoryListener;
    }

    /**
     * Mode 0 has one row per item. Mode 1 adds a header cell when headerUri is set, plus the
     * trailing cell under the rule below. A header with 3 items gives 1 + 3 + 1 = 5, a header with
     * 9 items gives 10 with no trailing cell, and no header with 9 items gives 9 + 0 + 1 = 10.
     */
    @Override
    public final int getItemCount() {
        int i;
        switch (this.mode) {
            case 0:
                return this.items.size();
            default:
                int z = this.headerUri != null ? 1 : 0;
                java.util.ArrayList arrayList = this.items;
                int size = arrayList.size() + z;
                // One extra cell while there is no header or fewer than 9 items
                if (this.headerUri == null || arrayList.size() < 9) {
                    i = 1;
                } else {
                    i = 0;
                }
                return size + i;
        }
    }

    /**
     * Only mode 1 has several view types: 0 for the header at position 0, 1 for image cells and 2
     * for every position after them. Without a header the position is compared with -1, so type 0
     * never occurs. With a header and 3 items, position 0 is type 0, positions 1 to 3 are type 1
     * and position 4 is type 2.
     */
    @Override
    public int getItemViewType(int i) {
        int i2;
        switch (this.mode) {
            case 1:
                Object obj = this.headerUri;
                boolean z = obj != null;
                if (i == (z ? 0 : -1)) {
                    return 0;
                }
                if (i < this.items.size() + (obj != null ? 1 : 0)) {
                    i2 = 1;
                } else {
                    i2 = 2;
                }
                return i2;
            default:
                return super.getItemViewType(i);
        }
    }

    /**
     * In mode 1 the view type is worked out again for the position, and each branch sets the
     * visibility of every view. All three cell kinds share one holder type, and a recycled holder
     * keeps the visibilities from its last use.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        int iconRes;
        switch (this.mode) {
            case 0:
                ItemViewHolder historyHolder = (ItemViewHolder) holder;
                DeviceHistoryItem item = (DeviceHistoryItem) this.items.get(i);
                String deviceName = item.getDeviceName();
                // A blank or missing name falls back to a fixed label, and that label also decides
                // the icon below.
                if (deviceName == null || deviceName.trim().isEmpty()) {
                    deviceName = "未知设备";
                }
                historyHolder.titleView.setText(AppUtils.getDeviceDisplayName(deviceName));
                // Icons are matched against exact model names (ignoring case), fixed labels, or
                // prefixes and substrings of the upper- or lower-cased name. The tests run in this
                // order and the first match wins; a name that matches none gets 0.
                if ("G11-BOX".equalsIgnoreCase(deviceName) || "AI耳机".equals(deviceName)) {
                    iconRes = R.drawable.ic_device_earbud;
                } else if ("AI翻译学习机".equals(deviceName) || "AI翻译耳机".equals(deviceName) || deviceName.toUpperCase().startsWith("TS1_")) {
                    iconRes = R.drawable.ic_device_translator;
                } else if ("ZH-R7".equalsIgnoreCase(deviceName) || "HY-15".equalsIgnoreCase(deviceName) || "AI眼镜".equals(deviceName)) {
                    iconRes = R.drawable.ic_device_glasses;
                } else if ("Z36 Recorder".equalsIgnoreCase(deviceName) || "Z32 Recorder".equalsIgnoreCase(deviceName) || "AI录音机".equals(deviceName)) {
                    iconRes = R.drawable.ic_device_recorder;
                } else if (!deviceName.toUpperCase().contains("Y911") && !"AI体检智诊仪".equals(deviceName)) {
                    if ("AJBLE".equalsIgnoreCase(deviceName) || "AI茶水桶".equals(deviceName)) {
                        iconRes = R.drawable.ic_device_kettle;
                    } else if (deviceName.toUpperCase().startsWith("FSRKB_BT") || "AI血压计".equals(deviceName)) {
                        iconRes = R.drawable.ic_device_bp;
                    } else if ("AI护眼仪".equals(deviceName) || deviceName.toLowerCase().contains("eye") || deviceName.toLowerCase().contains("massager") || deviceName.toLowerCase().contains("ch2418")) {
                        iconRes = R.drawable.ic_device_eye_care;
                    } else {
                        iconRes = 0;
                    }
                } else {
                    iconRes = R.drawable.ic_device_recorder_y911;
                }
                ImageView adapterPosition = historyHolder.iconView;
                // Resource id 0 means no icon, so the view is hidden rather than left showing the
                // image from a recycled row.
                if (iconRes != 0) {
                    adapterPosition.setImageResource(iconRes);
                    adapterPosition.setVisibility(View.VISIBLE);
                } else {
                    adapterPosition.setVisibility(View.GONE);
                }
                // A device missing from the map is treated as DISCONNECTED.
                ConnectionState connectionState = (ConnectionState) ((java.util.Map) this.connectionStates).get(item.getDeviceAddress());
                if (connectionState == null) {
                    connectionState = ConnectionState.DISCONNECTED;
                }
                int ordinal = connectionState.ordinal();
                TextView textView = historyHolder.subtitleView;
                // Ordinal 1 gets the busy bubble and white text, ordinal 2 the normal bubble
                // marked activated, and any other state the normal bubble not activated. Every
                // branch sets the text, background, activated flag and colour, so nothing carries
                // over from a recycled row.
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        textView.setText("未连接");
                        textView.setBackgroundResource(R.drawable.bg_connect_bubble);
                        textView.setActivated(false);
                        textView.setTextColor(-4734248);
                    } else {
                        textView.setText("已连接");
                        textView.setBackgroundResource(R.drawable.bg_connect_bubble);
                        textView.setActivated(true);
                        textView.setTextColor(-4734248);
                    }
                } else {
                    textView.setText("音频未就绪");
                    textView.setBackgroundResource(R.drawable.bg_connect_bubble_busy);
                    textView.setActivated(false);
                    textView.setTextColor(Color.WHITE);
                }
                // The tap and long-press listeners capture the item bound here, so after a rebind
                // they act on the row's new item.
                historyHolder.itemView.setOnClickListener(new com.pelverex.ai.service.ActionClickListener(this, 7, item));
                historyHolder.itemView.setOnLongClickListener(new ActionLongClickListener(this, 1, item));
                break;
            default:
                ImageActionHolder imageActionHolder = (ImageActionHolder) holder;
                int itemViewType = getItemViewType(i);
                // Trailing cell: all three icons are hidden, and only the action bar is shown,
                // wired to ReviewDialogClickListener with code 0.
                if (itemViewType == 2) {
                    imageActionHolder.iconA.setVisibility(View.GONE);
                    imageActionHolder.iconB.setVisibility(View.GONE);
                    imageActionHolder.iconC.setVisibility(View.GONE);
                    View view = imageActionHolder.actionBar;
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new ReviewDialogClickListener(this, 0));
                } else if (itemViewType == 0) {
                    imageActionHolder.iconA.setVisibility(View.VISIBLE);
                    imageActionHolder.iconB.setVisibility(View.VISIBLE);
                    ImageView add = imageActionHolder.iconC;
                    add.setVisibility(View.VISIBLE);
                    imageActionHolder.actionBar.setVisibility(View.GONE);
                    RequestBuilder placeholder = com.bumptech.glide.Glide.with(imageActionHolder.itemView.getContext()).load((Uri) this.headerUri).placeholder(R.drawable.ic_photo_placeholder);
                    com.bumptech.glide.RequestBuilder centerCrop = (RequestBuilder) placeholder.centerCrop();
                    ImageView imageView2 = imageActionHolder.iconA;
                    centerCrop.into(imageView2);
                    Object obj = new ReviewDialogClickListener(this, 1);
                    add.setOnClickListener((android.view.View.OnClickListener) obj);
                } else if (itemViewType == 1) {
                    // With a header, every image cell sits one position after its index in items,
                    // so position 3 reads items.get(2).
                    if (this.headerUri != null) {
                        i--;
                    }
                    final int adapterPosition2 = i;
                    imageActionHolder.iconA.setVisibility(View.VISIBLE);
                    imageActionHolder.iconB.setVisibility(View.GONE);
                    ImageView add2 = imageActionHolder.iconC;
                    add2.setVisibility(View.VISIBLE);
                    imageActionHolder.actionBar.setVisibility(View.GONE);

                    RequestBuilder placeholder2 = com.bumptech.glide.Glide.with(imageActionHolder.itemView.getContext()).load((Uri) this.items.get(adapterPosition2)).placeholder(R.drawable.ic_photo_placeholder);
                    com.bumptech.glide.RequestBuilder centerCrop2 = (RequestBuilder) placeholder2.centerCrop();
                    ImageView imageViewA = imageActionHolder.iconA;
                    centerCrop2.into(imageViewA);
                    // The listener receives the index into items, not the adapter position.
                    Object obj = new ItemClickListener(adapterPosition2, 7, this);
                    add2.setOnClickListener((android.view.View.OnClickListener) obj);
                }
                break;
        }
    }

    /**
     * Mode 0 ignores the view type, and mode 1 uses one layout for all three cell kinds. The
     * holder fields are filled here after each holder is built, from the view returned for the
     * given layout.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        switch (this.mode) {
            case 0:
                View inflated = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_device_history, parent, false);
                ItemViewHolder historyHolder = new ItemViewHolder(inflated);
                historyHolder.titleView = (TextView) inflated.findViewById(R.id.tv_history);
                TextView subtitleView = (TextView) inflated.findViewById(R.id.tv_history);
                historyHolder.subtitleView = (TextView) inflated.findViewById(R.id.tv_connect);
                historyHolder.iconView = (ImageView) inflated.findViewById(R.id.img_history);
                return historyHolder;
            default:
                View view = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_image_action, parent, false);
                ImageActionHolder imageActionHolder = new ImageActionHolder(view);
                imageActionHolder.iconA = (ImageView) view.findViewById(R.id.imgIcon_a);
                imageActionHolder.iconB = (ImageView) view.findViewById(R.id.imgIcon_b);
                imageActionHolder.iconC = (ImageView) view.findViewById(R.id.imgIcon_c);
                imageActionHolder.actionBar = (LinearLayout) view.findViewById(R.id.review_bottom);
                return imageActionHolder;
        }
    }
}
