/*
 * Exercises the logged-in profile screen reached from Mine, checking each change both on screen
 * and in StandInServer's account data. confirm checks the latest dialog's message, presses its
 * confirm button and drains the main looper; log-out and deletion both use it, through the rowCity
 * and rowHospital rows. Server state is read only inside the server's lock. The nickname, avatar
 * and deletion tests wait up to 20 s for the text or toast that marks the network round trip as
 * done, then compare the server's copy with what the app shows or stored.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.UserProfileActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

/** Mine → 个人资料 when logged in: nickname, avatar, log out and account deletion. */
public class ProfileTest extends JobTest {

    /**
     * Every test reaches the screen the same way: the Mine profile item from the launcher it
     * passes in.
     */
    private UserProfileActivity profile(DeviceSelectActivity launcher) {
        return fromMine(launcher, R.id.mine_item_profile, UserProfileActivity.class);
    }

    private static Dialog confirm(String message) {
        // The message is compared before the click, so a dialog with other text fails instead of
        // being confirmed; idle() then runs the work the click posted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        return dialog;
    }

    @Test
    public void aNewNicknameIsSavedOnTheServerAndShown() throws Exception {
        UserProfileActivity profile = profile(loggedInLauncher());
        click(profile, R.id.rowIdentity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("小明");
        dialog.findViewById(R.id.btn_nickname_confirm).performClick();

        TextView name = profile.findViewById(R.id.tvName);
        // The name field changes only after the server replies, so it is awaited; then the toast
        // is checked and the account record itself must hold the new name.
        await(() -> "小明".equals(name.getText().toString()), 20000);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        synchronized (StandInServer.start().lock) {
            assertEquals("小明", StandInServer.start().accounts.byPhone(USER_PHONE).get("name").getAsString());
        }
    }

    @Test
    public void aPickedAvatarIsUploadedAndServedBack() throws Exception {
        UserProfileActivity profile = profile(loggedInLauncher());
        click(profile, R.id.ivAvatarEdit);
        // The avatar button must ask for a picture with ACTION_PICK. The test answers that request
        // with a 64×64 PNG it wrote into the cache, passed as a file URI.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(profile.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        await(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The app keeps the uploaded file's name in its preferences. That name keys the server's
        // images map under avatar/ and forms the path the image is fetched back from, so the bytes
        // served must equal the bytes stored.
        String file = profile.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE)
                .getString(AppConstants.userAvatarKey, "");
        byte[] stored;
        synchronized (StandInServer.start().lock) {
            stored = AccountRoutes.images.get("avatar/" + file);
        }
        assertTrue(stored != null && stored.length > 0);
        try (InputStream in = new URL("https://www.app.example/jy/wxuser/116/images/avatar/" + file).openStream()) {
            assertArrayEquals(stored, in.readAllBytes());
        }
    }

    @Test
    public void logOutClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        UserProfileActivity profile = profile(loggedInLauncher());
        click(profile, R.id.rowCity);
        // Logging out needs no server wait: the toast is checked at once, and the session id App
        // keeps must be null or empty afterwards.
        confirm("确定要退出登录吗？");
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        follow(profile, LoginActivity.class);
        String itsid = App.getInstance().getItsid();
        assertTrue(itsid == null || itsid.isEmpty());
    }

    @Test
    public void deletingTheAccountRemovesItFromTheServer() throws Exception {
        synchronized (StandInServer.start().lock) {
            // A separate account is registered and logged in for deletion, so the USER_PHONE
            // account the other tests log in with is not touched.
            StandInServer.start().accounts.register("13600000006", "gone12345");
        }
        UserProfileActivity profile = profile(logIn(loginScreen(launcher()), "13600000006", "gone12345", false));
        click(profile, R.id.rowHospital);
        confirm("确定要注销账号吗？\n\n此操作不可撤销，所有数据将被永久删除。");
        await(() -> "账号已注销".equals(ShadowToast.getTextOfLatestToast()), 20000);
        follow(profile, LoginActivity.class);
        synchronized (StandInServer.start().lock) {
            // byPhone returning null shows the account is gone from the server.
            assertTrue(StandInServer.start().accounts.byPhone("13600000006") == null);
        }
    }
}
