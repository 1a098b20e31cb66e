/*
 * Covers PostComposeActivity and PostDetailActivity against StandInServer's social service. The
 * first test is refused an empty post, attaches a PNG through the picker's result and publishes.
 * It then checks the stored post through the API and adds a comment from a second user. It opens
 * the detail screen, replies and likes, and checks the counts the server holds. The second test
 * opens a post id with no post and expects the failure text and 重试 instead of the list. idOf reads
 * the post id that the detail screen holds.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.PostComposeActivity;
import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Moments: compose a post, then read it, comment and like it (a second user wrote the comment's reply). */
public class MomentsTest extends JobTest {

    @Test
    public void composeAPostThenReadCommentAndLikeIt() throws Exception {
        String me = RobotTest.robotOf(app(), "13900000701", "阿冬");
        launcher();
        PostComposeActivity compose = launch(PostComposeActivity.class);
        click(compose, R.id.submit_button);
        // Submitting with neither text nor image is refused with a toast.
        assertEquals("写点什么，或者配张图", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.input_content)).setText("今天去西湖走了一圈");
        ((EditText) compose.findViewById(R.id.input_topic)).setText("周末");
        // a photo from the picker
        java.io.File photo = new java.io.File(app().getCacheDir(), "lake.png");
        // A 64×48 PNG written to the cache stands for the photo the user picks.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        tapOn(compose, "添加图片");
        Intent pick = org.robolectric.Shadows.shadowOf(compose).getNextStartedActivityForResult().intent;
        // The picker launch is captured and answered with RESULT_OK and the file's Uri, as if the
        // user had chosen the photo.
        org.robolectric.Shadows.shadowOf(compose).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        idle();
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) compose.findViewById(R.id.image_row_container)).getChildAt(0);
        // The photo's cell must have laid out with a height above 0.
        assertTrue("the photo's cell has no height", row.getChildAt(0).getHeight() > 0);
        tapOn(compose, "发布");
        await(() -> "已发布".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // After the 已发布 toast the compose screen finishes.
        assertTrue(compose.isFinishing());

        // the post as the service holds it
        String ext = app().getSharedPreferences("MyPrefs", 0).getString("userid", "");
        String other = standin.server.StandInServer.start().social.logIn("13900000702", "阿春")[1];
        // The highest post id in the service's posts map is taken as the post just published.
        long id = java.util.Collections.max(standin.server.StandInServer.start().social.posts.keySet());
        String stored = SocialTest.api("GET", RobotTest.API + "/posts/" + id, null);
        // The stored post must carry the text and an images list whose path starts with /uploads/,
        // showing that the photo was uploaded.
        assertTrue(stored, stored.contains("今天去西湖走了一圈") && stored.contains("\"images\":[\"/uploads/"));
        // A comment by the second user, so the detail screen has a comment that this user did not
        // write.
        SocialTest.api("POST", RobotTest.API + "/posts/" + id + "/comments", "{\"external_user_id\":\"" + other + "\",\"content\":\"好羡慕\"}");

        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app(), PostDetailActivity.class).putExtra("post_id", id)).setup().get();
        RecyclerView list = detail.findViewById(R.id.comment_list);
        await(() -> shownTexts(list).contains("今天去西湖走了一圈") && shownTexts(list).contains("好羡慕"), 15000);
        // The author's name 阿冬 must be shown, and 重试 must be hidden when loading succeeds.
        assertTrue(shownTexts(list).contains("阿冬"));
        assertFalse(detail.findViewById(R.id.btn_retry).isShown());

        ((EditText) detail.findViewById(R.id.reply_input)).setText("下次一起去");
        click(detail, R.id.send_button);
        await(() -> shownTexts(list).contains("下次一起去"), 15000);

        // Child 0 is the post's own row, which holds likeLayout.
        list.getChildAt(0).findViewById(R.id.likeLayout).performClick();
        // Polls the post as this user until the service reports it liked, so the like request has
        // landed.
        await(() -> SocialTest.api0("GET", RobotTest.API + "/posts/" + idOf(list) + "?external_user_id=" + ext).contains("\"liked\":true"), 15000);
        assertTrue(shownTexts(list).contains("1"));
        JSONObject post = new JSONObject(SocialTest.api0("GET", RobotTest.API + "/posts/" + idOf(list) + "?external_user_id=" + ext).substring(4));
        // Two comments, the second user's and the reply, and one like.
        assertEquals(2, post.getInt("comment_count"));
        assertEquals(1, post.getInt("like_count"));
    }

    /** A post that can't be loaded: the failure and 重试 stand in place of the list. */
    @Test
    public void aPostThatFailsToLoadOffersRetry() throws Exception {
        launcher();
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app(), PostDetailActivity.class).putExtra("post_id", 99999L)).setup().get();
        // Post 99999 does not exist on the server, so loading fails.
        await(() -> detail.findViewById(R.id.btn_retry).isShown(), 15000);
        assertTrue(shownTexts(detail.getWindow().getDecorView()).contains("动态加载失败"));
        assertFalse(detail.findViewById(R.id.comment_list).isShown());
    }

    private long idOf(RecyclerView list) {
        // The list's context is the PostDetailActivity, whose postId field names the open post.
        return ((PostDetailActivity) list.getContext()).postId;
    }
}
