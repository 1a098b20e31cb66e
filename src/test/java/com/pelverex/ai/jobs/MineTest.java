/*
 * Tests the Mine tab. Logged out, the unread badge is hidden and the messages row opens login;
 * logged in, the row opens the message centre. A further test switches from one account to another
 * and checks that the badge shows the second account's unread count. A last test checks that 检查更新
 * shows a dialog for the server's newer version. mineTab also asserts that switching tabs finishes
 * the launcher.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.MessageCenterActivity;
import com.pelverex.ai.MineActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The "我的" tab: its messages row is behind the login and shows the unread badge; 检查更新 asks the update server. */
public class MineTest extends JobTest {

    private MineActivity mineTab() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab5);
        MineActivity mine = follow(launcher, MineActivity.class);
        assertTrue(launcher.isFinishing());
        return mine;
    }

    @Test
    public void loggedOutTheMessagesRowOpensLogin() {
        MineActivity mine = mineTab();
        assertEquals(View.GONE, mine.findViewById(R.id.mine_unread_badge).getVisibility());
        click(mine, R.id.mine_item_messages);
        follow(mine, LoginActivity.class);
    }

    /** Account A opens Mine and logs out; within the 30 s the account with two unread messages logs in and opens Mine. */
    @Test
    public void twoUnreadMessagesFromAnotherUserShowTheBadgeRightAfterAnotherAccount() throws Exception {
        registered("13600000007", "first123");
        registered(USER_PHONE, USER_PASSWORD);
        // Both accounts are registered first; the first one logs in and opens its profile from
        // Mine.
        UserProfileActivity profile = fromMine(logIn(loginScreen(launcher()), "13600000007", "first123", false),
                R.id.mine_item_profile, UserProfileActivity.class);
        click(profile, R.id.rowCity);
        // Confirming the dialog that rowCity shows leads the profile screen to start
        // LoginActivity, where the second account then logs in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        DeviceSelectActivity launcher = logIn(follow(profile, LoginActivity.class), USER_PHONE, USER_PASSWORD, false);
        StandInServer.start().social.logIn(InvitationTest.FRIEND, "小北");
        // The friend pushes two messages to the second account, so both are unread when Mine
        // opens.
        for (String text : new String[]{"明早八点楼下见", "记得带伞"}) {
            InvitationTest.asFriend("http://chat-server.example:8080/api/push/send",
                    "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"" + text + "\",\"data\":{}}");
        }
        click(launcher, R.id.tab5);
        MineActivity mine = follow(launcher, MineActivity.class);
        await(() -> mine.findViewById(R.id.mine_unread_badge).getVisibility() == View.VISIBLE, 15000);
        // The static unreadCount must count only the second account's two messages.
        assertEquals(2, MineActivity.unreadCount);
    }

    @Test
    public void loggedInTheMessagesRowOpensTheMessageCenter() throws Exception {
        fromMine(loggedInLauncher(), R.id.mine_item_messages, MessageCenterActivity.class);
    }

    @Test
    public void theUpdateCheckOffersTheServersNewerVersion() throws Exception {
        MineActivity mine = mineTab();
        click(mine, R.id.mine_item_update);
        // Polls until a dialog exists, has a title view and shows the offered version; up to 20 s,
        // because the answer comes from the update server.
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.tv_dialog_title) != null
                    && "发现新版本 v1.1.0".equals(((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        }, 20000);
    }
}
