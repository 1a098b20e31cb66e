/*
 * Shows a four-level region picker (province, city, district, street) and hands the chosen names
 * to an address form. When the view is built, onCreateView calls initViews first, to bind the
 * list, the tabs and the adapter. It then calls initData, which loads the region tree once from
 * the region.json asset into a static cache and either preselects down to the street level or
 * starts at the province level. switchToLevel and updateTabs keep the adapter, currentList and the
 * selected* fields in step as the user moves between levels. completeSelection writes the result
 * into the listener's activity and then closes the dialog.
 */
package com.pelverex.ai.view;

import com.pelverex.ai.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.AddAddressActivity;
import com.pelverex.ai.AddAddressHolder;
import com.pelverex.ai.model.RegionItem;
import com.pelverex.ai.service.App;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The public fields preProvince, preCity, preDistrict and listener are only read in initData and
 * completeSelection. They must therefore be set before show2 for preselection and the result
 * callback to work.
 */
public class RegionPickerDialog extends BottomSheetDialogFragment {

    /**
     * Region tree cache shared by every instance, as a raw List of RegionItem. initData never
     * stores an empty list here, so null means either never loaded or the last load failed.
     */
    public static List sRootRegions;

    /**
     * These values are the same indexes passed to IndexClickListener and stored in adapter.selectionType.
     * switchToLevel compares the raw numbers 0 to 3 against them directly.
     */
    private static final int LEVEL_PROVINCE = 0;
    private static final int LEVEL_CITY = 1;
    private static final int LEVEL_DISTRICT = 2;
    private static final int LEVEL_STREET = 3;

    public RecyclerView regionList;
    public RegionProductAdapter adapter;
    public TextView tabProvince;
    public TextView tabCity;
    public TextView tabDistrict;
    public TextView tabStreet;

    /**
     * The list the adapter is showing at present: the root regions or the children of the last
     * selected parent. switchToLevel replaces null with an empty list.
     */
    public List currentList;
    /**
     * Preselection runs only when all three of these are non-empty. Their names are matched
     * loosely through findRegion.
     */
    public String preProvince;
    public String preCity;
    public String preDistrict;
    /**
     * completeSelection reads only listener.activity and listener.type. type changes nothing but
     * the log message.
     */
    public AddAddressHolder listener;

    /**
     * switchToLevel(n) clears every selection at level n and below. For example, switchToLevel(1)
     * keeps only selectedProvince, and selectedStreet is cleared on every call.
     */
    public RegionItem selectedProvince;
    public RegionItem selectedCity;
    public RegionItem selectedDistrict;
    public RegionItem selectedStreet;

