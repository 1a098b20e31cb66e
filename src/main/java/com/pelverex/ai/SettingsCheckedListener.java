/*
 * Handles switch changes on three settings screens, with the index picking both the screen and
 * what the change does. Index 0 sends the robot's auto-reply setting to the server, index 1 sends
 * an anti-shake on or off command to the device over BLE, and any other index saves all the voice
 * wake-word and command switches to SharedPreferences. The shared activity reference is cast to
 * the screen's type without checking, so the index must match it.
 */
package com.pelverex.ai;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.BaseActivity;

import com.pelverex.ai.model.RobotSettings;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.TtsDeviceSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int index;
    public final BaseActivity activity;

    public SettingsCheckedListener(BaseActivity baseActivity, int i) {
        this.index = i;
        this.activity = baseActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BaseActivity baseActivity = this.activity;
        switch (this.index) {
            case 0:
                RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) baseActivity;
                // Changes are ignored while the screen is dirty, saving or already locked, so a
                // programmatic setChecked or a second tap cannot start another update.
                if (robotSettingsActivity.dirty || robotSettingsActivity.saving || robotSettingsActivity.switchLocked) {
                    return;
                }
                if (robotSettingsActivity.robotSettings == null) {
                    Toast.makeText(robotSettingsActivity, "设置还没加载好，稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The switch is locked and disabled before the request, so only one update is in
                // flight; TtsDeviceSession receives the copy and the requested value to handle the
                // reply.
                robotSettingsActivity.switchLocked = true;
                robotSettingsActivity.enableSwitch.setEnabled(false);
                // Work on a copy so the current settings stay intact until the update succeeds
                RobotSettings robotSettingsCopy = RobotSettings.fromJson(robotSettingsActivity.robotSettings.toJson());
                robotSettingsCopy.setAutoReplyEnabled(isChecked);
                RobotApi.updateSettings(robotSettingsActivity, robotSettingsCopy, new TtsDeviceSession(robotSettingsActivity, robotSettingsCopy, isChecked));
                return;
            case 1:
                int i = VideoRecordActivity.DEFAULT_STATE;
                VideoRecordActivity videoRecordActivity = (VideoRecordActivity) baseActivity;
                videoRecordActivity.getClass();
                // The packet is built and queued only when BLE is ready to write, but the toast
                // below shows in both cases.
                if (BleCommandSender.checkWriteReady()) {
                    int iNextSequence = BleCommandSender.nextSequence();
                    // Little-endian packet: header, length, command 0x0914, type, sequence, payload length, payload, checksum
                    ByteBuffer byteBufferAllocate = ByteBuffer.allocate(12);
                    byteBufferAllocate.order(ByteOrder.LITTLE_ENDIAN);
                    byteBufferAllocate.put((byte) -91);
                    // 7 counts the bytes from the command through the payload: 2 for the command,
                    // 1 for the type, 1 for the sequence, 2 for the payload length and 1 for the
                    // payload.
                    byteBufferAllocate.putShort((short) 7);
                    byteBufferAllocate.putShort((short) 2324);
                    byteBufferAllocate.put((byte) 1);
                    // Only the low 8 bits of the sequence number fit in this byte.
                    byteBufferAllocate.put((byte) iNextSequence);
                    byteBufferAllocate.putShort((short) 1);
                    byteBufferAllocate.put((byte) (isChecked ? 1 : 0));
                    // The checksum covers the first 10 bytes, which is everything before it. They
                    // are copied out because array() returns the whole 12-byte buffer, and the
                    // last 2 bytes are still zero there.
                    byte[] bArr = new byte[10];
                    System.arraycopy(byteBufferAllocate.array(), 0, bArr, 0, 10);
                    byteBufferAllocate.putShort(HexUtil.checksum(bArr));
                    byte[] bArrArray = byteBufferAllocate.array();
                    Log.d("ProtocolHelper", "构建防抖功能控制请求包(0x0914), 操作: " + (isChecked ? "开启防抖" : "关闭防抖") + ": " + HexUtil.toHexString(bArrArray));
                    // The command id 2324 is 0x0914, matching the packet, so the queue can label
                    // and match it.
                    BleCommandSender.enqueue(new BleCommand(2324, "防抖功能控制: " + (isChecked ? "开启防抖" : "关闭防抖"), bArrArray), false);
                }
                Toast.makeText(videoRecordActivity, isChecked ? "已开启防抖" : "已关闭防抖", Toast.LENGTH_SHORT).show();
                return;
            default:
                VoiceWakeWordActivity voiceWakeWordActivity = (VoiceWakeWordActivity) baseActivity;
                // Every switch on the screen is written each time, not just the one that changed,
                // so the saved set always matches what is on screen.
                SharedPreferences.Editor editorEdit = voiceWakeWordActivity.prefs.edit();
                editorEdit.putBoolean("wake_word_xiaoyue", voiceWakeWordActivity.xiaoyueSwitch.isChecked());
                editorEdit.putBoolean("wake_word_xiaoy", voiceWakeWordActivity.xiaoySwitch.isChecked());
                editorEdit.putBoolean("command_volume_up", voiceWakeWordActivity.volumeUpSwitch.isChecked());
                editorEdit.putBoolean("command_volume_down", voiceWakeWordActivity.volumeDownSwitch.isChecked());
                editorEdit.putBoolean("command_start_record", voiceWakeWordActivity.startRecordSwitch.isChecked());
                editorEdit.putBoolean("command_stop_record", voiceWakeWordActivity.stopRecordSwitch.isChecked());
                editorEdit.putBoolean("command_take_photo", voiceWakeWordActivity.takePhotoSwitch.isChecked());
                editorEdit.putBoolean("command_start_live", voiceWakeWordActivity.startLiveSwitch.isChecked());
                editorEdit.putBoolean("command_start_audio_record", voiceWakeWordActivity.startAudioRecordSwitch.isChecked());
                editorEdit.putBoolean("command_stop_audio_record", voiceWakeWordActivity.stopAudioRecordSwitch.isChecked());
                // apply writes asynchronously, so the listener does not wait on disk.
                editorEdit.apply();
                return;
        }
    }
}
