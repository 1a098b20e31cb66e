/*
 * A node in a province, city and district tree that Gson fills from the code, name and children
 * keys. parent is transient, so it is never read from JSON and stays null unless assigned after
 * loading.
 */
package com.pelverex.ai.model;

import com.google.gson.annotations.SerializedName;

import annotation.AddressManager;

import java.util.List;

/**
 * 地区项模型（省市区层级结构）
 */
@AddressManager
public class RegionItem {
    @SerializedName("code")
    @AddressManager
    public String code;
    
    @SerializedName("name")
    @AddressManager
    public String name;
    
    @SerializedName("children")
    @AddressManager
    public List<RegionItem> children;
    
    // 父级地区（非序列化）
    public transient RegionItem parent;
    
    // 无参构造函数
    public RegionItem() {}
    
    // 带参构造函数
    public RegionItem(String code, String name) {
        this.code = code;
        this.name = name;
    }
    
    // 是否有子地区
    public boolean hasChildren() {
        // Null and empty children both mark a leaf region.
        return children != null && !children.isEmpty();
    }
}
