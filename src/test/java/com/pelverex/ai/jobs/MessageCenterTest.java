/*
 * Logs the user in and has a friend send pushes to them through StandInServer's chat push
 * endpoint, then checks the message centre. The first test opens MessageCenterActivity from a
 * notification via ZyPushReceiver; the centre in turn opens MessageDetailActivity for the notified
 * message. It then marks everything read and checks on the server that no message is left unread.
 * The second test reaches the same list from the Mine hub.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.NotificationMessage;

import com.pelverex.ai.MessageCenterActivity;
import com.pelverex.ai.MessageDetailActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.push.ZyPushReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** The message centre: a friend's push, opened from its notification; mark all read. */
public class MessageCenterTest extends JobTest {

    @Test
    public void aPushOpensTheMessageCentreAndAllAreMarkedRead() throws Exception {
        loggedInLauncher();
        // me is the external user id that the login stored in MyPrefs; the message API is queried
        // with it.
        String me = app().getSharedPreferences("MyPrefs", 0).getString("userid", "");
        StandInServer.start().social.logIn(InvitationTest.FRIEND, "小北");
        InvitationTest.asFriend("http://chat-server.example:8080/api/push/send",
                "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"明早八点楼下见\",\"data\":{}}");
        String list = SocialTest.api("GET", "https://service.example:5001/api/v1/assistant/messages?external_user_id=" + me + "&page=1&page_size=20", null);
        // The first four characters of the response are dropped before JSON parsing; since the
        // friend has sent only one message, item 0 is that message.
        long id = new JSONObject(list.substring(4)).getJSONObject("data").getJSONArray("items").getJSONObject(0).getLong("id");

        // the push service shows the notification and the user opens it
        NotificationMessage notification = new NotificationMessage();
        // The notification extras carry msg_id, which is how the opened notification names its
        // message.
        notification.notificationExtras = "{\"msg_id\":" + id + "}";
        new ZyPushReceiver().onNotifyMessageOpened(app(), notification);
        Intent open = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(MessageCenterActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the intent the receiver started, so its extras reach
        // MessageCenterActivity.
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class, open).setup().get();
        RecyclerView rows = centre.findViewById(R.id.message_center_list);
        await(() -> shownTexts(rows).contains("明早八点楼下见"), 15000);
        // Once the list has loaded, the centre must have started MessageDetailActivity with the
        // notified message's content.
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("明早八点楼下见", detail.getStringExtra("content"));

        InvitationTest.asFriend("http://chat-server.example:8080/api/push/send", // one more, left unread
                "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"记得带伞\",\"data\":{}}");
        // The read-all request must mark both messages read on the server, including the one
        // pushed after the centre opened.
        click(centre, R.id.message_center_read_all);
        await(() -> "已全部标记为已读".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 15000);
        String after = SocialTest.api("GET", "https://service.example:5001/api/v1/assistant/messages?external_user_id=" + me + "&page=1&page_size=20", null);
        assertTrue(after, after.contains("\"is_read\":true") && !after.contains("\"is_read\":false"));
        // Marking all read leaves the rows listed.
        assertTrue(shownTexts(rows).contains("明早八点楼下见"));
    }

    /** Mine -> 消息中心 lists the pushes too. */
    @Test
    public void mineOpensTheMessageCentre() throws Exception {
        com.pelverex.ai.DeviceSelectActivity launcher = loggedInLauncher();
        StandInServer.start().social.logIn(InvitationTest.FRIEND, "小北");
        InvitationTest.asFriend("http://chat-server.example:8080/api/push/send",
                "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"周五聚餐别忘了\",\"data\":{}}");
        // fromMine opens the Mine tab from the launcher and clicks the given row, returning the
        // screen it leads to.
        MessageCenterActivity centre = fromMine(launcher, R.id.mine_item_messages, MessageCenterActivity.class);
        RecyclerView rows = centre.findViewById(R.id.message_center_list);
        await(() -> shownTexts(rows).contains("周五聚餐别忘了"), 15000);
    }
}
