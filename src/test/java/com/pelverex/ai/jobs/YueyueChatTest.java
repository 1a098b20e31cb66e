package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.ConversationListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.YueyueChatActivity;

import org.junit.Test;

/**
 * The 月跃AI bot: conversation list -> 智能助手 -> chat over the stand-in's socket, whose bot answers
 * from what it was sent. Nothing in the app starts the conversation list, so the test opens it.
 */
public class YueyueChatTest extends JobTest {

    @Test
    public void chatWithTheBotShowsItsReply() throws Exception {
        SocialTest.logIn(app(), "13900000301", "阿月");
        launcher();
        ConversationListActivity list = launch(ConversationListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rv_conversations);
        assertTrue(shownTexts(rows).contains("智能助手"));
        rows.getChildAt(0).performClick();
        idle();
        YueyueChatActivity chat = follow(list, YueyueChatActivity.class);
        await(() -> chat.connected, 15000);
        ((EditText) chat.findViewById(R.id.et_message)).setText("今天天气怎么样");
        click(chat, R.id.btn_send);
        RecyclerView messages = chat.findViewById(R.id.rv_messages);
        await(() -> shownTexts(messages).contains("月跃AI收到了阿月的话：「今天天气怎么样」"), 15000);
        assertTrue(shownTexts(messages).contains("今天天气怎么样"));

        // the talk outgrows the screen; the input and 发送 stay under the list, where a finger reaches them
        for (int i = 1; i <= 10; i++) {
            String said = "第" + i + "句";
            ((EditText) chat.findViewById(R.id.et_message)).setText(said);
            tapOn(chat, "发送");
            await(() -> shownTexts(messages).contains("月跃AI收到了阿月的话：「" + said + "」"), 15000);
        }
    }
}
