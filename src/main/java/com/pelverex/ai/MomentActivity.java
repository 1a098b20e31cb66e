/*
 * Opening this page only forwards: onCreate starts DeviceSelectActivity and finishes without
 * setting a layout. The other lifecycle methods keep shared state in step with the page. That
 * state is a HomeVoiceLoop taken from its static instance, the static TtsPlayer and an optional
 * home player. onResume branches on currentTab, and only the home tab starts playback and marks
 * the voice loop visible; onPause and onDestroy undo both. The mode field (1, 2 or 3) decides
 * which views updateLayout shows and whether the greeting or touch hint may be sent.
 * greetingPending, greetingSent and greetingDone track the greeting per instance.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.service.BadgeManager;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.GreetingBuilder;
import com.pelverex.ai.util.HomeVoiceLoop;
import com.pelverex.ai.util.TtsPlayer;
import com.pelverex.ai.util.VoiceInputHelper;
import com.google.android.exoplayer2.ExoPlayer;
import support.PageHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 朋友圈页面。
 * 打开后直接跳转到设备选择页并结束自身。
 */
public class MomentActivity extends BaseActivity {

    private static final String TAG = "MomentActivity";

    // 为 false 时，离开页面会停止当前语音播报
    public static final boolean KEEP_SPEECH_ON_LEAVE = false;

    // 播放器视图
    public PlayerView playerView;

    // 当前选中的底栏：home/dynamic/contacts/chat
    public String currentTab = "home";

    /**
     * Not assigned in this class; sendGreeting and maybeRefresh return early while it is null.
     */
    public Robot robot;

    /**
     * HomeVoiceLoop.instance is created on first use under the class lock, so concurrent
     * constructions cannot build two loops. Each activity keeps whichever loop the field holds at
     * that moment in controller.
     */
    public MomentActivity() {
        HomeVoiceLoop loop;
        synchronized (HomeVoiceLoop.class) {
            if (HomeVoiceLoop.instance == null) {
                HomeVoiceLoop.instance = new HomeVoiceLoop();
            }
            loop = HomeVoiceLoop.instance;
        }
        controller = loop;
        new PageHelper();
    }

