/*
 * Deferred TTS start for VoiceCommandView.runWithAudioRouting: polls every 150 ms until Bluetooth
 * SCO is on, then runs the action. After 10 polls it runs the action anyway on the current route.
 */
package androidx.fragment.app;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.pelverex.ai.view.VoiceCommandView;

public final class ScoReadyWaiter implements Runnable {
    public final VoiceCommandView view;
    public final AudioManager audioManager;
    public final Runnable action;
    public final Handler handler;
    public int attempts;

    public ScoReadyWaiter(VoiceCommandView view, AudioManager audioManager, Runnable action, Handler handler) {
        this.view = view;
        this.audioManager = audioManager;
        this.action = action;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.audioManager.isBluetoothScoOn() || VoiceCommandView.hasScoHardware(this.audioManager)) {
            this.action.run();
            return;
        }
        this.attempts++;
        if (this.attempts >= 10) {
            Log.w("DraggableComponent", "SCO未就绪，按当前路由播报");
            this.action.run();
            return;
        }
        this.handler.postDelayed(this, 150L);
    }
}
