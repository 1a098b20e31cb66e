/*
 * Forwards a tap on a chat message to the owning ChatAdapter2's listener, if one is set. The
 * action code picks the callback, and a missing listener makes every tap a no-op.
 */
package app.adapter;

import android.view.View;

import com.pelverex.ai.model.ChatMessage;

public final class ChatMessageClickListener implements View.OnClickListener {
    public final int action;
    public final ChatAdapter2 owner;
    public final ChatMessage message;

    public ChatMessageClickListener(ChatAdapter2 owner, ChatMessage message, int action) {
        this.action = action;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        ChatAdapter2 adapter = owner;
        ChatMessage msg = message;

        // Codes 0 and 2 both report deletion, 1 and 3 both report selection, and any other code
        // reports a resend.
        switch (action) {
            case 0:
                if (adapter.listener != null) {
                    adapter.listener.onMessageDeleted(msg);
                }
                break;
            case 1:
                if (adapter.listener != null) {
                    adapter.listener.onMessageSelected(msg);
                }
                break;
            case 2:
                if (adapter.listener != null) {
                    adapter.listener.onMessageDeleted(msg);
                }
                break;
            case 3:
                if (adapter.listener != null) {
                    adapter.listener.onMessageSelected(msg);
                }
                break;
            default:
                if (adapter.listener != null) {
                    adapter.listener.onMessageResend(msg);
                }
                break;
        }
    }
}
