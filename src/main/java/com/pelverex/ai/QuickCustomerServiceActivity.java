/*
 * Customer-service chat screen opened for a product. It reads product name, id and price from the
 * intent, builds an HTTPS client, sets its listener on the process-wide KefuChatService singleton
 * and requests the service list while showing the connecting layout. Outgoing text goes through
 * sendMessage, which first creates a conversation when none is open and otherwise calls
 * sendChatText. Each sent message is appended through addMessage and marked sent straight away.
 * The listener field is cleared again in onDestroy.
 */
package com.pelverex.ai;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.ConversationDto;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.util.AppUtils;

import app.adapter.ChatAdapter2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCustomerServiceActivity extends BaseActivity {
    public static final int DEFAULT_STATE = 0;

    private static final String TAG = "QuickCustomerService";

    /**
     * Built by initSecureHttpClient in onCreate before fetchServiceList enqueues its request on
     * it.
     */
    public OkHttpClient httpClient;
    public KefuChatService chatService;

    // 视图
    public LinearLayout connectingLayout;
    public LinearLayout contentLayout;
    public LinearLayout errorLayout;
    public TextView connectingText;
    public TextView errorText;
    public TextView retryButton;
    public TextView statusText;
    public LinearLayout hintLayout;
    public RecyclerView chatList;
    public EditText inputEdit;
    public ImageView sendButton;

    public ChatAdapter2 messageAdapter;

    // 消息（统一使用ChatMessage模型）
    public final ArrayList<ChatMessage> messages = new ArrayList<>();

    /**
     * Main-looper handler, so the delayed follow-ups posted by sendMessage and showStatus run on
     * the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 商品参数
    public String productName;
    public String productId;
    public String productPrice;
    
    // 消息监听器
    public final CustomerServiceHandler messageListener = new CustomerServiceHandler(this, 3);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_customer_service);

        // 获取传入的商品参数
        productName = getIntent().getStringExtra("product_name");
        productId = getIntent().getStringExtra("product_id");
        productPrice = getIntent().getStringExtra("product_price");

        // Must run before fetchServiceList, which dereferences httpClient when enqueuing.
        initSecureHttpClient();
        
        // 初始化聊天服务（单例）
        KefuChatService service;
        // Lazily creates the shared service under a lock on the class, so concurrent first callers
        // get one instance; it is given the application context rather than this activity.
        synchronized (KefuChatService.class) {
            if (KefuChatService.instance == null) {
                KefuChatService.instance = new KefuChatService(getApplicationContext());
            }
            service = KefuChatService.instance;
        }
        // The singleton has one callback field, so setting it replaces whatever callback another
        // screen stored there.
        chatService = service;
        // 注册消息监听器
        chatService.registerCallback = messageListener;

        // initViews must come first, because setupRecyclerView and setupEvents use chatList,
        // sendButton and inputEdit directly, and fetchServiceList toggles the three layouts.
        initViews();
        setupRecyclerView();
        setupEvents();

        // 获取客服列表
        fetchServiceList();
    }

    /**
     * 获取客服列表
     */
    public final void fetchServiceList() {
        // Every call resets all three layouts to the connecting state, so a repeated call starts
        // from the same view.
        connectingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        if (connectingText != null) {
            connectingText.setText("正在连接客服...");
        }

        // 从本地设置中获取itsid
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The saved element id takes priority; an empty string counts as absent and falls back to
        // the itsid key.
        String itsid = prefs.getString("savedElementId", null);
        // 如果savedElementId为空，尝试获取itsid
        if (itsid == null || itsid.isEmpty()) {
            itsid = prefs.getString("itsid", null);
        }

        // 构造带参数的URL
        String baseUrl = "https://www.service.example/jy/go/we.aspx?ituid=116&itwid=11601&itcid=11623&itsid=";
        // With no stored id the query ends in an empty value, for example ...&itsid= rather than
        // ...&itsid=null.
        String apiUrl = baseUrl + (itsid != null ? itsid : "");

        Log.d(TAG, "获取客服列表: " + apiUrl);

        Request request = new Request.Builder()
                .url(apiUrl)
                .get()
                .header("User-Agent", "Mozilla/5.0")
                .build();

        // enqueue returns at once, and OkHttp delivers the response on a worker thread to a
        // CustomerServiceHandler in mode 1.
        httpClient.newCall(request).enqueue(new CustomerServiceHandler(this, 1));
    }

    /**
     * 从HTML中提取JSON数据
     */
    public static String extractJsonFromHtml(QuickCustomerServiceActivity context, String html) {
        // html must be non-null, since isEmpty is called on it directly; empty input is returned
        // as is.
        if (html.isEmpty()) return html;

        // 检查是否是HTML格式
        int htmlStart = html.indexOf("<html");
        // Example: for <html>{"a":1}</html> the first '>' is at index 5, the text between it and
        // </html> is {"a":1}, and that is returned.
        if (htmlStart >= 0) {
            // 是HTML格式，需要提取JSON
            int bodyStart = html.indexOf(">", htmlStart);
            if (bodyStart >= 0) {
                int bodyEnd = html.indexOf("</html>", bodyStart + 1);
                // Without a closing tag, everything after the opening tag's '>' is taken.
                if (bodyEnd < 0) {
                    bodyEnd = html.length();
                }
                String content = html.substring(bodyStart + 1, bodyEnd).trim();
                // Leading text before the first '{' is dropped; with no brace at all, the trimmed
                // inner text is returned.
                if (!content.startsWith("{")) {
                    int jsonStart = content.indexOf("{");
                    if (jsonStart >= 0) {
                        content = content.substring(jsonStart);
                    }
                }
                return content;
            }
        } else {
            // Non-HTML input skips everything before the first brace, so ok {"a":1} yields
            // {"a":1}.
            int jsonStart = html.indexOf("{");
            if (jsonStart >= 0) {
                return html.substring(jsonStart).trim();
            }
        }

        // Reached when non-HTML input has no brace, or when <html has no following '>'; the input
        // comes back unchanged.
        return html;
    }

    private void initViews() {
        ImageView backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new ServiceClickListener(this, 1));
        }

        connectingLayout = findViewById(R.id.connecting_layout);
        contentLayout = findViewById(R.id.content_layout);
        errorLayout = findViewById(R.id.error_layout);
        // connecting_text is looked up inside connectingLayout, so the layout must contain
        // connecting_layout or this line throws.
        connectingText = connectingLayout.findViewById(R.id.connecting_text);
        AppUtils.styleProgressView(connectingLayout);
        errorText = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.btn_retry);
        statusText = findViewById(R.id.status_text);
        hintLayout = findViewById(R.id.hint_layout);
        chatList = findViewById(R.id.chat_list);
        inputEdit = findViewById(R.id.input_edit);
        sendButton = findViewById(R.id.btn_send);

        if (retryButton != null) {
            retryButton.setOnClickListener(new ServiceClickListener(this, 2));
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors a short conversation to the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);

        messageAdapter = new ChatAdapter2();
        messageAdapter.setMessages(messages);
        // Adapter events go to a CustomerServiceHandler in mode 0, a separate instance from the
        // mode-3 messageListener.
        messageAdapter.listener = new CustomerServiceHandler(this, 0);
        chatList.setAdapter(messageAdapter);
    }

    private void setupEvents() {
        sendButton.setOnClickListener(new ServiceClickListener(this, 0));

        // Keyboard actions on the input field go to an EditorActionHandler in mode 1.
        inputEdit.setOnEditorActionListener(new EditorActionHandler(this, 1));
    }

    public final void sendMessage() {
        // TextUtils.isEmpty rejects both null and empty text, so an empty field leaves the input
        // untouched and sends nothing.
        String content = f_2.i(inputEdit);
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // 清空输入框
        inputEdit.setText("");

        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The input is cleared and the keyboard hidden before the conversation check, so on the
        // deferred path the text survives only in the posted task.
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }

        // 检查会话状态
        ConversationDto conversation = chatService.conversation;
        // A closed conversation is treated like a missing one, so a new one is created.
        if (conversation == null || conversation.isClosed()) {
            // The conversation is requested below, and the content goes to an ActivityTask posted
            // 1500 ms later on the main thread; nothing here waits for creation to finish.
            showStatus("正在创建会话...");

            // 构建对话标题
            String conversationTitle;
            // Title example: product name Mug gives 商品咨询 - Mug. Without a product, the auth
            // display name is used, or else display_name from kefu_chat_prefs, which defaults to
            // empty.
            if (productName != null && !productName.isEmpty()) {
                conversationTitle = "商品咨询 - " + productName;
            } else {
                KefuAuthResponse authResponse = chatService.authResponse;
                String customerName = (authResponse != null)
                        ? authResponse.getDisplayName()
                        : chatService.context.getSharedPreferences("kefu_chat_prefs", MODE_PRIVATE)
                                .getString("display_name", "");
                conversationTitle = "客户咨询 - " + customerName;
            }

            // 创建会话
            chatService.createConversation(conversationTitle);

            // 稍后再发送消息
            mainHandler.postDelayed(new ActivityTask(this, 15, content), 1500);
        } else {
            // An open conversation sends at once.
            sendChatText(content);
        }
    }

    public final void sendChatText(String content) {
        ConversationDto conversation = chatService.conversation;
        // With still no conversation, the text is put back into the input so it is not lost, and a
        // toast explains why.
        if (conversation == null) {
            inputEdit.setText(content);
            Toast.makeText(this, "会话未建立", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建消息（使用统一的ChatMessage）
        KefuAuthResponse authResponse = chatService.authResponse;
        // authResponse must be non-null here, because its user id and display name are read
        // directly.
        ChatMessage newMessage = ChatMessage.createText(authResponse.getUserId(), content,
                authResponse.getDisplayName());
        newMessage.setConversationId(conversation.getId());
        // The message is shown locally before any transport call.
        addMessage(newMessage);

        // 优先WebSocket，未连接时走HTTP
        if (chatService.ready()) {
            // ready() picks the transport: this call when it is true, sendRestMessage otherwise.
            chatService.sendMessage(conversation.getId(), content);
            
            // 标记消息发送成功
            newMessage.setStatus(1);
            // Status 1 and pending false are set as soon as the send call returns, in both
            // branches, without waiting for a server reply.
            newMessage.setPending(false);
            messageAdapter.updateSendStatus(newMessage, 1);
        } else {
            chatService.sendRestMessage(conversation.getId(), content);
            
            // 标记消息发送成功
            newMessage.setStatus(1);
            newMessage.setPending(false);
            messageAdapter.updateSendStatus(newMessage, 1);
        }
    }

    public final void addMessage(ChatMessage message) {
        messages.add(message);

        // The new item is always last; for example, with three messages already listed it lands at
        // position 3, which is both the inserted index and the scroll target.
        int position = messages.size() - 1;
        messageAdapter.notifyItemInserted(position);
        chatList.scrollToPosition(position);

        // The hint is hidden when the first message appears and stays hidden for later ones.
        if (hintLayout.getVisibility() == View.VISIBLE) {
            hintLayout.setVisibility(View.GONE);
        }
    }

    public final void showStatus(String message) {
        if (statusText != null) {
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);

            // Every status except the exact connecting text gets a DispatchRunnable2 in mode 23
            // posted 3 s later; the connecting text gets none.
            if (!"正在连接...".equals(message)) {
                mainHandler.postDelayed(new DispatchRunnable2(this, 23), 3000);
            }
        }
    }

    /**
     * Static, taking the activity explicitly; it changes views, so it must be called on the main
     * thread.
     */
    public static void showError(QuickCustomerServiceActivity context, String message) {
        context.connectingLayout.setVisibility(View.GONE);
        context.contentLayout.setVisibility(View.GONE);
        context.errorLayout.setVisibility(View.VISIBLE);
        if (context.errorText != null) {
            context.errorText.setText(message);
        }
    }

    private void initSecureHttpClient() {
        try {
            // Passing a null KeyStore to init makes the factory use the platform default trust
            // store; the first manager is cast to X509TrustManager, as OkHttp requires.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustAllCerts = tmf.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // TLS context built from those default trust managers, with no client key managers.
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // 15 s to connect and 30 s per read; redirects are followed, including those between
            // HTTP and HTTPS.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // The caught failures still yield a client with the same timeouts and redirect
            // settings, only without the custom socket factory.
            Log.e(TAG, "SSL初始化失败: " + e.getMessage());

            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销消息监听器
        if (chatService != null) {
            // The singleton outlives this screen, so its callback field is cleared to keep it from
            // reaching a destroyed activity; this clears whatever callback is set at that moment.
            chatService.registerCallback = null;
        }
    }
}
