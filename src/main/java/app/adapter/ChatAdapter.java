/*
 * Shows a chat conversation as a RecyclerView list: messages holds the ChatMessage rows, and
 * showLoading appends one placeholder row after them. getItemViewType picks a row type from the
 * message flags, onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills
 * the text, plus a send-status label for type 1.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.model.ChatMessage;

import java.util.ArrayList;

/**
 * 聊天消息列表适配器（RecyclerView）。
 * ViewType: 0=普通消息, 1=带发送状态的消息, 2=系统提示, 3=loading 占位
 */
public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must hold only ChatMessage objects, since both getItemViewType and onBindViewHolder cast its
     * elements.
     */
    public final ArrayList messages = new ArrayList();
    /**
     * When true, the placeholder sits at index messages.size(); for example, 4 messages give 5
     * rows, with the loader at index 4.
     */
    public boolean showLoading = false;

    @Override
    public int getItemCount() {
        return messages.size() + (showLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (showLoading && position == messages.size()) return 3;
        ChatMessage msg = (ChatMessage) messages.get(position);
        // The system check runs first, so a message that is both system and customer is shown as
        // type 2.
        if (msg.isSystem()) return 2;
        if (msg.isCustomer()) return 1;
        return 0;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
        // The new message takes the last message index, so a visible loader moves down one
        // position.
        notifyItemInserted(messages.size() - 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new TextViewHolder(inflater.inflate(R.layout.item_chat_user, parent, false));
            case 1:
                return new TextPairHolder(inflater.inflate(R.layout.item_chat_service, parent, false));
            case 3:
                return new PlaceholderViewHolder(inflater.inflate(R.layout.item_chat_loading, parent, false));
            // Type 2 and any unknown type both fall through to the system-message layout.
            case 2:
            default:
                return new LabelViewHolder(inflater.inflate(R.layout.item_chat_system, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Returns before messages.get, because the placeholder's position equals messages.size()
        // and would be out of range.
        if (holder instanceof PlaceholderViewHolder) return;
        ChatMessage msg = (ChatMessage) messages.get(position);
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).textView.setText(msg.getContent());
        } else if (holder instanceof TextPairHolder) {
            TextPairHolder h = (TextPairHolder) holder;
            h.titleText.setText(msg.getContent());
            int status = msg.getStatus();
            String statusText;
            // Only status 0 and 2 get a label; every other value sets an empty string, which also
            // clears text left on a recycled holder.
            switch (status) {
                case 0:
                    statusText = "\u53d1\u9001\u4e2d\u2026"; break;
                case 2:
                    statusText = "\u53d1\u9001\u5931\u8d25"; break;
                default:
                    statusText = ""; break;
            }
            h.subtitleText.setText(statusText);
        } else if (holder instanceof LabelViewHolder) {
            ((LabelViewHolder) holder).textView.setText(msg.getContent());
        }
    }
}
