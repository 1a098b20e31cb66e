package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelverex.ai.jobs.JobTest;
import com.pelverex.ai.model.Friend;

import app.adapter.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Accepting and rejecting friend requests on the friend list: which server call each tap makes,
 * the guard against a second tap while one is pending, and what each server reply does to the
 * lists. The chat server is unreachable here; HexUtil logs each failed call with its path, which
 * is how the tests see the call a tap made.
 */
public class FriendRequestTest extends JobTest {

    private FriendListActivity openLoggedIn() throws Exception {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("savedElementId", "u1").commit();
        FriendListActivity friends = launch(FriendListActivity.class);
        await(() -> "加载失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()), 15000);
        ShadowToast.reset();
        return friends;
    }

    /** Paths of the accept and reject calls made so far. */
    private static List<String> answerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpClientUtil")) {
            for (String path : new String[]{"/api/friend/accept", "/api/friend/reject"}) {
                if (item.msg.startsWith(path + " ")) calls.add(path);
            }
        }
        return calls;
    }

    /** The request rows of the list, as shown, with their accept and reject buttons. */
    private FriendViewHolder showRequests(FriendListActivity friends, Friend... requests) {
        ArrayList<Friend> list = new ArrayList<>();
        for (Friend f : requests) list.add(f);
        friends.friendAdapter.replaceItems(list);
        friends.friendsRecycler.setVisibility(android.view.View.VISIBLE);
        friends.friendsRecycler.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        friends.friendsRecycler.layout(0, 0, 1080, 1920);
        idle();
        return (FriendViewHolder) friends.friendsRecycler.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void theAcceptButtonAsksTheServerToAcceptAndTheRejectButtonToReject() throws Exception {
        FriendListActivity friends = openLoggedIn();

        showRequests(friends, new Friend("u2", "Bob")).acceptButton.performClick();
        await(() -> answerCalls().size() == 1, 15000);
        assertEquals("[/api/friend/accept]", answerCalls().toString());

        showRequests(friends, new Friend("u3", "Ann")).rejectButton.performClick();
        await(() -> answerCalls().size() == 2, 15000);
        assertEquals("[/api/friend/accept, /api/friend/reject]", answerCalls().toString());
    }

    @Test
    public void aSecondTapWhilePendingIsIgnoredAndAFailedReplyFreesTheRequestForARetry() throws Exception {
        FriendListActivity friends = openLoggedIn();
        FriendRequestHandler handler = new FriendRequestHandler(friends);
        Friend bob = new Friend("u2", "Bob");

        handler.onAccept(bob);
        handler.onReject(bob);
        assertEquals(1, friends.pendingIds.size());
        await(() -> "操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(friends.pendingIds.isEmpty());
        assertEquals(1, answerCalls().size());

        handler.onAccept(bob);
        await(() -> answerCalls().size() == 2, 15000);
    }

    @Test
    public void anAcceptedReplyMovesTheRequestToTheTopOfTheOtherList() throws Exception {
        FriendListActivity friends = openLoggedIn();
        Friend bob = new Friend("u2", "Bob");
        ArrayList<Friend> requests = new ArrayList<>();
        requests.add(new Friend("u9", "Zed"));
        requests.add(bob);
        friends.friendAdapter.replaceItems(requests);
        friends.groupAdapter.items.add(new Friend("u7", "Old"));
        friends.pendingIds.add("u2");

        new FriendRequestTask2(friends, true, bob, "u2", 0).run();

        assertEquals(1, ((ArrayList<?>) friends.friendAdapter.items).size());
        assertEquals(bob, friends.groupAdapter.items.get(0));
        assertEquals(2, friends.groupAdapter.items.size());
        assertEquals("已同意：Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(friends.pendingIds.isEmpty());
    }

    @Test
    public void aRejectedReplyDropsTheRequestWithoutAddingAFriend() throws Exception {
        FriendListActivity friends = openLoggedIn();
        Friend bob = new Friend("u2", "Bob");
        ArrayList<Friend> requests = new ArrayList<>();
        requests.add(bob);
        friends.friendAdapter.replaceItems(requests);
        friends.pendingIds.add("u2");

        new FriendRequestTask2(friends, true, bob, "u2", 1).run();

        assertEquals(0, ((ArrayList<?>) friends.friendAdapter.items).size());
        assertEquals(0, friends.groupAdapter.items.size());
        assertTrue(friends.pendingIds.isEmpty());
    }
}
