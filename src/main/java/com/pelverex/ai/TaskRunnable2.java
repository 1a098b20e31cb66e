/*
 * Runs one deferred UI or device action, picked by an integer kind, against a target object (an
 * activity or a callback that holds one) with a single payload. Callers build an instance with a
 * kind, a target and a payload, then hand it to a thread or handler. When it runs, run() switches
 * on kind, casts target and payload to the types that kind expects, and updates that screen's
 * fields and views. The cases share no state with each other; each touches only its own target. A
 * mismatched kind and target fails with a ClassCastException at the first cast. Kind 28 is handled
 * by mergeChatMessages, and every kind outside 0 to 28 falls into the default device-deletion
 * branch.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ChatAdapter2;
import app.adapter.ChatMessageAdapter;
import app.ble.BleGattCallback;
import callback.DeepSeekMindmapHandler;
import com.pelverex.ai.RefundQueryHolder;
import L4.ComponentHolder;
import app.receiver.TaskRunnable;
import transcript.TranscriptResult;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.ProductCard;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BadgeManager;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.KefuHistoryStore;
import com.pelverex.ai.service.UrineAnalyzerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, selected by {@code kind},
 * on {@code target} with {@code payload}.
 */
public final class TaskRunnable2 implements Runnable {
    /**
     * Chooses the branch in run(); values 0 to 28 have their own cases and any other value takes
     * the default branch, which expects a DeviceActivity target.
     */
    public final int kind;
    /**
     * The object the action works on. Depending on kind it is an activity, a callback whose
     * activity field is used, a holder, or SharedPreferences.
     */
    public final Object target;
    /**
     * The data for the action, cast per kind to a String, list, map, Integer, GATT handle, holder
     * or history item; several cases dereference it without a null check.
     */
    public final Object payload;

