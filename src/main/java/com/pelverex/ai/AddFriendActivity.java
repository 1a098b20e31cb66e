/*
 * Friend-request screen: a phone number can be sent as a new request, and incoming requests are
 * listed. Each onResume calls loadRequests, which runs FriendRequestTask1 on a new thread; acting
 * on one request runs FriendRequestTask3 on another. The flags loading and loadSuccess, together
 * with the adapter's item count, let refreshEmptyState choose among the list, a spinner, an empty
 * message and a retry button. pendingKeys stops the same request from being processed twice at
 * once.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatMessageAdapter;

import com.pelverex.ai.model.Friend;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class AddFriendActivity extends AppCompatActivity {
    public static final int defaultValue = 0;
    public EditText phoneInput;
    public View emptyContainer;
    public View listContainer;
    public View loadingView;
    public RecyclerView requestList;
    public TextView emptyMessage;
    public TextView retryButton;
    public TextView sendButton;
    public ChatMessageAdapter requestAdapter;
    /**
     * Keys of requests currently being processed. The set is read and written only while holding
     * its own lock.
     */
    public final HashSet pendingKeys = new HashSet();
    public boolean loading = false;
    /**
     * Three values: null means unknown, FALSE means the last load failed, TRUE means it succeeded.
     * Only FALSE changes the empty message.
     */
    public Boolean loadSuccess = null;
    public boolean initialized = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        // 返回按钮
        findViewById(R.id.back_button).setOnClickListener(new AddFriendClickListener(this, 0));
        
        // 手机号输入框
        phoneInput = findViewById(R.id.input_phone_number);
        
        // 发送好友申请按钮
        sendButton = findViewById(R.id.btn_send_request);
        sendButton.setOnClickListener(new AddFriendClickListener(this, 1));
        
        // 空状态容器
        emptyContainer = findViewById(R.id.empty_container);
        
        // 加载中视图
        loadingView = findViewById(R.id.loading_view);
        AppUtils.styleProgressView(loadingView);
        
        // 列表容器
        listContainer = findViewById(R.id.list_container);
        
        // 空状态文本
        emptyMessage = findViewById(R.id.empty_message);
        
        // 重试按钮
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new AddFriendClickListener(this, 2));
        
        // 申请列表
        requestList = findViewById(R.id.request_list);
        requestList.setLayoutManager(new LinearLayoutManager(this));
        requestAdapter = new ChatMessageAdapter();
        requestAdapter.hasFooter = true;
        requestList.setAdapter(requestAdapter);
        requestAdapter.avatarUrl = new DeviceEventDispatcher(this, 4);
    }

    /**
     * Acts on one request. The phone number comes from the friend's getName. Without a number, the
     * request is removed from the adapter and a toast is shown. Otherwise its user id is claimed
     * in pendingKeys and the work runs on a new thread, with isNew passed along.
     */
    public static void processFriendRequest(AddFriendActivity activity, Friend friend, boolean isNew) {
        String key = friend.getUserid();
        String phone = friend.getName();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, "这条申请缺少号码，无法处理", Toast.LENGTH_SHORT).show();
            activity.requestAdapter.removeFriendById(key);
        } else {
            // The check and the add happen under one lock, so two quick taps cannot both start a
            // task for the same key.
            synchronized (activity.pendingKeys) {
                if (activity.pendingKeys.contains(key)) {
                    Log.d("AddFriendActivity", "该申请正在处理中，忽略重复点击: " + key);
                    return;
                }
                activity.pendingKeys.add(key);
            }
            new Thread(new FriendRequestTask3(activity, isNew, phone, key, 1)).start();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadRequests();
    }

    public final void loadRequests() {
        // A new load is ignored while loading is still true.
        if (loading) {
            return;
        }
        loading = true;
        // loadSuccess is reset only when the list is empty, so the empty view shows the spinner
        // instead of an old failure. A populated list keeps showing its items.
        if (((ArrayList) requestAdapter.items).size() == 0) {
            loadSuccess = null;
        }
        refreshEmptyState();
        new Thread(new DispatchRunnable2(this, 0)).start();
    }

    /**
     * true enables the button at full opacity with the normal label; false disables it at 0.6
     * opacity with the sending label.
     */
    public final void setSendingState(boolean sending) {
        sendButton.setEnabled(sending);
        sendButton.setAlpha(sending ? 1.0f : 0.6f);
        sendButton.setText(sending ? "发送好友申请" : "发送中…");
    }

    public final void refreshEmptyState() {
        if (requestAdapter == null) {
            return;
        }
        // A non-empty list hides the empty container, and the rest of the method is skipped.
        boolean empty = ((ArrayList) requestAdapter.items).size() == 0;
        requestList.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            return;
        }
        boolean isLoading = loading;
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        listContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        if (isLoading) {
            return;
        }

        String text;
        boolean showRetry;
        // null counts like success, so an unknown result shows the no-requests text without a
        // retry button.
        if (Boolean.FALSE.equals(loadSuccess)) {
            text = "好友申请加载失败";
            showRetry = true;
        } else {
            text = "暂无好友申请";
            showRetry = false;
        }
        emptyMessage.setText(text);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }


}
