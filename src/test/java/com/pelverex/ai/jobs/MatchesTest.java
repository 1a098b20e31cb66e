/*
 * Drives MatchesActivity against StandInServer. woman seeds female users through the social API,
 * and RobotTest.robotOf logs a male user into the app. The first test checks that matching opens
 * RobotChatActivity until the server refuses the fourth match of the day. The second checks that a
 * search by name lists a user who can then be opened. row finds a list row by its title, and the
 * static await polls for the activity a screen starts once its request has returned.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.MatchesActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RobotChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Friend matching on the stand-in: users of one sex, a proactive start a match, three a day; and the user search. */
public class MatchesTest extends JobTest {

    static String woman(String phone, String name) throws Exception {
        // Logs the phone in on the social service and takes element 1 of the returned array as the
        // external user id; the PUT then gives that user a nickname, gender 女 and one tag.
        String ext = StandInServer.start().social.logIn(phone, name)[1];
        SocialTest.api("PUT", RobotTest.API + "/users/" + ext + "/profile", "{\"nickname\":\"" + name + "\",\"gender\":\"女\",\"tags\":[\"旅行\"]}");
        return ext;
    }

    private RecyclerView.ViewHolder row(RecyclerView list, String name) {
        shownTexts(list);
        // Only the list's current children are searched, so a row RecyclerView has not laid out
        // counts as missing and fails with the shown texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (((TextView) h.itemView.findViewById(R.id.tv_product_title)).getText().toString().equals(name)) return h;
        }
        throw new AssertionError("no row " + name + " in " + shownTexts(list));
    }

    @Test
    public void matchingStartsConversationsUntilTheDailyQuotaIsUsed() throws Exception {
        // Seeds four women, phones 13900000511 to 13900000514, so that one row remains after the
        // three matches a day allow.
        for (int i = 1; i <= 4; i++) woman("1390000051" + i, "女生" + i);
        RobotTest.robotOf(app(), "13900000500", "男生");
        launcher();
        MatchesActivity matches = launch(MatchesActivity.class);
        TextView quota = matches.findViewById(R.id.match_quota);
        // A normal account starts with 3 matches left today; the label shows this only once the
        // server has answered.
        await(() -> "普通 · 今日剩余 3 次".equals(quota.getText().toString()), 15000);

        click(matches, R.id.row_start_match);
        // Starting a match with no sex chosen gives a toast and opens the filter dialog; choosing
        // female there loads the list.
        assertEquals("先在筛选条件里选一个性别", ShadowToast.getTextOfLatestToast());
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioGroup) filter.findViewById(R.id.match_filter_gender_group)).check(R.id.rb_gender_female);
        filter.findViewById(R.id.match_filter_confirm).performClick();
        RecyclerView list = matches.findViewById(R.id.match_message_list);
        // 女生4 was seeded last, and once she is listed the test treats the results as loaded.
        await(() -> shownTexts(list).contains("女生4"), 15000);

        // Each of the first three taps must start RobotChatActivity with a positive conv_id, which
        // means a conversation was created.
        for (int i = 1; i <= 3; i++) {
            row(list, "女生" + i).itemView.performClick();
            Intent started = await(matches, 15000);
            assertEquals(RobotChatActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getLongExtra("conv_id", 0) > 0);
        }
        row(list, "女生4").itemView.performClick();
        // The fourth tap is refused by the server with HTTP 429, and the failure is shown in a
        // toast.
        await(() -> "匹配失败: HTTP 429 今日匹配次数已用完".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void searchFindsAUserByName() throws Exception {
        woman("13900000521", "搜索目标");
        RobotTest.robotOf(app(), "13900000520", "搜索者");
        launcher();
        MatchesActivity matches = launch(MatchesActivity.class);
        ((EditText) matches.findViewById(R.id.match_search_input)).setText("搜索目标");
        // Idling 500 ms lets the screen's 400 ms typing delay pass, so the search request goes
        // out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the screen waits 400 ms for more typing
        RecyclerView list = matches.findViewById(R.id.match_message_list);
        await(() -> shownTexts(list).contains("搜索目标"), 15000);
        row(list, "搜索目标").itemView.performClick();
        Intent started = await(matches, 15000);
        assertEquals(RobotChatActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The next activity the screen starts, once its request has come back. */
    static Intent await(android.app.Activity from, long ms) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns; the lambda cannot assign a local,
        // so each poll stores its result in a one-element array and the first non-null intent is
        // returned.
        Intent[] next = new Intent[1];
        JobTest.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
        return next[0];
    }
}
