/*
 * Models a shop product together with the buyer's current choice: quantity, selection flag,
 * selected specification values and the chosen SKU code and description. Specification groups hold
 * values whose selected flags are set elsewhere. getMatchingSku finds the SKU whose spec names and
 * value names equal the current selection. getCurrentPrice and getAvailableNum prefer that SKU's
 * price and inventory over the product's own price and num. Carousel media comes from a delimited
 * looppic string split into typed items, and setImageUrl turns relative image names into absolute
 * URLs.
 */
package com.pelverex.ai.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable {
    private String id; // 本地唯一ID
    private String title;
    private String price;
    private String oldPrice;
    private String imageUrl;
    private String imageResource; // 本地图片资源
    private int quantity = 1; // 默认数量为1
    private String selectedSkuCode; // 选中的SKU编码
    private String selectedSpecDesc; // 选中的规格描述

    private String name;
    private String looppic; // 轮播图（逗号或分号分隔）
    private String info;
    private String guige;
    private String salecount;
    private String desc;
    /**
     * Stock used whenever no SKU matches the selection.
     */
    private int num = 999; // 默认总库存
    private String type = "";
    private String yprice;

    // 规格与SKU
    private List<SpecGroup> specs; // 规格组
    private List<SkuModel> skus; // SKU列表
    private boolean isSelected = false; // 是否选中
    private boolean collected = false; // 是否已收藏

    public Product() {
        // Each instance gets a fresh random id, so two products built from the same data differ
        // unless setId is called.
        this.id = java.util.UUID.randomUUID().toString();
        this.isSelected = false;
        this.desc = "";
        this.num = 999;
        this.type = "";
        this.oldPrice = "";
        this.quantity = 1;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final int getAvailableNum() {
        // When no SKU matches, including an incomplete selection or a product without SKUs, the
        // product-level num is returned.
        SkuModel matchingSku = getMatchingSku();
        if (matchingSku != null) {
            return matchingSku.getInventory();
        }
        return num;
    }

    public final String getCurrentPrice() {
        SkuModel matchingSku = getMatchingSku();
        // A null or empty SKU price falls back to the product price, whereas inventory above takes
        // the SKU value unconditionally.
        if (matchingSku != null && matchingSku.getPrice() != null && !matchingSku.getPrice().isEmpty()) {
            return matchingSku.getPrice();
        }
        return price;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        // Null, empty and "0" all clear the image to null.
        if (imageUrl == null || imageUrl.isEmpty() || "0".equals(imageUrl)) {
            this.imageUrl = null;
        } else {
            String base = "http://www.app.example/jy/wxuserimg/116/";
            // Any value starting with http, which covers https, is kept as is; anything else gets
            // the fixed image base prepended with no separator added.
            if (imageUrl.startsWith("http")) {
                this.imageUrl = imageUrl;
            } else {
                this.imageUrl = base + imageUrl;
            }
        }
    }

    public final void setImageResource(String imageResource) {
        this.imageResource = imageResource;
    }

    public final String getPrice() {
        return price;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }

    public final int getQuantity() {
        return quantity;
    }

    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getGuige() {
        return guige;
    }

    public final void setGuige(String guige) {
        this.guige = guige;
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(String info) {
        this.info = info;
    }

    public final void setLooppic(String looppic) {
        this.looppic = looppic;
    }

    public final ArrayList<CarouselMediaItem> getCarouselItems() {
        ArrayList<CarouselMediaItem> items = new ArrayList<>();
        if (looppic == null || looppic.isEmpty())
            return items;
        // Commas become semicolons first, so both separators split alike; one .jpg URL and one
        // .mp4 URL joined by a comma give an IMAGE item followed by a VIDEO item.
        String[] parts = looppic.replace(',', ';').split(";");
        for (String part : parts) {
            String url = part.trim();
            if (url.isEmpty())
                continue;
            // 校验URL，只处理有效的 http/https URL
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                continue;
            }
            String lower = url.toLowerCase();
            CarouselMediaItem item = new CarouselMediaItem();
            item.setUrl(url);
            // The type is chosen by file extension alone, compared case-insensitively, and
            // everything not matching a listed video extension becomes an image.
            if (lower.endsWith(".mp4") || lower.endsWith(".avi") || lower.endsWith(".mov") ||
                    lower.endsWith(".mkv") || lower.endsWith(".webm") || lower.endsWith(".3gp")) {
                item.setType(CarouselMediaItem.Type.VIDEO);
            } else {
                item.setType(CarouselMediaItem.Type.IMAGE);
            }
            items.add(item);
        }
        return items;
    }

    public final String getSalecount() {
        return salecount;
    }

    public final void setSalecount(String salecount) {
        this.salecount = salecount;
    }

    public final int getNum() {
        return num;
    }

    public final void setNum(int num) {
        this.num = num;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setYprice(String yprice) {
        this.yprice = yprice;
    }

    public final List<SpecGroup> getSpecs() {
        return specs;
    }

    public final boolean hasSpecs() {
        return specs != null && !specs.isEmpty();
    }

    public final boolean isSpecSelectionComplete() {
        // With no specs there is nothing to choose, so the selection counts as complete.
        if (specs == null || specs.isEmpty()) {
            return true;
        }
        // Each group needs at least one selected value; a group with several selected values also
        // passes.
        for (SpecGroup group : specs) {
            boolean hasSelected = false;
            for (SpecGroup.SpecValue value : group.getValues()) {
                if (value.isSelected()) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {
                return false;
            }
        }
        return true;
    }

    public final void setSpecs(ArrayList<SpecGroup> specs) {
        this.specs = specs;
    }

    public final void setSkus(ArrayList<SkuModel> skus) {
        this.skus = skus;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final boolean isCollected() {
        return collected;
    }

    public final void setSelected(boolean selected) {
        isSelected = selected;
    }

    public final SkuModel getMatchingSku() {
        // 如果商品不支持SKU，返回null
        if (skus == null || skus.isEmpty()) {
            // With no SKUs there is nothing to match, so callers fall back to the product's own
            // price and num.
            return null;
        }

        // 如果没有规格，返回null
        if (specs == null) {
            return null;
        }

        // 遍历SKU列表，找到完全匹配的SKU
        for (SkuModel sku : skus) {
            // With an empty specs list the group loop checks nothing and the first SKU is
            // returned; otherwise the first SKU in list order that fits every group wins.
            boolean isMatch = true;

            // 检查每个规格是否都匹配
            for (SpecGroup specGroup : specs) {
                String specName = specGroup.getName();
                SpecGroup.SpecValue selectedValue = null;

                // 在同名规格组中找到第一个被选中的值
                for (SpecGroup sg : specs) {
                    // Groups are looked up again by name, so when two groups share a name the
                    // first of them with a selected value supplies the selection for both.
                    if (sg.getName().equals(specName)) {
                        for (SpecGroup.SpecValue value : sg.getValues()) {
                            if (value.isSelected()) {
                                selectedValue = value;
                                break;
                            }
                        }
                        if (selectedValue != null) {
                            break;
                        }
                    }
                }

                // 如果当前规格组没有被选中的值，则不完整
                if (selectedValue == null) {
                    // An unselected group makes every SKU fail, so the method returns null until
                    // the selection is complete.
                    isMatch = false;
                    break;
                }

                // 检查SKU是否包含这个规格值
                boolean foundMatch = false;
                // Spec name and value name must both be equal; a selection of 颜色=红 and 尺码=M
                // matches a SKU listing 颜色:红 and 尺码:M, even if that SKU lists extra specs.
                for (SkuModel.SkuSpec skuSpec : sku.getSpecs()) {
                    if (skuSpec.getName().equals(specGroup.getName()) &&
                            skuSpec.getValueName().equals(selectedValue.getName())) {
                        foundMatch = true;
                        break;
                    }
                }

                if (!foundMatch) {
                    isMatch = false;
                    break;
                }
            }

            // 如果找到完全匹配的SKU，返回它
            if (isMatch) {
                return sku;
            }
        }

        return null;
    }

    public final String getSelectedSkuCode() {
        return selectedSkuCode;
    }

    public final void setSelectedSkuCode(String selectedSkuCode) {
        this.selectedSkuCode = selectedSkuCode;
    }

    public final String getSelectedSpecDesc() {
        return selectedSpecDesc;
    }

    public final void setSelectedSpecDesc(String selectedSpecDesc) {
        this.selectedSpecDesc = selectedSpecDesc;
    }
}
