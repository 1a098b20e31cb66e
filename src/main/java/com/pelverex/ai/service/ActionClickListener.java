/*
 * Routes view clicks to one of many screen actions through a single listener class. Each instance
 * stores an action code, a target object and a payload, and onClick switches on the code, casts
 * both objects and runs the matching step. The constructors only fill these three final fields, so
 * the caller must pair each code with a target and payload of the types that case casts to, or the
 * click throws ClassCastException. Most cases null-check the target or its listener and do nothing
 * when it is absent. The others open a screen through an Intent, update adapter or dialog state,
 * or forward to a callback.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.R;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import app.adapter.AttachmentInfo;
import app.adapter.CarouselAdapter;
import app.adapter.CarouselVideoViewHolder;
import app.adapter.ChatAdapter2;
import app.adapter.ChatMessageListener;
import app.adapter.DeviceHistoryListener;
import app.adapter.HistoryAdapter;
import app.adapter.MultiTypeAdapter;
import app.adapter.OrderListAdapter;
import app.adapter.ProductViewHolder;
import app.adapter.TranslationHistoryAdapter;
import app.audio.ui.AudioViewHolder;
import app.audio.ui.BitmapDownloadCallback;
import app.audio.ui.BleAudioFragment;
import app.calibrate.TakePicFragment;
import app.calibrate.TutorialConsumer;
import app.receiver.PlaybackController;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.ActivityHolder;
import com.pelverex.ai.AfterSaleActivity;
import com.pelverex.ai.AfterSaleOrderSelectListener;
import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DialogueSocketListener;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.DispatchRunnable3;
import com.pelverex.ai.ExpressTrackActivity;
import com.pelverex.ai.HealthDetectorActionRunnable;
import com.pelverex.ai.InstructionItemClickListener;
import com.pelverex.ai.MessageCenterActivity;
import com.pelverex.ai.MessageRefreshListener;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.ProductDetailRef;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderActivityRef;
import com.pelverex.ai.RefundApplyActivity;
import com.pelverex.ai.RefundDetailActivity;
import com.pelverex.ai.WaitPayActivity;
import com.pelverex.ai.WaitPayOrderActivity;
import com.pelverex.ai.WaitPayOrderListener;
import com.pelverex.ai.WaitReviewActivity;
import com.pelverex.ai.WaitShipActivity;
import com.pelverex.ai.WaitShipCallback;
import com.pelverex.ai.WriteReviewActivity;
import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.model.RegionItem;
import com.pelverex.ai.model.ReviewItem;
import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.RegionPickerDialog;
import com.pelverex.ai.view.RegionProductAdapter;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Holds no state beyond its three final fields, so every click on a given instance reads the same
 * code, target and payload it was built with.
 */
public final class ActionClickListener implements View.OnClickListener {
    // Selects which click action onClick performs on target and payload.
    public final int actionType;
    /**
     * Object the action works on; its real type depends on actionType. It is an adapter in codes
     * 2, 3, 4, 6, 7, 9, 10, 20 and 21, and a callback, holder, dialog or fragment in the rest.
     */
    public final Object target;
    /**
     * Data for the action, such as an Order, a File, a Bitmap, a URL string or a callback to run
     * after a dialog closes; it may be null in the codes whose branch checks for that.
     */
    public final Object payload;

