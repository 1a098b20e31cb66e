/*
 * Runs one step of loading the friend list screen. Mode 3 is the work step: it checks the App
 * instance and itsid, fetches friend requests and friends through HexUtil and posts a UiUpdateTask
 * with both lists, while every other mode is a UI message. Modes 0 and 4 show the init-failure
 * toast, 1 and 5 the user-id toast, 2 the send-failure toast, and any other mode the load-failure
 * toast plus cleared lists.
 */
package com.pelverex.ai;

import app.adapter.MultiTypeAdapter;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.App;

import java.util.ArrayList;

public final class FriendListLoadTask implements Runnable {
    public final int mode;
    public final FriendListActivity activity;

    public FriendListLoadTask(FriendListActivity friendListActivity, int mode) {
        this.mode = mode;
        this.activity = friendListActivity;
    }

    @Override
    public final void run() {
        FriendListActivity activity = this.activity;

        switch (mode) {
            case 0:
                Toast.makeText(activity, "应用初始化失败，请重启应用", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                Toast.makeText(activity, "用户标识获取失败，请重新登录", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                Toast.makeText(activity, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            case 3:
                try {
                    App instance = App.getInstance();
                    if (instance == null) {
                        Log.e("FriendList", "App实例为null");
                        // Within the load, failed checks post modes 4 and 5, which show the same
                        // toasts as modes 0 and 1.
                        activity.runOnUiThread(new FriendListLoadTask(activity, 4));
                        return;
                    }
                    String itsid = instance.getItsid();
                    if (itsid == null || itsid.isEmpty()) {
                        Log.e("FriendList", "itsid为空");
                        activity.runOnUiThread(new FriendListLoadTask(activity, 5));
                        return;
                    }
                    
                    Log.d("FriendList", "开始加载好友数据，itsid: " + itsid);
                    
                    // 使用HexUtil获取数据
                    ArrayList requestList = com.pelverex.ai.service.HexUtil.getFriendRequests(itsid);
                    ArrayList friendList = com.pelverex.ai.service.HexUtil.getFriends(itsid);
                    
                    Log.d("FriendList", "好友请求数量: " + (requestList != null ? requestList.size() : 0));
                    Log.d("FriendList", "好友数量: " + (friendList != null ? friendList.size() : 0));
                    
                    // Only both lists null counts as an error; if just one is null, UiUpdateTask
                    // turns it into an empty list and no toast appears. The request list fills the
                    // friend adapter and the friend list fills the group adapter, so null requests
                    // and three friends give an empty first list and three group rows.
                    boolean hasError = (requestList == null && friendList == null);
                    activity.runOnUiThread(new UiUpdateTask(activity, requestList, friendList, hasError));
                    return;
                } catch (Exception e) {
                    Log.e("FriendList", "加载好友数据失败", e);
                    activity.runOnUiThread(new FriendListLoadTask(activity, 6));
                    return;
                }
            case 4:
                Toast.makeText(activity, "应用初始化失败，请重启应用", Toast.LENGTH_SHORT).show();
                return;
            case 5:
                Toast.makeText(activity, "用户标识获取失败，请重新登录", Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText(activity, "加载失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                // Both adapters are emptied so no old rows remain after a failed load, then
                // refreshEmptyState runs on the now empty lists.
                activity.friendAdapter.replaceItems(new ArrayList());
                MultiTypeAdapter groupList = activity.groupAdapter;
                ArrayList newGroups = new ArrayList();
                ArrayList currentGroups = groupList.items;
                currentGroups.clear();
                currentGroups.addAll(newGroups);
                groupList.notifyDataSetChanged();
                activity.refreshEmptyState();
                return;
        }
    }
}
