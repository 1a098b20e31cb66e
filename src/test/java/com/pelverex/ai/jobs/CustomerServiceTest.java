/*
 * Drives the customer service chat screen under Robolectric against the StandInServer, while a
 * second OkHttp WebSocket, logged in as the AGENT id, plays the other side of the conversation.
 * Before each test that socket opens, and every JSON text it receives is queued in toAgent. After
 * each test it is closed. Most tests reach the chat from the Mine page through openChat, wait
 * until it is connected and has picked this agent, then check both directions: what the app sends
 * lands in toAgent, and what agentSays pushes shows in the message list. Other cases cover sending
 * while offline, a picture upload, a product card, the quick chat signing in again, and manuals
 * sent as attachments.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.CustomerServiceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.ManualDetailActivity;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.QuickCustomerServiceActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.model.ChatMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.KefuRoutes;
import standin.server.StandInServer;

/** Mine → 联系客服, logged in: the chat with the agent of the stand-in's info page, who plays a second client. */
public class CustomerServiceTest extends JobTest {
    /**
     * The user id the agent socket connects as; openChat asserts that the app's chat picked this
     * same id, which is why messages the app sends arrive in toAgent.
     */
    private static final String AGENT = "kf1001";
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Filled on OkHttp's listener thread and read from the test thread, so a blocking queue
     * carries the hand-off; a text that fails to parse as JSON is dropped and never queued.
     */
    private final BlockingQueue<JSONObject> toAgent = new LinkedBlockingQueue<>();
    private WebSocket agent;
    /**
     * Set from the account registered under USER_PHONE; agentSays addresses replies to it, and the
     * text test expects it as the senderId of what the app sends.
     */
    private String user;

    @Before
    public void agentComesOnline() throws Exception {
        // onOpen runs on OkHttp's thread; blocking on this queue holds setup until the handshake
        // has succeeded, so no test starts before the agent is online.
        BlockingQueue<Boolean> open = new LinkedBlockingQueue<>();
        agent = http.newWebSocket(new Request.Builder().url("wss://www.support.example:5001/ws?userId=" + AGENT).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        open.add(true);
                    }

                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        try {
                            toAgent.add(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
        // poll returns null after 10 seconds, which fails this equality, so a socket that never
        // opens aborts the test here.
        assertEquals(true, open.poll(10, TimeUnit.SECONDS));
    }

    @After
    public void agentLeaves() {
        // Closes the agent connection so it does not stay open on the server into the next test,
        // whose setup opens a new one.
        agent.close(1000, "");
    }

    private CustomerServiceActivity openChat() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher();
        // Read after logging in, so it is the id the app sends as senderId and the one agentSays
        // must use as receiverId.
        user = StandInServer.start().accounts.byPhone(USER_PHONE).get("userid").getAsString();
        CustomerServiceActivity chat = fromMine(launcher, R.id.mine_item_service, CustomerServiceActivity.class);
        // Later steps expect messages in toAgent and replies from AGENT, so this waits up to 10 s
        // for the socket to connect and for an agent to be assigned.
        await(() -> chat.connected && chat.agent != null, 10000);
        assertEquals(AGENT, chat.agent.getUserid());
        return chat;
    }

    private void agentSays(JSONObject message) throws Exception {
        // JSONObject.put returns the same object, so callers pass only the payload (content,
        // attachments) and this adds the type and the routing from AGENT to user before sending.
        agent.send(message.put("type", "chat").put("senderId", AGENT).put("senderName", "客服小佩").put("receiverId", user).toString());
    }

    @Test
    public void aTypedMessageReachesTheAgentWhoseReplyIsShown() throws Exception {
        CustomerServiceActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.input_field)).setText("耳机连不上怎么办");
        tapOn(chat, "发送");

        // A timed poll returns null if nothing arrives, so the next line then fails on a null
        // rather than on an assertion.
        JSONObject sent = toAgent.poll(10, TimeUnit.SECONDS);
        assertEquals("耳机连不上怎么办", sent.getString("content"));
        assertEquals(user, sent.getString("senderId"));

