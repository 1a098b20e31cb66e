/*
 * Turns one click into one of about twenty actions, chosen by actionType, on screens such as
 * device pairing, checkout, profile editing, the vocabulary book, call invites and a file browser.
 * Each constructor fills the same four fields, and onClick casts host, firstArg and secondArg to
 * the types the chosen case expects, so the listener's creator must pass objects that match its
 * action number. Most cases follow one order: check the input, change the host's state or start a
 * background request or thread, then dismiss the dialog passed in secondArg. The default case
 * handles file-list clicks by mode (multi-select, image recognition) and otherwise by file
 * extension, then chooses how to show or play the file.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AudioPlayer;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.MediaListAdapter;
import com.pelverex.ai.util.NumericCodeValidator;
import com.pelverex.ai.util.PersonSelectListener;
import app.adapter.MultiTypeAdapter;
import app.adapter.OnlineUserAdapter;
import app.adapter.SwipeItemViewHolder;
import app.callbacks.BackgroundTask;
import app.audio.ui.FileActionTask;
import app.audio.ui.FileFragment;
import app.audio.ui.TaskRunnable;
import sytafen.retrofit2.MultiCallbackHolder;
import logging.AppLogger;
import app.media2.PositionedInput;
import speech.locale.VoiceLocaleTable;
import strings.StringConcat;
import support.AiHealthPromptBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

// Click listener shared by many screens; actionType picks the handler, the three objects carry its arguments.
public final class SaveClickListener implements View.OnClickListener {
    /**
     * Selects the case in onClick; any value from 21 upward, and any unmatched value, falls to the
     * default file-item handler.
     */
    public final int actionType;
    /**
     * The object the action works on, usually an Activity, adapter or fragment; each case casts it
     * to its own type, so a mismatched action number throws ClassCastException on click.
     */
    public final Object host;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * General form: the caller picks the action and passes the host and both arguments in the
     * order that case reads them.
     */
    public SaveClickListener(int actionType, Object host, Object firstArg, Object secondArg) {
        this.actionType = actionType;
        this.host = host;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Puts the dialog in secondArg, which is where the dismissing cases (0, 5, 10, 11, 13–16) look
     * for it, so this form suits only those actions.
     */
    public SaveClickListener(androidx.appcompat.app.AlertDialog dialog, Object host, Object firstArg, int actionType) {
        this.actionType = actionType;
        this.secondArg = dialog;
        this.host = host;
        this.firstArg = firstArg;
    }

    /**
     * Always builds the checkout action (8): firstArg is the remark field and secondArg the pay
     * button; extraView is not stored.
     */
    public SaveClickListener(ProductDetailActivity host, EditText editText, TextView payButton, TextView extraView) {
        this.actionType = 8;
        this.host = host;
        this.firstArg = editText;
        this.secondArg = payButton;
    }

    /**
     * All work runs on the thread that delivers the click, and every case returns from inside the
     * switch, so no case falls through to the next one.
     */
    @Override
    public final void onClick(View view) {
        int action = actionType;
        switch (action) {
            case 0: {
                int initialValue = BucketActivity.DEFAULT_VALUE;
                BucketActivity bucket = (BucketActivity) host;
                // The picker value is cast to a byte, so values above 127 wrap to negative
                // numbers; the same byte is both sent and stored in timerHours.
                byte value = (byte) ((NumberPicker) firstArg).getValue();
                // The command goes out before timerHours and the UI change, so the status text
                // built next already shows the new value.
                bucket.sendCommand(0x08, new byte[]{value});
                bucket.timerHours = value;
                bucket.refreshUi();
                bucket.setStatusText(bucket.buildStatusText());
                ((android.app.Dialog) secondArg).dismiss();
                return;
            }
            case 1: {
                Pattern patternA = CombinedResultActivity.speakerTagPattern;
                CombinedResultActivity combined = (CombinedResultActivity) host;
                String word = com.baidu.mapapi.map.f_2.i((EditText) firstArg);
                // An empty edit returns with the dialog still open and the saved transcript
                // unchanged.
                if (word.isEmpty()) return;
                combined.editedTranscript = word;
                // Edits are stored per audio file name, e.g. "edit_transcription_a.wav"; with no
                // file, all edits share one default key and overwrite each other.
                combined.getSharedPreferences("transcription_edits", 0).edit()
                        .putString(combined.audioFile != null ? "edit_transcription_" + combined.audioFile.getName() : "edit_transcription_default", word)
                        .apply();
                // Edit mode is switched off only after the text is saved, so the toggle and the
                // transcript view both show the saved text.
                combined.isEditMode = false;
                combined.updateEditToggle();
                ((Dialog) secondArg).dismiss();
                combined.showTranscriptView();
                return;
            }
            case 2: {
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                ConnectDeviceActivity connectActivity = (ConnectDeviceActivity) host;
                // The permission dialog closes first, even if the guard below then stops the
                // pairing.
                connectActivity.dismissClassicBluetoothPermissionDialog();
                // Only goes on while a classic connection is pending and has an address; if not,
                // the click only closes the dialog.
                if (!connectActivity.classicActive || connectActivity.classicAddress == null) return;
                connectActivity.showLoadingDialog();
                BleConnectionManager ble = App.getInstance().getBleConnectionManager();
                BluetoothScoManager sc = (BluetoothScoManager) firstArg;
                String addr = (String) secondArg;
                // An unpaired device, on a device that passes the vendor and OS check, with a live
                // BLE link, gets the BLE link dropped first; bonding is then deferred to a
                // runnable posted one second later, and restorePending marks that BLE should be
                // brought back.
                if (!sc.isPairedAddress(addr) && BluetoothScoManager.isHuaweiOnAndroid12Plus() && ble != null && ble.isConnected()) {
                    connectActivity.restorePending = true;
                    connectActivity.handoffDevice = connectActivity.classicDevice;
                    ConnectionDiagnostics.step("classic.bleHandoff", "disconnect before bond " + addr);
                    Log.d("ConnectDeviceActivity", "2b: 先断开 BLE 再配对 " + addr);
                    ble.disconnect();
                    // The 1000 ms delay gives the BLE disconnect time to finish before the
                    // deferred runnable, kind 21, goes on with the classic connection.
                    connectActivity.mainHandler.postDelayed(new app.receiver.TaskRunnable(21, connectActivity, sc, addr), 1000);
                    return;
                }
                // The start time is taken just before connectDevice, so the polling that follows
                // measures from the real connection attempt.
                connectActivity.classicStartTime = System.currentTimeMillis();
                sc.connectDevice(addr);
                connectActivity.beginClassicBluetoothPolling();
                return;
            }
            case 3: {
                UUID uuid3 = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                DeviceActivity deviceActivity = (DeviceActivity) host;
                deviceActivity.dismissPermissionDialog();
                // Same flow as case 2 for DeviceActivity: without a pending classic wait and MAC,
                // nothing else happens.
                if (!deviceActivity.waitingForClassic || deviceActivity.pendingMac == null) return;
                deviceActivity.showLoadingDialog();
                BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
                BluetoothScoManager scoManager = (BluetoothScoManager) firstArg;
                String mac = (String) secondArg;
                // If the address is unpaired, the vendor and OS check passes and BLE is connected,
                // BLE is dropped and bonding waits one second for runnable kind 24;
                // bleRestoreDevice keeps the device to reconnect afterwards.
                if (!scoManager.isPairedAddress(mac) && BluetoothScoManager.isHuaweiOnAndroid12Plus() && bleManager != null && bleManager.isConnected()) {
                    deviceActivity.bleRestorePending = true;
                    deviceActivity.bleRestoreDevice = deviceActivity.pendingDevice;
                    ConnectionDiagnostics.step("classic.bleHandoff", "disconnect before bond " + mac);
                    Log.d("DeviceActivity", "2b: 先断开 BLE 再配对 " + mac);
                    bleManager.disconnect();
                    deviceActivity.mainHandler.postDelayed(new app.receiver.TaskRunnable(24, deviceActivity, scoManager, mac), 1000);
                    return;
                }
                // classicWaitStart is set before connectDevice so the retry schedule counts from
                // this attempt.
                deviceActivity.classicWaitStart = System.currentTimeMillis();
                scoManager.connectDevice(mac);
                deviceActivity.scheduleRetry();
                return;
            }
            case 4: {
                DeviceSelectActivity selectActivity = (DeviceSelectActivity) host;
                BluetoothScoManager scoManager = (BluetoothScoManager) firstArg;
                String macAddress = (String) secondArg;
                // All permission-allow handling for this screen is in the static helper; this case
                // only unpacks the arguments.
                selectActivity.onClassicPermissionAllowClick(scoManager, macAddress, view);
                return;
            }
            case 5: {
                int mode = FriendListActivity.DEFAULT_MODE;
                FriendListActivity friendList = (FriendListActivity) host;
                String word = com.baidu.mapapi.map.f_2.i((EditText) firstArg);
                // Checks run in order (empty, format, duplicate), and each failure shows a toast
                // and keeps the dialog open so the user can correct the number.
                if (word.isEmpty()) {
                    Toast.makeText(friendList, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NumericCodeValidator.isValidNumeric(word)) {
                    Toast.makeText(friendList, "请输入正确的电话号码（6-20位数字，可含横线）", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A number already in either the friend list or the group list is rejected; both
                // lists are scanned in full with equals, so the match must be exact.
                for (Friend friend1 : (ArrayList<Friend>) friendList.friendAdapter.items) {
                    if (word.equals(friend1.getUserid())) {
                        Toast.makeText(friendList, "该用户已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                for (Friend friend : (ArrayList<Friend>) friendList.groupAdapter.items) {
                    if (word.equals(friend.getUserid())) {
                        Toast.makeText(friendList, "该用户已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                FriendRequestTask4 task = new FriendRequestTask4(friendList, word, 0);
                new Thread(task).start();
                return;
            }
            case 6: {
                ItemViewHolder2 itemView = (ItemViewHolder2) host;
                String query = (String) firstArg;
                // An item with no query string only toggles its action view: if it was selected it
                // hides the view, otherwise it shows it.
                if (query == null || query.isEmpty()) {
                    boolean selected = itemView.selected;
                    itemView.selected = !selected;
                    itemView.actionView.setVisibility(selected ? View.GONE : View.VISIBLE);
                    return;
                }
                HealthHistoryActivity hist = (HealthHistoryActivity) itemView.adapter.activity;
                int tabMode = HealthHistoryActivity.defaultTab;
                App app2 = App.getInstance();
                HealthTestRecord rec = (HealthTestRecord) secondArg;
                // Combined tests use the "combined:history:" prefix and all others "history:",
                // with the record id appended; e.g. a combined record with id 42 gets the combined
                // prefix followed by "42", so the two kinds never share a key.
                String aiKey = AiHealthPromptBuilder.prefixFor("combined".equals(rec.getTestType()) ?
                        "combined:history:" : "history:").append(rec.getId()).toString();
                // The stored advice is loaded under the key with loading set to false, so the
                // diagnosis screen shows the saved text and does not wait for a new answer.
                app2.setAiAdviceContentForKey(aiKey, rec.getAiAdvice());
                app2.setAiAdviceLoadingForKey(aiKey, false);
                // The key, report and trend are set on the App singleton before the screen opens,
                // because AiDiagnosisActivity receives nothing through the Intent.
                app2.setCurrentAiAdviceKey(aiKey);
                app2.setCurrentAiAdviceReportJson(rec.getReportJson());
                app2.setCurrentAiAdviceTrendJson(rec.getTrendJson());
                hist.startActivity(new Intent(hist, AiDiagnosisActivity.class));
                return;
            }
            case 7: {
                MusicCreationActivity musicActivity = (MusicCreationActivity) host;
                String result = (String) firstArg;
                TextView textViewA = musicActivity.inputField;
                textViewA.setText(result);
                // The cursor goes to the end of the inserted text.
                musicActivity.inputField.setSelection(result.length());
                ArrayList<TextView> textViews = musicActivity.tabViews;
                TextView tab = (TextView) secondArg;
                // Only the clicked tab ends up selected; every other tab in tabViews is deselected
                // and gets the other background.
                for (TextView t : textViews) {
                    boolean selected = t == tab;
                    t.setSelected(selected);
                    t.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected);
                }
                return;
            }
            case 8: {
                ProductDetailActivity product = (ProductDetailActivity) host;
                // Checks run in order: address, payment already running (silent return), then spec
                // completeness when the product has specs.
                if (product.address == null) {
                    Toast.makeText(product, "请选择收货地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (product.paying) return;
                if (product.product.hasSpecs() && !product.product.isSpecSelectionComplete()) {
                    Toast.makeText(product, "请选择完整规格", Toast.LENGTH_SHORT).show();
                    return;
                }
                String priceText = product.product.getCurrentPrice();
                // A price that cannot be parsed, including a null or empty string, is caught and
                // left at 0, which is then logged; the payment callback gets it times the quantity.
                double price = 0;
                try {
                    price = Double.parseDouble(priceText);
                } catch (Exception ignored) {
                }
                EditText remark = (EditText) firstArg;
                // A missing remark field gives an empty remark, not null.
                product.buyerNote = remark != null ? remark.getText().toString() : "";
                AppLogger.appendAndLog(new StringBuilder("【支付】点击立即支付 | 数量=").append(product.quantity).append(" | sku=").append(product.product.getSelectedSkuCode()).append(" | spec=").append(product.product.getGuige()).append(" | 价格=").append(price).append(" | 地址="),
                        product.address.getFullAddress() != null ? product.address.getFullAddress() : "无", "ProductDetail");
                if (product.paying) {
                    Toast.makeText(product, "支付处理中，请稍候...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // paying is set before the request goes out, so more clicks return at the earlier
                // guard until the flow clears it.
                product.paying = true;
                ProductDetailActivity.applyClickableState(product.addressDialog.findViewById(android.R.id.content), true);
                TextView payButton = (TextView) secondArg;
                payButton.setText("下单中...");
                payButton.setClickable(false);
                // A 45-second timeout task is posted on the button and kept in timeoutTask, so the
                // payment flow can cancel it.
                payButton.postDelayed(product.timeoutTask = new ActivityTask(product, 11, payButton), 45000);
                String itsid = App.getInstance().getItsid();
                // Non-digits are stripped, e.g. "ab12c3" becomes "123"; a null id becomes "0".
                String safeItsid = itsid != null ? itsid.replaceAll("[^0-9]", "") : "0";
                // The order number is "SHOP", then a 14-digit local timestamp (yyyyMMddHHmmss),
                // then "_" and the digits-only id, e.g. SHOP + timestamp + "_123"; two orders
                // placed within the same second by the same user get the same number.
                product.currentOrderNo = "SHOP" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + "_" + safeItsid;
                Log.d("ProductDetail", "【支付1/5】创建订单 | orderNo=" + product.currentOrderNo);
                StringBuilder paymentUrl = new StringBuilder("https://shop.example/jy/go/phone.aspx?ituid=116&itsid=");
                String weChatUrl = AppConstants.weChatUrl;
                // This URL uses the raw itsid, not the digits-only form used in the order number.
                String payUrl = StringConcat.appendPair(paymentUrl, itsid, "&mbid=10627");
                Request payRequest = new Request.Builder().url(payUrl).get().build();
                // The request is sent asynchronously; PaymentStepCallback, step kind 2, gets the
                // button and the total to carry on the flow or restore the button.
                product.httpClient.newCall(payRequest).enqueue(new PaymentStepCallback(product, payButton, price * product.quantity, 2));
                return;
            }
            case 9: {
                int defaultIndex = RefundApplyActivity.DEFAULT_INDEX;
                RefundApplyActivity refundActivity = (RefundApplyActivity) host;
                int id = view.getId();
                int refundIndex = id == R.id.refund_type_only ? 1 : 0;
                refundActivity.refundType = refundIndex != 0 ? "仅退款" : "退货退款";
                TextView selectView = (TextView) firstArg;
                TextView alternateView = (TextView) secondArg;
                RefundApplyActivity.setSelectedStyle(selectView, refundIndex != 0);
                RefundApplyActivity.setSelectedStyle(alternateView, refundIndex == 0);
                return;
            }
            case 10: {
                int editResult = UserProfileActivity.INITIAL_STATE;
                UserProfileActivity activity = (UserProfileActivity) host;
                String newName = com.baidu.mapapi.map.f_2.i((EditText) firstArg);
                // An empty name closes the dialog without saving and without any message.
                if (newName.isEmpty()) {
                    ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                    return;
                }
                String avatarUrl = activity.prefs.getString(AppConstants.userAvatarKey, "");
                String itsid = App.getInstance().getItsid();
                // Without a login id, nothing is sent; the user is asked to log in.
                if (itsid == null || itsid.isEmpty()) {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                    ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                    return;
                }
                // The profile request carries the login id in the URL; the body holds the new name
                // and the saved avatar URL, so the avatar is sent again unchanged.
                String apiUrl = AppLogger.appendAll(new StringBuilder(), AppConstants.phoneGoUrl, "mbid=11634&itsid=", itsid);
                JSONObject json = new JSONObject();
                try {
                    json.put("name", newName);
                    json.put("url", avatarUrl);
                } catch (JSONException e1) {
                    ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                    return;
                }
                Request request = new Request.Builder().url(apiUrl).post(RequestBody.create(json.toString(), MediaType.parse("application/json"))).build();
                Toast.makeText(activity, "正在保存...", Toast.LENGTH_SHORT).show();
                // The reply goes to DispatchingCallback kind 3 with the new name; the dialog
                // closes at once, before the server answers.
                activity.httpClient.newCall(request).enqueue(new DispatchingCallback(activity, 3, newName));
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                return;
            }
            case 11: {
                int watchMode = VocabularyActivity.DEFAULT_STATE;
                VocabularyActivity vocabulary = (VocabularyActivity) host;
                EditText wordInput = (EditText) firstArg;
                // A null Editable gives an empty word, which is rejected with a toast just below.
                String word = wordInput.getText() != null ? com.baidu.mapapi.map.f_2.i(wordInput) : "";
                if (word.isEmpty()) {
                    Toast.makeText(vocabulary, "请输入单词", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                if (!AppUtils.checkNetworkOrWarn(vocabulary)) {
                    return;
                }
                boolean hasChinese = false;
                // One Han character makes the whole word Chinese, e.g. "苹果" or "apple苹" go cn→en,
                // while "apple" goes en→cn.
                for (int i = 0; i < word.length(); i++) {
                    if (Character.UnicodeScript.of(word.charAt(i)) == Character.UnicodeScript.HAN) {
                        hasChinese = true;
                        break;
                    }
                }
                String fromLang = hasChinese ? "cn" : "en";
                String toLang = hasChinese ? "en" : "cn";
                long now = System.currentTimeMillis();
                VocabularyItem item = new VocabularyItem(now, word, "", fromLang, toLang, now);
                // insert returning false means the word is already in the book; the method then
                // stops before any translation is requested.
                if (!vocabulary.vocabularyRepository.addItem(item)) {
                    Toast.makeText(vocabulary, "这个单词已经在生词本里了", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(vocabulary, "已加入生词本", Toast.LENGTH_SHORT).show();
                vocabulary.refreshWords();
                String[] srcCodes = VoiceLocaleTable.getCodes();
                String[] srcNames = VoiceLocaleTable.getNames();
                // Maps the short code to a display name by matching position in the two tables;
                // only the first 87 entries are searched, so both tables must hold at least that
                // many. If no code matches, the raw code is passed on.
                for (int i = 0; i < 87; i++) {
                    if (srcCodes[i].equals(fromLang)) {
                        fromLang = srcNames[i];
                        break;
                    }
                }
                String[] tgtCodes = VoiceLocaleTable.getCodes();
                String[] tgtNames = VoiceLocaleTable.getNames();
                for (int i3 = 0; i3 < 87; i3++) {
                    if (tgtCodes[i3].equals(toLang)) {
                        toLang = tgtNames[i3];
                        break;
                    }
                }
                // The timestamp now is both the item's id and the tag on the translation callback
                // (kind 6), so the result can be matched to the row just inserted.
                HexUtil.submitTranslation(word, fromLang, toLang,
                        new PositionedInput(vocabulary, now, 6));
                return;
            }
            case 12: {
                Dialog d2 = (Dialog) firstArg;
                // All privacy-accept handling is in App; the Runnable in secondArg is what runs
                // after acceptance.
                App.onPrivacyAccepted((App) host, d2, (Runnable) secondArg, view);
                return;
            }
            // Cases 13–15 close the picker before reporting the chosen person, so the callback can
            // open a new screen or dialog on a clean UI.
            case 13:
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                ((HealthDetectorCallback) host).onSelected((TestPerson) firstArg);
                return;
            case 14:
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                ((PersonSelectListener) host).onSelected((TestPerson) firstArg);
                return;
            case 15:
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                ((HealthDetectorCallback) host).onSelected((TestPerson) firstArg);
                return;
            case 16: {
                ((androidx.appcompat.app.AlertDialog) secondArg).dismiss();
                // The refusal always shows a toast; the optional follow-up runs only when one was
                // passed.
                Toast.makeText((Activity) host, "您已取消授权，相关功能可能无法正常使用", Toast.LENGTH_SHORT).show();
                Runnable onDenied = (Runnable) firstArg;
                if (onDenied != null) {
                    onDenied.run();
                }
                return;
            }
            case 17: {
                DispatchingCallback listener = ((OnlineUserAdapter) host).listener;
                // With no listener on the adapter, the invite click does nothing.
                if (listener == null) return;
                final String targetUserId = (String) firstArg;
                final String targetName = (String) secondArg;

                // listener.kind picks the calling screen: 0 is simultaneous interpretation, any
                // other value is the two-person speaking screen, and listener.secondary is cast to
                // that Activity.
                switch (listener.kind) {
                    case 0: {
                        int sendInterval = SimultaneousInterpretationActivity.INIT_VALUE;
                        SimultaneousInterpretationActivity interpretActivity = (SimultaneousInterpretationActivity) listener.secondary;
                        if (!interpretActivity.isNetworkAvailable()) {
                            Log.w("SimultaneousInterpretationActivity", "网络不可用，无法发送邀请");
                            interpretActivity.showToast("当前无网络连接，无法发送邀请，请检查网络设置");
                            return;
                        }
                        PayloadHolder simCallManager = PayloadHolder.getInstance(interpretActivity);
                        // Mode 2 and the target id are set before the invite thread starts, so the
                        // refreshed room view shows the outgoing invite.
                        interpretActivity.mode = 2;
                        interpretActivity.targetUserId = targetUserId;
                        interpretActivity.refreshRoomView();
                        String roomIdSim = interpretActivity.roomId;
                        AlertDialog inviteDialog = (AlertDialog) listener.primary;
                        MultiCallbackHolder multiCallback = new MultiCallbackHolder(interpretActivity, false, inviteDialog, 29);
                        // The invite is sent over the room's socket on a new thread; MultiCallbackHolder kind 29
                        // gets the invite dialog to handle the reply.
                        ActionRunnable2 sendWsInviteSim = new ActionRunnable2(simCallManager, "simultaneous", roomIdSim, targetUserId, multiCallback, 9);
                        new Thread(sendWsInviteSim).start();
                        // Any earlier poll timer is cancelled so only one poller runs; the new one
                        // first fires after 2000 ms, then every 3000 ms.
                        if (interpretActivity.pollTimer != null) {
                            interpretActivity.pollTimer.cancel();
                            interpretActivity.pollTimer = null;
                        }
                        interpretActivity.pollTimer = new Timer();
                        interpretActivity.pollTimer.scheduleAtFixedRate(new PeriodicTask(interpretActivity, 0), 2000, 3000);
                        return;
                    }
                    default: {
                        int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                        SpeakDoubleActivity speakActivity = (SpeakDoubleActivity) listener.secondary;
                        // The network counts as usable only if there is an active network and its
                        // capabilities include internet; a missing ConnectivityManager, network or
                        // capabilities object all count as offline.
                        ConnectivityManager cm = (ConnectivityManager) speakActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        boolean networkAvailable = false;
                        if (cm != null) {
                            Network activeNetwork = cm.getActiveNetwork();
                            if (activeNetwork != null) {
                                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                                networkAvailable = caps != null &&
                                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            }
                        }
                        if (!networkAvailable) {
                            Log.w("SpeakDoubleActivity", "网络不可用，无法发送邀请");
                            Toast.makeText(speakActivity, "当前无网络连接，无法发送邀请，请检查网络设置",
                                Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String existingRoomId = speakActivity.roomId;
                        AlertDialog inviteDialog = (AlertDialog) listener.primary;
                        // Inside a room, the invite reuses it, reconnecting the socket first if it
                        // is absent or not connected; with no room, queryRoom is called and
                        // SpeakCallback (kind 0) gets the target and dialog to go on once the room
                        // state is known.
                        if (existingRoomId != null && !existingRoomId.isEmpty()) {
                            Log.d("SpeakDoubleActivity", "已在房间中: " + speakActivity.roomId + "，直接使用现有房间");
                            if (speakActivity.webSocketClient == null || !speakActivity.webSocketClient.connected) {
                                Log.d("SpeakDoubleActivity", "WebSocket未连接，重新连接");
                                speakActivity.connectRoomWebSocket();
                            }
                            speakActivity.sendCallInvite(targetUserId, inviteDialog);
                        } else {
                            Log.d("SpeakDoubleActivity", "检查房间状态...");
                            speakActivity.roomApi.getCurrentRoom(new SpeakCallback(speakActivity, targetUserId, targetName, inviteDialog, 0));
                        }
                        return;
                    }
                }
            }
            case 18: {
                MultiTypeAdapter mTA = (MultiTypeAdapter) host;
                SwipeItemViewHolder holder = (SwipeItemViewHolder) firstArg;
                VocabularyItem itemToDelete = (VocabularyItem) secondArg;

                // The swipe row closes first, even if there is no owner Activity and the method
                // then returns.
                holder.swipeLayout.close();
                VocabularyActivity activity2 = (VocabularyActivity) mTA.owner;
                if (activity2 == null) return;

                // Nothing is deleted here; removal happens only if the user confirms, through
                // ConfirmAction kind 14, and cancel passes null so it just closes the dialog.
                AppUtils.showConfirmDialog(activity2,
                    "删除这个生词？",
                    itemToDelete.getWord() + " 将从生词本移除，删除后无法恢复。",
                    "删除",
                    new DispatchRunnable3(activity2, 14, itemToDelete),
                    "取消",
                    null
                );
                return;
            }
            case 19: {
                FileFragment downloadFragment = (FileFragment) host;
                FileItem item2 = (FileItem) firstArg;
                String videoUrl = (String) secondArg;
                // Logs the click, then hands the item and URL to the fragment's download routine.
                AppLogger.appendAndLog(new StringBuilder("下载视频按钮被点击: "), item2.name, "FileFragment");
                downloadFragment.downloadVideo(item2, videoUrl);
                return;
            }
            case 20: {
                FileFragment imageFragment = (FileFragment) host;
                FileItem imageItem = (FileItem) firstArg;
                Bitmap imgBitmap = (Bitmap) secondArg;
                // Image download uses the bitmap from secondArg, not the file path.
                AppLogger.appendAndLog(new StringBuilder("下载图片按钮被点击: "), imageItem.name, "FileFragment");
                imageFragment.downloadImage(imageItem, imgBitmap);
                return;
            }
            default: {
                MediaListAdapter holder2 = (MediaListAdapter) host;
                FileItem item3 = (FileItem) firstArg;
                String url = (String) secondArg;
                FileFragment target = (FileFragment) holder2.target;

                // File-item click: multi-select mode wins, then image-recognition mode, and only
                // outside both is the file opened by its extension.
                boolean multiSelect = target.multiSelectMode;
                if (multiSelect) {
                    if (multiSelect) {
                        ArrayList list = target.selectedFiles;
                        // Clicking toggles membership, so a second click on the same file removes
                        // it from selectedFiles.
                        if (list.contains(item3)) {
                            list.remove(item3);
                            AppLogger.appendAndLog(new StringBuilder("取消选中文件: "), item3.name, "FileFragment");
                        } else {
                            list.add(item3);
                            AppLogger.appendAndLog(new StringBuilder("选中文件: "), item3.name, "FileFragment");
                        }
                        if (target.getActivity() != null) {
                            // The UI update is posted with runOnUiThread and skipped when the
                            // fragment has no Activity.
                            target.getActivity().runOnUiThread(new TaskRunnable(target, 2));
                        }
                        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> listAdapter = target.fileAdapter;
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }

                boolean recognitionMode = target.imageRecognitionMode;
                if (recognitionMode) {
                    if (recognitionMode) {
                        String lowerName = item3.name.toLowerCase();
                        // Recognition accepts only .jpg, .jpeg or .png, checked on the lowercased
                        // name, so "A.PNG" also counts; other files get a toast and the current
                        // choice stays.
                        boolean isImage = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png");
                        if (isImage) {
                            FileItem currentSelected = target.recognitionFile;
                            // Clicking the selected image again clears the choice; the check uses
                            // ==, so a different FileItem object for the same file counts as a new
                            // choice.
                            if (currentSelected == item3) {
                                target.recognitionFile = null;
                                AppLogger.concatAndLog("取消选中图像识别文件: ", item3.name, "FileFragment");
                            } else {
                                target.recognitionFile = item3;
                                Log.d("FileFragment", "选中图像识别文件: " + item3.name);
                                target.updateSelectedImage();
                            }
                            androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> listAdapter = target.fileAdapter;
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(target.getContext(), "请选择图片文件（JPG/PNG格式）", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }

                // From here on, types are matched on the raw URL, so case matters, unlike the
                // lowercased name check above; e.g. ".JPG" falls through to the unsupported
                // message.
                if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) {
                    FileFragment imageTarget = target;
                    AudioPlayer currentPlayer = imageTarget.player;
                    // Any playing audio is paused before the image opens, and loading runs on
                    // ioExecutor through FileActionTask kind 1.
                    if (currentPlayer != null && currentPlayer.mediaPlaying) {
                        imageTarget.player.pause();
                        Log.i("FileFragment", "打开其他媒体，已停止音频播放");
                    }
                    String imagePath = item3.path;
                    AppLogger.concatAndLog("查看图片: ", imagePath, "FileFragment");
                    imageTarget.ioExecutor.execute(new FileActionTask(imageTarget, item3, imagePath, 1));
                    return;
                }

                if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".mov") ||
                        url.endsWith(".mkv") || url.endsWith(".wmv") || url.endsWith(".flv")) {
                    FileFragment videoTarget = target;
                    String videoUrlLocal = item3.path;
                    Log.d("FileFragment", "预览视频: " + videoUrlLocal);
                    // 优先检查本地内部存储(findLocalCopy)，若已下载直接播放
                    String localCopy = videoTarget.findLocalCopy(item3);
                    if (localCopy != null) {
                        videoTarget.playCached(item3, localCopy);
                    } else if (videoUrlLocal.startsWith("/data/user/") || videoUrlLocal.startsWith("file://")) {
                        String vUrl = videoUrlLocal;
                        if (!vUrl.startsWith("file://")) {
                            vUrl = "file://" + videoUrlLocal;
                        }
                        Log.d("FileFragment", "本地视频文件路径: " + vUrl);
                        Log.d("FileFragment", "播放本地文件路径视频并下载到内部存储: " + vUrl);
                        String localCopy2 = videoTarget.findLocalCopy(item3);
                        if (localCopy2 != null) {
                            videoTarget.playCached(item3, localCopy2);
                        } else {
                            videoTarget.streamVideo(item3, vUrl);
                        }
                    } else if (videoUrlLocal.startsWith("http://") || videoUrlLocal.startsWith("https://")) {
                        Log.d("FileFragment", "完整网络视频URL: " + videoUrlLocal);
                        videoTarget.streamVideo(item3, videoUrlLocal);
                    } else {
                        // A relative path needs the device API address; without it an error
                        // runnable (kind 9) is posted on the UI thread.
                        String videoApiUrl = videoTarget.wifiApiUrl;
                        if (videoApiUrl == null) {
                            Log.e("FileFragment", "WiFi操作API为空，无法预览相对路径视频: " + videoUrlLocal);
                            videoTarget.getActivity().runOnUiThread(new BackgroundTask(9));
                        } else {
                            String constructedVideoUrl;
                            try {
                                // The base is everything before "/api/", and the relative path is
                                // added to it unchanged. If "/api/" is absent, indexOf gives -1,
                                // substring throws, and the catch posts the same error runnable.
                                int apiPathIndex = videoApiUrl.indexOf("/api/");
                                String baseUrl = videoApiUrl.substring(0, apiPathIndex);
                                String cleanVideoPath = videoUrlLocal;
                                constructedVideoUrl = baseUrl + cleanVideoPath;
                                Log.d("FileFragment", "构造的视频URL: " + constructedVideoUrl);
                            } catch (Exception e) {
                                Log.e("FileFragment", "构造视频URL失败: " + e.getMessage());
                                videoTarget.getActivity().runOnUiThread(new BackgroundTask(9));
                                return;
                            }
                            videoTarget.streamVideo(item3, constructedVideoUrl);
                        }
                    }
                    return;
                }
                if (url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".aac") || url.endsWith(".m4a")) {
                    FileFragment audioTarget = target;
                    // Without a context there is no player and no toast, so the click is only
                    // logged.
                    if (audioTarget.getContext() == null) {
                        Log.e("FileFragment", "上下文为空，无法播放音频");
                        return;
                    }
                    try {
                        AudioPlayer audioPlayer = audioTarget.player;
                        // The old player is paused and released, and the field nulled, before a
                        // new one is made, so at most one player holds resources.
                        if (audioPlayer != null && audioPlayer.mediaPlaying) {
                            audioPlayer.pause();
                        }
                        audioPlayer = audioTarget.player;
                        if (audioPlayer != null) {
                            audioPlayer.release();
                            audioTarget.player = null;
                        }
                        audioTarget.getContext();
                        audioTarget.player = new AudioPlayer();
                        String audioFilePath = item3.path;
                        File audioFile = new File(audioFilePath);
                        // playFile's boolean picks the success or failure toast; exceptions from
                        // any step are caught and shown with their message.
                        boolean playResult = audioTarget.player.playFile(audioFile);
                        if (playResult) {
                            Toast.makeText(audioTarget.getContext(), "开始播放: " + item3.name, Toast.LENGTH_SHORT).show();
                            Log.i("FileFragment", "音频播放成功: " + item3.name);
                        } else {
                            Toast.makeText(audioTarget.getContext(), "播放失败，请重试", Toast.LENGTH_SHORT).show();
                            Log.e("FileFragment", "音频播放失败: " + item3.name);
                        }
                    } catch (Exception e) {
                        Log.e("FileFragment", "播放音频文件异常: " + e.getMessage());
                        Toast.makeText(audioTarget.getContext(), "播放异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Any extension not matched above ends here with a toast; nothing is opened.
                Log.d("FileFragment", "不支持的文件类型，当前文件URL: " + item3);
                Toast.makeText(((FileFragment) holder2.target).getContext(), "不支持的文件类型", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
