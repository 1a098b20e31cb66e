package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

public class RecorderTest extends JobTest {

    private RecorderActivity openRecorder() {
        DeviceSelectActivity launcher = launcher();
        assertEquals("录音机", ((TextView) launcher.findViewById(R.id.btn_recorder)).getText().toString());
        click(launcher, R.id.btn_recorder);
        return follow(launcher, RecorderActivity.class);
    }

    @Test
    public void recorderTileOpensTheRecorderWhichSaysTheDeviceIsNotConnected() {
        RecorderActivity recorder = openRecorder();
        assertEquals("设备未连接", ((TextView) recorder.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void localFilesListTheDownloadedRecordingsButNotEmptyOnes() throws Exception {
        RecorderActivity recorder = openRecorder();
        File dir = recorder.getRecordDir();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "20240102030405.mp3"))) {
            out.write(new byte[1536]);
        }
        assertTrue(new File(dir, "20240102030500.mp3").createNewFile());

        click(recorder, R.id.btn_secondary);
        RecyclerView list = recorder.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000);
        List<String> shown = shownTexts(list);
        assertTrue(shown.toString(), shown.contains("20240102030405") && shown.contains("1.5 KB"));
        assertTrue(shown.toString(), !shown.contains("20240102030500"));
    }

}
