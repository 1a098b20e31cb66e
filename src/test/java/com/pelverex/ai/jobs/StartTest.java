/*
 * Checks the launcher's first-run privacy consent and the remote AI configuration load. Each
 * consent test launches the launcher, takes the consent dialog it shows, and then either agrees or
 * refuses. Agreeing must close the dialog, store the consent flag and unlock the blood-pressure
 * tile. Refusing must show a toast, finish the launcher and leave the flag unset. The last test
 * starts the app and waits for the remote configuration to supply the expected text endpoint.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.util.RemoteAiConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start: the launcher asks for privacy consent before anything else works; the app loads its remote AI configuration. */
public class StartTest extends JobTest {

    /**
     * Reads the flag from "MyPrefs" with a default of false, so a fresh install with no stored key
     * counts as not agreed.
     */
    private boolean agreed() {
        return app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("privacy_policy_agreed", false);
    }

    /**
     * Takes the most recent dialog Robolectric recorded and fails unless it is showing and its
     * agree button has the expected label, so a different dialog on top is caught here.
     */
    private Dialog consentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no consent dialog", dialog != null && dialog.isShowing());
        assertEquals("同意并继续", ((TextView) dialog.findViewById(R.id.btn_agree)).getText().toString());
        return dialog;
    }

    @Test
    public void agreeingStoresTheConsentAndTheTilesStartWorking() {
        DeviceSelectActivity launcher = launch(DeviceSelectActivity.class);
        Dialog dialog = consentDialog();

        click(launcher, R.id.btn_blood_pressure);
        // Before consent, the tile click must start nothing.
        assertNull("a tile worked before consent", shadowOf(launcher).getNextStartedActivity());

        dialog.findViewById(R.id.btn_agree).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(agreed());

        click(launcher, R.id.btn_blood_pressure);
        // The earlier check already took the null entry, so this is the first activity started
        // after consent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BloodPressureActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disagreeingClosesTheAppWithAToast() {
        DeviceSelectActivity launcher = launch(DeviceSelectActivity.class);
        Dialog dialog = consentDialog();

        dialog.findViewById(R.id.tv_disagree).performClick();
        idle();
        assertEquals("需要同意隐私政策才能使用本应用", ShadowToast.getTextOfLatestToast());
        // The launcher calls finish on refusal, and the stored flag stays at its default.
        assertTrue(launcher.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void theAppLoadsTheRemoteAiConfigurationAtStart() throws Exception {
        launcher();
        // The test passes once the cached text endpoint reads the expected value within the 20000
        // limit handed to await.
        await(() -> "ep-text-chat".equals(RemoteAiConfig.getArkTextEndpoint()), 20000);
    }
}
