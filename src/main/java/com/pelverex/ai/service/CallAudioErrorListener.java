/*
 * On a MediaPlayer error, it logs the codes and switches to a generated tone with the same looping
 * flag. Returning true keeps MediaPlayer from also calling its completion listener.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.util.Log;

public final class CallAudioErrorListener implements MediaPlayer.OnErrorListener {
    public final CallAudioManager manager;
    public final boolean looping;

    public CallAudioErrorListener(CallAudioManager manager, boolean looping) {
        this.manager = manager;
        this.looping = looping;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("CallAudioManager", "MediaPlayer错误: what=" + what + ", extra=" + extra);
        manager.fallbackToTone(looping);
        return true;
    }
}
