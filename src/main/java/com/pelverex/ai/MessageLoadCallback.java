/*
 * Serves two unrelated roles that share the same three int/boolean fields and the untyped holder.
 * Built with a MessageCenterActivity, it is a page-load callback: responses whose requestId no
 * longer matches the activity's requestSeq are dropped, and current ones replace or extend the
 * message list and may open a pending message. Built with no arguments, holder is a TreeSet of
 * PacketEntry ordered by SequenceComparator, and the class works as a reorder buffer: enqueue
 * stores packets and poll releases them in sequence order. Every method casts holder for its own
 * role, so calling a method from the other role throws ClassCastException.
 */
package com.pelverex.ai;

import app.adapter.MultiTypeAdapter;
import android.view.View;
import android.widget.Toast;

import app.view.ResponseHandler;
import packet.Packet;
import packet.PacketEntry;
import packet.SequenceComparator;

import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.service.QueueState;
import com.pelverex.ai.service.ResultCallback5;

import java.util.ArrayList;
import java.util.TreeSet;

public final class MessageLoadCallback implements ResultCallback5 {
    /**
     * In buffer mode this is the sequence last released by poll, or -1 after reset. In callback
     * mode it is the page this load asked for.
     */
    public int requestSeq;
    /**
     * In buffer mode this is the sequence of the most recently enqueued entry. In callback mode it
     * is the token compared with the activity's requestSeq.
     */
    public int requestId;
    public boolean refresh;

    public MessageLoadCallback() {
        this.holder = new TreeSet<>(new SequenceComparator(0));
        // reset has to run after holder is assigned, because it clears the TreeSet and sets both
        // sequence fields and refresh back to their start values.
        reset();
    }

    public MessageLoadCallback(MessageCenterActivity activity, int id, int seq, boolean fresh) {
        this.holder = activity;
        this.requestId = id;
        this.requestSeq = seq;
        this.refresh = fresh;
    }

    @Override
    public void onError(String error) {
        MessageCenterActivity activity = (MessageCenterActivity) holder;
        // Responses for any request other than the activity's current requestSeq are ignored, so
        // an older load can't clear the loading state of a newer one.
        if (requestId != activity.requestSeq) return;
        activity.loading = false;
        activity.swipeRefreshLayout.setRefreshing(false);
        // When the list is empty the tip is shown with true, unlike the empty-result tip below.
        // When messages are already shown, only a toast appears, so the list stays visible.
        if (activity.messageAdapter.items.size() == 0) {
            activity.showTip("加载失败，点击重试", true);
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(Object data) {
        QueueState queueState = (QueueState) data;
        MessageCenterActivity activity = (MessageCenterActivity) holder;
        if (requestId != activity.requestSeq) return;
        activity.loading = false;
        activity.swipeRefreshLayout.setRefreshing(false);
        // requestSeq carries the page this request loaded; it becomes the activity's current page
        // and is checked below for page 1.
        int page = requestSeq;
        activity.page = page;
        activity.refreshing = queueState.active;
        ArrayList newItems = queueState.items;
        // A refresh replaces the whole list. Otherwise new items are appended and only that range
        // is announced: for example, 20 existing items plus 10 new ones gives
        // notifyItemRangeInserted(20, 10). An empty or null append changes nothing.
        if (refresh) {
            MultiTypeAdapter adapter = activity.messageAdapter;
            ArrayList arrayList = adapter.items;
            arrayList.clear();
            if (newItems != null) {
                arrayList.addAll(newItems);
            }
            adapter.notifyDataSetChanged();
        } else {
            MultiTypeAdapter adapter2 = activity.messageAdapter;
            adapter2.getClass();
            if (newItems != null && !newItems.isEmpty()) {
                ArrayList arrayList2 = adapter2.items;
                int size = arrayList2.size();
                arrayList2.addAll(newItems);
                adapter2.notifyItemRangeInserted(size, newItems.size());
            }
        }
        if (activity.messageAdapter.items.size() == 0) {
            activity.showTip("暂无消息", false);
        } else {
            activity.tipClickable = false;
            // 8 is View.GONE, so the tip is hidden and the list is shown.
            activity.tipView.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.VISIBLE);
        }
        // Only page 1 consumes a pending message id above 0. The id is zeroed first so that later
        // pages don't act on it again. The message is then opened from the loaded list if it is
        // there, and fetched separately if not.
        if (page == 1) {
            long messageId = activity.pendingMessageId;
            if (messageId > 0) {
                activity.pendingMessageId = 0;
                SystemMessage target = activity.findMessageById(messageId);
                if (target != null) {
                    activity.markAsRead(target);
                    activity.openDetail(target);
                    return;
                }
                activity.fetchMessage(messageId);
            }
        }
    }

    public MessageLoadCallback(ResponseHandler... someCallbacks) {
        this.requestSeq = -1;
        this.requestId = -1;
        this.refresh = false;
        this.holder = someCallbacks;
    }

    // Signed difference of two 16-bit sequence numbers, allowing for wrap-around.
    public static int circularDistance(int first, int second) {
        int diff = first - second;
        // Differences of up to 1000 are returned as they are. Otherwise the distance across the
        // wrap is computed. For example, first 65530 and second 5 give diff 65525 and wrapped = 5
        // - 65530 + 65536 = 11; since first >= second, the result is -11.
        if (Math.abs(diff) <= 1000) {
            return diff;
        }
        int wrapped = (Math.min(first, second) - Math.max(first, second)) + 65536;
        // If the wrapped distance is 1000 or more as well, the raw difference is returned.
        return wrapped < 1000 ? first >= second ? -wrapped : wrapped : diff;
    }

    public synchronized void enqueue(PacketEntry entry) {
        // requestId only records the latest enqueued sequence. The TreeSet keeps entries sorted
        // and drops any entry its comparator treats as equal to one already held.
        this.requestId = entry.packet.sequenceNumber;
        ((TreeSet) this.holder).add(entry);
    }

    public synchronized Packet poll(long now) {
        if (((TreeSet) this.holder).isEmpty()) {
            return null;
        }
        PacketEntry entry = (PacketEntry) ((TreeSet) this.holder).first();
        int sequence = entry.packet.sequenceNumber;
        // The head is held back only when it is not the successor of the last released sequence
        // and now is still before its receivedTime. An in-order packet is therefore released at
        // once, while a gap waits until now reaches the head's receivedTime.
        if (sequence != Packet.nextSequenceNumber(this.requestSeq) && now < entry.receivedTime) {
            return null;
        }
        ((TreeSet) this.holder).pollFirst();
        // Recording the released sequence makes the next poll expect that sequence's successor.
        this.requestSeq = sequence;
        return entry.packet;
    }

    public synchronized void reset() {
        ((TreeSet) this.holder).clear();
        this.refresh = false;
        this.requestSeq = -1;
        this.requestId = -1;
    }

    /**
     * Holds a MessageCenterActivity, a TreeSet of PacketEntry or a ResponseHandler array,
     * depending on which constructor ran.
     */
    public final Object holder;
}
