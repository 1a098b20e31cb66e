package com.pelverex.ai.jobs;

import android.content.Context;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.pelverex.ai.*;
import com.pelverex.ai.service.App;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;
import standin.devices.Devices;

public class AnalyzerProbeTest extends JobTest {
    @Test
    public void probe() throws Exception {
        devices();
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("savedElementId", "u1").commit();
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_connect_device);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        RecyclerView results = connect.findViewById(R.id.rv_search_results);
        System.out.println("PROBE list " + shownTexts(results));
        for (int i = 0; i < results.getChildCount(); i++) {
            if (texts(results.getChildAt(i), new java.util.ArrayList<>()).toString().contains("AI体检智诊仪")) results.getChildAt(i).performClick();
        }
        for (int i = 0; i < 30; i++) { idleFor(500); }
        System.out.println("PROBE toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("PROBE mgr " + App.getInstance().getUrineAnalyzerManager() + " connected=" + (App.getInstance().getUrineAnalyzerManager() != null && App.getInstance().getUrineAnalyzerManager().isConnected()));
        android.content.Intent next = shadowOf(connect).getNextStartedActivity();
        System.out.println("PROBE next " + next);
        System.out.println("PROBE written " + Devices.analyzer.written.size() + " gatt " + Devices.analyzer.gatt);
    }
}
