package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends: launcher -> AI耳机 -> device connect screen -> (earphone connected: kind 8, the app's own
 * step after a connect) earphone screen -> help_icon -> friend list. The chat server
 * (HexUtil.API_BASE, a constant: the app has no setting for it) is unreachable here.
 */
public class SocialTest extends JobTest {

    private FriendListActivity openFriendList() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        App.getInstance().setEquipmentKind(8);
        connect.navigateByEquipmentKind();
        idle();
        AIEarphoneActivity earphone = follow(connect, AIEarphoneActivity.class);
        click(earphone, R.id.help_icon);
        return follow(earphone, FriendListActivity.class);
    }

    @Test
    public void loggedOutFriendListAsksToLogInAgain() throws Exception {
        openFriendList();
        await(() -> "用户标识获取失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void loggedInFriendListSaysTheServerCantBeReachedAndShowsEmptyLists() throws Exception {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("savedElementId", "u1").commit();
        FriendListActivity friends = openFriendList();
        await(() -> "加载失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.tv_empty_friends).getVisibility());
        assertEquals(View.GONE, friends.findViewById(R.id.rv_friends).getVisibility());
        assertEquals(View.VISIBLE, friends.findViewById(R.id.tv_empty_groups).getVisibility());
    }

    /** The add-friend icon opens the friend actions; "add friend" asks for a number and sends the request. */
    @Test
    public void addFriendSendsTheRequestAndSaysWhenItFails() throws Exception {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("savedElementId", "u1").commit();
        FriendListActivity friends = openFriendList();
        await(() -> "加载失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()), 15000);
        click(friends, R.id.id_add_friend);
        assertFalse(friends.isFinishing());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue("no menu", menu != null);
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuAddFriend));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("添加好友", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtPhone)).setText("13800000000");
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
        await(() -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void backLeavesTheFriendList() {
        FriendListActivity friends = openFriendList();
        click(friends, R.id.friend_list_back);
        assertTrue(friends.isFinishing());
    }
}
