/*
 * Drives a RecyclerView in one of two modes fixed by the constructor: a list of RegionItem names
 * with the current pick highlighted, or product cards showing image, price and sales. The mode
 * decides which row layout is built, which bind path runs and how the count is read. Because items
 * and listener are untyped and cast per mode, the list contents must match the mode. In region
 * mode the highlighted row is looked up on the RegionPickerDialog held as listener, and
 * selectionType chooses which of its selections applies.
 */
package com.pelverex.ai.view;

import com.pelverex.ai.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.pelverex.ai.InstructionItemClickListener;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.ProductCard;
import com.pelverex.ai.model.RegionItem;
import com.pelverex.ai.service.ActionClickListener;

import app.adapter.ItemHolder;
import app.adapter.ProductImageListener;

import java.util.ArrayList;
import java.util.List;

public final class RegionProductAdapter extends RecyclerView.Adapter {
  // 0: region list, 1: product cards
  public final int mode;
  public List items;
  /**
   * In region mode, 0 to 3 pick the province, city, district or street selection to compare
   * against; in product mode the value is only handed to ProductImageListener.
   */
  public int selectionType;
  /**
   * Cast to RegionPickerDialog in region mode and to InstructionItemClickListener in product mode.
   */
  public Object listener;

  /**
   * Keeps a reference to the caller's list rather than copying it.
   */
  public RegionProductAdapter(int selectionType, ArrayList items) {
    this.mode = 1;
    this.items = items;
    this.selectionType = selectionType;
  }

  /**
   * Starts with an empty list and selectionType 0, so the province selection is compared until
   * selectionType changes.
   */
  public RegionProductAdapter(RegionPickerDialog listener) {
    this.mode = 0;
    this.listener = listener;
    this.items = new ArrayList<>();
    this.selectionType = 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (mode) {
      case 0: {
        View view = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_region, parent, false);
        TextViewHolder itemHolder = new TextViewHolder(view);
        itemHolder.textView = (TextView) view.findViewById(R.id.tv_region_name);
        return itemHolder;
      }
      default: {
        View view = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_region_product, parent, false);
        return new ItemHolder(view);
      }
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    switch (mode) {
      case 0:
        bindRegion(holder, i);
        return;
      default:
        bindProduct(holder, i);
        return;
    }
  }

  private void bindRegion(RecyclerView.ViewHolder holder, int i) {
    TextViewHolder itemHolder = (TextViewHolder) holder;
    RegionItem item = (RegionItem) items.get(i);
    itemHolder.textView.setText(item.name);
    RegionPickerDialog dialog = (RegionPickerDialog) this.listener;

    // Highlight selected
    boolean isSelected = false;
    // Reference comparison: only the very object stored in the dialog matches, never an equal
    // copy, and a selectionType outside 0 to 3 highlights nothing.
    if (selectionType == 0) isSelected = (dialog.selectedProvince == item);
    else if (selectionType == 1) isSelected = (dialog.selectedCity == item);
    else if (selectionType == 2) isSelected = (dialog.selectedDistrict == item);
    else if (selectionType == 3) isSelected = (dialog.selectedStreet == item);

    // Colour and bold are set in both states because holders are recycled and would otherwise keep
    // the previous row's highlight.
    itemHolder.textView.setTextColor(isSelected ? 0xFF2196F3 : 0xFF333333);
    itemHolder.textView.getPaint().setFakeBoldText(isSelected);

    itemHolder.textView.setOnClickListener(new ActionClickListener(this, 2, item));
  }

    private void bindProduct(RecyclerView.ViewHolder holder, int i) {
      ItemHolder i2=(ItemHolder)holder;
        ArrayList s=(ArrayList)this.items;
        ProductCard item=(ProductCard)s.get(i);
        InstructionItemClickListener listener=(InstructionItemClickListener)this.listener;
                Product p=item.getProduct();
        String title=p.getName();
        i2.titleView.setText(title);
                ImageView img=i2.iconView;
        ViewGroup.LayoutParams params=img.getLayoutParams();

        // Image height follows the card's stored height, and the layout params are reassigned only
        // when the value actually differs.
        int cardHeight=item.getImageHeightPx();
        if (params.height!=cardHeight) {
            params.height=cardHeight;
            img.setLayoutParams(params);
        }

        String url=p.getImageUrl();

        if (url!=null&&!url.isEmpty()) {

          // dontTransform stops Glide from resizing or cropping; ProductImageListener gets the
          // holder, card, selectionType and this adapter.
          RequestManager rm=Glide.with(i2.itemView.getContext());

             ((RequestBuilder) rm.load(url).dontTransform())
                 .listener(new ProductImageListener(i2,item,selectionType,this)).into(img);

        }else {
             // Clearing any pending load on the recycled view stops an earlier row's image from
             // arriving later; the drawable is then emptied.
             RequestManager rmm=Glide.with(i2.itemView.getContext());
             rmm.clear(img);
        img.setImageDrawable(null);
        }
        String price=p.getPrice();
        TextView priceTv=i2.sizeView;
        // A missing or empty price shows "¥0.00"; otherwise the text is prefixed unchanged, so
        // "12.5" shows as "¥12.5".
        if (price!=null&&!price.isEmpty()) {
            priceTv.setText("¥".concat(price));
        }else {
            priceTv.setText("¥0.00");
        }

        i2.strikeView.setVisibility(View.GONE);

        String sales=p.getSalecount();
        TextView salesTv=i2.dateView;
        // For example, sales "30" shows "已售30件"; visibility is set in both branches because views
        // are recycled.
        if (sales!=null&&!sales.isEmpty()) {
          salesTv.setText("已售"+sales+"件");
          salesTv.setVisibility(View.VISIBLE);
        }else {
          salesTv.setVisibility(View.GONE);
        }
                      i2.itemView.setOnClickListener(new ActionClickListener(listener, 17, p));
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case 0:
                return this.items.size();
            default: {
                                            ArrayList a=(ArrayList)this.items;
        // Only product mode guards against a null list; region mode assumes items is non-null.
        if (a==null)return 0;
        return a.size();
            }
        }
    }
}
