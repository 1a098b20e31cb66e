/*
 * Handles the buttons of RecorderActivity, with type picking the action. Type 0 and the default
 * switch between the local-file scan and the file list. Each swaps the text colours of
 * secondaryButton and primaryButton and reports an event through HexUtil. Type 1 opens
 * InstructionListActivity with a fixed extra_keyvalue. Type 2 goes to DeviceSelectActivity and
 * finishes this screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;

public final class RecorderClickListener implements View.OnClickListener {
    public final int type;
    public final RecorderActivity activity;

    public RecorderClickListener(RecorderActivity recorderActivity, int i) {
        this.type = i;
        this.activity = recorderActivity;
    }

    @Override
    public final void onClick(View view) {
        RecorderActivity recorderActivity = this.activity;
        switch (type) {
            case 0:
                recorderActivity.secondaryButton.setTextColor(-14575885);
                recorderActivity.primaryButton.setTextColor(-15066598);
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI录音机", "扫描本地文件");
                // isBusy guards the scan. The first tap sets it, disables secondaryButton and
                // starts RecorderScanTask on a new thread. A tap while it is still set only calls
                // showMp3List.
                if (!recorderActivity.isBusy) {
                    Log.d("RecorderActivity", "开始扫描本地MP3文件");
                    recorderActivity.isBusy = true;
                    recorderActivity.secondaryButton.setEnabled(false);
                    new Thread(new RecorderScanTask(recorderActivity, 0)).start();
                } else {
                    recorderActivity.showMp3Records();
                }
                return;
            case 1: {
                int base = RecorderActivity.BASE_VALUE;
                recorderActivity.getClass();
                Intent intent = new Intent(recorderActivity, InstructionListActivity.class);
                intent.putExtra("extra_keyvalue", "%E5%BD%95%E9%9F%B3%E6%9C%BA");
                recorderActivity.startActivity(intent);
                return;
            }
            case 2: {
                int base = RecorderActivity.BASE_VALUE;
                recorderActivity.getClass();
                recorderActivity.startActivity(new Intent(recorderActivity, DeviceSelectActivity.class));
                // Finishing right after starting the next screen removes this one from the back
                // stack, so going back from device selection does not return here.
                recorderActivity.finish();
                return;
            }
            default:
                recorderActivity.primaryButton.setTextColor(-14575885);
                recorderActivity.secondaryButton.setTextColor(-15066598);
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI录音机", "获取文件列表");
                // Marks the list as shown and sets fileListAdapter on fileListView again.
                recorderActivity.isListVisible = true;
                recorderActivity.fileListView.setAdapter(recorderActivity.fileListAdapter);
                return;
        }
    }
}