    /**
     * Takes target before kind, unlike the field order, so callers must pass (target, kind,
     * payload).
     */
    public TaskRunnable2(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Merges a server message list into the chat list of a live CustomerServiceActivity. Server
     * copies win over local ones with the same key, and local messages the server lacks are kept.
     * For example, server [A, B] and local [B', C], where B' has the same key as B, give [A, B, C]
     * before sorting. The result is sorted, shown, has its ids recorded, and is written to
     * history.
     */
    private final void mergeChatMessages() {
        CustomerServiceCallback callback = (CustomerServiceCallback) this.target;
        ArrayList serverMessages = (ArrayList) this.payload;
        CustomerServiceActivity activity = callback.activity;
        int i = CustomerServiceActivity.MODE_DEFAULT;
        // A finishing or destroyed activity is left alone, so a late network reply cannot touch
        // views that are being torn down.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // An empty server list changes nothing, so the messages already on screen stay and
            // nothing is written to history.
            if (!serverMessages.isEmpty()) {
                // Collects the keys of all server messages; messageKey decides which messages
                // count as the same message.
                HashSet serverKeys = new HashSet();
                Iterator iterator = serverMessages.iterator();
                while (iterator.hasNext()) {
                    serverKeys.add(CustomerServiceActivity.messageKey((ChatMessage) iterator.next()));
                }
                // Starts from the server list so its copies are the ones kept whenever both sides
                // hold a message with the same key.
                ArrayList merged = new ArrayList(serverMessages);
                Iterator iterator2 = activity.messageAdapter.messages.iterator();
                while (iterator2.hasNext()) {
                    ChatMessage local = (ChatMessage) iterator2.next();
                    if (!serverKeys.contains(CustomerServiceActivity.messageKey(local))) {
                        merged.add(local);
                    }
                }
                // Local leftovers are appended after the server messages, so a sort is needed to
                // put the merged list back into the order MessageComparator defines.
                merged.sort(new ChatMessageOrderComparator(activity, 0));
                activity.messageAdapter.setMessages(merged);
                Iterator iterator3 = merged.iterator();
                // Records every non-empty ws id in sentMessageIds. The same ids are gathered when
                // the list is replaced in kind 27, so both paths leave this set filled the same
                // way.
                while (iterator3.hasNext()) {
                    ChatMessage message = (ChatMessage) iterator3.next();
                    if (message.getWsId() != null && !message.getWsId().isEmpty()) {
                        activity.sentMessageIds.add(message.getWsId());
                    }
                }
                String conversationKey = activity.conversationKey();
                Gson gson = KefuHistoryStore.gson;
                // Writes under the KefuHistoryStore class lock, so this write cannot overlap other
                // code that synchronizes on that same class object.
                synchronized (KefuHistoryStore.class) {
                    KefuHistoryStore.writeMessages(activity, conversationKey, merged);
                }
                // Passes the index of the last message, which is size minus one; the list is
                // non-empty here because the merged list holds at least the server messages.
                activity.messageList.scrollToPosition(activity.messageAdapter.messages.size() - 1);
            }
        }
    }

    @Override
    public final void run() {
        Object obj = this.target;
        Object obj2 = this.payload;
        switch (this.kind) {
            // Shows a message on the shop screen. When products are already listed, the text
            // appears only as a long toast so the list stays visible; otherwise it goes into the
            // message view and the screen switches to state 2.
            case 0: {
                AIShopActivity aIShopActivity = (AIShopActivity) obj;
                if (!aIShopActivity.productList.isEmpty()) {
                    Toast.makeText(aIShopActivity, (String) obj2, Toast.LENGTH_LONG).show();
                    return;
                }
                aIShopActivity.messageText.setText((String) obj2);
                aIShopActivity.updateState(2);
                return;
            }
            // Fills the banner from a list of image URLs. An empty list returns at once and leaves
            // the current banner in place.
            case 1: {
                ShopResponseCallback shopResponseCallback = (ShopResponseCallback) obj;
                int i2 = AIShopActivity.defaultValue;
                AIShopActivity callbackActivity = shopResponseCallback.activity;
                ArrayList urls = (ArrayList) obj2;
                if (!urls.isEmpty()) {
                    // The activity's bannerItems list is cleared and refilled in place rather than
                    // replaced, so anything holding that list sees the new URLs.
                    ArrayList bannerItems = callbackActivity.bannerItems;
                    bannerItems.clear();
                    bannerItems.addAll(urls);
                    // The new adapter gets a String array copy of the items; toArray with an empty
                    // array allocates one of the right size.
                    ChatMessageAdapter aVar = new ChatMessageAdapter((String[]) bannerItems.toArray(new String[0]));
                    aVar.avatarUrl = new BundleRestorer(0);
                    callbackActivity.bannerPager.setAdapter(aVar);
                    ViewGroup dotsContainer = callbackActivity.indicatorLayout;
                    // The dot indicator is optional. When present it is always cleared, and dots
                    // are drawn only for two or more items, so a single banner shows no dots.
                    if (dotsContainer != null) {
                        dotsContainer.removeAllViews();
                        if (bannerItems.size() > 1) {
                            for (int i3 = 0; i3 < bannerItems.size(); i3++) {
                                View dot = new View(callbackActivity);
                                // Each dot is 16 by 16 pixels with 6 pixels of side margin. The
                                // first dot uses the active drawable and the others the inactive
                                // one.
                                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(16, 16);
                                dotParams.setMargins(6, 0, 6, 0);
                                dot.setLayoutParams(dotParams);
                                dot.setBackgroundResource(i3 == 0 ? R.drawable.dot_active : R.drawable.dot_inactive);
                                callbackActivity.indicatorLayout.addView(dot);
                            }
                        }
                    }
                    // Rotation runs only with more than one item. With one item, any pending
                    // rotation callback is removed from the handler so it stops on the single
                    // image; both handler and runnable may be null.
                    if (bannerItems.size() > 1) {
                        callbackActivity.startBannerRotation();
                        return;
                    }
                    Handler handler = callbackActivity.handler;
                    if (handler != null) {
                        PeriodicTaskRunnable periodicTaskRunnable = callbackActivity.bannerRunnable;
                        if (periodicTaskRunnable != null) {
                            handler.removeCallbacks(periodicTaskRunnable);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Splits the product list into two columns of a staggered grid. Each product goes to
            // whichever column is currently shorter by running pixel height.
            case 2: {
                AIShopActivity callbackActivity2 = ((ShopResponseCallback) obj).activity;
                callbackActivity2.productList.clear();
                callbackActivity2.productList.addAll((ArrayList) obj2);
                ArrayList list1 = callbackActivity2.topItems;
                list1.clear();
                ArrayList list2 = callbackActivity2.bottomItems;
                list2.clear();
                // columnWidth is used as the square image height of a normal card. The screen
                // width in pixels is what calcItemHeight uses to size the text under the image.
                int columnWidth = callbackActivity2.computeColumnWidth();
                int width = callbackActivity2.getResources().getDisplayMetrics().widthPixels;
                int hIndex = -1;
                int idx = 0;
                // Finds the first product whose id equals "0117". hIndex stays -1 when there is
                // none, and then no tall card is placed.
                while (true) {
                    if (idx >= callbackActivity2.productList.size()) break;
                    if ("0117".equals(((Product) callbackActivity2.productList.get(idx)).getId())) {
                        hIndex = idx;
                        break;
                    }
                    idx = idx + 1;
                }
                int h1 = 0;
                int h2 = 0;
                // The product with id "0117" is shown as a tall card at the top of the second column.
                if (hIndex >= 0) {
                    Product hero = (Product) callbackActivity2.productList.get(hIndex);
                    // The tall card's image height scales columnWidth by 1280/960 and is rounded.
                    // For columnWidth 300 this gives 300 × 1280 / 960 = 400 pixels, which together
                    // with its text height starts h2.
                    int heroH = Math.round((float) columnWidth * 1280.0f / 960.0f);
                    list2.add(new ProductCard(hero, heroH));
                    h2 = AIShopActivity.calcItemHeight(width, hero.getName()) + heroH;
                }
                // Greedy balancing, with the tall card skipped since it is already placed. A card
                // goes left while h1 <= h2, so ties go left. With no tall card, the first product
                // goes left because 0 <= 0, and the second goes right because h1 is now above 0.
                for (int i4 = 0; i4 < callbackActivity2.productList.size(); i4++) {
                    if (i4 != hIndex) {
                        Product prod = (Product) callbackActivity2.productList.get(i4);
                        int h = AIShopActivity.calcItemHeight(width, prod.getName()) + columnWidth;
                        // The card itself is stored with height columnWidth, while h, which adds
                        // the text height, is used only to compare the two columns.
                        if (h1 <= h2) {
                            list1.add(new ProductCard(prod, columnWidth));
                            h1 += h;
                        } else {
                            list2.add(new ProductCard(prod, columnWidth));
                            h2 += h;
                        }
                    }
                }
                Log.d("AIShopActivity", "瀑布流分列: 左 " + list1.size() + " 张 / 右 " + list2.size() + " 张");
                androidx.recyclerview.widget.RecyclerView.Adapter aVar2 = callbackActivity2.topAdapter;
                // Either adapter may still be null if the grid has not been set up, so each is
                // checked before g() is called.
                if (aVar2 != null) {
                    aVar2.notifyDataSetChanged();
                }
                androidx.recyclerview.widget.RecyclerView.Adapter aVar3 = callbackActivity2.bottomAdapter;
                if (aVar3 != null) {
                    aVar3.notifyDataSetChanged();
                }
                // Shows state 3 when no products arrived and state 0 when there are some.
                callbackActivity2.updateState(callbackActivity2.productList.isEmpty() ? 3 : 0);
                return;
            }
            // Sends a friend request for the id in the payload, then passes the outcome to the UI
            // thread through runOnUiThread. FriendRequestResultTask gets success, the id and an
            // optional error text.
            case 3: {
                String itsid;
                String str = (String) obj2;
                int i5 = AddFriendActivity.defaultValue;
                AddFriendActivity addFriendActivity2 = (AddFriendActivity) obj;
                boolean success = false;
                String errorMsg = null;
                try {
                    App app = App.getInstance();
                    itsid = app == null ? null : app.getItsid();
                    // A missing App instance or an empty itsid skips the request and sets an error
                    // text asking the user to log in again; success stays false.
                    if (itsid != null && !itsid.isEmpty()) {
                        success = HexUtil.sendFriendRequest(itsid, str);
                    } else {
                        errorMsg = "用户标识获取失败，请重新登录";
                    }
                } catch (Exception e) {
                    Log.e("AddFriendActivity", "发送好友申请失败", e);
                    errorMsg = null;
                    success = false;
                }
                addFriendActivity2.runOnUiThread(new FriendRequestTask3(addFriendActivity2, success, str, errorMsg, 0));
                return;
            }
            // Delivers the result of loading friend requests. A null list means the load failed:
            // loadSuccess becomes false and the old items and badge count stay as they were.
            case 4: {
                int i6 = AddFriendActivity.defaultValue;
                AddFriendActivity addFriendActivity3 = (AddFriendActivity) obj;
                if (addFriendActivity3.isFinishing() || addFriendActivity3.isDestroyed()) {
                    return;
                }
                addFriendActivity3.loading = false;
                List requests = (ArrayList) obj2;
                addFriendActivity3.loadSuccess = requests != null;
                if (requests != null) {
                    // On success the adapter items are replaced and the app badge is set to the
                    // number of requests, which can be 0.
                    addFriendActivity3.requestAdapter.replaceItems(requests);
                    BadgeManager.setBadgeCount(requests.size());
                }
                // Runs in both outcomes, after loading and loadSuccess are set, so the empty view
                // reflects this result.
                addFriendActivity3.refreshEmptyState();
                return;
            }
            // Shows the loaded after-sale orders. The loading and retry views are hidden first (8
            // is View.GONE), then the order list is replaced in place and the adapter refreshed.
            case 5: {
                int i7 = AfterSaleActivity.DEFAULT_FLAG;
                AfterSaleActivity callbackActivity3 = (AfterSaleActivity) obj;
                View loadingView = callbackActivity3.loadingView;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                View retryView1 = callbackActivity3.retryView;
                if (retryView1 != null) {
                    retryView1.setVisibility(View.GONE);
                }
                ArrayList list3 = callbackActivity3.orders;
                list3.clear();
                list3.addAll((ArrayList) obj2);
                callbackActivity3.orderAdapter.notifyDataSetChanged();
                // An empty result shows the empty state; otherwise the list is made visible (0 is
                // View.VISIBLE) and the empty text hidden.
                if (list3.isEmpty()) {
                    callbackActivity3.showEmptyState();
                    return;
                } else {
                    callbackActivity3.orderList.setVisibility(View.VISIBLE);
                    callbackActivity3.emptyText.setVisibility(View.GONE);
                    return;
                }
            }
            // Cases 6 to 9 update the blood lipid screen and do nothing once it is finishing or
            // destroyed. This one passes the payload to handleDeviceError as is.
            case 6: {
                String str2 = BloodLipidActivity.appVersion;
                BloodLipidActivity bloodLipidActivity = (BloodLipidActivity) obj;
                if (!bloodLipidActivity.isFinishing() && !bloodLipidActivity.isDestroyed()) {
                    bloodLipidActivity.handleDeviceError(obj2);
                }
                return;
            }
            case 7: {
                String str3 = BloodLipidActivity.appVersion;
                BloodLipidActivity bloodLipidActivity2 = (BloodLipidActivity) obj;
                if (!bloodLipidActivity2.isFinishing() && !bloodLipidActivity2.isDestroyed()) {
                    // The payload is the measurement map that showResults renders.
                    bloodLipidActivity2.showResults((HashMap) obj2);
                }
                return;
            }
            case 8: {
                String str4 = BloodLipidActivity.appVersion;
                BloodLipidActivity bloodLipidActivity3 = (BloodLipidActivity) obj;
                // titleText may be null, so the update is also skipped when the view is missing.
                if (!bloodLipidActivity3.isFinishing() && !bloodLipidActivity3.isDestroyed() && bloodLipidActivity3.titleText != null) {
                    bloodLipidActivity3.titleText.setText((String) obj2);
                    return;
                }
                return;
            }
            case 9: {
                String str5 = BloodLipidActivity.appVersion;
                BloodLipidActivity bloodLipidActivity4 = (BloodLipidActivity) obj;
                if (!bloodLipidActivity4.isFinishing() && !bloodLipidActivity4.isDestroyed()) {
                    // Sets stripInPlace before the text changes. A null or non-positive Integer
                    // shows the plain in-progress text; a positive one adds the countdown, for
                    // example 30 gives "倒计时 30 秒".
                    bloodLipidActivity4.stripInPlace = true;
                    Integer num = (Integer) obj2;
                    if (num == null || num.intValue() <= 0) {
                        bloodLipidActivity4.statusLabel.setText("检测状态: 检测中...");
                    } else {
                        bloodLipidActivity4.statusLabel.setText("检测状态: 检测中... 倒计时 " + num + " 秒");
                    }
                }
                return;
            }
            case 10: {
                // Passes the preferences, the consent key and true to TextHelpers.l, then runs the
                // ConsentRunnable payload, so the follow-up action starts only after that call
                // returns.
                String str6 = BloodLipidActivity.appVersion;
                androidx.recyclerview.widget.TextHelpers.l((SharedPreferences) obj, "health_ai_consult_consent_agreed", true);
                ((Runnable) obj2).run();
                return;
            }
            // Handles a GATT disconnect for the blood pressure screen. Both timeouts are cancelled
            // and the write characteristic dropped first, so no stale timer or write runs against
            // the lost link.
            case 11: {
                BleGattCallback bleGattCallback = (BleGattCallback) obj;
                UUID uuid = BloodPressureActivity.SERVICE_UUID;
                BloodPressureActivity bloodPressureActivity = (BloodPressureActivity) bleGattCallback.owner;
                bloodPressureActivity.cancelConnectTimeout();
                bloodPressureActivity.cancelNotifyTimeout();
                bloodPressureActivity.writeCharacteristic = null;
                // Clears the activity's gatt only when the disconnected handle is the one it
                // holds, so a late callback from an older connection cannot wipe a newer one.
                if (bloodPressureActivity.gatt == ((BluetoothGatt) obj2)) {
                    bloodPressureActivity.gatt = null;
                }
                // A close the activity started itself sets gattClosing. That flag is consumed here
                // and the disconnect ends quietly, without an error or a state reset.
                if (bloodPressureActivity.gattClosing) {
                    bloodPressureActivity.gattClosing = false;
                    return;
                }
                // Losing the link in connect state 5, or after measurement started, is treated as
                // an error; handleConnectionError gets the message and true.
                if (bloodPressureActivity.connectState == 5 || bloodPressureActivity.measurementStarted) {
                    bloodPressureActivity.handleConnectionError("设备连接中断", true);
                    return;
                }
                // Otherwise the screen returns to idle: measuring off, state 1, a prompt to start
                // again, and the gauge reset to 0.
                bloodPressureActivity.measuring = false;
                bloodPressureActivity.connectState = 1;
                bloodPressureActivity.setStatus("设备已断开，请点击开始测量");
                bloodPressureActivity.stateLabel.setText("待测量");
                bloodPressureActivity.gaugeView.setProgress(0.0f);
                return;
            }
            // Cases 12 and 13 update the Melnovel blood pressure screen only while it is alive. This
            // one hands the result map to showBloodPressureResult.
            case 12: {
                String str7 = BloodPressureMelnovelActivity.productKey;
                BloodPressureMelnovelActivity bloodPressureMelnovelActivity = (BloodPressureMelnovelActivity) obj;
                if (!bloodPressureMelnovelActivity.isFinishing() && !bloodPressureMelnovelActivity.isDestroyed()) {
                    bloodPressureMelnovelActivity.showBloodPressureResult((HashMap) obj2);
                }
                return;
            }
            case 13: {
                String str8 = BloodPressureMelnovelActivity.productKey;
                BloodPressureMelnovelActivity bloodPressureMelnovelActivity2 = (BloodPressureMelnovelActivity) obj;
                if (!bloodPressureMelnovelActivity2.isFinishing() && !bloodPressureMelnovelActivity2.isDestroyed() && bloodPressureMelnovelActivity2.titleText != null) {
                    String string = (String) obj2;
                    // An empty string leaves the title as it was; a non-empty one is set and the
                    // title made visible.
                    if (!string.isEmpty()) {
                        bloodPressureMelnovelActivity2.titleText.setText(string);
                        bloodPressureMelnovelActivity2.titleText.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                return;
            }
            // Cases 14 and 15 mirror 12 and 13 for the blood sugar screen, using showResults and
            // headerView.
            case 14: {
                String str9 = BloodSugarActivity.serverKey;
                BloodSugarActivity bloodSugarActivity = (BloodSugarActivity) obj;
                if (!bloodSugarActivity.isFinishing() && !bloodSugarActivity.isDestroyed()) {
                    bloodSugarActivity.showResults((HashMap) obj2);
                }
                return;
            }
            case 15: {
                String str10 = BloodSugarActivity.serverKey;
                BloodSugarActivity bloodSugarActivity2 = (BloodSugarActivity) obj;
                if (!bloodSugarActivity2.isFinishing() && !bloodSugarActivity2.isDestroyed() && bloodSugarActivity2.headerView != null) {
                    String string2 = (String) obj2;
                    if (!string2.isEmpty()) {
                        bloodSugarActivity2.headerView.setText(string2);
                        bloodSugarActivity2.headerView.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                return;
            }
            // Sets the bucket status text directly, without checking the activity lifecycle.
            case 16:
                ((BucketActivity) obj).statusView.setText((String) obj2);
                return;
            // The back button is shown only when the payload is exactly "0"; any other string,
            // including null, hides it. The view may be null.
            case 17: {
                View backButton = ((CheckoutCallback) obj).activity.backButton;
                if (backButton != null) {
                    backButton.setVisibility("0".equals((String) obj2) ? 0 : 8);
                    return;
                }
                return;
            }
            // Handles the server reply to an Alipay pre-order. Only success true with a non-empty
            // "data" string launches the payment SDK; every other outcome shows a toast and calls
            // resetSubmitState so the user can submit again.
            case 18: {
                String str11 = (String) obj2;
                CheckoutActivity checkoutActivity = ((CheckoutCallback) obj).activity;
                try {
                    JSONObject jSONObject = new JSONObject(str11);
                    if (jSONObject.optBoolean("success", false)) {
                        String optString = jSONObject.optString("data", "");
                        if (!optString.isEmpty()) {
                            Log.d("Checkout", "【结算5/5】支付宝预下单成功，拉起SDK | orderNo=" + checkoutActivity.orderNo);
                            CheckoutActivity.startAlipayPay(checkoutActivity, optString);
                            return;
                        } else {
                            Log.w("Checkout", "【结算5/5】支付参数为空 | orderNo=" + checkoutActivity.orderNo);
                            Toast.makeText(checkoutActivity, "支付参数生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            checkoutActivity.resetSubmitState();
                            return;
                        }
                    }
                    // The failure text uses "message", then "msg", then a default. For example
                    // {"success":false,"msg":"busy"} shows "支付失败：busy，请稍后重试".
                    String optString2 = jSONObject.optString("message", jSONObject.optString("msg", "支付服务繁忙"));
                    Log.w("Checkout", "【结算5/5】支付宝预下单失败 | msg=" + optString2 + " | orderNo=" + checkoutActivity.orderNo);
                    Toast.makeText(checkoutActivity, "支付失败：" + optString2 + "，请稍后重试", Toast.LENGTH_LONG).show();
                    checkoutActivity.resetSubmitState();
                    return;
                } catch (JSONException e2) {
                    Log.e("Checkout", "【结算5/5】解析异常 | error=" + e2.getMessage());
                    Toast.makeText(checkoutActivity, "支付服务异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    int i8 = CheckoutActivity.DEFAULT_INDEX;
                    checkoutActivity.resetSubmitState();
                    return;
                }
            }
            // Same flow for the other payment channel, except "data" may be a JSON object or a
            // string that holds one. Only the object path and a non-empty string path reach
            // launchPayment.
            case 19: {
                String str12 = (String) obj2;
                CheckoutActivity checkoutActivity2 = ((CheckoutCallback) obj).activity;
                try {
                    JSONObject jSONObject2 = new JSONObject(str12);
                    if (jSONObject2.optBoolean("success", false)) {
                        JSONObject optJSONObject = jSONObject2.optJSONObject("data");
                        if (optJSONObject != null) {
                            CheckoutActivity.startWxPay(checkoutActivity2, optJSONObject);
                            return;
                        }
                        String optString3 = jSONObject2.optString("data", "");
                        if (!optString3.isEmpty()) {
                            // A "data" string that is not valid JSON throws JSONException, which
                            // falls to the same catch as a malformed reply.
                            CheckoutActivity.startWxPay(checkoutActivity2, new JSONObject(optString3));
                            return;
                        } else {
                            Toast.makeText(checkoutActivity2, "支付参数生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            int i9 = CheckoutActivity.DEFAULT_INDEX;
                            checkoutActivity2.resetSubmitState();
                            return;
                        }
                    }
                    String optString4 = jSONObject2.optString("message", jSONObject2.optString("msg", "支付服务繁忙"));
                    Toast.makeText(checkoutActivity2, "支付失败：" + optString4 + "，请稍后重试", Toast.LENGTH_LONG).show();
                    int i10 = CheckoutActivity.DEFAULT_INDEX;
                    checkoutActivity2.resetSubmitState();
                    return;
                } catch (JSONException e3) {
                    Toast.makeText(checkoutActivity2, "支付服务异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    int i11 = CheckoutActivity.DEFAULT_INDEX;
                    checkoutActivity2.resetSubmitState();
                    return;
                }
            }
            // Cleans a generated title and stores it. isTitleGenerating is cleared first, whatever
            // the outcome.
            case 20: {
                CombinedResultCallback combinedResultCallback = (CombinedResultCallback) obj;
                CombinedResultActivity callbackActivity4 = combinedResultCallback.activity;
                callbackActivity4.isTitleGenerating = false;
                String str13 = (String) obj2;
                // Trace for "标题：1. 「周会」\nxyz". The prefix "标题：" is removed; the text before the
                // newline, "1. 「周会」", is kept; the leading "1. " is removed; the brackets are
                // stripped, which leaves "周会".
                String trim = str13.trim().replaceFirst("^标题[:：]?\\s*", "");
                int newlineIdx = trim.indexOf('\n');
                String beforeNewline = newlineIdx > 0 ? trim.substring(0, newlineIdx).trim() : trim;
                String cleaned = beforeNewline.replaceAll("^[\\d一二三四五六七八九十]+[.、)]\\s*", "");
                String cleaned2 = cleaned.replaceAll("^[“\"'『「\\[]+|[”\"'』」\\]]+$", "");
                String trimmed = cleaned2.trim();
                // Titles are cut to at most 20 UTF-16 characters.
                if (trimmed.length() > 20) {
                    trimmed = trimmed.substring(0, 20);
                }
                // An empty result leaves the old title and starts nothing.
                if (!trimmed.isEmpty()) {
                    callbackActivity4.title = trimmed;
                    File localAudio = callbackActivity4.audioFile;
                    if (localAudio != null) {
                        String audioPath = localAudio.getAbsolutePath();
                        // With a local audio file, the title and file path are handed to
                        // TaskRunnable kind 12 on a background thread; the summary view is
                        // refreshed only when viewMode is 2.
                        callbackActivity4.runInBackground(new TaskRunnable(12, combinedResultCallback, audioPath, trimmed));
                    }
                    if (callbackActivity4.viewMode == 2) {
                        callbackActivity4.showSummaryView();
                    }
                }
                return;
            }
            // Reports a failed mind map: the progress bar is hidden and the payload text is shown
            // in both the result and status views.
            case 21: {
                CombinedResultCallback combinedResultCallback2 = (CombinedResultCallback) obj;
                CombinedResultActivity activity = combinedResultCallback2.activity;
                activity.progressBar.setVisibility(View.GONE);
                activity.resultText.setText("思维导图生成失败: " + ((String) obj2));
                activity.statusText.setText("豆包思维导图生成失败: " + ((String) obj2));
                return;
            }
            // Reports a generation failure with a short toast, turns off the WebView mind map, and
            // re-enables the copy button with a "regenerate" label so the user can retry.
            case 22: {
                CombinedResultCallback combinedResultCallback3 = (CombinedResultCallback) obj;
                String errMsg = (String) obj2;
                combinedResultCallback3.getClass();
                String msg = "生成失败: " + errMsg;
                CombinedResultActivity activity1 = combinedResultCallback3.activity;
                Toast.makeText(activity1, msg, Toast.LENGTH_SHORT).show();
                activity1.useWebViewMindmap = false;
                activity1.copyAllButton.setEnabled(true);
                activity1.copyAllButton.setText("重新生成");
                return;
            }
            // Handles a finished transcription. It stops polling, logs how long it took and how
            // many polls ran, stores the result, and decides which follow-up jobs to start.
            // Summary and mind map state is cleared first so nothing from an earlier result
            // carries over.
            case 23: {
                SummaryCallback summaryCallback = (SummaryCallback) obj;
                summaryCallback.getClass();
                Pattern pattern = CombinedResultActivity.speakerTagPattern;

                CombinedResultActivity callbackActivity5 = summaryCallback.activity;
                callbackActivity5.cancelDelayedTask();
                // pollCount is read for the log before it is reset to 0. The elapsed time is in
                // whole seconds since lastProgressTime, so 95,400 ms gives 95.
                int attempts = callbackActivity5.pollCount;
                callbackActivity5.pollCount = 0;
                callbackActivity5.isTranscribing = false;
                long elapsedTime = (System.currentTimeMillis() - callbackActivity5.lastProgressTime) / 1000L;
                com.baidu.mapapi.map.f_2.x(new StringBuilder("⏱ 转写完成! 从上传到拿到结果共耗时 ")
                        .append(elapsedTime).append("s, 轮询").append(attempts), "次", "CombinedResultActivity");
                callbackActivity5.progressBar.setVisibility(View.GONE);
                callbackActivity5.startButton.setEnabled(true);
                ComponentHolder playbackHolder = (ComponentHolder) obj2;
                callbackActivity5.taskResult = playbackHolder;
                callbackActivity5.formattedSummaryMarkdown = null;
                callbackActivity5.mindmapJson = null;
                callbackActivity5.isFormattingSummary = false;
                callbackActivity5.isTranscriptPending = false;
                // The transcript is the holder's secondary object. A missing transcript, or one
                // with no segments, skips to the silent-audio branch below.
                TranscriptResult transcript = (TranscriptResult) playbackHolder.secondary;
                if (transcript != null) {
                    ArrayList segments = transcript.sentences;
                    if (segments != null && !segments.isEmpty()) {
                        // A summary is generated only when the extracted summary text is
                        // non-blank.
                        boolean summaryEmpty = CombinedResultActivity.buildTranscriptText(playbackHolder).trim().isEmpty();
                        boolean needSummary = !summaryEmpty;
                        // mindmapJson was set to null above, so summaryJson is null here and
                        // needMindmap is true.
                        String summaryJson = callbackActivity5.mindmapJson;
                        boolean needMindmap;
                        if (summaryJson != null && !summaryJson.isEmpty()) {
                            needMindmap = false;
                        } else {
                            needMindmap = true;
                        }
                        // These flags are set before any job starts, so refreshViews can show both
                        // jobs as pending.
                        callbackActivity5.isSummarizing = needSummary;
                        callbackActivity5.isContentGenerating = needMindmap;
                        TextView warningTextView = callbackActivity5.warningText;
                        if (warningTextView != null) {
                            warningTextView.setText("正在加载全部内容...");
                        }
                        if (!summaryEmpty) {
                            callbackActivity5.startSummaryGeneration(playbackHolder);
                        }
                        callbackActivity5.statusText.setText("转写和摘要结果获取成功，taskId: " + (String) playbackHolder.primary);
                        Log.i("CombinedResultActivity", "========== 后端返回的原始JSON数据 ==========");
                        StringBuilder builder = new StringBuilder("TaskId: ").append((String) playbackHolder.primary)
                                .append(", 原始JSON长度: ");
                        String rawJson = (String) playbackHolder.quaternary;
                        Log.i("CombinedResultActivity", builder.append(rawJson != null ? rawJson.length() : 0).toString());
                        Log.i("CombinedResultActivity", "=============================================");
                        Log.i("CombinedResultActivity", "========== 转写结果 ==========");
                        TranscriptResult secondary = (TranscriptResult) playbackHolder.secondary;
                        if (secondary != null) {
                            Log.i("CombinedResultActivity", "转写结果存在，句子数量: " + secondary.sentences.size());
                        } else {
                            Log.i("CombinedResultActivity", "转写结果为空");
                        }
                        Log.i("CombinedResultActivity", "=================================");
                        Log.i("CombinedResultActivity", "========== 摘要结果 ==========");
                        String tertiaryJson = (String) playbackHolder.tertiary;
                        if (tertiaryJson != null && !tertiaryJson.isEmpty()) {
                            Log.i("CombinedResultActivity", "摘要结果存在，长度: " + tertiaryJson.length());
                        } else {
                            Log.i("CombinedResultActivity", "摘要结果为空");
                        }
                        Log.i("CombinedResultActivity", "=================================");
                        Log.i("CombinedResultActivity", "==========  思维导图摘要 ==========");
                        // Logs only the number of mind map entries under
                        // Summarization.MindMapSummary; parse errors are caught and logged so they
                        // never stop the rest of this case.
                        if (tertiaryJson != null && !tertiaryJson.isEmpty()) {
                            try {
                                JsonObject rootObj = new Gson().fromJson(tertiaryJson, JsonObject.class);
                                if (rootObj.has("Summarization") && rootObj.get("Summarization").isJsonObject()) {
                                    JsonObject summarizationObj = rootObj.get("Summarization").getAsJsonObject();
                                    if (summarizationObj.has("MindMapSummary") && summarizationObj.get("MindMapSummary").isJsonArray()) {
                                        JsonArray mindMapArray = summarizationObj.get("MindMapSummary").getAsJsonArray();
                                        Log.i("CombinedResultActivity", "思维导图摘要数量: " + mindMapArray.size() + ", JSON长度: " + mindMapArray.toString().length());
                                    } else {
                                        Log.i("CombinedResultActivity", "思维导图摘要为空");
                                    }
                                } else {
                                    Log.i("CombinedResultActivity", "Summarization字段不存在");
                                }
                            } catch (Exception e5) {
                                com.baidu.mapapi.map.f_2.t(e5, new StringBuilder("解析思维导图摘要失败: "), "CombinedResultActivity");
                            }
                        } else {
                            Log.i("CombinedResultActivity", "思维导图摘要为空");
                        }
                        Log.i("CombinedResultActivity", "=================================");
                        // With a local audio file, the start button is relabeled for fetching
                        // again, and ActionRunnable2 gets the holder, file path, file name and
                        // task id on a background thread.
                        File localAudio = callbackActivity5.audioFile;
                        if (localAudio != null) {
                            String audioPath = localAudio.getAbsolutePath();
                            String audioName = callbackActivity5.audioFile.getName();
                            String taskId = (String) playbackHolder.primary;
                            callbackActivity5.startButton.setText("重新获取结果");
                            callbackActivity5.runInBackground(new ActionRunnable2(summaryCallback, playbackHolder, audioPath, audioName, taskId, 1));
                        }
                        if (needMindmap) {
                            String transcriptText = CombinedResultActivity.buildMindmapSource(playbackHolder);
                            // A blank transcript cannot feed the mind map request, so that job is
                            // marked done and the views are refreshed at once.
                            if (transcriptText.isEmpty()) {
                                Log.w("CombinedResultActivity", "转写原文为空，跳过思维导图生成");
                                callbackActivity5.isContentGenerating = false;
                                callbackActivity5.refreshViews();
                            } else {
                                // pendingTimestamp marks when the request began. The system prompt
                                // asks for a strict JSON array of Title and Topic nodes, and the
                                // transcript goes as the user text.
                                callbackActivity5.pendingTimestamp = System.currentTimeMillis();
                                Log.i("CombinedResultActivity", "⏱ [DeepSeek] 开始生成思维导图JSON，原文长度: " + transcriptText.length());
                                String systemPrompt = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n要求：\n1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n输出格式示例：\n[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]\n\n内容约束（优先级高于上面的示例）：\n6. 不要写出任何真实姓名。转写来自语音识别，姓名未必准确。发言者用原文已有的标注指代（形如\"说话人1\"）；被提到但没有发言的人用\"一位同事\"\"对方\"这类中性说法，不要推测关系\n7. 不要推断、标注或暗示任何人的身份、职务、角色（老板、领导、员工、客户、甲方等），原文里出现的这类词也一并去掉，节点用事项、主题或数据命名\n8. 只在原文明确标注了说话人时才做归属；不确定是谁说的就直接叙述内容\n9. 只替换姓名与身份词，不得因此省略其承担的事实、数据与结论\n\n仍然只输出纯 JSON 数组，不要输出任何解释、前言或 Markdown 代码块标记。";
                                DeepSeekMindmapHandler deepSeekHandler = new DeepSeekMindmapHandler(callbackActivity5, false, playbackHolder, 20);
                                callbackActivity5.chatClient.generateMindmap(systemPrompt, transcriptText, deepSeekHandler);
                            }
                        }
                        // Refreshes once more so the flags set above show even when no job was
                        // skipped.
                        callbackActivity5.refreshViews();
                        return;
                    }
                }
                // No transcribed sentences: remember the file as silent and show the empty result.
                callbackActivity5.isSummarizing = false;
                // The cache key is the file's absolute path with value true, so a later check can
                // spot the same file without uploading it again.
                callbackActivity5.isContentGenerating = false;
                if (callbackActivity5.audioFile != null) {
                    SharedPreferences prefs = callbackActivity5.getSharedPreferences("empty_audio_cache", 0);
                    prefs.edit().putBoolean(callbackActivity5.audioFile.getAbsolutePath(), true).apply();
                }
                // Only the loading panel is hidden here; the result and status views get fixed
                // texts saying no speech was found.
                callbackActivity5.hideLoadingPanel();
                callbackActivity5.resultText.setText("音频未检测到语音内容，暂无法生成转写和摘要");
                callbackActivity5.statusText.setText("音频无有效语音内容");
                return;
            }
            // The holder's target is the CombinedResultActivity. After the failure text is shown,
            // CombinedResultTask2 kind 6 is queued on the UI thread.
            case 24: {
                RefundQueryHolder refundQueryHolder = (RefundQueryHolder) obj;
                CombinedResultActivity combinedActivity = (CombinedResultActivity) refundQueryHolder.target;
                combinedActivity.statusText.setText("2.2提交失败: " + (String) obj2);
                combinedActivity.runOnUiThread(new CombinedResultTask2(combinedActivity, 6));
                return;
            }
            // Deletes a saved device from the connect screen. A live connection to that device is
            // closed first, then the history entry is removed and the outcome toasted.
            case 25: {
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                ConnectDeviceActivity deviceActivity = (ConnectDeviceActivity) obj;
                DeviceHistoryItem historyItem = (DeviceHistoryItem) obj2;

                String device = historyItem.getDeviceName();
                // The name match is case-insensitive because the name is upper-cased before the
                // "Y911" check. Only disconnect is called, so the manager instance stays
                // available.
                if (device != null && device.toUpperCase().contains("Y911")) {
                    UrineAnalyzerManager urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
                    if (urineAnalyzerManager != null) {
                        Log.d("ConnectDeviceActivity", "删除Y911设备，断开连接（保留manager可重连）");
                        urineAnalyzerManager.disconnect();
                    }
                }
                String address = historyItem.getDeviceAddress();
                if (address != null) {
                    BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
                    BluetoothDevice blueToothDevice = App.getInstance().getConnectedDevice();
                    // The generic BLE link is closed only when the deleted address matches the
                    // connected device's address, ignoring case; other devices stay connected.
                    if (bleManager != null && blueToothDevice != null && address.equalsIgnoreCase(blueToothDevice.getAddress())) {
                        Log.d("ConnectDeviceActivity", "删除设备同时断开BLE连接: " + address);
                        bleManager.disconnect();
                    }
                }
                // The toast follows removeDevice's result, and the lists are refreshed either way.
                boolean isDeleted = deviceActivity.deviceHistoryManager.removeDevice(historyItem.getDeviceAddress());
                deviceActivity.refreshDeviceLists();
                Toast.makeText(deviceActivity, isDeleted ? "设备已删除" : "删除失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Shows a connection error. The loading dialog is dismissed only when a reconnect was
            // in progress, and that flag is cleared at the same time.
            case 26: {
                ConnectDeviceActivity deviceActivity2 = (ConnectDeviceActivity) ((DeviceConnectHandler) obj).host;
                if (deviceActivity2.reconnecting) {
                    deviceActivity2.reconnecting = false;
                    deviceActivity2.dismissLoadingDialog();
                }
                Toast.makeText(deviceActivity2, "错误: " + ((String) obj2), Toast.LENGTH_SHORT).show();
                return;
            }
            case 27: {
                // Replaces the whole chat list with the loaded history, unlike kind 28, which
                // merges. It records ws ids, passes the last index to h0, and marks the status as
                // connected.
                CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) obj;
                ArrayList messages = (ArrayList) obj2;
                ChatAdapter2 chatAdapter = customerServiceActivity.messageAdapter;
                chatAdapter.setMessages(messages);

                Iterator iterator = messages.iterator();
                while (iterator.hasNext()) {
                    ChatMessage chatMessage = (ChatMessage) iterator.next();
                    if (chatMessage.getWsId() != null && !chatMessage.getWsId().isEmpty()) {
                        customerServiceActivity.sentMessageIds.add(chatMessage.getWsId());
                    }
                }

                customerServiceActivity.messageList.scrollToPosition(customerServiceActivity.messageAdapter.messages.size() - 1);
                customerServiceActivity.showStatus("已连接");
                View scrollDownButton = customerServiceActivity.scrollHint;
                // The scroll-down hint is hidden only when it exists and is visible (0 is
                // View.VISIBLE).
                if (scrollDownButton != null && scrollDownButton.getVisibility() == 0) {
                    customerServiceActivity.scrollHint.setVisibility(View.GONE);
                }
                return;
            }
            case 28:
                mergeChatMessages();
                return;
            // Reached by every kind outside 0 to 28. It repeats case 25 for DeviceActivity, which
            // refreshes with refreshDeviceList instead of refreshDeviceLists.
            default: {
                UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                DeviceActivity deviceActivity = (DeviceActivity) obj;
                DeviceHistoryItem historyItem = (DeviceHistoryItem) obj2;

                String device = historyItem.getDeviceName();
                if (device != null && device.toUpperCase().contains("Y911")) {
                    UrineAnalyzerManager urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
                    if (urineAnalyzerManager != null) {
                        Log.d("DeviceActivity", "删除Y911设备，断开连接（保留manager可重连）");
                        urineAnalyzerManager.disconnect();
                    }
                }
                // A null address skips the disconnect check, but removeDevice is still called with
                // it.
                String str4 = historyItem.getDeviceAddress();
                if (str4 != null) {
                    BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
                    BluetoothDevice blueToothDevice = App.getInstance().getConnectedDevice();
                    if (bleManager != null && blueToothDevice != null && str4.equalsIgnoreCase(blueToothDevice.getAddress())) {
                        Log.d("DeviceActivity", "删除设备同时断开BLE连接: " + str4);
                        bleManager.disconnect();
                    }
                }
                boolean isDeleted = deviceActivity.historyManager.removeDevice(historyItem.getDeviceAddress());
                deviceActivity.refreshDeviceList();
                Toast.makeText(deviceActivity, isDeleted ? "设备已删除" : "删除失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
