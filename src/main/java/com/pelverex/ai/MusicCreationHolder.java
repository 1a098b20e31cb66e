/*
 * Carries a MusicCreationActivity reference and adds no behavior of its own.
 */
package com.pelverex.ai;

// 持有 MusicCreationActivity 的引用
public final class MusicCreationHolder {
    public final MusicCreationActivity activity;

    public /* synthetic */ MusicCreationHolder(MusicCreationActivity musicCreationActivity) {
        this.activity = musicCreationActivity;
    }
}
