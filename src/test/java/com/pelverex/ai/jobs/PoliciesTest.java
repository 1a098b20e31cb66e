package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelverex.ai.AboutUsActivity;
import com.pelverex.ai.AgreementActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.GuideActivity;
import com.pelverex.ai.OpenSourceLicensesActivity;
import com.pelverex.ai.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The privacy policy, the service agreement and the operation guide: bundled pages the app opens. */
public class PoliciesTest extends JobTest {

    /** The page the screen's WebView loaded: an asset that exists and carries the heading. */
    private void assertShows(Activity screen, int webViewId, String asset, String heading) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + asset, url);
        // Opening the asset from the screen's own AssetManager proves it is packaged. UTF-8
        // decoding is needed for the Chinese headings, and requiring the exact <h1> wrapping means
        // the same words at another heading level do not count.
        try (InputStream in = screen.getAssets().open(asset)) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(asset, page.contains("<h1>" + heading + "</h1>"));
        }
    }

    @Test
    public void theConsentDialogOpensThePrivacyPolicyAndTheServiceAgreement() throws Exception {
        // The first launch shows a dialog, taken as the latest one. Both links are tapped on it,
        // and it must still be showing at the end, so opening a policy does not dismiss it.
        DeviceSelectActivity launcher = launch(DeviceSelectActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_privacy_policy).performClick();
        assertShows(follow(launcher, AgreementActivity.class), R.id.agreement_web_view, "agreement/privacy_policy.html", "隐私政策");
        dialog.findViewById(R.id.tv_service_agreement).performClick();
        assertShows(follow(launcher, AgreementActivity.class), R.id.agreement_web_view, "agreement/service_agreement.html", "用户服务协议");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aboutShowsTheVersionTheLicencesAndThePolicies() throws Exception {
        DeviceSelectActivity launcher = launcher();
        AboutUsActivity about = fromMine(launcher, R.id.mine_item_about, AboutUsActivity.class);
        assertEquals("version 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // layout_company_intro is the row reading 开源许可 and opens the licences screen.
        // layout_user_manual and layout_enterprise_website open the privacy policy and the service
        // agreement, as the asserts below pin.
        assertEquals("开源许可", ((TextView) about.findViewById(R.id.layout_company_intro)).getText().toString());
        click(about, R.id.layout_company_intro);
        OpenSourceLicensesActivity licences = follow(about, OpenSourceLicensesActivity.class);
        assertTrue(((TextView) licences.findViewById(R.id.licenses_content)).getText().length() > 0);
        click(about, R.id.layout_user_manual);
        assertShows(follow(about, AgreementActivity.class), R.id.agreement_web_view, "agreement/privacy_policy.html", "隐私政策");
        click(about, R.id.layout_enterprise_website);
        assertShows(follow(about, AgreementActivity.class), R.id.agreement_web_view, "agreement/service_agreement.html", "用户服务协议");

        // The back button must finish AboutUsActivity itself.
        click(about, R.id.back_button);
        assertTrue(about.isFinishing());
    }

    @Test
    public void theGlassesGuideTileOpensTheOperationGuide() throws Exception {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_glasses_guide);
        GuideActivity guide = follow(launcher, GuideActivity.class);
        assertShows(guide, R.id.webView, "guide/operation_guide.html", "操作指南");
    }
}
