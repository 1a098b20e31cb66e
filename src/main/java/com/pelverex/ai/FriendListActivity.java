/*
 * Shows friends and friend requests in two recycler views, each paired with a label for when it is empty.
 * Loading runs on a new background thread through FriendListLoadTask, started on create and again
 * on every resume. refreshEmptyState then shows each list or its label by item count. Room
 * creation builds a RoomHttpClient from the device token when first needed and passes the outcome
 * to ComponentHolder. A single non-cancelable loading dialog covers these operations.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.BaseActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatMessageAdapter;
import app.adapter.MultiTypeAdapter;

import L4.ComponentHolder;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.RoomHttpClient;

import java.util.ArrayList;
import java.util.HashSet;

public class FriendListActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    public ChatMessageAdapter friendAdapter;
    public MultiTypeAdapter groupAdapter;
    public RecyclerView friendsRecycler;
    public RecyclerView groupsRecycler;
    public TextView emptyFriendsView;
    public TextView emptyGroupsView;
    public RoomHttpClient roomClient;
    public AlertDialog loadingDialog;
    public final HashSet<String> pendingIds = new HashSet<>();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_friend_list);
        String deviceToken = App.getInstance().getDeviceToken();
        if (deviceToken != null && !deviceToken.isEmpty()) {
            // Without a token the client stays null; createRoom tries to build it again later.
            roomClient = new RoomHttpClient(deviceToken);
        }
        ((ImageView) findViewById(R.id.id_add_friend)).setOnClickListener(new FriendListClickListener(this, 1));
        ((ImageView) findViewById(R.id.friend_list_back)).setOnClickListener(new FriendListClickListener(this, 0));
        friendsRecycler = (RecyclerView) findViewById(R.id.rv_friends);
        groupsRecycler = (RecyclerView) findViewById(R.id.rv_groups);
        emptyFriendsView = (TextView) findViewById(R.id.tv_empty_friends);
        emptyGroupsView = (TextView) findViewById(R.id.tv_empty_groups);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(this));
        groupsRecycler.setLayoutManager(new LinearLayoutManager(this));
        friendAdapter = new ChatMessageAdapter();
        groupAdapter = new MultiTypeAdapter();
        // The friends (group adapter: call and interpret buttons) show in rv_friends, the requests
        // (friend adapter: accept and reject) in the other list.
        friendsRecycler.setAdapter(groupAdapter);
        groupsRecycler.setAdapter(friendAdapter);
        // Each adapter gets its own FriendRequestHandler bound to this activity to report item
        // actions back.
        friendAdapter.avatarUrl = new FriendRequestHandler(this);
        groupAdapter.owner = new FriendRequestHandler(this);
        new Thread(new FriendListLoadTask(this, 3)).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so changes made on other screens
        // appear.
        new Thread(new FriendListLoadTask(this, 3)).start();
    }

    public final void createRoom(String str, String str2, String str3) {
        // If the token is still missing, the loading dialog the caller showed is dismissed and the
        // user is told device info is unavailable.
        if (roomClient == null) {
            String deviceToken = App.getInstance().getDeviceToken();
            if (deviceToken == null || deviceToken.isEmpty()) {
                dismissLoading();
                Toast.makeText(this, "无法获取设备信息", Toast.LENGTH_SHORT).show();
                return;
            }
            roomClient = new RoomHttpClient(deviceToken);
        }
        String str4;
        // The mode picks the name prefix: "speak_double" gets the call-room prefix, and any other
        // mode gets the simultaneous-interpretation prefix. The current millis are appended. The
        // same string is passed as both room arguments.
        if ("speak_double".equals(str3)) {
            str4 = "通话房间_" + System.currentTimeMillis();
        } else {
            str4 = "同声传译房间_" + System.currentTimeMillis();
        }
        // ComponentHolder receives str, then the mode, then str2, which is not the order of this
        // method's parameters.
        roomClient.createRoom(str4, str4, new ComponentHolder(this, str, str3, str2, 9, false));
    }

    public final void dismissLoading() {
        // Only a dialog that is showing is dismissed and cleared; one that exists but is hidden
        // keeps its reference.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public final void showLoading(String str) {
        // At most one loading dialog is visible; a second call while one shows keeps the first
        // message.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    public final void refreshEmptyState() {
        // Each list is visible only with at least one item; otherwise it is GONE and its empty
        // label shows instead.
        boolean hasFriends = groupAdapter.items.size() > 0;
        boolean hasGroups = ((ArrayList) friendAdapter.items).size() > 0;
        emptyFriendsView.setVisibility(hasFriends ? View.GONE : View.VISIBLE);
        friendsRecycler.setVisibility(hasFriends ? View.VISIBLE : View.GONE);
        emptyGroupsView.setVisibility(hasGroups ? View.GONE : View.VISIBLE);
        groupsRecycler.setVisibility(hasGroups ? View.VISIBLE : View.GONE);
    }
}
