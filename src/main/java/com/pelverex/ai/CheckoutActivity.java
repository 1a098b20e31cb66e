/*
 * Checkout screen that takes the cart's pending items, the total and a store id from the intent,
 * then shows the address, remark and total and submits the order. onCreate reads
 * CartManager.pendingItems once and builds an OkHttpClient. It registers a DispatchingReceiver (kind 4),
 * queues a first request for CheckoutCallback mode 0 and loads the default address. submitOrder
 * sets submitting, shows progress, builds an order number and queues a request for
 * CheckoutCallback mode 1. startWxPay and startAlipayPay are static entry points taking the
 * activity, and resetSubmitState ends a submission, which unblocks the back key.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mapapi.map.f_2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.service.CartManager;
import com.pelverex.ai.util.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.pelverex.ai.LogHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.receiver.DispatchingReceiver;

public class CheckoutActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX;
    /**
     * Chosen delivery address. It comes from the first saved address or from a picker result with
     * request 101, and submitOrder refuses to run while it is null.
     */
    public Address selectedAddress;
    public TextView addressText;
    public View addressLayout;
    public TextView phoneText;
    public TextView contactNameText;
    public Button submitButton;
    public TextView totalAmountText;
    public View backButton;
    public TextView emptyAddressText;
    public View loadingView;
    public IWXAPI wxApi;
    public DispatchingReceiver payResultReceiver;
    public EditText remarkEditText; // 备注编辑框
    public TextView remarkCountText; // 备注计数文本
    /**
     * Rebuilt by every submitOrder call, so a retry gets a fresh timestamp.
     */
    public String orderNo;
    /**
     * From the extra_itsid intent extra and may be null, in which case submitOrder's number ends
     * in _0.
     */
    public String itsId;


    public OkHttpClient httpClient;
    public double totalAmount;
    /**
     * True from submitOrder until resetSubmitState; while it is set, onBackPressed does nothing.
     */
    public boolean submitting;
    /**
     * Taken from CartManager.pendingItems in onCreate; a null source is replaced with an empty
     * list, so it is non-null after onCreate.
     */
    public List<Product> productList;
    /**
     * Cleared by startWxPay when WeChat is missing or the request is not sent; nothing in this
     * class sets it to true.
     */
    public boolean wxPayStarted = false;
    /**
     * Blocks startAlipayPay from starting a second pay thread. It is set before the thread starts
     * and not cleared anywhere in this class.
     */
    public final AtomicBoolean payRunning = new AtomicBoolean(false);

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Returns the first value under any of twelve candidate keys that is at least ten digits. It
     * searches the top level, then the result object, then the first element of result.goods,
     * trying keys in array order at each level. For
     * {"id":"42","result":{"order_no":"1234567890123"}}, id fails as too short and the order_no
     * value is returned. Invalid JSON is reported and gives null, and so does finding no match.
     */
    public static String parseOrderNo(CheckoutActivity checkoutActivity, String str) {
        // Acts only as a null check: a null activity throws here.
        checkoutActivity.getClass();
        String[] strArr = {"id", "order_id", "orderId", "orderno", "order_no", "ordernumber", "OrderNo", "OrderId", "F15", "code", "billno", "billNo"};
        try {
            JSONObject jSONObject = new JSONObject(str);
            for (int i = 0; i < 12; i++) {
                String strOptString = jSONObject.optString(strArr[i], "");
                // matches needs the whole value to be digits, so 12345678901 passes but
                // A12345678901 and 123 do not. optString turns a numeric JSON value into text
                // first.
                if (!strOptString.isEmpty() && strOptString.matches("\\d{10,}")) {
                    return strOptString;
                }
            }
            JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("result");
            if (jSONObjectOptJSONObject != null) {
                for (int i2 = 0; i2 < 12; i2++) {
                    String strOptString2 = jSONObjectOptJSONObject.optString(strArr[i2], "");
                    if (!strOptString2.isEmpty() && strOptString2.matches("\\d{10,}")) {
                        return strOptString2;
                    }
                }
                JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject.optJSONArray("goods");
                if (jSONArrayOptJSONArray != null && jSONArrayOptJSONArray.length() > 0) {
                    JSONObject jSONObjectOptJSONObject2 = jSONArrayOptJSONArray.optJSONObject(0);
                    if (jSONObjectOptJSONObject2 != null) {
                        for (int i3 = 0; i3 < 12; i3++) {
                            String strOptString3 = jSONObjectOptJSONObject2.optString(strArr[i3], "");
                            if (!strOptString3.isEmpty() && strOptString3.matches("\\d{10,}")) {
                                return strOptString3;
                            }
                        }
                    }
                }
            }
        } catch (JSONException unused) {
            f_2.v("解析订单号失败: ", str, "Checkout");
        }
        return null;
    }

    /**
     * Runs CheckoutPayTask mode 0 with the given string on a new thread. If payRunning is already
     * true, the call only logs a warning.
     */
    public static void startAlipayPay(CheckoutActivity checkoutActivity, String str) {
        AtomicBoolean atomicBoolean = checkoutActivity.payRunning;
        if (atomicBoolean.get()) {
            Log.w("Checkout", "【结算5/5】支付宝 PayTask 正在运行中，忽略重复调用");
        } else {
            Log.d("Checkout", "【结算5/5】启动支付宝SDK PayTask | orderNo=" + checkoutActivity.orderNo);
            // Set before the thread starts, so a repeat call made after this point is ignored.
            atomicBoolean.set(true);
            new Thread(new CheckoutPayTask(checkoutActivity, str, 0)).start();
        }
    }

    /**
     * Builds a PayReq from the server JSON and hands it to the WeChat API. If WeChat is not
     * installed or sendReq returns false, a toast points to the other payment method, the submit
     * state is reset and wxPayStarted is cleared. A true return only means the request was handed
     * over; the payment outcome is not known here.
     */
    public static void startWxPay(CheckoutActivity checkoutActivity, JSONObject jSONObject) {
        if (!checkoutActivity.wxApi.isWXAppInstalled()) {
            Toast.makeText(checkoutActivity, "未安装微信，请使用支付宝支付", Toast.LENGTH_LONG).show();
            checkoutActivity.resetSubmitState();
            checkoutActivity.wxPayStarted = false;
            return;
        }
        PayReq payReq = new PayReq();
        // Missing fields become empty strings, except appId and packageValue, which have fixed
        // defaults.
        payReq.appId = jSONObject.optString("appId", "YOUR_WECHAT_APP_ID");
        payReq.partnerId = jSONObject.optString("partnerId", "");
        payReq.prepayId = jSONObject.optString("prepayId", "");
        payReq.nonceStr = jSONObject.optString("nonceStr", "");
        payReq.timeStamp = jSONObject.optString("timeStamp", "");
        payReq.packageValue = jSONObject.optString("packageValue", "Sign=WXPay");
        payReq.sign = jSONObject.optString("sign", "");
        LogHelper.appendAndLog(new StringBuilder("微信支付参数: appId=").append(payReq.appId)
                .append(", partnerId=").append(payReq.partnerId).append(", prepayId=").append(payReq.prepayId)
                .append(", nonceStr=").append(payReq.nonceStr).append(", timeStamp=").append(payReq.timeStamp)
                .append(", packageValue=").append(payReq.packageValue).append(", sign="), payReq.sign, "Checkout");
        if (checkoutActivity.wxApi.sendReq(payReq)) {
            return;
        }
        Toast.makeText(checkoutActivity, "微信支付拉起失败，请使用支付宝支付", Toast.LENGTH_LONG).show();
        checkoutActivity.resetSubmitState();
        checkoutActivity.wxPayStarted = false;
    }

    /**
     * Shows the address block, hides the empty hint, and fills the three texts, using fixed
     * fallback texts for a null or empty contact, phone or combined address. Base and detail
     * address are joined with no separator, so "Road 1" and "Room 2" display as "Road 1Room 2". A
     * null argument throws.
     */
    public final void fillAddress(Address address) {
        addressLayout.setVisibility(View.VISIBLE); // ✅ 显示出来
        emptyAddressText.setVisibility(View.GONE);     // ✅ 隐藏提示文字

        String contact = address.getContactName();
        String phone = address.getPhoneNumber();
        String addr = (address.getAddress() != null ? address.getAddress() : "") +
                (address.getDetailAddress() != null ? address.getDetailAddress() : "");

        contactNameText.setText((contact == null || contact.isEmpty()) ? "未知联系人" : contact);
        phoneText.setText((phone == null || phone.isEmpty()) ? "无电话号码" : phone);
        addressText.setText(addr.isEmpty() ? "示例门店" : addr);
    }


    /**
     * Stops with a toast when no address is chosen. Otherwise it marks the activity as submitting
     * and posts the progress view before any network work, so the back key is blocked from here
     * until resetSubmitState.
     */
    public final void submitOrder() {
        if (selectedAddress == null) {
            Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
            return;
        }

        submitting = true;
        runOnUiThread(new CheckoutProgressRunnable(this, 0));

        // 生成订单号：前缀+年月日时分秒+_+itsId中的数字
        String storeId = itsId != null ? itsId.replaceAll("[^0-9]", "") : "0";
        // Uses the device clock and default locale; two submissions for the same store within one
        // second get the same number.
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        orderNo = "ORDER" + timeStr + "_" + storeId;
        Log.d("Checkout", "【结算1/5】创建订单 | orderNo=" + orderNo + " | productCount=" + productList.size());

        String weChatUrl = AppConstants.weChatUrl;
        String url = f_2.j("https://shop.example/jy/go/phone.aspx?ituid=116&itsid=" + itsId, "&mbid=10627");
        Request request = new Request.Builder().url(url).get().build();

        // Asynchronous, so this method returns before the reply is handled by CheckoutCallback
        // mode 1.
        httpClient.newCall(request).enqueue(new CheckoutCallback(this, 1));
    }

    /**
     * An address already chosen is shown again unchanged. Otherwise the first of AddressManager's
     * addresses, read from a copied list, is selected, and with none the empty hint is shown
     * instead.
     */
    public final void loadDefaultAddress() {
        if (selectedAddress != null) {
            fillAddress(selectedAddress);
            return;
        }

        AddressManager manager = AddressManager.getInstance(this);
        List<Address> addresses = new ArrayList<>(manager.items);
        if (!addresses.isEmpty()) {
            selectedAddress = addresses.get(0);
            fillAddress(selectedAddress);
        } else {
            addressLayout.setVisibility(View.GONE);  // 隐藏地址布局
            emptyAddressText.setVisibility(View.VISIBLE);  // 显示提示文字
            emptyAddressText.setText("暂无收货地址，请点击选择地址");
        }
    }

    /**
     * Clears submitting right away on the calling thread and posts the view change to the UI
     * thread, so it can be called from network or payment threads.
     */
    public final void resetSubmitState() {
        submitting = false;
        runOnUiThread(new CheckoutProgressRunnable(this, 1));
    }

    @Override // android.app.Activity
    public final void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request == 100 && result == -1) {
            loadDefaultAddress();
        } else {
            if (request != 101 || result != -1 || intent == null) {
                return;
            }
            String baseAddress = intent.getStringExtra("base_address");
            String detailAddress = intent.getStringExtra("detail_address");
            String contactName = intent.getStringExtra("contact_name");
            String phoneNumber = intent.getStringExtra("phone_number");
            String province = intent.getStringExtra("province");
            String city = intent.getStringExtra("city");
            String district = intent.getStringExtra("district");
            String street = intent.getStringExtra("street");
            // Missing coordinates read as 0.0, which cannot be told apart from a real zero.
            double latitude = intent.getDoubleExtra("latitude", 0.0d);
            double longitude = intent.getDoubleExtra("longitude", 0.0d);
            String keyid = intent.getStringExtra("keyid");
            selectedAddress = new Address(baseAddress, detailAddress, contactName, phoneNumber);
            selectedAddress.setProvince(province);
            selectedAddress.setCity(city);
            selectedAddress.setDistrict(district);
            selectedAddress.setStreet(street);
            selectedAddress.setLatitude(latitude);
            selectedAddress.setLongitude(longitude);
            selectedAddress.setKeyid(keyid);
            fillAddress(selectedAddress);
        }
    }

    @Override
    public final void onBackPressed() {
        if (submitting) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_checkout);

        CartManager cm = CartManager.getInstance(this);
        // pendingItems is nulled right after being read, so the items are consumed once; a later
        // onCreate on a recreated activity finds no items and gets an empty list.
        ArrayList list = cm.pendingItems;
        productList = (list != null) ? list : new ArrayList();
        cm.pendingItems = null;

        // A missing total shows as ¥0.00.
        totalAmount = getIntent().getDoubleExtra("extra_total_amt", 0.0);
        itsId = getIntent().getStringExtra("extra_itsid");

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        View viewFindViewById = (ImageView) findViewById(R.id.back_button);
        if (viewFindViewById != null) {
            viewFindViewById.setOnClickListener(new CheckoutClickListener(this, 0));
        }
        contactNameText = (TextView) findViewById(R.id.tv_contact_name);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        addressText = (TextView) findViewById(R.id.tv_address);
        totalAmountText = (TextView) findViewById(R.id.tv_total);
        emptyAddressText = (TextView) findViewById(R.id.tv_address_empty);
        addressLayout = findViewById(R.id.address_layout);

        // ── 备注输入框初始化 ──────────────────────────────
        remarkEditText = (EditText) findViewById(R.id.et_remark);
        remarkCountText = (TextView) findViewById(R.id.tv_remark_count);
        // The counter starts at the current length over 50, and ActivityTextWatcher mode 0 updates
        // it from then on.
        if (remarkEditText != null && remarkCountText != null) {
            int initLen = remarkEditText.getText().length();
            if (remarkCountText != null) {

                remarkCountText.setText(initLen + "/50");
            }
            remarkEditText.addTextChangedListener(new ActivityTextWatcher(this, 0));
        }
        findViewById(R.id.address_arrow).setOnClickListener(new CheckoutClickListener(this, 1));
        // %.2f always prints two decimals, for example 9.5 shows as ¥9.50, and String.format uses
        // the default locale's decimal separator.
        totalAmountText.setText("¥" + String.format("%.2f", totalAmount));

        Button btnSubmit = (Button) findViewById(R.id.submit_button);
        submitButton = btnSubmit;
        btnSubmit.setOnClickListener(new CheckoutClickListener(this, 2));
        View viewFindViewById2 = findViewById(R.id.loading_layout);
        loadingView = viewFindViewById2;
        // The label lives inside the progress view nested in loading_layout and is set once here;
        // a layout missing these ids throws.
        TextView textView = (TextView) viewFindViewById2.findViewById(R.id.progress).findViewById(R.id.dialog_text);
        textView.setText("正在提交订单，请稍候…");
        this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        DispatchingReceiver payResultReceiver = new DispatchingReceiver(this, 4);
        this.payResultReceiver = payResultReceiver;
        // Listens for the WX_PAY_RESULT action and stays registered until onDestroy.
        registerReceiver(payResultReceiver, new IntentFilter("com.pelverex.ai.WX_PAY_RESULT"), 4);
        View viewFindViewById3 = findViewById(R.id.checkoutBackImage);
        this.backButton = viewFindViewById3;
        if (viewFindViewById3 != null) {
            viewFindViewById3.setOnClickListener(new CheckoutClickListener(this, 3));
        }

        String weChatUrl = AppConstants.weChatUrl;
        // Sent as soon as the screen opens, independent of any submission, and handled by
        // CheckoutCallback mode 0.
        String url = "https://shop.example/jy/go/we.aspx?ituid=116&itjid=11645";
        Request request = new Request.Builder().url(url).get().build();

        httpClient.newCall(request).enqueue(new CheckoutCallback(this, 0));
        // Runs right after the request is queued, without waiting for its reply.
        loadDefaultAddress();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        DispatchingReceiver payResultReceiver = this.payResultReceiver;
        if (payResultReceiver != null) {
            // Balances the registration in onCreate so the receiver does not outlive the screen.
            unregisterReceiver(payResultReceiver);
        }
    }
}
