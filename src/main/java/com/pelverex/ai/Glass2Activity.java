/*
 * Shows a screen that names the current device from App's equipment kind, and reevaluates the
 * voice-wake state each time the screen is created or resumed. Both lifecycle methods register the
 * activity with App first. A failure in VoiceWakeGuard is only logged, so the screen still opens.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.VoiceWakeGuard;

public class Glass2Activity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_glass2);
        App.getInstance().setCurrentActivity(this);
        TextView textView = (TextView) findViewById(R.id.tvDevice);
        App app = App.getInstance();
        int equipmentKind = app.getEquipmentKind();
        // Kinds 1 and 2 each get their own label, and any other value, including 0, shows the
        // unknown-type text.
        textView.setText("当前设备：" + (equipmentKind != 1 ? equipmentKind != 2 ? "未知设备类型" : "类型2设备（眼镜）" : "类型1设备") + "\n这是Glass2界面");
        try {
            VoiceWakeGuard.getInstance().evaluateAndApply();
            Log.d("Glass2Activity", "语音引擎状态已评估");
        } catch (Exception e) {
            Log.e("Glass2Activity", "语音引擎评估失败", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        try {
            VoiceWakeGuard.getInstance().evaluateAndApply();
        } catch (Exception e) {
            Log.e("Glass2Activity", "语音引擎onResume评估失败", e);
        }
    }
}
