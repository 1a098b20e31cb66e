package app.audio.ui;

import static org.junit.Assert.assertTrue;

import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The album's save of a photo to the gallery, as FileFragment.downloadImage runs it on its executor. */
@RunWith(AppRunner.class)
public class GallerySaveTaskTest {

    @Test
    public void aSaveWhoseFragmentIsDetachedLogsItsFailureWithoutCrashingTheWorker() {
        FileFragment detached = new FileFragment(); // no activity, as after the album is closed
        new GallerySaveTask(detached, new FileItem("photo.jpg", 1, "photo.jpg", null), null).run();
        assertTrue(ShadowLog.getLogsForTag("FileFragment").stream().anyMatch(l -> l.msg.startsWith("保存图片发生错误")));
    }
}
