/*
 * Cleans up when a dialog is dismissed, using two objects captured at construction whose types
 * depend on the mode. In mode 0 both are KangYunUI activities: the first drops its dialog
 * reference and the second is finished. In any other mode the pair is a FileFragment and a
 * PlayerView, and the player is detached and released.
 */
package app.callbacks;

import app.audio.ui.FileFragment;
import com.pelverex.ai.service.AudioPlayer;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ui.PlayerView;
import com.kangyun.camera.ui.activity.KangYunUI;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;
    public final KeyEvent.Callback playerView;

    public DismissListener(Object target, KeyEvent.Callback playerView, int mode) {
        this.mode = mode;
        this.target = target;
        this.playerView = playerView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0: {
                ((KangYunUI)this.target).dialog = null;
                ((KangYunUI)this.playerView).finish();
                return;
            }
        }
        PlayerView playerView = (PlayerView)this.playerView;
        FileFragment fileFragment = (FileFragment)this.target;
        fileFragment.getClass();
        // The view is detached before the release. The fragment's player and dialog fields are
        // then nulled, so it keeps no reference to the released player or the closed dialog.
        playerView.setPlayer(null);
        AudioPlayer playbackController = fileFragment.player;
        if (playbackController != null) {
            playbackController.release();
            fileFragment.player = null;
        }
        fileFragment.playerDialog = null;
    }
}
