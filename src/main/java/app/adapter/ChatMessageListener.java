/*
 * Callbacks for selecting, resending or deleting a chat message and for opening an attachment.
 */
package app.adapter;

import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;

public interface ChatMessageListener {
    void onMessageSelected(ChatMessage chatMessage);

    void onMessageResend(ChatMessage chatMessage);

    void onAttachmentOpened(ChatAttachment chatAttachment);

    void onMessageDeleted(ChatMessage chatMessage);
}