    /**
     * 初始化activity
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "service3≠1，朋友圈模块已隐藏，本页直接退回首页");
        // When finish is called from onCreate, the platform skips onStart, onResume and onPause
        // and calls onDestroy next.
        startActivity(new Intent(this, DeviceSelectActivity.class));
        finish();
    }

    /**
     * 恢复时刷新角标和会话，并按当前 tab 恢复播放与语音环。
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Set first because sendGreeting refuses to run unless resumed, and the visibility call at
        // the end reads it.
        resumed = true;
        // 刷新好友请求Badge
        BadgeManager.refreshFriendRequestBadge(true);
        // 刷新会话列表
        RobotApi.getConversations(this, new MomentCallback(this, 1));
        if ("home".equals(currentTab)) {
            reloadHome();
            sendGreeting();
            // micGuideShown is static, so the guide line is spoken on the next home resume of any
            // instance after it is set, and cleared so it plays once.
            if (micGuideShown) {
                micGuideShown = false;
                sendMessage("都弄好了，点一下下面那颗麦克风，我们就能聊天了。", "都弄好了，点一下下面那颗麦克风，我们就能聊天了。");

            }
            // Forcing skips the 60-second interval, so every home resume fetches memories whenever
            // robot is set.
            maybeRefresh(true);
        } else if ("dynamic".equals(currentTab)) {
            handleBack();
        } else if ("contacts".equals(currentTab)) {
            // 联系人页：只在后台加载一次列表
            if (contactsReady && !contactsLoading) {
                // The flag is raised before the thread starts so a second resume during loading
                // does not start another; contactsReady must already be true.
                contactsLoading = true;
                new Thread(new DispatchRunnable2(this, 20)).start();
            }
        }
        // 动态/联系人/聊天 tab 都不驱动语音环
        setPlaying("home".equals(currentTab));
        // resumed is true at this point, so this reports whether home is the current tab.
        controller.setPageVisible(resumed && "home".equals(currentTab));
    }

    @Override
    public final void onPause() {
        resumed = false;
        notPaused = false;
        // resetGreeting itself returns when nothing is pending; this check only saves the call.
        if (greetingPending) {
            resetGreeting();
        }
        if (!KEEP_SPEECH_ON_LEAVE) {
            // KEEP_SPEECH_ON_LEAVE is a false constant, so this block always runs: the session
            // counter is bumped, speech stops and TtsPlayer drops its listener.
            TtsPlayer.requestId++;
            TtsPlayer.stopPlayback();
            TtsPlayer.currentCallback = null;
        }
        setPlaying(false);
        VoiceInputHelper.releaseForActivity(this);
        controller.setPageVisible(false);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Repeated here because onPause does not run when the activity finishes from onCreate.
        if (!KEEP_SPEECH_ON_LEAVE) {
            TtsPlayer.requestId++;
            TtsPlayer.stopPlayback();
            TtsPlayer.currentCallback = null;
        }
        VoiceInputHelper.releaseForActivity(this);
        // The view is detached before the player is released; both fields end null, which turns
        // setPlaying into a no-op.
        if (playerView != null) {
            playerView.setPlayer(null);
            playerView = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // 淡入淡出的两个视图，复位动画与显隐
        View[] views = {null, null};
        for (int i = 0; i < 2; i++) {
            View view = views[i];
            if (view != null) {
                view.clearAnimation();
                view.setAlpha(1.0F);
                view.setVisibility(View.GONE);
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW stops the loop; other levels get only the superclass
        // handling. The stopped check avoids a second stop with its reason.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            if (HomeVoiceLoop.engine != null) {
                controller.releaseEngine("系统内存紧张");
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with RESULT_OK is handled; when the dynamic tab is already current,
        // only handleBack runs.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (!"dynamic".equals(currentTab)) {
                // 切换到动态 tab
                currentTab = "dynamic";
                if (greetingPending) {
                    resetGreeting();
                }
                findViewById(R.id.llMoments).setVisibility(View.GONE);
                findViewById(R.id.moment_dynamic_page).setVisibility(View.VISIBLE);
                findViewById(R.id.moment_home_page).setVisibility(View.GONE);
                handleBack();
                setPlaying(false);
                controller.setPageVisible(false);
                // currentTab was just set to dynamic, so of the four pill and label pairs only the
                // second gets the active style.
                styleTab(findViewById(R.id.tab_box_home), (TextView) findViewById(R.id.tv_tab_home), "home".equals(currentTab));
                styleTab(findViewById(R.id.tab_box_dynamic), (TextView) findViewById(R.id.tv_tab_dynamic), "dynamic".equals(currentTab));
                styleTab(findViewById(R.id.tab_box_chat), (TextView) findViewById(R.id.tv_tab_chat), "chat".equals(currentTab));
                styleTab(findViewById(R.id.tab_box_contacts), (TextView) findViewById(R.id.tv_tab_contacts), "contacts".equals(currentTab));
            } else {
                handleBack();
            }
        }
    }


    // 首页播放器
    public ExoPlayer player;
    public boolean greetingPending;
    public boolean greetingSent;
    public boolean greetingDone;
    public boolean contactsReady;
    // 通讯录页的好友列表（加载成功后整体替换）
    public final ArrayList messages = new ArrayList();
    public boolean playing;
    public boolean notPaused = true;

    /**
     * Pausing calls checkThread, then asks audioFocusManager to update focus for the current
     * playback state with play false, and passes its result with 1 to updatePlayWhenReady.
     */
    public final void setPlaying(boolean play) {
        if (player == null) {
            return;
        }
        if (play) {
            player.play();
        } else {
            player.pause();
        }
    }

    public boolean resumed;
    /**
     * Clears pending and sent but leaves greetingDone, so a greeting that already ran is not
     * repeated.
     */
    public final void resetGreeting() {
        if (!greetingPending) {
            return;
        }
        greetingPending = false;
        greetingSent = false;
        if (playing) {
            playing = false;
        }
    }

    // 触碰提示只发一次
    public boolean touchHintShown;
    /**
     * Being final and false, this makes sendGreeting and sendTouchHint return before sending
     * anything.
     */
    public final boolean greetEnabled = false;

    /**
     * Example: updateLayout shows the character image only in mode 1 and the input panel only in
     * modes other than 1 and 2; sendGreeting needs 2 and sendTouchHint 3.
     */
    public int mode = 1;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Active pills get the active background and a near-black bold label; inactive ones get a grey
     * label in normal weight.
     */
    public static void styleTab(View box, TextView label, boolean active) {
        if (active) {
            box.setBackgroundResource(R.drawable.bg_tab_pill_active);
            label.setTextColor(0xFF1A1A1A);
            label.setTypeface(null, Typeface.BOLD);
        } else {
            box.setBackgroundResource(R.drawable.bg_tab_pill_inactive);
            label.setTextColor(0xFF8A8A8A);
            label.setTypeface(null, Typeface.NORMAL);
        }
    }

