/*
 * Shows the user's saved addresses in a RecyclerView, first from the AddressManager's cached list
 * and then from a server request started on every resume. The activity keeps a single addresses
 * list that the adapter holds by reference, so refreshList replaces its contents in place rather
 * than assigning a new list. setViewState switches between the list, loading, message and empty
 * panels. showMessage picks a toast or the message panel depending on whether addresses are
 * already shown. Static helpers pull an address array out of a JSON response under several
 * possible keys and copy an Address into Intent extras.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SearchResultAdapter;
import app.media2.PositionedInput;
import common.AppLogger;

import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.GetJsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AddressActivity — 收货地址列表页面
 * 支持查看地址列表、添加地址，以及选择模式
 */
public class AddressActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Does nothing once the activity is finishing or destroyed, so a late call never touches a
     * closed page's views. With addresses on screen the message is only toasted and the list stays
     * visible; with an empty list the text goes into tv_message and the message panel replaces the
     * empty view.
     */
    public static void showMessage(AddressActivity activity, String message) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (!activity.addresses.isEmpty()) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            } else {
                ((TextView) activity.findViewById(R.id.tv_message)).setText(message);
                activity.setViewState(2);
            }
        }
    }

    /**
     * Shared manager instance whose addresses list refreshList copies from.
     */
    public AddressManager addressRepository;
    public SearchResultAdapter adapter;
    public RecyclerView recyclerView;
    public View placeholderView;
    public View loadingView;
    public View messageView;
    public TextView emptyText;
    public View addButton;
    /**
     * The adapter reads this same list object as its items, so it must only be changed in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    public ArrayList addresses;
    /**
     * Read from the "selection_mode" intent extra, and false when the extra is absent.
     */
    public boolean selectionMode;
    public boolean requestInFlight = false;

    /**
     * Returns the first non-null array among the keys list, addresses, items, addressList and
     * result, in that order. optJSONArray yields null both for a missing key and for a non-array
     * value, so {"list":"x","items":[...]} returns the items array. Returns null when no key holds
     * an array, so callers must check.
     */
    public static JSONArray extractAddressArray(JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        if (array != null) {
            return array;
        }
        array = json.optJSONArray("addresses");
        if (array != null) {
            return array;
        }
        array = json.optJSONArray("items");
        if (array != null) {
            return array;
        }
        array = json.optJSONArray("addressList");
        if (array != null) {
            return array;
        }
        return json.optJSONArray("result");
    }

    /**
     * Writes each field under a fixed extra key, so the receiving screen must read the same key
     * strings; a null address throws NullPointerException.
     */
    public static void putAddressExtras(Intent intent, Address address) {
        intent.putExtra("base_address", address.getAddress());
        intent.putExtra("detail_address", address.getDetailAddress());
        intent.putExtra("contact_name", address.getContactName());
        intent.putExtra("phone_number", address.getPhoneNumber());
        intent.putExtra("province", address.getProvince());
        intent.putExtra("city", address.getCity());
        intent.putExtra("district", address.getDistrict());
        intent.putExtra("street", address.getStreet());
        intent.putExtra("latitude", address.getLatitude());
        intent.putExtra("longitude", address.getLongitude());
        intent.putExtra("keyid", address.getKeyid());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // Must be set before refreshList runs, because refreshList reads its addresses.
        addressRepository = AddressManager.getInstance(this);
        selectionMode = getIntent().getBooleanExtra("selection_mode", false);
        // Created before the adapter so the adapter can share this exact list.
        addresses = new ArrayList();

        // 返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new AddressClickListener(this, 0));
        }

        emptyText = (TextView) findViewById(R.id.empty_text);
        placeholderView = findViewById(R.id.placeholder_view);
        loadingView = findViewById(R.id.loading_view);
        messageView = findViewById(R.id.message_view);
        addButton = findViewById(R.id.add_address_bottom);
        // Unlike the back button, the add and retry buttons are not null-checked, so the layout
        // must contain add_address_bottom and btn_retry.
        addButton.setOnClickListener(new AddressClickListener(this, 2));
        AppUtils.styleProgressView(loadingView);

        findViewById(R.id.btn_retry).setOnClickListener(new AddressClickListener(this, 1));
        recyclerView = (RecyclerView) findViewById(R.id.address_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the shared addresses list and calls back into this activity through
        // three separate AddressActivityHolder instances.
        SearchResultAdapter searchResultAdapter = new SearchResultAdapter(0);
        searchResultAdapter.items = addresses;
        searchResultAdapter.clickListener = new AddressActivityHolder(this);
        adapter = searchResultAdapter;
        searchResultAdapter.recorderHost = new AddressActivityHolder(this);
        searchResultAdapter.nameMap = new AddressActivityHolder(this);
        recyclerView.setAdapter(searchResultAdapter);
        // Shows whatever the manager already holds, or the empty state, before any network result
        // arrives.
        refreshList();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redraws from the manager first so changes made on other screens appear at once, then
        // asks the server for a fresh list.
        refreshList();
        fetchAddresses();
    }

    public final void fetchAddresses() {
        String itsid = App.getInstance().getItsid();
        // Without a session id no request is made and the current view state is left unchanged.
        if (itsid != null && !itsid.isEmpty()) {
            String addressUrl = AppLogger.buildUrl(new StringBuilder(), AppConstants.weChatUrl, "itjid=10606&itcid=10606&itsid=", itsid);
            AppLogger.logInfo("获取地址列表: ", addressUrl, "AddressActivity");
            // The loading panel replaces the view only when nothing is shown yet; with addresses
            // on screen the refresh runs behind the visible list.
            if (!this.requestInFlight && this.addresses.isEmpty()) {
                setViewState(1);
            }
            // The callback is built from this activity, the current time in milliseconds as a
            // generation value, and 4.
            long generation = System.currentTimeMillis();
            PositionedInput callback = new PositionedInput(this, generation, 4);
            new GetJsonTask(addressUrl, callback).execute(new Void[0]);
        }
    }

    /**
     * 从 AddressManager 刷新列表数据
     */
    public final void refreshList() {
        AddressManager addressManager = this.addressRepository;
        // The manager's list is copied before this.addresses is cleared, so the copy keeps its
        // entries even if both fields refer to the same list.
        ArrayList managerAddresses = new ArrayList(addressManager.items);
        this.addresses.clear();
        this.addresses.addAll(managerAddresses);
        // After the in-place swap, an empty list selects state 3 and any entries select state 0.
        adapter.notifyDataSetChanged();
        setViewState(this.addresses.isEmpty() ? 3 : 0);
    }

    // mode: 0 列表, 1 加载中, 2 错误信息, 3 空列表
    public final void setViewState(int mode) {
        // Returns early when called before onCreate has looked up the views.
        if (placeholderView == null) {
            return;
        }
        int loadingFlag = mode == 1 ? 1 : 0;
        int messageFlag = mode == 2 ? 1 : 0;
        // 8 and 0 are View.GONE and View.VISIBLE. The placeholder shows only in the loading and
        // message modes; for example, mode 2 leaves the placeholder and messageView visible and
        // hides loadingView, emptyText and the list. A value outside 0 to 3 hides every panel.
        placeholderView.setVisibility(loadingFlag == 0 && messageFlag == 0 ? 8 : 0);
        View view = this.loadingView;
        int i = 8;
        view.setVisibility(loadingFlag != 0 ? 0 : 8);
        this.messageView.setVisibility(messageFlag != 0 ? 0 : 8);
        this.emptyText.setVisibility(mode == 3 ? 0 : 8);
        RecyclerView recyclerView = this.recyclerView;
        // i stays GONE unless the mode is 0, so the list is visible only in list mode.
        if (mode == 0) {
            i = 0;
        }
        recyclerView.setVisibility(i);
    }
}
