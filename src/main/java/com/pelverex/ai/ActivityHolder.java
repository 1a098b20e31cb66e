/*
 * Keeps one activity reference, fixed at construction and never reassigned: a
 * DialogueTranslationActivity for the translation history, a MainActivity for DeviceEventDispatcher.
 */
package com.pelverex.ai;

import android.app.Activity;

public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
