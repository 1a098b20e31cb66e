/*
 * Feeds a RecyclerView in layouts chosen once by the constructor's mode. Mode 0 shows address
 * records with two action buttons. Other modes show file rows, and mode 1 also shows label
 * headings between them. The untyped fields must be set before the list binds, and each mode casts
 * them to different types, so the hosts, the map and the item list have to match the mode.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AddressActivityHolder;
import com.pelverex.ai.ItemClickListener;
import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivityRef;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.ActionClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class SearchResultAdapter extends RecyclerView.Adapter {
    public final int mode;
    /**
     * In mode 0, recorderHost, clickListener and nameMap are all AddressActivityHolder objects. In
     * other modes, recorderHost and clickListener are RecorderActivityRef objects and nameMap is a
     * Map from absolute file path to display name.
     */
    public Object recorderHost;
    public Object clickListener;
    public Object nameMap;
    /**
     * Holds Address objects in mode 0, and LabelHolder headings mixed with raw file strings in
     * other modes.
     */
    public ArrayList items;

    public SearchResultAdapter(int mode) {
        this.mode = mode;
    }

    /**
     * Both branches count the same way; a null list shows as empty.
     */
    @Override
    public int getItemCount() {
        switch (this.mode) {
            case 0:
                if (this.items != null) {
                    return this.items.size();
                }
                return 0;
            default:
                if (this.items != null) {
                    return this.items.size();
                }
                return 0;
        }
    }

    /**
     * Only mode 1 tells headings apart: a LabelHolder is type 0 and anything else is type 1. Other
     * modes return the default type 0, which onCreateViewHolder maps to the label layout outside
     * mode 0.
     */
    @Override
    public int getItemViewType(int position) {
        switch (this.mode) {
            case 1:
                return this.items.get(position) instanceof LabelHolder ? 0 : 1;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.mode) {
            case 0:
                DetailHolder viewHolder = (DetailHolder) holder;
                Address pair = (Address) this.items.get(position);
                AddressActivityHolder recorderActivity = (AddressActivityHolder) this.recorderHost;
                AddressActivityHolder callback = (AddressActivityHolder) this.nameMap;
                String name = pair.getContactName();
                viewHolder.titleView.setText(name);
                String date = pair.getPhoneNumber();
                viewHolder.timeView.setText(date);
                String address;
                String detail = "";
                address = pair.getAddress() != null ? pair.getAddress() : "";
                detail = pair.getDetailAddress() != null ? pair.getDetailAddress() : "";
                // Join address and detail, dropping the longest suffix of the address that the detail repeats
                if (!detail.isEmpty() && !detail.contains(address)) {
                    // Suffix lengths are tried from longest down, stopping at the first match.
                    // Address "ABCD" with detail "CDEF" overlaps on "CD" and shows "ABCDEF"; with
                    // no overlap the two are simply joined.
                    int maxOverlap = 0;
                    int maxLen = Math.min(address.length(), detail.length());
                    for (int len = maxLen; len >= 1; len--) {
                        String suffix = address.substring(address.length() - len);
                        if (detail.startsWith(suffix)) {
                            maxOverlap = len;
                            break;
                        }
                    }
                    if (maxOverlap > 0) {
                        address = address + detail.substring(maxOverlap);
                    } else {
                        address += detail;
                    }
                } else if (!detail.isEmpty()) {
                    // This branch runs when the detail contains the address, which includes an
                    // empty address, so the detail alone is shown. An empty detail leaves the
                    // address unchanged.
                    address = detail;
                }
                viewHolder.addressView.setText(address);
                viewHolder.distanceView.setVisibility(View.GONE);
                // Each listener gets the row position, its own code and a different host:
                // clickListener for the row, recorderHost for the first button and nameMap for the
                // second.
                viewHolder.itemView.setOnClickListener(new ItemClickListener(position, 3, (AddressActivityHolder) clickListener));
                ItemClickListener recorderListener = new ItemClickListener(position, 4, recorderActivity);
                viewHolder.firstButton.setOnClickListener(recorderListener);
                ItemClickListener callbackListener = new ItemClickListener(position, 5, callback);
                viewHolder.secondButton.setOnClickListener(callbackListener);
                break;
            default:
                String itemPath;
                if (holder instanceof TitleViewHolder) {
                    itemPath = ((LabelHolder) this.items.get(position)).text;
                    TitleViewHolder titleHolder = (TitleViewHolder) holder;
                    titleHolder.titleView.setText(itemPath);
                } else if (holder instanceof SimpleViewHolder) {
                    File originalFile = null;
                    String raw = (String) this.items.get(position);
                    SimpleViewHolder simpleHolder = (SimpleViewHolder) holder;
                    RecorderActivityRef pageRef = (RecorderActivityRef) this.clickListener;
                    RecorderActivityRef hostRef = (RecorderActivityRef) this.recorderHost;
                    Map fileNameMap = (Map) this.nameMap;
                    // Items have the form "name (info)|||path"
                    int sep = raw.indexOf("|||");
                    String displayAndMeta;
                    if (sep > 0) {
                        displayAndMeta = raw.substring(0, sep);
                        originalFile = new File(raw.substring(sep + 3));
                    } else {
                        displayAndMeta = raw;
                    }
                    String displayName = displayAndMeta.trim();
                    // 40 and 41 are the character codes of '(' and ')', so the subtitle is the
                    // text in the last parenthesised group: "rec (3KB)" gives subtitle "3KB" and
                    // name "rec".
                    int openIdx = displayAndMeta.lastIndexOf(40);
                    int closeIdx = displayAndMeta.lastIndexOf(41);
                    String subtitle = "";
                    if (openIdx >= 0 && closeIdx > openIdx) {
                        subtitle = displayAndMeta.substring(openIdx + 1, closeIdx).trim();
                        displayName = displayAndMeta.substring(0, openIdx).trim();
                    }
                    // The first 14 digits of the name form the lookup key, so "a12345678901234b"
                    // gives "12345678901234". Fewer than 14 digits give no key.
                    String digits = displayName.replaceAll("\\D", "");
                    String datePart = digits.length() >= 14 ? digits.substring(0, 14) : "";
                    String customName = null;
                    if (hostRef != null && !datePart.isEmpty()) {
                        customName = hostRef.activity.customNames.get(datePart);
                    }
                    // Name priority: the host activity's customNames entry for the key, then
                    // nameMap's entry for the file's absolute path, then the key itself, then the
                    // parsed name.
                    if (customName != null && !customName.isEmpty()) {
                        displayName = customName;
                    } else {
                        String renamedFile = null;
                        if (originalFile != null) {
                            renamedFile = (String) fileNameMap.get(originalFile.getAbsolutePath());
                        }
                        if (renamedFile != null && !renamedFile.isEmpty()) {
                            displayName = renamedFile;
                        } else if (!datePart.isEmpty()) {
                            displayName = datePart;
                        }
                    }
                    simpleHolder.titleView.setText(displayName);
                    simpleHolder.subtitleView.setText(subtitle);
                    simpleHolder.itemView.setOnClickListener(new ActionClickListener(pageRef, originalFile, position));
                }
                break;
        }
    }

    /**
     * Mode 0 always inflates the address search layout. Other modes inflate the label layout for
     * type 0 and the file row layout otherwise, and each holder's views are looked up here once.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (this.mode) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_search, parent, false);
                DetailHolder detailHolder = new DetailHolder(view);
                detailHolder.titleView = view.findViewById(R.id.address_name);
                detailHolder.timeView = view.findViewById(R.id.address_time);
                detailHolder.addressView = view.findViewById(R.id.address_details);
                detailHolder.distanceView = view.findViewById(R.id.address_distance);
                detailHolder.firstButton = view.findViewById(R.id.address_btn1);
                detailHolder.secondButton = view.findViewById(R.id.btn_delete);
                viewHolder = detailHolder;
                break;
            default:
                if (viewType == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
                    TitleViewHolder titleHolder = new TitleViewHolder(view);
                    titleHolder.titleView = view.findViewById(R.id.tv);
                    viewHolder = titleHolder;
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
                    SimpleViewHolder simpleHolder = new SimpleViewHolder(view);
                    simpleHolder.titleView = view.findViewById(R.id.address_title);
                    simpleHolder.subtitleView = view.findViewById(R.id.address_subtitle);
                    viewHolder = simpleHolder;
                }
                break;
        }
        return viewHolder;
    }
}
