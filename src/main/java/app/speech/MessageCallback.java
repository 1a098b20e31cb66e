/*
 * Handles a message by flushing the queued flags of every pending, non-cancelled listener holder
 * to the controller's result listener. It pairs with DispatchTask case 0, which queues flags and
 * marks holders pending.
 */
package app.speech;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArraySet;

public final class MessageCallback implements Handler.Callback {
    public final AzureSpeechController host;

    public MessageCallback(AzureSpeechController azureSpeechController) {
        this.host = azureSpeechController;
    }

    @Override
    public final boolean handleMessage(Message message) {
        AzureSpeechController azureSpeechController = this.host;
        for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) azureSpeechController.primarySourceLanguage) {
            if (!holder.cancelled && holder.pending) {
                ResultUpdateTask flags = holder.queue.build();
                holder.queue = new flags.CommentLoadCallback(1);
                holder.pending = false;
                Object key = holder.key;
                ((ResultListener) azureSpeechController.primaryTargetLanguage).onResult(key, flags);
            }
            if (((HandlerWrapper) azureSpeechController.azureRecognizer).handler.hasMessages(0)) {
                break;
            }
        }
        return true;
    }
}
