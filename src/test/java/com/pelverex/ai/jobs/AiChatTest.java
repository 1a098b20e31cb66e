package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.RobotChatActivity;
import com.pelverex.ai.YueyueChatActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * AI chat. The chat screens have no entry reachable from the launcher: RobotChatActivity is started
 * only from MatchesActivity (MatchClickListener, ProactiveMatchCallback) and by the callback of
 * AppUtils.startConversation (called from Matches and PostDetail), YueyueChatActivity only from
 * ConversationListActivity. Matches hangs off RobotHome <- RobotCreate <- PostCompose, and nothing
 * starts PostCompose, PostDetail or ConversationList; the Moment tab, their hub, forwards straight
 * back to the launcher (MomentActivity.onCreate). So each test starts the app (launcher first) and
 * then opens the chat screen directly, as a logged-in user (MyPrefs/userid), RobotChatActivity with
 * the extras the app itself passes (conv_id, peer_name). These are the error paths: the chat servers
 * are taken out of reach.
 */
public class AiChatTest extends JobTest {

    private void logIn() {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("userid", "u1").commit();
        launcher();
    }

    @Test
    public void robotChatShowsTheSentMessageAndReportsTheUnreachableServer() throws Exception {
        // the app's servers out of reach
        try (AutoCloseable none = AppRunner.serversOutOfReach()) {
            logIn();
            Intent intent = new Intent(app(), RobotChatActivity.class)
                    .putExtra("conv_id", 7L).putExtra("peer_name", "小月");
            RobotChatActivity chat = Robolectric.buildActivity(RobotChatActivity.class, intent).setup().get();

            // Loading the conversation fails: the app's error panel; the socket fails: "reconnecting".
            View errorPanel = chat.findViewById(R.id.panel_error);
            await(() -> errorPanel.getVisibility() == View.VISIBLE, 10000);
            String error = ((TextView) chat.findViewById(R.id.text_error)).getText().toString();
            assertTrue(error, error.startsWith("对话内容加载失败"));
            TextView status = chat.findViewById(R.id.text_robot_chat_status);
            await(() -> "重连中…".contentEquals(status.getText()), 10000);

            EditText input = chat.findViewById(R.id.input_field);
            input.setText("你好");
            click(chat, R.id.btn_send);
            RecyclerView list = chat.findViewById(R.id.robot_chat_recycler);
            assertTrue(shownTexts(list).toString(), shownTexts(list).contains("你好"));
            assertEquals("", input.getText().toString());

            // Sending fails: a toast; the message stays listed and the error panel gives way to it.
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("发送失败"), 10000);
            await(() -> errorPanel.getVisibility() == View.GONE, 10000);
            assertTrue(shownTexts(list).toString(), shownTexts(list).contains("你好"));
        }
    }

    /** Offline, a send reconnects instead of sending (YueyueChatActivity.sendMessage). */
    @Test
    public void yueyueChatGoesOfflineAndReconnectsInsteadOfSending() throws Exception {
        // the app's servers out of reach
        try (AutoCloseable none = AppRunner.serversOutOfReach()) {
            logIn();
            YueyueChatActivity chat = Robolectric.buildActivity(YueyueChatActivity.class).setup().get();
            TextView status = chat.findViewById(R.id.tv_service_status);
            RecyclerView list = chat.findViewById(R.id.rv_messages);
            // wss fails, then its one retry: offline, with the app's notice in the list.
            await(() -> "离线".contentEquals(status.getText()), 10000);
            await(() -> chat.adapter.getItemCount() == 1, 10000);
            assertEquals(List.of("连接失败，请检查网络后重试。"), shownTexts(list));

            EditText input = chat.findViewById(R.id.et_message);
            input.setText("你好");
            click(chat, R.id.btn_send);
            assertEquals("连接已断开，正在重连…", ShadowToast.getTextOfLatestToast());
            // the typed text stays in the input for the next tap
            assertEquals("你好", input.getText().toString());
            // The new socket fails too: a second notice, and the text was not added.
            await(() -> chat.adapter.getItemCount() == 2, 10000);
            assertEquals(List.of("连接失败，请检查网络后重试。", "连接失败，请检查网络后重试。"), shownTexts(list));
        }
    }
}
