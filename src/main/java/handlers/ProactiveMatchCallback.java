/*
 * Receives the reply to a proactive match request of MatchesActivity. A conversation with an id
 * opens RobotChatActivity with conv_id and peer_name; a failure is shown as a toast. Replies that
 * arrive after the activity has gone are dropped.
 */
package handlers;

import android.content.Intent;
import android.widget.Toast;

import com.pelverex.ai.MatchesActivity;
import com.pelverex.ai.RobotChatActivity;
import com.pelverex.ai.model.RobotConversation;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RobotConversationState;

public final class ProactiveMatchCallback implements ResultListener {
    public final MatchesActivity activity;
    /** Set when the request repeats an earlier one; the match then already carries its state. */
    public final boolean isMatch;
    /** The match the request was made for; null when the row had no conversation. */
    public final RobotMatch match;
    public final String targetId;

    public ProactiveMatchCallback(MatchesActivity activity, boolean isMatch, RobotMatch match, String targetId) {
        this.activity = activity;
        this.isMatch = isMatch;
        this.match = match;
        this.targetId = targetId;
    }

    @Override
    public void onSuccess(Object result) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        RobotConversationState state = (RobotConversationState) result;
        RobotConversation conversation = state != null ? state.conversation : null;
        if (conversation == null || conversation.getId() <= 0L) {
            Toast.makeText(activity, "匹配失败，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        // 首次匹配时把会话 id 记到匹配项上，下次点击直接打开会话
        if (match != null && !isMatch) {
            match.setAutoConversationId(conversation.getId());
        }
        Intent intent = new Intent(activity, RobotChatActivity.class);
        intent.putExtra("conv_id", conversation.getId());
        String peerName = conversation.getPeerName();
        if (peerName == null || peerName.isEmpty()) {
            peerName = match != null ? match.getName() : targetId;
        }
        intent.putExtra("peer_name", peerName);
        activity.startActivity(intent);
    }

    @Override
    public void onError(String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Toast.makeText(activity, "匹配失败: " + message, Toast.LENGTH_SHORT).show();
    }
}
