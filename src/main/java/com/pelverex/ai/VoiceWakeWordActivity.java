/*
 * Shows and restores the on/off switches for two wake words and eight voice commands. Each is
 * stored as a boolean in the "voice_wake_word_prefs" store under the key constants below. onCreate
 * binds every switch, attaches one shared SettingsCheckedListener to all of them and wires the
 * back and two "about" entries to VoiceWakeWordClickListener. Only then does it load the saved
 * values. Because the listeners are attached first, any switch whose saved value differs from its
 * layout state fires the shared listener while loading.
 */
package com.pelverex.ai;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class VoiceWakeWordActivity extends androidx.appcompat.app.BaseActivity {

    /**
     * Always 0, assigned once in the static initializer.
     */
    public static final int defaultFlag;

    /**
     * Keys for the two wake words; when nothing is saved the first defaults to on and the second
     * to off.
     */
    private static final String wakeWordXiaoyueKey = "wake_word_xiaoyue";
    private static final String wakeWordXiaoyKey = "wake_word_xiaoy";

    /**
     * Keys for the eight command switches, all of which default to on when nothing is saved.
     */
    private static final String commandVolumeUpKey = "command_volume_up";
    private static final String commandVolumeDownKey = "command_volume_down";
    private static final String commandStartRecordKey = "command_start_record";
    private static final String commandStopRecordKey = "command_stop_record";
    private static final String commandTakePhotoKey = "command_take_photo";
    private static final String commandStartLiveKey = "command_start_live";
    private static final String commandStartAudioRecordKey = "command_start_audio_record";
    private static final String commandStopAudioRecordKey = "command_stop_audio_record";

    public Switch xiaoyueSwitch, xiaoySwitch;
    public Switch volumeUpSwitch, volumeDownSwitch;
    public Switch startRecordSwitch, stopRecordSwitch, takePhotoSwitch;
    public Switch startLiveSwitch, startAudioRecordSwitch, stopAudioRecordSwitch;

    /**
     * A separate store from the training screen's preferences, so wake word settings and the
     * training completion flag are kept apart.
     */
    public SharedPreferences prefs;

    static {
        defaultFlag = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_wake_word);
        prefs = getSharedPreferences("voice_wake_word_prefs", MODE_PRIVATE);

        ImageView backButton = findViewById(R.id.backButton);
        // The back button is optional in the layout; the switches and about entries below are not
        // null-checked and must exist.
        if (backButton != null) {
            backButton.setOnClickListener(new VoiceWakeWordClickListener(this, 0));
        }

        // 绑定开关
        xiaoyueSwitch = findViewById(R.id.switchXiaoyue);
        xiaoySwitch = findViewById(R.id.switchXiaoy);
        volumeUpSwitch = findViewById(R.id.switchVolumeUp);
        volumeDownSwitch = findViewById(R.id.switchVolumeDown);
        startRecordSwitch = findViewById(R.id.switchStartRecord);
        stopRecordSwitch = findViewById(R.id.switchStopRecord);
        takePhotoSwitch = findViewById(R.id.switchTakePhoto);
        startLiveSwitch = findViewById(R.id.switchStartLive);
        startAudioRecordSwitch = findViewById(R.id.switchStartAudioRecord);
        stopAudioRecordSwitch = findViewById(R.id.switchStopAudioRecord);

        // 加载保存状态
        xiaoyueSwitch.setChecked(prefs.getBoolean(wakeWordXiaoyueKey, true));
        xiaoySwitch.setChecked(prefs.getBoolean(wakeWordXiaoyKey, false));
        volumeUpSwitch.setChecked(prefs.getBoolean(commandVolumeUpKey, true));
        volumeDownSwitch.setChecked(prefs.getBoolean(commandVolumeDownKey, true));
        startRecordSwitch.setChecked(prefs.getBoolean(commandStartRecordKey, true));
        stopRecordSwitch.setChecked(prefs.getBoolean(commandStopRecordKey, true));
        takePhotoSwitch.setChecked(prefs.getBoolean(commandTakePhotoKey, true));
        startLiveSwitch.setChecked(prefs.getBoolean(commandStartLiveKey, true));
        startAudioRecordSwitch.setChecked(prefs.getBoolean(commandStartAudioRecordKey, true));
        stopAudioRecordSwitch.setChecked(prefs.getBoolean(commandStopAudioRecordKey, true));

        // 关于小跃小跃
        findViewById(R.id.aboutXiaoyue).setOnClickListener(new VoiceWakeWordClickListener(this, 1));

        // 关于小跃
        findViewById(R.id.aboutXiaoy).setOnClickListener(new VoiceWakeWordClickListener(this, 2));

        // 统一监听器
        SettingsCheckedListener swListener = new SettingsCheckedListener(this, 2);
        // One listener instance serves all ten switches.
        xiaoyueSwitch.setOnCheckedChangeListener(swListener);
        xiaoySwitch.setOnCheckedChangeListener(swListener);
        volumeUpSwitch.setOnCheckedChangeListener(swListener);
        volumeDownSwitch.setOnCheckedChangeListener(swListener);
        startRecordSwitch.setOnCheckedChangeListener(swListener);
        stopRecordSwitch.setOnCheckedChangeListener(swListener);
        takePhotoSwitch.setOnCheckedChangeListener(swListener);
        startLiveSwitch.setOnCheckedChangeListener(swListener);
        startAudioRecordSwitch.setOnCheckedChangeListener(swListener);
        stopAudioRecordSwitch.setOnCheckedChangeListener(swListener);
    }

}
