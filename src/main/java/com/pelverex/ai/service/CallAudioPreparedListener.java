/*
 * Starts the incoming-call sound once the MediaPlayer is prepared. If start throws, it falls back
 * to a generated tone, passing the looping flag on.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.util.Log;

public final class CallAudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final CallAudioManager manager;
    /**
     * Not applied to the player here; it is passed to fallbackToTone only.
     */
    public final boolean looping;

    public CallAudioPreparedListener(CallAudioManager manager, boolean looping) {
        this.manager = manager;
        this.looping = looping;
    }

    @Override
    public final void onPrepared(android.media.MediaPlayer mp) {
        try {
            mp.start();
            Log.d("CallAudioManager", "MediaPlayer来电提示音开始播放(循环)");
        } catch (Exception e) {
            Log.e("CallAudioManager", "MediaPlayer启动播放失败: " + e.getMessage());
            manager.fallbackToTone(looping);
        }
    }
}
