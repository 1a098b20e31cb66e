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

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * Friends: launcher -> AI耳机 -> device connect screen -> (earphone connected: kind 8, the app's own
 * step after a connect) earphone screen -> help_icon -> friend list, served by the stand-in's chat
 * server; the other users are accounts of the same stand-in.
 */
public class SocialTest extends JobTest {

    /** A user of the stand-in with this phone and name (made once a JVM). */
    static void user(String phone, String name) {
        StandInServer.start().social.logIn(phone, name);
    }

    /** What the app's login stores (LoginResponseHandler), for a user logged in on the stand-in. */
    static void logIn(Context app, String phone, String name) {
        String[] session = StandInServer.start().social.logIn(phone, name);
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("first_login", false)
                .putString("savedElementId", session[0]).putString("userPhone", phone).putString("userName", name)
                .putString("userid", session[1]).putString("userAvatar", "")
                .putString("phone_number", phone).commit();
    }

    /** A call to the stand-in as another client would make it (through the proxy the app uses); the status and body. */
    static String api(String method, String url, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** api() for use in conditions: a failure gives "". */
    static String api0(String method, String url) {
        try {
            return api(method, url, null);
        } catch (Exception e) {
            return "";
        }
    }

    private FriendListActivity openFriendList() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        App.getInstance().setEquipmentKind(8);
        connect.navigateByEquipmentKind();
        idle();
        AIEarphoneActivity earphone = follow(connect, AIEarphoneActivity.class);
        tapOn(earphone, "好友");
        return follow(earphone, FriendListActivity.class);
    }

    @Test
    public void loggedOutFriendListAsksToLogInAgain() throws Exception {
        openFriendList();
        await(() -> "用户标识获取失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Friends show in the friends list, requests in the other; accept moves one over, reject drops one. */
    @Test
    public void friendListShowsFriendsAndRequestsAndAcceptsAndRejects() throws Exception {
        StandInServer server = StandInServer.start();
        user("13900000102", "小明");
        user("13900000103", "小红");
        user("13900000104", "小刚");
        synchronized (server.lock) {
            server.social.friends.computeIfAbsent("13900000101", k -> new java.util.LinkedHashSet<>()).add("13900000102");
            server.social.friends.computeIfAbsent("13900000102", k -> new java.util.LinkedHashSet<>()).add("13900000101");
            server.social.requests.computeIfAbsent("13900000101", k -> new java.util.LinkedHashSet<>())
                    .addAll(Arrays.asList("13900000103", "13900000104"));
        }
        logIn(app(), "13900000101", "我");
        FriendListActivity screen = openFriendList();
        RecyclerView friends = screen.findViewById(R.id.rv_friends);
        RecyclerView requests = screen.findViewById(R.id.rv_groups);
        await(() -> shownTexts(friends).contains("小明") && shownTexts(requests).contains("小刚"), 15000);
        Thread.sleep(500); // the screen loads twice (create and resume): let the second answer land
        idle();
        List<String> shown = shownTexts(requests);
        assertTrue(shown.toString(), shown.contains("小红") && !shownTexts(friends).contains("小红"));

        tapOn(screen, "接受");
        await(() -> "已同意：小红".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(shownTexts(friends).contains("小红"));
        assertEquals("[小刚, ID: 13900000104, 接受, 拒绝]", shownTexts(requests).toString()); // laid out again: 小红 left
        tapOn(screen, "拒绝");
        await(() -> !shownTexts(requests).contains("小刚"), 15000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty_groups).getVisibility());
        synchronized (server.lock) {
            assertEquals("[13900000102, 13900000103]", server.social.friends.get("13900000101").toString());
            assertTrue(server.social.requests.get("13900000101").isEmpty());
            assertTrue(server.social.friends.get("13900000103").contains("13900000101"));
        }
    }

    /** The add-friend icon opens the friend actions; "add friend" asks for a number and sends the request. */
    @Test
    public void addFriendSendsTheRequestToTheOtherUser() throws Exception {
        user("13900000202", "小白");
        logIn(app(), "13900000201", "我");
        FriendListActivity friends = openFriendList();
        await(() -> friends.findViewById(R.id.tv_empty_friends).getVisibility() == View.VISIBLE, 15000);
        click(friends, R.id.id_add_friend);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue("no menu", menu != null);
        assertEquals("添加好友", menu.getMenu().findItem(R.id.menuAddFriend).getTitle().toString());
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuAddFriend));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("添加好友", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtPhone)).setText("13900000202");
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
        await(() -> "已发送好友请求：13900000202".equals(ShadowToast.getTextOfLatestToast()), 15000);
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            assertTrue(server.social.requests.get("13900000202").contains("13900000201"));
        }
        // a number that has no account
        click(friends, R.id.id_add_friend);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuAddFriend));
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPhone)).setText("13900000299");
        dialog.findViewById(R.id.btnConfirm).performClick();
        await(() -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void backLeavesTheFriendList() {
        FriendListActivity friends = openFriendList();
        click(friends, R.id.friend_list_back);
        assertTrue(friends.isFinishing());
    }
}
