/*
 * Static wrappers that fetch one fixed notification channel group and set the allocator or
 * memory-size policy on an ImageDecoder. Each call forwards straight to the platform API.
 */
package cn.jiguang.commons.collect;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.graphics.ImageDecoder;

public abstract class ImageDecoderHelper {
    public static NotificationChannelGroup getNotificationChannelGroup(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannelGroup("JIGUANG_CHANNEL_GROUP");
    }

    /**
     * The decoder setters only take effect on a decoder still being configured, such as inside an
     * OnHeaderDecodedListener.
     */
    public static void setSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void setHardwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
    }

    public static void setLowRamMemoryPolicy(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }
}