    /**
     * Gets the dialog from the superclass and casts it to BottomSheetDialog, so a different dialog type fails
     * here with a ClassCastException. That exception, like any other from the call, is logged and
     * rethrown. The show listener is attached before the dialog is returned.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onCreateDialog 开始");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] savedInstanceState=" + (savedInstanceState != null ? "非空" : "null"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] Activity=" + (getActivity() != null ? getActivity().getClass().getSimpleName() : "null"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] FragmentManager=" + (getFragmentManager() != null ? "非空" : "null"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] preProvince=" + preProvince + ", preCity=" + preCity + ", preDistrict=" + preDistrict);

        Dialog dialog;
        try {
            dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] super.onCreateDialog 成功, dialog=" + dialog);
        } catch (Exception e) {
            com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] super.onCreateDialog 抛出异常", e);
            throw e;
        }

        dialog.setOnShowListener(new DialogShowListener(dialog, 0));

        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onCreateDialog 结束, 返回 dialog");
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onCreateView 开始");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] inflater=" + (inflater != null ? "非空" : "NULL!"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] container=" + (container != null ? "非空" : "null"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] getContext()=" + (getContext() != null ? "非空" : "NULL!"));

        View view;
        try {
            // Passing false for attachToRoot leaves attaching the returned view to the fragment
            // machinery instead of adding it to container here.
            view = inflater.inflate(R.layout.dialog_region_picker, container, false);
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 布局 inflate 成功, view=" + (view != null ? "非空" : "NULL!"));
        } catch (Exception e) {
            com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] 布局 inflate 抛出异常", e);
            throw e;
        }

        // initViews must finish before initData, because initData ends in switchToLevel or
        // updateTabs, and both use the adapter and tab views created there. Each step is logged
        // and rethrown, so a failure still aborts view creation.
        try {
            initViews(view);
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] initViews 完成");
        } catch (Exception e) {
            com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] initViews 抛出异常", e);
            throw e;
        }

        try {
            initData();
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] initData 完成");
        } catch (Exception e) {
            com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] initData 抛出异常", e);
            throw e;
        }

        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onCreateView 结束, 返回 view");
        return view;
    }

    /**
     * Looks up the region list and the four tabs in the inflated layout and wires them to this
     * dialog. If the list view is missing, it returns before creating the adapter or attaching any
     * tab listener.
     */
    public final void initViews(View view) {
        View v = view.findViewById(R.id.rv_region_list);
        regionList = (RecyclerView) v;
        if (regionList == null) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] ERROR: rv_region_list findViewById 返回 null!");
            return;
        }

        Context ctx = getContext();
        if (ctx == null) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] ERROR: getContext() 返回 null!");
            App.getInstance();
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        regionList.setLayoutManager(layoutManager);

        View pv = view.findViewById(R.id.tab_province);
        tabProvince = (TextView) pv;

        View cv = view.findViewById(R.id.tab_city);
        tabCity = (TextView) cv;

        View dv = view.findViewById(R.id.tab_district);
        tabDistrict = (TextView) dv;

        View sv = view.findViewById(R.id.tab_street);
        tabStreet = (TextView) sv;

        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] tab views: province=" + (tabProvince != null)
            + ", city=" + (tabCity != null)
            + ", district=" + (tabDistrict != null)
            + ", street=" + (tabStreet != null));

        // Each tab gets an IndexClickListener carrying its level index, 0 for province through 3
        // for street. A tab missing from the layout is skipped here.
        if (tabProvince != null) {
            tabProvince.setOnClickListener(new IndexClickListener(this, 0));
        }

        if (tabCity != null) {
            tabCity.setOnClickListener(new IndexClickListener(this, 1));
        }

        if (tabDistrict != null) {
            tabDistrict.setOnClickListener(new IndexClickListener(this, 2));
        }

        if (tabStreet != null) {
            tabStreet.setOnClickListener(new IndexClickListener(this, 3));
        }

        // The adapter is given this dialog, so the adapter can reach the selected* fields and
        // switchToLevel of this instance.
        adapter = new RegionProductAdapter(this);
        regionList.setAdapter(adapter);
    }

    /**
     * Fills the cache if needed, then picks the first list to show. Every path ends by setting
     * adapter.items and adapter.selectionType and calling updateTabs.
     */
    public final void initData() {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] initData 开始");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] sRootRegions 缓存状态: "
            + (sRootRegions != null ? "已缓存(size=" + sRootRegions.size() + ")" : "未缓存,需加载"));

        // An empty cached list is treated like no cache, so it is dropped and the load is tried
        // again.
        if (sRootRegions != null && sRootRegions.isEmpty()) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 检测到空缓存，清空后重新加载!");
            sRootRegions = null;
        }

        if (sRootRegions == null) {
            long start = System.currentTimeMillis();
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] loadRegionData 开始");

            List loaded;
            try {
                // Uses the application-wide App instance, not the fragment's context, so the asset
                // can be read even if getContext() is null.
                Context ctx = App.getInstance();
                com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] App.getInstance()=" + (ctx != null ? "非空" : "NULL!"));
                if (ctx == null) {
                    com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] ERROR: App.getInstance() 返回 null, 无法加载 region.json");
                    loaded = new ArrayList();
                } else {
                    AssetManager am = ctx.getAssets();
                    com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] AssetManager=" + (am != null ? "非空" : "NULL!"));
                    if (am == null) {
                        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] ERROR: getAssets() 返回 null");
                        loaded = new ArrayList();
                    } else {
                        // The asset listing only feeds the log. region.json is opened whether or
                        // not it was listed, and a missing file raises an exception that the catch
                        // below turns into an empty list.
                        String[] assetFiles = am.list("");
                        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] assets 根目录文件列表: "
                            + (assetFiles != null ? Arrays.toString(assetFiles) : "null"));

                        boolean regionJsonExists = false;
                        if (assetFiles != null) {
                            for (String f : assetFiles) {
                                if ("region.json".equals(f)) { regionJsonExists = true; break; }
                            }
                        }
                        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] region.json 存在: " + regionJsonExists);

                        InputStream is = am.open("region.json");
                        try {
                            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] region.json 打开成功, available=" + is.available() + " bytes");

                            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                            Type listType = new TypeToken<List<RegionItem>>() {}.getType();
                            // Gson builds the whole nested RegionItem tree in one pass. If the
                            // stream holds no JSON, or the JSON null, Gson returns null, which is
                            // replaced by an empty list below.
                            loaded = (List) new Gson().fromJson(reader, listType);
                            reader.close();
                        } finally {
                            is.close();
                        }

                        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] JSON 解析完成, 省份数量: " + (loaded != null ? loaded.size() : 0));
                        if (loaded != null && !loaded.isEmpty()) {
                            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 第一个省份: " + ((RegionItem) loaded.get(0)).name
                                + ", 子级数量: " + (((RegionItem) loaded.get(0)).children != null ? ((RegionItem) loaded.get(0)).children.size() : 0));
                        }

                        if (loaded == null) {
                            loaded = new ArrayList();
                        }
                    }
                }
            } catch (Exception e) {
                com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] loadRegionData 异常", e);
                loaded = new ArrayList();
            }

            long cost = System.currentTimeMillis() - start;
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] loadRegionData 耗时: " + cost + "ms");

            // Only a non-empty result is cached. On failure sRootRegions stays null, so the next
            // instance retries the load instead of reusing a broken tree.
            if (loaded.isEmpty()) {
                com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] ERROR: loadRegionData 返回 空列表(size=0)! 不缓存，下次重试");
                Log.e("RegionPicker", "FATAL: 地区数据加载失败! loaded=" + "empty");
                sRootRegions = null;
            } else {
                sRootRegions = loaded;
                com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] loadRegionData 返回 " + sRootRegions.size() + " 个省/直辖市数据");
            }

            // On failure the user gets a short toast, when a context is available, and an empty
            // province list. Preselection is skipped by returning early.
            if (loaded.isEmpty()) {
                Context ctxForToast = this.getContext();
                if (ctxForToast != null) {
                    Toast.makeText(ctxForToast, "地区数据加载失败，请重试", Toast.LENGTH_SHORT).show();
                }
                currentList = new ArrayList();
                adapter.items = currentList;
                adapter.selectionType = LEVEL_PROVINCE;
                adapter.notifyDataSetChanged();
                updateTabs(LEVEL_PROVINCE);
                return;
            }
        }

        // Walks the cached tree from province to city to district. If any lookup fails, or a found
        // node has no children, control drops through to a fresh start at the province level. For
        // example, preProvince "广东省" can still match an entry named "广东" through findRegion's
        // second pass.
        if (preProvince != null && !preProvince.isEmpty()
            && preCity != null && !preCity.isEmpty()
            && preDistrict != null && !preDistrict.isEmpty()) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 检测到预选数据: prov=" + preProvince + ", city=" + preCity + ", dist=" + preDistrict);

            selectedProvince = findRegion(preProvince, sRootRegions);
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 查找省份 " + preProvince + ": "
                + (selectedProvince != null ? "找到 -> " + selectedProvince.name : "未找到!"));

            if (selectedProvince != null && selectedProvince.hasChildren()) {
                selectedCity = findRegion(preCity, selectedProvince.children);
                com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 查找城市 " + preCity + ": "
                    + (selectedCity != null ? "找到 -> " + selectedCity.name : "未找到!"));

                if (selectedCity != null && selectedCity.hasChildren()) {
                    selectedDistrict = findRegion(preDistrict, selectedCity.children);
                    com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 查找区县 " + preDistrict + ": "
                        + (selectedDistrict != null ? "找到 -> " + selectedDistrict.name : "未找到!"));

                    if (selectedDistrict != null) {
                        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 预选成功，切换到街道选择(level=3), 子级数量: "
                            + (selectedDistrict.children != null ? selectedDistrict.children.size() : 0));
                        // The dialog jumps straight to the street list with province, city and
                        // district kept. If the district has no children, the street list shown is
                        // empty.
                        switchToLevel(LEVEL_STREET);
                        return;
                    }
                }
            }
        }

        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] 正常从头选择, 切换到 level=0");
        switchToLevel(LEVEL_PROVINCE);
    }

    /**
     * Makes three passes over list and returns the first match of the earliest pass that finds
     * one. Pass one is exact equality. Pass two strips one trailing 省, 市, 县 or 区 from both sides,
     * so "朝阳区" matches "朝阳". Pass three accepts containment in either direction. A null list or
     * name gives null, and so does no match.
     */
    public static RegionItem findRegion(String name, List list) {
        if (list == null || name == null) return null;

        for (Object item : list) {
            RegionItem ri = (RegionItem) item;
            if (name.equals(ri.name)) {
                return ri;
            }
        }

        // The $ anchor removes only the last character, and only when it is one of the four
        // listed. So "XX市区" becomes "XX市", not "XX".
        String cleanName = name.replaceAll("[省市县区]$", "");
        for (Object item : list) {
            RegionItem ri = (RegionItem) item;
            if (cleanName.equals(ri.name.replaceAll("[省市县区]$", ""))) {
                return ri;
            }
        }

        // The loosest pass returns the first item in list order whose name contains name, or is
        // contained in it. With a short name, an earlier unrelated entry can win over a later
        // better one.
        for (Object item : list) {
            RegionItem ri = (RegionItem) item;
            if (ri.name.contains(name) || name.contains(ri.name)) {
                return ri;
            }
        }

        return null;
    }

    /**
     * Shows the list for level and resets the selections that level makes stale. The adapter
     * always receives a non-null list.
     */
    public final void switchToLevel(int level) {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] switchToLevel(" + level + ") 调用");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   当前选中: prov=" + (selectedProvince != null ? selectedProvince.name : "null")
            + ", city=" + (selectedCity != null ? selectedCity.name : "null")
            + ", dist=" + (selectedDistrict != null ? selectedDistrict.name : "null")
            + ", street=" + (selectedStreet != null ? selectedStreet.name : "null"));

        // Example: level 2 keeps province and city and clears district; level 0 clears all three.
        // selectedStreet is reset below for every level.
        if (level < 1) {
            selectedProvince = null;
        }
        if (level < 2) {
            selectedCity = null;
        }
        if (level < 3) {
            selectedDistrict = null;
        }

        selectedStreet = null;

        // A level whose parent selection is null falls back to the root list, and so does any
        // value outside 0 to 3.
        if (level == 0) {
            currentList = sRootRegions;
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   显示省份列表: " + (currentList != null ? currentList.size() + "项" : "null"));
        } else if (level == 1 && selectedProvince != null) {
            currentList = selectedProvince.children;
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   显示城市列表: " + (currentList != null ? currentList.size() + "项" : "null"));
        } else if (level == 2 && selectedCity != null) {
            currentList = selectedCity.children;
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   显示区县列表: " + (currentList != null ? currentList.size() + "项" : "null"));
        } else if (level == 3 && selectedDistrict != null) {
            currentList = selectedDistrict.children;
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   显示街道列表: " + (currentList != null ? currentList.size() + "项" : "null"));
        } else {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   无法确定列表，回退到省份列表");
            currentList = sRootRegions;
        }

        // A region node without children, or a null cache, becomes an empty list, so the adapter
        // never receives null.
        if (currentList == null) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   currentList 为 null，初始化为空列表");
            currentList = new ArrayList();
        }

        List items = currentList;
        if (items == null) {
            items = new ArrayList();
        }
        adapter.items = items;
        adapter.selectionType = level;
        adapter.notifyDataSetChanged();
        updateTabs(level);
    }

    /**
     * Delivers the picked names to listener.activity only when the listener, province, city and
     * district are all present. The street is optional and becomes an empty string. The four names
     * are joined with single spaces for regionText, so a missing street leaves a trailing space, as
     * in "P C D ".
     */
    public final void completeSelection() {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] completeSelection 调用");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   选中结果: prov=" + (selectedProvince != null ? selectedProvince.name : "null")
            + ", city=" + (selectedCity != null ? selectedCity.name : "null")
            + ", dist=" + (selectedDistrict != null ? selectedDistrict.name : "null")
            + ", street=" + (selectedStreet != null ? selectedStreet.name : "null"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   listener=" + (listener != null ? "已设置" : "NULL!"));

        if (listener != null && selectedProvince != null && selectedCity != null && selectedDistrict != null) {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   回调 listener.onRegionSelected()");
            String province = selectedProvince.name;
            String city = selectedCity.name;
            String district = selectedDistrict.name;
            String street = selectedStreet != null ? selectedStreet.name : "";
            AddAddressActivity activity = listener.activity;
            switch (listener.type) {
                case 0:
                    com.pelverex.ai.util.AppUtils.logRegionPicker("[AddAddressActivity] 地区选择回调: " + province + " " + city + " " + district + " " + street);
                    break;
                default:
                    com.pelverex.ai.util.AppUtils.logRegionPicker("[AddAddressActivity] 地区选择回调(街道级): " + province + " " + city + " " + district + " " + street);
                    break;
            }
            activity.province = province;
            activity.city = city;
            activity.district = district;
            activity.street = street;
            activity.regionText.setText(province + " " + city + " " + district + " " + street);
        } else {
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   条件不满足，未回调: listenerNull=" + (listener == null)
                + ", provNull=" + (selectedProvince == null)
                + ", cityNull=" + (selectedCity == null)
                + ", distNull=" + (selectedDistrict == null));
        }
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   即将 dismiss()");
        // The sheet behavior is created on demand; make sure it exists before dismissing
        Dialog shownDialog = getDialog();
        // Only a BottomSheetDialog gets this preparation: getBehavior creates its behavior when it
        // is still null. Any other dialog type goes straight to dismiss.
        if (shownDialog instanceof BottomSheetDialog) {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) shownDialog;
            boolean behaviorFlag = sheetDialog.getBehavior().isHideable();
        }
        // Reached on both branches above, so an incomplete selection ends here as well, without
        // anything being written to the activity.
        dismiss();
    }

    /**
     * Refreshes all four tabs for the given level. Each tab shows its selected name, otherwise a
     * prompt or plain label. The tab for level is drawn bold in one colour, and the rest in
     * another colour. A tab whose parent is unselected is dimmed to alpha 0.4. Example: at level 1
     * with a province chosen, the city tab shows "请选择城市" in bold at full alpha, and the district
     * tab shows "区/县" dimmed.
     */
    public final void updateTabs(int level) {
        // The tab fields are used without null checks, so this method needs initViews to have
        // found all four tabs.
        tabProvince.setText(selectedProvince != null ? selectedProvince.name : "请选择省份");
        tabProvince.setTextColor(level == LEVEL_PROVINCE ? -13421773 : -6710887);
        tabProvince.getPaint().setFakeBoldText(level == LEVEL_PROVINCE);

        boolean hasProvince = selectedProvince != null;
        tabCity.setText(selectedCity != null ? selectedCity.name : (hasProvince ? "请选择城市" : "城市"));
        tabCity.setTextColor(level == LEVEL_CITY ? -13421773 : -6710887);
        tabCity.getPaint().setFakeBoldText(level == LEVEL_CITY);
        tabCity.setAlpha(hasProvince ? 1.0f : 0.4f);

        boolean hasCity = selectedCity != null;
        tabDistrict.setText(selectedDistrict != null ? selectedDistrict.name : (hasCity ? "请选择区/县" : "区/县"));
        tabDistrict.setTextColor(level == LEVEL_DISTRICT ? -13421773 : -6710887);
        tabDistrict.getPaint().setFakeBoldText(level == LEVEL_DISTRICT);
        tabDistrict.setAlpha(hasCity ? 1.0f : 0.4f);

        boolean hasDistrict = selectedDistrict != null;
        tabStreet.setText(selectedStreet != null ? selectedStreet.name : (hasDistrict ? "请选择街道/镇" : "街道/镇"));
        tabStreet.setTextColor(level == LEVEL_STREET ? -13421773 : -6710887);
        tabStreet.getPaint().setFakeBoldText(level == LEVEL_STREET);
        tabStreet.setAlpha(hasDistrict ? 1.0f : 0.4f);
    }

    /**
     * Shows this fragment through manager under the tag "region_picker" (DialogFragment.show
     * marks it shown and commits the add). Any exception is logged and rethrown to the caller.
     */
    public final void show2(FragmentManager manager) {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] show() 调用, tag=region_picker");
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   FragmentManager=" + (manager != null ? manager.getClass().getSimpleName() : "NULL!"));
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog]   isAdded=" + isAdded() + ", isVisible=" + isVisible() + ", isStateSaved=" + isStateSaved());
        try {
            show(manager, "region_picker");
            com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] show() 执行成功");
        } catch (Exception e) {
            com.pelverex.ai.util.AppUtils.logErrorWithStack("[RegionPickerDialog] show() 抛出异常", e);
            throw e;
        }
    }

    /**
     * Only logs. The selected* fields and the listener are left as they are, and nothing is sent
     * to the activity.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onCancel() - 用户可能点击了外部区域取消");
    }

    /**
     * The superclass runs first, and only then is the dismissal logged.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onDismiss()");
    }

    /**
     * This and the remaining lifecycle overrides keep the superclass behaviour by calling it
     * first, then add a single log line.
     */
    @Override
    public final void onStart() {
        super.onStart();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onStart()");
    }

    @Override
    public final void onResume() {
        super.onResume();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onResume()");
    }

    @Override
    public final void onPause() {
        super.onPause();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onPause()");
    }

    @Override
    public final void onStop() {
        super.onStop();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onStop()");
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onDestroyView()");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        com.pelverex.ai.util.AppUtils.logRegionPicker("[RegionPickerDialog] onDestroy()");
    }

}
