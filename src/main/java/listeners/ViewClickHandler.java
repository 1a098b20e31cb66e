/*
 * Click listener for the voice panel's action button (code 6): asks VoiceWakeForegroundService to
 * start recognition and shows that in the panel's status text.
 */
package listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.view.VoiceCommandView;

public final class ViewClickHandler implements View.OnClickListener {
    public final int action;
    public final VoiceCommandView owner;

    public ViewClickHandler(VoiceCommandView owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        VoiceCommandView view = this.owner;
        Context context = view.getContext();
        Intent intent = new Intent(context, VoiceWakeForegroundService.class);
        intent.setAction("com.pelverex.ai.action.voice.START_RECOGNITION");
        VoiceWakeForegroundService.startForegroundServiceSafely(context, intent);
        view.actionButton.setText("识别中");
        view.statusText.setText("实时语音识别中...");
    }
}