    /**
     * Fixes the code to 8, the recorder branch; flags is not stored, so its value has no effect.
     */
    public ActionClickListener(RecorderActivityRef target, File payload, int flags) {
        this.actionType = 8;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixes the code to 6; only the attachment is kept as payload, and message is not stored.
     */
    public ActionClickListener(ChatAdapter2 target, ChatMessage message, ChatAttachment payload) {
        this.actionType = 6;
        this.target = target;
        this.payload = payload;
    }

    /**
     * General form used for every other code; type is stored as is, and any value not matched by a
     * case falls into the default branch.
     */
    public ActionClickListener(Object target, int type, Object payload) {
        this.actionType = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Each case casts target and payload only when the click happens, so a wrong pairing is
        // not caught at construction but fails here with ClassCastException.
        switch (this.actionType) {
            case 0:
                App.handleDialogClick((Dialog) this.target, (Runnable) this.payload, view);
                break;
            case 1:
                ((androidx.appcompat.app.AlertDialog) this.target).dismiss();
                // The dialog is dismissed first and the optional runnable runs afterwards; a null
                // payload just closes the dialog.
                HealthDetectorActionRunnable healthDetectorActionRunnable = (HealthDetectorActionRunnable) this.payload;
                if (healthDetectorActionRunnable != null) {
                    healthDetectorActionRunnable.run();
                    break;
                }
                break;
            case 2:
                // The adapter's listener is the picker dialog itself; the getClass call forces a
                // null check and throws if the listener is unset.
                RegionPickerDialog regionPickerDialog = (RegionPickerDialog) ((RegionProductAdapter) this.target).listener;
                regionPickerDialog.getClass();
                RegionItem regionItem = (RegionItem) this.payload;
                AppUtils.logRegionPicker("[RegionPickerDialog] onItemClick: item=" + regionItem.name + " (code=" + regionItem.code + ", hasChildren=" + regionItem.hasChildren() + ")");
                // The level is inferred from which selections are already set: root list means
                // province, province without city means city, city without district means
                // district, and a set district means street. Example: with province and city set
                // and district null, the click picks a district, then either opens level 3 or
                // completes.
                if (regionPickerDialog.currentList == RegionPickerDialog.sRootRegions) {
                    AppUtils.logRegionPicker("[RegionPickerDialog]   当前在省份层, 选中省份: " + regionItem.name);
                    // Choosing a higher level clears every lower one, so a city or district from
                    // an earlier path cannot survive. A province or city without children stays
                    // selected but does not complete the selection.
                    regionPickerDialog.selectedProvince = regionItem;
                    regionPickerDialog.selectedCity = null;
                    regionPickerDialog.selectedDistrict = null;
                    regionPickerDialog.selectedStreet = null;
                    if (regionItem.hasChildren()) {
                        AppUtils.logRegionPicker("[RegionPickerDialog]   省份有子级, 切换到城市选择");
                        regionPickerDialog.switchToLevel(1);
                        break;
                    }
                } else if (regionPickerDialog.selectedProvince != null && regionPickerDialog.selectedCity == null) {
                    AppUtils.logRegionPicker("[RegionPickerDialog]   当前在城市层, 选中城市: " + regionItem.name);
                    regionPickerDialog.selectedCity = regionItem;
                    regionPickerDialog.selectedDistrict = null;
                    regionPickerDialog.selectedStreet = null;
                    if (regionItem.hasChildren()) {
                        AppUtils.logRegionPicker("[RegionPickerDialog]   城市有子级, 切换到区县选择");
                        regionPickerDialog.switchToLevel(2);
                        break;
                    }
                } else if (regionPickerDialog.selectedCity != null && regionPickerDialog.selectedDistrict == null) {
                    AppUtils.logRegionPicker("[RegionPickerDialog]   当前在区县层, 选中区县: " + regionItem.name);
                    regionPickerDialog.selectedDistrict = regionItem;
                    regionPickerDialog.selectedStreet = null;
                    if (regionItem.hasChildren()) {
                        AppUtils.logRegionPicker("[RegionPickerDialog]   区县有子级, 切换到街道选择");
                        regionPickerDialog.switchToLevel(3);
                        break;
                    } else {
                        AppUtils.logRegionPicker("[RegionPickerDialog]   区县无子级, 直接完成选择");
                        // Districts are the first level that completes on a leaf; provinces and
                        // cities without children only record the choice.
                        regionPickerDialog.completeSelection();
                        break;
                    }
                } else if (regionPickerDialog.selectedDistrict != null) {
                    // A street click is final: it is stored, and completion runs without checking
                    // for children.
                    AppUtils.logRegionPicker("[RegionPickerDialog]   选中街道: " + regionItem.name + ", 完成选择");
                    regionPickerDialog.selectedStreet = regionItem;
                    regionPickerDialog.completeSelection();
                    break;
                }
                break;
            case 3:
                // Opens a preview of the tapped carousel image URL; does nothing if no listener is
                // attached.
                ProductDetailRef productDetailRef = ((CarouselAdapter) this.target).listener;
                if (productDetailRef != null) {
                    int detailValue = ProductDetailActivity.INITIAL_STATE;
                    productDetailRef.activity.showFullImage((String) this.payload);
                    break;
                }
                break;
            case 4:
                CarouselAdapter carouselAdapter = (CarouselAdapter) this.target;
                // The flag is flipped before the volume call, which reads the old value: unmuted
                // (false) sets volume 0, and muted (true) sets volume 1. The button icon follows
                // the new flag and is updated even when no player exists.
                boolean wasMuted = carouselAdapter.muted;
                carouselAdapter.muted = !wasMuted;
                PlaybackController playbackController = carouselAdapter.player;
                if (playbackController != null) {
                    playbackController.setVolume(!wasMuted ? 0.0f : 1.0f);
                }
                ((CarouselVideoViewHolder) this.payload).soundButton.setImageResource(carouselAdapter.muted ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
                break;
            case 5:
                ProductViewHolder productViewHolder = (ProductViewHolder) this.target;
                DeviceEventDispatcher productRemoveCallback = (DeviceEventDispatcher) this.payload;
                if (productRemoveCallback != null) {
                    // Removes this row's product from the wait-pay screen that owns the callback.
                    WaitPayActivity.removeProduct((WaitPayActivity) productRemoveCallback.owner, productViewHolder.getBindingAdapterPosition());
                    break;
                } else {
                    productViewHolder.getClass();
                    break;
                }
            case 6:
                ChatAdapter2 chatAdapter2 = (ChatAdapter2) this.target;
                ChatMessageListener chatMessageListener = chatAdapter2.listener;
                if (chatMessageListener != null) {
                    // Forwards the attachment given at construction; without a listener the click
                    // is ignored.
                    chatMessageListener.onAttachmentOpened((ChatAttachment) this.payload);
                    break;
                }
                break;
            case 7:
                ((DeviceHistoryListener) ((HistoryAdapter) this.target).headerUri).onDelete((DeviceHistoryItem) this.payload);
                break;
            case 8:
                RecorderActivityRef recorderActivityRef = (RecorderActivityRef) this.target;
                if (recorderActivityRef != null) {
                    File file = (File) this.payload;
                    // The recording must still exist on disk; a null or missing file makes the
                    // click do nothing.
                    if (file != null && file.exists()) {
                        int recorderValue = RecorderActivity.BASE_VALUE;
                        Activity activity = recorderActivityRef.activity;
                        Pattern pattern = CombinedResultActivity.speakerTagPattern;
                        Intent intent2 = new Intent(activity, (Class<?>) CombinedResultActivity.class);
                        // The result screen receives the absolute path and an empty task id.
                        intent2.putExtra("extra_mp3_file_path", file.getAbsolutePath());
                        intent2.putExtra("extra_task_id", "");
                        activity.startActivity(intent2);
                    }
                }
                break;
            case 9:
                MessageRefreshListener messageRefreshListener = (MessageRefreshListener) ((MultiTypeAdapter) this.target).owner;
                if (messageRefreshListener != null) {
                    int messageCenterValue = MessageCenterActivity.UNSET;
                    MessageCenterActivity messageCenterActivity = messageRefreshListener.activity;
                    SystemMessage systemMessage = (SystemMessage) this.payload;
                    // Marks the message as read before opening its detail.
                    messageCenterActivity.markAsRead(systemMessage);
                    messageCenterActivity.openDetail(systemMessage);
                    break;
                }
                break;
            case 10:
                ((OrderListAdapter) this.target).orderListener.onOrderAction((Order) this.payload);
                break;
            case 11:
                AfterSaleOrderSelectListener afterSaleOrderSelectListener = (AfterSaleOrderSelectListener) this.target;
                if (afterSaleOrderSelectListener != null) {
                    int afterSaleValue = AfterSaleActivity.DEFAULT_FLAG;
                    Context context = afterSaleOrderSelectListener.activity;
                    context.getClass();
                    Intent intent3 = new Intent(context, (Class<?>) RefundDetailActivity.class);
                    // Only the order number is passed to the refund detail screen.
                    intent3.putExtra("order_no", ((Order) this.payload).getId());
                    context.startActivity(intent3);
                    break;
                }
                break;
            case 12:
                WaitShipCallback waitShipCallback = (WaitShipCallback) this.target;
                if (waitShipCallback != null) {
                    int waitShipValue = WaitShipActivity.DEFAULT_CODE;
                    Context context2 = waitShipCallback.activity;
                    Intent intent4 = new Intent(context2, (Class<?>) ExpressTrackActivity.class);
                    Order order = (Order) this.payload;
                    // Tracking gets the order number, express number and express code, plus the
                    // phone, all read from the order as extras.
                    intent4.putExtra("order_id", order.getId());
                    intent4.putExtra("express_no", order.getExpressNo());
                    intent4.putExtra("express_code", order.getExpressCode());
                    intent4.putExtra("phone", order.getPhoneSuffix());
                    context2.startActivity(intent4);
                    break;
                }
                break;
            case 13:
                WaitShipCallback waitShipCallback2 = (WaitShipCallback) this.target;
                if (waitShipCallback2 != null) {
                    int waitShipValue2 = WaitShipActivity.DEFAULT_CODE;
                    ComponentActivity componentActivity = waitShipCallback2.activity;
                    componentActivity.getClass();
                    Order order2 = (Order) this.payload;
                    // An order with a refund already applied opens the refund detail with request
                    // code 200. Any other order opens the refund form with the whole order and
                    // request code 201, so the activity can tell the two results apart.
                    if (order2.hasRefund()) {
                        Intent intent5 = new Intent(componentActivity, (Class<?>) RefundDetailActivity.class);
                        intent5.putExtra("order_no", order2.getId());
                        componentActivity.startActivityForResult(intent5, 200);
                    } else {
                        Intent intent6 = new Intent(componentActivity, (Class<?>) RefundApplyActivity.class);
                        intent6.putExtra("order", order2);
                        componentActivity.startActivityForResult(intent6, 201);
                    }
                    break;
                }
                break;
            case 14:
                WaitShipCallback waitShipCallback3 = (WaitShipCallback) this.target;
                if (waitShipCallback3 != null) {
                    // Delegates to the callback's confirm-receipt dialog for this order.
                    waitShipCallback3.showConfirmReceiptDialog((Order) this.payload);
                    break;
                }
                break;
            case 15:
                WaitPayOrderListener waitPayOrderListener = (WaitPayOrderListener) this.target;
                if (waitPayOrderListener != null) {
                    int waitPayValue = WaitPayOrderActivity.DEFAULT_CODE;
                    WaitPayOrderActivity waitPayOrderActivity = waitPayOrderListener.activity;
                    Order order3 = (Order) this.payload;
                    // Asks for confirmation before cancelling. Only the confirm button carries
                    // DispatchRunnable3 with code 22 and the order, and the second button passes
                    // null. The dialog may come back null, hence the check before making it
                    // cancelable.
                    Dialog cancelDialog = AppUtils.showConfirmDialog(waitPayOrderActivity, "取消订单", "确定要取消该订单吗？订单号：" + order3.getId(), "确定", new DispatchRunnable3(waitPayOrderActivity, 22, order3), "再想想", null);
                    if (cancelDialog != null) {
                        cancelDialog.setCancelable(true);
                    }
                    break;
                }
                break;
            case 16:
                WaitPayOrderListener waitPayOrderListener2 = (WaitPayOrderListener) this.target;
                if (waitPayOrderListener2 != null) {
                    // Hands the order to the listener to begin payment.
                    waitPayOrderListener2.startPayment((Order) this.payload);
                    break;
                }
                break;
            case 17:
                InstructionItemClickListener instructionItemClickListener = (InstructionItemClickListener) this.target;
                if (instructionItemClickListener != null) {
                    int shopValue = AIShopActivity.defaultValue;
                    AIShopActivity shopActivity = (AIShopActivity) instructionItemClickListener.activity;
                    shopActivity.getClass();
                    Intent intent7 = new Intent(shopActivity, (Class<?>) ProductDetailActivity.class);
                    Product product = (Product) this.payload;
                    // The product goes into the Intent whole, so Product must be Parcelable or
                    // Serializable for putExtra to accept it.
                    intent7.putExtra("extra_product", product);
                    shopActivity.startActivity(intent7);
                    Log.d("AIShopActivity", "点击进入商品详情: " + product.getName());
                    break;
                }
                break;
            case 18:
                ProductDetailRef productDetailRef2 = (ProductDetailRef) this.target;
                if (productDetailRef2 != null) {
                    int detailValue2 = ProductDetailActivity.INITIAL_STATE;
                    productDetailRef2.activity.showFullImage((String) this.payload);
                    break;
                }
                break;
            case 19:
                InstructionItemClickListener instructionItemClickListener2 = (InstructionItemClickListener) this.target;
                if (instructionItemClickListener2 != null) {
                    WaitReviewActivity waitReviewActivity = (WaitReviewActivity) instructionItemClickListener2.activity;
                    ReviewItem reviewItem = (ReviewItem) this.payload;
                    // The row index is saved before the review form opens with request code 100,
                    // so the result can be matched to this item; indexOf gives -1 if the item is
                    // no longer in the list.
                    waitReviewActivity.pendingPosition = waitReviewActivity.orders.indexOf(reviewItem);
                    Intent intent8 = new Intent(waitReviewActivity, (Class<?>) WriteReviewActivity.class);
                    intent8.putExtra("order_id", reviewItem.getOrderId());
                    intent8.putExtra("product_code", reviewItem.getCode());
                    intent8.putExtra("product_name", reviewItem.getProductName());
                    intent8.putExtra("product_image", reviewItem.getImageUrl());
                    intent8.putExtra("product_price", reviewItem.getPrice());
                    intent8.putExtra("product_num", reviewItem.getNum());
                    waitReviewActivity.startActivityForResult(intent8, 100);
                    break;
                }
                break;
            case 20:
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) ((InstructionItemClickListener) ((MultiTypeAdapter) this.target).owner).activity;
                // Clicks are ignored while a reconnect is in progress.
                if (!connectDeviceActivity.reconnecting) {
                    LinkedHashMap linkedHashMap = connectDeviceActivity.bondedDevicesByAddress;
                    AttachmentInfo attachmentInfo = (AttachmentInfo) this.payload;
                    // The payload's url field is the device address used as the map key, and its
                    // size field is passed through to connectDevice. An unknown address or an
                    // unresolved device gives null, and then a short toast is shown.
                    BluetoothDevice bluetoothDevice = connectDeviceActivity.resolveDualModeDevice((BluetoothDevice) linkedHashMap.get(attachmentInfo.url));
                    if (bluetoothDevice == null) {
                        Toast.makeText(connectDeviceActivity, "设备已失效，请重新搜索", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        connectDeviceActivity.connectDevice(bluetoothDevice, attachmentInfo.size);
                        break;
                    }
                }
                break;
            case 21:
                ActivityHolder activityHolder = ((TranslationHistoryAdapter) this.target).host;
                if (activityHolder != null) {
                    int translationValue = DialogueTranslationActivity.DEFAULT_TAB;
                    DialogueTranslationActivity dialogueTranslationActivity = (DialogueTranslationActivity) activityHolder.activity;
                    TranslationHistoryItem translationHistoryItem = (TranslationHistoryItem) this.payload;
                    // Playback starts only for non-blank text on a ready screen; any current
                    // playback is stopped first.
                    if (translationHistoryItem.getTranslatedText() != null && !translationHistoryItem.getTranslatedText().trim().isEmpty() && AppUtils.checkNetworkOrWarn(dialogueTranslationActivity)) {
                        dialogueTranslationActivity.stopPlayback();
                        String voice = translationHistoryItem.getOutputLanguage();
                        // An empty or null voice name falls back to the item's fallback voice.
                        if (voice == null || voice.isEmpty()) {
                            voice = translationHistoryItem.getLanguageB();
                        }
                        if (dialogueTranslationActivity.bluetoothManager != null) {
                            // Prefers the screen earphone MAC and falls back to the classic MAC.
                            // If both are empty, no connect is attempted and playback still
                            // proceeds.
                            String screenEarphoneMac = App.getInstance().getScreenEarphoneMac();
                            if (screenEarphoneMac == null || screenEarphoneMac.isEmpty()) {
                                screenEarphoneMac = App.getInstance().getScreenEarphoneClassicMac();
                            }
                            if (screenEarphoneMac != null && !screenEarphoneMac.isEmpty()) {
                                dialogueTranslationActivity.bluetoothManager.connectDevice(screenEarphoneMac);
                            }
                        }
                        dialogueTranslationActivity.ttsSession.speak(translationHistoryItem.getTranslatedText(), voice, new DialogueSocketListener(dialogueTranslationActivity, 2));
                        break;
                    }
                }
                break;
            case 22:
                ((BleAudioFragment) this.target).showImagePreview((Bitmap) this.payload);
                break;
            case 23:
                ((BitmapDownloadCallback) this.target).fragment.showImagePreview((Bitmap) this.payload);
                break;
            case 24:
                MultiTypeAdapter multiTypeAdapter = ((AudioViewHolder) this.target).adapter;
                // Only the audio the fragment currently tracks is affected: playback pauses, the
                // flags and position reset to zero, pending updates are cancelled and the adapter
                // is redrawn. Clicks for any other item do nothing.
                if (((BleAudioFragment) multiTypeAdapter.owner).isCurrentFile((String) this.payload)) {
                    BleAudioFragment bleAudioFragment = (BleAudioFragment) multiTypeAdapter.owner;
                    AudioPlayer audioPlayer = bleAudioFragment.audioDecoderHolder;
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    bleAudioFragment.isPlaying = false;
                    bleAudioFragment.isPaused = false;
                    bleAudioFragment.playbackPositionMs = 0;
                    bleAudioFragment.cancelPendingUpdates();
                    bleAudioFragment.notifyAdapter();
                    break;
                }
                break;
            case 25:
                TakePicFragment takePicFragment = (TakePicFragment) this.target;
                // Dismisses the scan dialog, then runs the optional consumer with the clicked
                // view.
                takePicFragment.scanDialog.dismiss();
                TutorialConsumer tutorialConsumer = (TutorialConsumer) this.payload;
                if (tutorialConsumer != null) {
                    tutorialConsumer.accept(view);
                    break;
                }
                break;
            default:
                // Any code not matched above lands here: it dismisses the toast dialog and passes
                // that dialog, not the view, to the consumer.
                TakePicFragment takePicFragment2 = (TakePicFragment) this.target;
                takePicFragment2.toastDialog.dismiss();
                TutorialConsumer tutorialConsumer2 = (TutorialConsumer) this.payload;
                if (tutorialConsumer2 != null) {
                    tutorialConsumer2.accept(takePicFragment2.toastDialog);
                    break;
                }
                break;
        }
    }
}
