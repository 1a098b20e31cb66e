/*
 * Sets up two robots through the HTTP helpers of SocialTest and RobotTest, starts a proactive
 * conversation from one to the other, and opens RobotChatActivity directly on that conversation.
 * The other robot has auto-reply on, so messages from this side come back as a 收到「…」 echo, which
 * the test uses to see each one arrive. The screen is then checked against a pushed message and
 * the takeover toggle, and the stored history is checked through the conversation API.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.RobotChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** Watching two assistants talk (a proactive match) and taking the conversation over. */
public class RobotChatTest extends JobTest {

    @Test
    public void watchTheAssistantsThenTakeOverAndHandBack() throws Exception {
        // the other user: an assistant that answers by itself
        String other = MatchesTest.woman("13900000601", "小夏");
        // The other user gets a robot named 夏夏, and the next call enables its auto-reply; that
        // reply is what the test waits for after each message from this side.
        SocialTest.api("POST", RobotTest.API + "/robots", "{\"external_user_id\":\"" + other + "\",\"name\":\"夏夏\"}");
        SocialTest.api("PUT", RobotTest.API + "/robots/" + other + "/settings", "{\"auto_reply_enabled\":true}");
        String me = RobotTest.robotOf(app(), "13900000600", "小秋");
        String started = SocialTest.api("POST", RobotTest.API + "/robots/" + me + "/proactive", "{\"target_external_user_id\":\"" + other + "\"}");
        // The reply is parsed as JSON from its fifth character on, so the api helper's result
        // carries four characters before the body.
        long id = new JSONObject(started.substring(4)).getJSONObject("conversation").getLong("id");

        launcher();
        // The chat screen is not reached through the UI: it is built from an intent whose conv_id
        // extra is the conversation just created.
        RobotChatActivity chat = Robolectric.buildActivity(RobotChatActivity.class,
                new Intent(app(), RobotChatActivity.class).putExtra("conv_id", id)).setup().get();
        TextView status = chat.findViewById(R.id.text_robot_chat_status);
        RecyclerView messages = chat.findViewById(R.id.robot_chat_recycler);
        // Both the 在线 status and the echo of the opening message must appear, so the socket is
        // connected and the history is loaded before anything else is checked.
        await(() -> "在线".equals(status.getText().toString()) && shownTexts(messages).contains("夏夏替小夏回复：收到「你好，小夏！我是小伴，小秋的 AI 助手。我们都喜欢旅行吗？」"), 15000);
        assertEquals("小夏", ((TextView) chat.findViewById(R.id.text_robot_chat_title)).getText().toString());

        // the other assistant says more: pushed over the robot socket, the screen reloads
        SocialTest.api("POST", "https://api.example:5001/api/v1/app/robot-conversations/" + id + "/messages",
                "{\"external_user_id\":\"" + other + "\",\"content\":\"周末去爬山吗\",\"sender_type\":\"robot\"}");
        // The message was posted as the other robot through the conversation API; the screen has
        // to show it with no action by the test.
        await(() -> shownTexts(messages).contains("周末去爬山吗"), 15000);

        TextView takeover = chat.findViewById(R.id.btn_takeover);
        assertEquals("我来接管", takeover.getText().toString());
        click(chat, R.id.btn_takeover);
        // The label changes only after the takeover request completes, so it is awaited. While
        // taken over, a message sent from the input is stored with sender_type user, as the GET
        // below checks.
        await(() -> "让AI继续聊".equals(takeover.getText().toString()), 15000);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.text_takeover_hint).getVisibility());
        ((EditText) chat.findViewById(R.id.input_field)).setText("我自己来说：好啊");
        click(chat, R.id.btn_send);
        await(() -> shownTexts(messages).contains("夏夏替小夏回复：收到「我自己来说：好啊」"), 15000);
        assertTrue(SocialTest.api("GET", "https://api.example:5001/api/v1/app/robot-conversations/" + id + "?external_user_id=" + me, null)
                .contains("\"sender_type\":\"user\",\"content\":\"我自己来说：好啊\""));

        // A second tap hands the conversation back and must restore the original label.
        click(chat, R.id.btn_takeover);
        await(() -> "我来接管".equals(takeover.getText().toString()), 15000);
    }
}
