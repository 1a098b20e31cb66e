/*
 * Drives the AI assistant's screens under Robolectric against the assistant API that StandInServer
 * serves. Each test logs a user in through SocialTest.logIn, opens the launcher and then launches
 * the screen it checks. It then checks both what the views show and what the server stored for
 * that user's id. The create test fills the form and follows into the home screen. The settings
 * and memory tests first make a robot with robotOf, so their screens have data to load. Results
 * reach the screens asynchronously, so checks poll with await for up to 15 seconds.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.pelverex.ai.MatchesActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RobotCreateActivity;
import com.pelverex.ai.RobotHomeActivity;
import com.pelverex.ai.RobotSettingsActivity;
import com.pelverex.ai.RobotMemoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * The AI assistant on the stand-in's assistant API. Nothing in the app starts its screens from
 * the launcher (MomentActivity, which the tabs open, only forwards to the launcher), so each test
 * opens the screen after the launcher, logged in.
 */
public class RobotTest extends JobTest {

    @Test
    public void createTheAssistantThenItsHomeShowsIt() throws Exception {
        // logIn fills the "userid" entry of MyPrefs; the server keys this user's robot by that
        // value.
        SocialTest.logIn(app(), "13900000401", "小林");
        launcher();
        RobotCreateActivity create = launch(RobotCreateActivity.class);
        click(create, R.id.btn_confirm_create);
        // Pressing create while the name is empty stops at the name check and only shows a toast.
        assertEquals("请给 AI 助手起个名字", ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.input_name)).setText("小伴");
        ((EditText) create.findViewById(R.id.input_description)).setText("爱聊天的伙伴");
        // The button with id btn_photo opens a multi-choice tag list; ticking items 0 and 2 gives
        // the two tags the counter view then shows.
        click(create, R.id.btn_photo);
        // The reference is kept so that the wait below can tell a new dialog apart from this one.
        AlertDialog tags = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        tags.getListView().performItemClick(null, 0, 0);
        tags.getListView().performItemClick(null, 2, 2);
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the UI work posted by the dialog's button before the counter view is read.
        idle();
        // Despite its id, this view shows the chosen tags, joined by a spaced dot.
        assertEquals("旅行  ·  音乐", ((TextView) create.findViewById(R.id.text_desc_counter)).getText().toString());
        click(create, R.id.btn_confirm_create);
        // The latest dialog stays the tag list until the create request answers and a new dialog
        // appears, so the wait needs both conditions.
        await(() -> ShadowAlertDialog.getLatestDialog() != tags && ShadowAlertDialog.getLatestDialog() != null, 15000);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String summary = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        // The summary joins the same tags with "、", not with the counter's separator, so both
        // formats are checked.
        assertTrue(summary, summary.startsWith("名字：小伴") && summary.contains("爱聊天的伙伴") && summary.contains("旅行、音乐"));
        // Confirming the summary starts the home screen, which follow then picks up from the
        // create activity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        RobotHomeActivity home = follow(create, RobotHomeActivity.class);
        TextView name = home.findViewById(R.id.robot_home_name);
        // The home screen loads the robot asynchronously. The name showing is the sign that
        // loading finished, so the later fields are read without waiting.
        await(() -> "小伴".equals(name.getText().toString()), 15000);
        assertEquals("爱聊天的伙伴", ((TextView) home.findViewById(R.id.robot_home_action)).getText().toString());
        ChipGroup chips = home.findViewById(R.id.robot_home_tags);
        // One chip per chosen tag, so two chips for the two ticked items.
        assertEquals(2, chips.getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.panel_memory).getVisibility());
        assertFalse(home.findViewById(R.id.robot_home_title).isShown());
        // The server's robot map is keyed by the logged-in user's id as read back from MyPrefs.
        assertTrue(StandInServer.start().social.robots.containsKey("" + app().getSharedPreferences("MyPrefs", 0).getString("userid", "")));

        tapOn(home, "创建智能体");
        // Taps only record the started intent. getNextStartedActivity takes it off the queue, so
        // each assertion sees the intent of the tap just before it.
        assertEquals(RobotCreateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tapOn(home, "智能体设置");
        assertEquals(RobotSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tapOn(home, "匹配好友");
        assertEquals(MatchesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Base path of the assistant API; robotOf and the tests build each resource path from it.
     */
    static final String API = "https://api.example:5001/api/v1/yueyue";

    /** The logged-in user's robot, made through the assistant API as the create screen makes it. */
    static String robotOf(android.content.Context app, String phone, String name) throws Exception {
        // Logging in first matters: the external user id posted below is read from the prefs that
        // logIn fills.
        SocialTest.logIn(app, phone, name);
        String ext = app.getSharedPreferences("MyPrefs", 0).getString("userid", "");
        // The body carries the same fields the create screen sends. The returned id is the key
        // that the tests' robot and memory paths use.
        SocialTest.api("POST", API + "/robots", "{\"external_user_id\":\"" + ext + "\",\"name\":\"小伴\",\"personal_desc\":\"爱聊天\",\"tags\":[\"旅行\"]}");
        return ext;
    }

    @Test
    public void settingsSaveThePersonaAndAutoReplyAndDeleteTheAssistant() throws Exception {
        String ext = robotOf(app(), "13900000402", "小周");
        launcher();
        RobotSettingsActivity settings = launch(RobotSettingsActivity.class);
        EditText name = settings.findViewById(R.id.rs_name_input);
        // The switch is only toggled once it is enabled. This wait checks that together with the
        // loaded name.
        await(() -> "小伴".equals(name.getText().toString()) && settings.enableSwitch.isEnabled(), 15000);
        settings.enableSwitch.setChecked(true);
        // Toggling the switch sends the auto-reply change; the toast marks the reply, after which
        // the server copy shows the flag as true.
        await(() -> "自动回复已开启".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(SocialTest.api("GET", API + "/robots/" + ext, null).contains("\"auto_reply_enabled\":true"));

        name.setText("小伴二号");
        ((EditText) settings.findViewById(R.id.rs_note_input)).setText("喜欢讲笑话");
        click(settings, R.id.rs_save_button);
        // settings.saving is true while the save request runs; the server copy is read only after
        // it turns false.
        await(() -> !settings.saving, 15000);
        String robot = SocialTest.api("GET", API + "/robots/" + ext, null);
        assertTrue(robot, robot.contains("\"name\":\"小伴二号\"") && robot.contains("喜欢讲笑话"));

        // 编辑标签 opens the persona dialog: the gender and identity tapped there reach the profile
        tapOn(settings, "编辑标签");
        // tapOn searches this dialog window for the words to tap.
        android.view.Window persona = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow();
        tapOn(persona, "女");
        tapOn(persona, "学生");
        tapOn(persona, "保存");
        // The persona save is asynchronous, so the profile is polled until both values are stored.
        await(() -> {
            // api0 is used for this poll, where the other reads in this file use api with a null
            // body.
            String profile = SocialTest.api0("GET", API + "/users/" + ext + "/profile");
            return profile.contains("\"gender\":\"女\"") && profile.contains("\"identity\":\"学生\"");
        }, 15000);

        // the delete button (its listener's action 8: the id's name was guessed from the screen's fields)
        click(settings, R.id.rs_next_button);
        // This confirmation dialog has its own confirm button, not an AlertDialog positive button.
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();
        await(() -> "已删除 AI 助手".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // After the delete the settings screen finishes itself. The server then answers the
        // robot's GET with a string that begins with the 404 status.
        assertTrue(settings.isFinishing());
        assertTrue(SocialTest.api("GET", API + "/robots/" + ext, null).startsWith("404"));
    }

    /** Settings -> memories: the list, an edit, a delete, a refresh. */
    @Test
    public void memoriesAreListedEditedAndDeleted() throws Exception {
        // Two memories are posted before the screen opens, so the first load shows two rows in the
        // posted order.
        String ext = robotOf(app(), "13900000403", "小吴");
        SocialTest.api("POST", API + "/robots/" + ext + "/memories",
                "{\"items\":[{\"content\":\"喜欢爬山\",\"category\":\"兴趣爱好\"},{\"content\":\"住在杭州\",\"category\":\"基本情况\"}]}");
        launcher();
        RobotSettingsActivity settings = launch(RobotSettingsActivity.class);
        click(settings, R.id.robot_settings_memory);
        RobotMemoryActivity memories = follow(settings, RobotMemoryActivity.class);
        android.widget.LinearLayout list = memories.findViewById(R.id.memory_list);
        // memory_list is a plain LinearLayout holding one child view per memory.
        await(() -> list.getChildCount() == 2, 15000);
        assertEquals("喜欢爬山", ((TextView) list.getChildAt(0).findViewById(R.id.text_memory_content)).getText().toString());

        // A tap on a row opens the edit dialog, and a long press opens the delete confirmation.
        list.getChildAt(0).performClick();
        idle();
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etEditContent)).setText("喜欢爬山和游泳");
        edit.findViewById(R.id.btnEditSave).performClick();
        // After the save, the row is rebound with the new text; the wait watches the first row
        // itself.
        await(() -> "喜欢爬山和游泳".equals(((TextView) list.getChildAt(0).findViewById(R.id.text_memory_content)).getText().toString()), 15000);

        list.getChildAt(1).performLongClick();
        idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is checked both on screen, where one row remains, and on the server.
        await(() -> list.getChildCount() == 1, 15000);
        String stored = SocialTest.api("GET", API + "/robots/" + ext + "/memories", null);
        assertTrue(stored, stored.contains("喜欢爬山和游泳") && !stored.contains("住在杭州"));

        // 刷新 fetches the list again: a memory another client added appears
        SocialTest.api("POST", API + "/robots/" + ext + "/memories", "{\"items\":[{\"content\":\"养了一只猫\",\"category\":\"基本情况\"}]}");
        // The memory was added behind the screen's back, so only the refresh brings the count back
        // to two.
        tapOn(memories, "刷新");
        await(() -> list.getChildCount() == 2, 15000);
    }
}
