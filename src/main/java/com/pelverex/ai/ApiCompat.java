/*
 * Static wrappers that keep calls to newer Android APIs in one place. Each one passes its
 * arguments straight to a single platform or library call. None of them checks the SDK level, so
 * calling one on a device without that API fails at the moment of the call.
 */
package com.pelverex.ai;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiNetworkSpecifier;
import android.util.AttributeSet;
import android.util.Size;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelverex.ai.service.DialogueTranslationForegroundService;
import com.pelverex.ai.service.SimultaneousTranslationService;
import com.pelverex.ai.service.UserOnlineForegroundService;
import com.pelverex.ai.service.VoiceWakeForegroundService;

import java.io.File;
import java.io.IOException;

/* API兼容层，处理不同Android版本的API差异 */
public abstract class ApiCompat {
    public static Bitmap getVideoThumbnail(File file, Size size) throws IOException {
        // Passing null as the cancellation signal means the thumbnail request cannot be cancelled
        // once it starts. An IOException from decoding goes up to the caller.
        return ThumbnailUtils.createVideoThumbnail(file, size, null);
    }

    public static void noOp() {
    }

    public static void emptyCall() {
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static WifiNetworkSpecifier.Builder newWifiSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    /**
     * Each foreground service uses its own notification id (1003, 2001, 1002 and 1001), so their
     * notifications stay separate. Three of them pass the fixed type flag 128, while the user
     * online service takes its type from the caller.
     */
    public static void startDialogueTranslationForeground(DialogueTranslationForegroundService dialogueTranslationForegroundService, Notification notification) {
        dialogueTranslationForegroundService.startForeground(1003, notification, 128);
    }

    public static void startSimultaneousTranslationForeground(SimultaneousTranslationService simultaneousTranslationService, Notification notification) {
        simultaneousTranslationService.startForeground(2001, notification, 128);
    }

    public static void startVoiceWakeForeground(VoiceWakeForegroundService voiceWakeForegroundService, Notification notification) {
        voiceWakeForegroundService.startForeground(1002, notification, 128);
    }

    public static void startUserOnlineForeground(UserOnlineForegroundService userOnlineForegroundService, Notification notification, int i) {
        userOnlineForegroundService.startForeground(1001, notification, i);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        // Passing null clears any bubble metadata set earlier on this builder.
        builder.setBubbleMetadata(null);
    }

    public static void setContextualActionsEnabled(Notification.Builder builder, boolean z) {
        builder.setAllowSystemGeneratedContextualActions(z);
    }

    public static void saveStyleableAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        // The attribute id and the default style resource 0 are fixed values. Only the context,
        // the styleable array, the attribute set and the typed array change from caller to caller.
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, R.attr.coordinatorLayoutStyle, 0);
    }
}