        agentSays(new JSONObject().put("content", "请先打开充电盒再配对"));
        RecyclerView list = chat.findViewById(R.id.message_list);
        // The agent's reply arrives asynchronously; once it is listed, the user's own message must
        // be listed as well.
        await(() -> shownTexts(list).contains("请先打开充电盒再配对"), 10000);
        assertTrue(shownTexts(list).contains("耳机连不上怎么办"));
    }

    @Test
    public void aMessageTypedWhileTheChatIsOfflineStaysInTheInputField() throws Exception {
        // The login happens here, before the try block cuts the servers off, so only the chat
        // screen's connection is affected.
        DeviceSelectActivity launcher = loggedInLauncher();
        // the app's servers out of reach: the chat's socket never connects
        try (AutoCloseable none = AppRunner.serversOutOfReach()) {
            CustomerServiceActivity chat = fromMine(launcher, R.id.mine_item_service, CustomerServiceActivity.class);
            EditText input = chat.findViewById(R.id.input_field);
            input.setText("耳机连不上怎么办");
            tapOn(chat, "发送");
            assertEquals("连接已断开，正在重连...", ShadowToast.getTextOfLatestToast());
            // After the failed send the text stays in the input field instead of being cleared.
            assertEquals("耳机连不上怎么办", input.getText().toString());
        }
    }

    @Test
    public void aPictureFromTheAlbumIsUploadedAndSentToTheAgent() throws Exception {
        CustomerServiceActivity chat = openChat();
        // Counts the requests already logged, so logged(skip, ...) later sees only this test's
        // upload.
        int skip = requestLog().size();
        tapOn(chat, "添加附件");
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView options = menu.findViewById(R.id.list_view);
        // Clicks the menu item at position 2; idle lets the click start the picker, whose intent
        // must be ACTION_PICK.
        options.performItemClick(options, 2, 2);
        idle();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(app().getCacheDir(), "photo.jpg");
        // A small fixed payload, written to the cache directory and later compared byte for byte
        // with what the returned address serves.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), bytes);
        // Hands the picker's result back to the activity, as if the file at this URI had been
        // chosen; the preview must then be visible.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_preview).getVisibility());
        tapOn(chat, "发送");

        // the upload's answer reaches the screen through the main looper
        await(() -> !toAgent.isEmpty(), 10000);
        JSONObject sent = toAgent.poll();
        assertEquals("image", sent.getString("type"));
        // the picture goes up, and its address comes back, over TLS only
        assertEquals(List.of("POST https://www.support.example:5000/api/upload -> 200"), logged(skip, ":5000/api/upload"));
        assertTrue(sent.getString("content"), sent.getString("content").startsWith("https://www.support.example:5000/uploads/"));
        // Fetches the returned address with the test's own client and compares the body to the
        // bytes written above, proving the file content arrived intact.
        try (Response file = http.newCall(new Request.Builder().url(sent.getString("content")).build()).execute()) {
            assertTrue(java.util.Arrays.equals(bytes, file.body().bytes()));
        }
        // The last entry of the adapter's list is the picture message just sent; its status is
        // polled until it reaches 1, and its image URL must equal the address sent to the agent.
        ChatMessage shown = (ChatMessage) chat.messageAdapter.messages.get(chat.messageAdapter.messages.size() - 1);
        await(() -> shown.getStatus() == 1, 5000);
        assertEquals(sent.getString("content"), shown.getImageUrl());
    }

    @Test
    public void aProductsCardSendsTheProductToTheAgent() throws Exception {
        DeviceSelectActivity launcher = loggedInLauncher();
        user = StandInServer.start().accounts.byPhone(USER_PHONE).get("userid").getAsString();
        click(launcher, R.id.tab3);
        AIShopActivity shop = follow(launcher, AIShopActivity.class);
        RecyclerView products = shop.findViewById(R.id.bottom_recycler_view);
        await(() -> shownTexts(products).contains("蓝牙耳机"), 10000);
        ArrayList<View> found = new ArrayList<>();
        // The await above guarantees the product is shown, so the scan stops at the first attached
        // row containing "蓝牙耳机" and clicks that row.
        for (int i = 0; found.isEmpty(); i++) {
            products.getChildAt(i).findViewsWithText(found, "蓝牙耳机", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) products.getChildAt(i).performClick();
        }
        ProductDetailActivity product = follow(shop, ProductDetailActivity.class);
        // The product page's share button opens the chat, whose product card must carry the
        // product's title.
        click(product, R.id.product_share);
        CustomerServiceActivity chat = follow(product, CustomerServiceActivity.class);
        assertEquals("蓝牙耳机", ((TextView) chat.findViewById(R.id.product_card_title)).getText().toString());
        await(() -> chat.connected && chat.agent != null, 10000);
        // The card's buy button sends the product as a text message starting with the product
        // name, and then hides the card.
        click(chat, R.id.product_card_buy);

        JSONObject sent = toAgent.poll(10, TimeUnit.SECONDS);
        assertTrue(sent.getString("content").startsWith("我正在咨询以下商品：\n商品名称：蓝牙耳机"));
        assertEquals(View.GONE, chat.findViewById(R.id.product_card).getVisibility());
    }

    @Test
    public void theQuickChatSignsInWithThisInstallsOwnPasswordAgainOnceItsTokenIsRefused() throws Exception {
        loggedInLauncher();
        user = StandInServer.start().accounts.byPhone(USER_PHONE).get("userid").getAsString();
        int skip = requestLog().size();
        QuickCustomerServiceActivity chat = launch(QuickCustomerServiceActivity.class);
        await(() -> chat.chatService.ready(), 10000);
        KefuRoutes kefu = StandInServer.start().support.kefu;
        // Reads and clears the kefu state under the server's lock, so no server thread changes it
        // midway.
        synchronized (StandInServer.start().lock) {
            // The account "zy" + user must hold a password other than "123456" once the first chat
            // is ready.
            assertNotEquals("123456", kefu.users.get("zy" + user).get("password").getAsString());
            // the service has forgotten the chat's token by the next visit
            kefu.tokens.clear();
        }
        // Ends the first chat before the second launch, so the second must authenticate again
        // against the emptied token table.
        chat.finish();
        idle();

        QuickCustomerServiceActivity again = launch(QuickCustomerServiceActivity.class);
        // Waits for a token that the service currently knows; after clear() that can only come
        // from a new sign-in.
        await(() -> again.chatService.token != null && kefu.tokens.containsKey(again.chatService.token), 10000);
        again.inputEdit.setText("耳机连不上怎么办");
        click(again, R.id.btn_send);
        // Sending a message and waiting for a messages request ensures the log holds an
        // authenticated call before it is checked.
        await(() -> !logged(skip, "/kefu/api/messages/").isEmpty(), 10000);

        // the token and the password travel over TLS only
        List<String> kefuRequests = logged(skip, "/kefu/");
        assertTrue(kefuRequests.toString(), kefuRequests.stream().allMatch(line -> line.contains(" https://") || line.contains(" wss://")));
        // A successful login call must be logged, showing that the refused token led to a fresh
        // sign-in.
        assertTrue(kefuRequests.toString(), kefuRequests.stream().anyMatch(line -> line.contains("/kefu/api/auth/login -> 200")));
    }

    /** The agent sends a manual as the attachment of a message; the user taps it. */
    private ManualDetailActivity openSentManual(String name, String keyvalue) throws Exception {
        CustomerServiceActivity chat = openChat();
        // The attachment's keyvalue decides which manual the page loads; the 404 test passes a key
        // the server does not have.
        JSONObject manual = new JSONObject().put("type", "doc").put("name", name).put("keyvalue", keyvalue);
        agentSays(new JSONObject().put("content", "这是说明书").put("attachments", new JSONArray().put(manual)));
        RecyclerView list = chat.findViewById(R.id.message_list);
        await(() -> shownTexts(list).contains(name), 10000);
        // The newest row holds the message just sent; the first child of its ll_order_items is the
        // attachment to tap.
        ViewGroup row = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ll_order_items);
        row.getChildAt(0).performClick();
        return follow(chat, ManualDetailActivity.class);
    }

    @Test
    public void aManualTheAgentSendsOpensWithItsPage() throws Exception {
        ManualDetailActivity page = openSentManual("AI眼镜快速入门", "glasses-start");
        ViewGroup content = page.findViewById(R.id.ll_content);
        // The manual's body loads asynchronously; once ll_content has views, its last one must
        // contain the expected sentence.
        await(() -> content.getChildCount() > 0, 10000);
        assertEquals("AI眼镜快速入门", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString().contains("长按镜腿按键3秒开机"));
    }

    @Test
    public void aManualTheServerLacksShowsWhyItDidNotLoad() throws Exception {
        ManualDetailActivity page = openSentManual("旧款说明书", "no-such-manual");
        TextView message = page.findViewById(R.id.tv_message_detail);
        await(() -> message.isShown(), 10000);
        // The error text includes the HTTP status the server returned, here 404.
        assertEquals("说明书加载失败（HTTP 404）", message.getText().toString());
    }
}