    // 状态切换时只刷显隐
    public final void updateLayout() {
        if (findViewById(R.id.llMoments) == null) {
            return;
        }
        View home = findViewById(R.id.ivCharacterImg);
        TextView chatTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        View inputBox = findViewById(R.id.llInputPanel);
        View csView = findViewById(R.id.lvChat);
        View bottomBar = findViewById(R.id.llBottomBar);

        final boolean init = (mode == 1);
        final boolean showBottom = (mode == 2);

        home.setVisibility(init ? View.VISIBLE : View.GONE);
        // Mode 1 shows the image and hides input, mode 2 hides both, and mode 3 hides the image
        // and shows the input panel.
        inputBox.setVisibility((init || showBottom) ? View.GONE : View.VISIBLE);
        throw null;
    }

    public final void reloadHome() {
        // Mode is reset to 1 before the layout refresh and the robot fetch with callback tag 2.
        mode = 1;
        updateLayout();
        RobotApi.getRobot(MomentActivity.this, new MomentCallback(this, 2));
    }

    public final void sendGreeting() {
        if (greetingDone) {
            return;
        }
        if (!greetEnabled) {
            return;
        }
        if (!"home".equals(currentTab)) {
            return;
        }
        if (mode != 2) {
            return;
        }
        if (robot == null) {
            return;
        }
        if (!resumed || isFinishing() || isDestroyed()) {
            return;
        }
        // Marked done only after every guard passes, so a call blocked by tab, mode, robot or
        // lifecycle can succeed later.
        greetingDone = true;
        if (greetingPending && !greetingSent) {
            if (!TextUtils.isEmpty("")) {
                greetingSent = true;
                TtsPlayer.speak(this, "", controller.speak(""));
            }
            return;
        }
        // 欢迎语用本地时间和机器人名字拼接
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String name = robot.getName();
        String greeting = GreetingBuilder.buildGreeting(hour, pendingText, TextUtils.isEmpty(name) ? "你的 AI 助手" : name);
        sendMessage(greeting, greeting);
    }

    public final void sendTouchHint() {
        if (!greetEnabled) {
            return;
        }
        if (touchHintShown) {
            return;
        }
        // In mode 1 it returns without marking the hint; in mode 2 it marks it yet sends nothing.
        // The hint is spoken only if the first call after leaving mode 1 happens in mode 3.
        if (mode == 1) {
            return;
        }
        touchHintShown = true;
        if (mode != 3) {
            return;
        }
        if (!resumed || isFinishing() || isDestroyed()) {
            return;
        }
        String t = "触碰一下与我交互吧~";
        sendMessage(t, "触碰一下与我交互吧。");
    }

    public static boolean micGuideShown = false;

    /**
     * Example: last refresh at 100000 ms, unforced call at 130000 gives 30000 < 60000 and returns;
     * a call at 160000 proceeds.
     */
    public final void maybeRefresh(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastRefreshTime < REFRESH_INTERVAL) {
            return;
        }
        if (robot == null) {
            return;
        }
        // Time is recorded only after the robot check, so a call with no robot does not use up the
        // interval.
        lastRefreshTime = SystemClock.elapsedRealtime();
        RobotApi.getMemories(MomentActivity.this, new MomentCallback(this, 0));
    }

    // 非强制刷新时，两次拉取之间的最小间隔
    public long lastRefreshTime;
    private static final long REFRESH_INTERVAL = 60_000L;

    public final HomeVoiceLoop controller;

    public boolean exitRequested = false;    public final boolean keepState = false;

    public final java.util.ArrayList viewAnims = new java.util.ArrayList();

    public final void handleBack() {
        if (!exitRequested) {
            exitRequested = true;
            throw null;
        }
    }

    public String pendingText = "";

    public final void sendMessage(String say, String speech) {
        // The speech text goes to TtsPlayer together with whatever controller.speak returns for
        // the same text.
        TtsPlayer.speak(this, speech, controller.speak(speech));
    }

    public boolean contactsLoading = false;
}
