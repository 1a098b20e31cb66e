/*
 * Drives the manuals screen, InstructionListActivity, under Robolectric. It reaches the screen in
 * two ways: from the devices tab's manuals button, or from the bucket screen's button. It then
 * checks the product list, the HTML page handed to the WebView, the ExoPlayer video and the
 * handling of back. The helpers build on each other: bucketPage calls bucketManuals and then opens
 * the first manual. Each step waits with await until the asynchronous answer has changed the
 * views, and only then reads them. Rows are picked by their shown title rather than by a fixed
 * position, so the tests depend on the titles the server returns.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.InstructionListActivity;
import com.pelverex.ai.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The bucket's manuals: the product's list from the manual server, a manual's page and its video. */
public class ManualsTest extends JobTest {

    @Test
    public void theBucketsManualListOpensAPageWithItsVideo() throws Exception {
        // bucketManuals returns only after the manual row is shown, so the list title can be read
        // at once.
        InstructionListActivity manuals = bucketManuals();
        RecyclerView list = manuals.findViewById(R.id.rv_instruction_list);
        assertEquals("水桶说明书", ((TextView) manuals.findViewById(R.id.tv_title)).getText().toString());

        // The row is picked by where its title falls in shownTexts, and that index is used as the
        // child position; an absent title gives -1, and getChildAt then yields null.
        list.getChildAt(shownTexts(list).indexOf("AI水桶使用说明")).performClick();
        WebView page = manuals.findViewById(R.id.web_detail);
        // The page comes back asynchronously, and the WebView only turns visible once it has
        // arrived, so this polls for up to 10 s.
        await(() -> page.getVisibility() == View.VISIBLE, 10000);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so this checks
        // the HTML the screen passed in, not anything rendered.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>加水</h2><p>打开桶盖加水至刻度线。</p>"));
        // Opening a page replaces the list's title, 水桶说明书, with the manual's own title.
        assertEquals("AI水桶使用说明", ((TextView) manuals.findViewById(R.id.tv_title)).getText().toString());

        tapOn(manuals, "播放");
        PlayerView video = manuals.findViewById(R.id.pv_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The player's current media item must carry this manual's video address.
        assertEquals("https://www.manuals.example/jy/manuals/bucket-start.mp4",
                video.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        tapOn(manuals, "静音");
        // Muting must set the ExoPlayer volume to exactly 0; the delta of 0 allows no tolerance.
        assertEquals(0f, ((com.google.android.exoplayer2.ExoPlayer) video.getPlayer()).getVolume(), 0f);
    }

    /** A list's or a page's answer that comes after back leaves the screen that back showed. */
    @Test
    public void anAnswerComingAfterBackLeavesTheScreenBackedTo() throws Exception {
        // Back is pressed before the product's request has answered, so the answer arrives after
        // the screen has already gone back.
        InstructionListActivity manuals = deviceManuals();
        RecyclerView list = manuals.findViewById(R.id.rv_instruction_list);
        TextView title = manuals.findViewById(R.id.tv_title);
        // skip is the size of the request log before the tap, so logged(skip, ...) counts only
        // requests made from here on.
        int skip = requestLog().size();
        list.getChildAt(shownTexts(list).indexOf("AI水桶")).performClick();
        click(manuals, R.id.btn_back);
        // Waits until exactly one request for itjid=11640 has gone out, then sleeps and idles the
        // looper so its late answer has been delivered before anything is checked.
        await(() -> logged(skip, "itjid=11640").size() == 1, 10000);
        Thread.sleep(1000);
        idle();
        // The late answer must not replace the device list: the title stays the list's own, and
        // the other product row is still shown.
        assertEquals("操作说明书", title.getText().toString());
        assertTrue(shownTexts(list).toString(), shownTexts(list).contains("AI录音机"));

        // The same race one level deeper: back is pressed while a manual page is loading.
        list.getChildAt(shownTexts(list).indexOf("AI水桶")).performClick();
        await(() -> shownTexts(list).contains("AI水桶使用说明"), 10000);
        list.getChildAt(shownTexts(list).indexOf("AI水桶使用说明")).performClick();
        click(manuals, R.id.btn_back);
        // A gone progress_loading means the page request has settled; after that the WebView must
        // stay hidden, with the bucket's list and title shown.
        await(() -> manuals.findViewById(R.id.progress_loading).getVisibility() == View.GONE, 10000);
        assertEquals(View.GONE, manuals.findViewById(R.id.web_detail).getVisibility());
        assertEquals("水桶说明书", title.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** A product without manuals, opened from the device list, shows no device row to open as a manual. */
    @Test
    public void aProductWithoutManualsLeavesNoDeviceRow() throws Exception {
        InstructionListActivity manuals = deviceManuals();
        RecyclerView list = manuals.findViewById(R.id.rv_instruction_list);
        list.getChildAt(shownTexts(list).indexOf("AI录音机")).performClick();
        // The empty state is only checked once loading has ended, so an unfinished request cannot
        // pass for an empty list.
        await(() -> manuals.findViewById(R.id.progress_loading).getVisibility() == View.GONE, 10000);
        assertEquals("录音机说明书", ((TextView) manuals.findViewById(R.id.tv_title)).getText().toString());
        // No rows are listed; tv_empty is shown in their place.
        assertTrue(shownTexts(list).toString(), shownTexts(list).isEmpty());
        assertEquals(View.VISIBLE, manuals.findViewById(R.id.tv_empty).getVisibility());
    }

    /** A video the page's WebView shows fullscreen: leaving it, by the page or by back, shows the page alone again. */
    @Test
    public void leavingAFullscreenVideoShowsThePageAlone() throws Exception {
        InstructionListActivity manuals = bucketPage();
        // The WebChromeClient that the activity set on its WebView is read from the shadow, so the
        // test can call the fullscreen callbacks as the WebView would.
        WebChromeClient chrome = shadowOf((WebView) manuals.findViewById(R.id.web_detail)).getWebChromeClient();
        // hidden counts how many times the screen calls the CustomViewCallback's
        // onCustomViewHidden when it leaves fullscreen.
        AtomicInteger hidden = new AtomicInteger();
        chrome.onShowCustomView(new View(manuals), hidden::incrementAndGet);
        // The page leaves fullscreen by itself; the screen must answer by calling the callback
        // once.
        chrome.onHideCustomView();
        assertPageAlone(manuals, hidden, 1);
    }

    /** Back while the page's video is fullscreen closes the fullscreen view and stays on the page. */
    @Test
    public void backFromAFullscreenVideoClosesItOnThePage() throws Exception {
        InstructionListActivity manuals = bucketPage();
        WebChromeClient chrome = shadowOf((WebView) manuals.findViewById(R.id.web_detail)).getWebChromeClient();
        AtomicInteger hidden = new AtomicInteger();
        chrome.onShowCustomView(new View(manuals), hidden::incrementAndGet);
        // Back is sent as a full key press, down then up, and the looper is then idled so the
        // screen's handling has run before the checks.
        manuals.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        manuals.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertPageAlone(manuals, hidden, 1);

        // A second fullscreen view, this time left through the on-screen 返回 control, must bring
        // the callback count to 2.
        chrome.onShowCustomView(new View(manuals), hidden::incrementAndGet);
        tapOn(manuals, "返回");
        assertPageAlone(manuals, hidden, 2);
    }

    /** The manuals screen of the device list: the devices tab, then its manuals button. */
    private InstructionListActivity deviceManuals() throws Exception {
        // The path is launcher, then tab2 to DeviceActivity, whose btn_take_photo opens the
        // manuals screen.
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab2);
        DeviceActivity devices = follow(launcher, DeviceActivity.class);
        click(devices, R.id.btn_take_photo);
        return follow(devices, InstructionListActivity.class);
    }

    /** The bucket's manuals button, with the bucket's list shown. */
    private InstructionListActivity bucketManuals() throws Exception {
        // Sets the WebView package that Robolectric's WebView shadow reports, before any screen of
        // the app is launched.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_preview_humidifier);
        BucketActivity bucket = follow(launcher, BucketActivity.class);
        // On BucketActivity it is timeBtn that opens the manuals screen.
        click(bucket, R.id.timeBtn);
        InstructionListActivity manuals = follow(bucket, InstructionListActivity.class);
        RecyclerView list = manuals.findViewById(R.id.rv_instruction_list);
        // Returns only once the bucket's manual row is shown, so callers can tap it straight away.
        await(() -> shownTexts(list).contains("AI水桶使用说明"), 10000);
        return manuals;
    }

    /** The bucket's first manual page, opened from its list. */
    private InstructionListActivity bucketPage() throws Exception {
        InstructionListActivity manuals = bucketManuals();
        RecyclerView list = manuals.findViewById(R.id.rv_instruction_list);
        list.getChildAt(shownTexts(list).indexOf("AI水桶使用说明")).performClick();
        await(() -> manuals.findViewById(R.id.web_detail).getVisibility() == View.VISIBLE, 10000);
        return manuals;
    }

    /**
     * Checks that the callback ran the expected number of times, that the fullscreen container is
     * gone, that the WebView shows without the list, that the manual's title stays and that the
     * activity is not finishing.
     */
    private static void assertPageAlone(InstructionListActivity manuals, AtomicInteger hidden, int times) {
        assertEquals(times, hidden.get());
        assertEquals(View.GONE, manuals.findViewById(R.id.fullscreen_container).getVisibility());
        assertEquals(View.VISIBLE, manuals.findViewById(R.id.web_detail).getVisibility());
        assertEquals(View.GONE, manuals.findViewById(R.id.rv_instruction_list).getVisibility());
        assertEquals("AI水桶使用说明", ((TextView) manuals.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(manuals.isFinishing());
    }
}
