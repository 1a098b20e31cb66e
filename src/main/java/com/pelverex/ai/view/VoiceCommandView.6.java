package com.pelverex.ai.view;

import agent.ContextualInformation;
import app.wake.support.DecisionResult;
import app.wake.support.VisualFallbackRouter;
import app.wake.support.VisualMemory;
import app.wake.support.WakeProfile;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.audio.ui.BleAudioFragment;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.EyeMassagerActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.RecordManager;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import app.dispatch2.TaggedHolder;
import java.util.Calendar;
import app.ecg.VoiceprintTemplate;

/*
 * Draggable voice command component: matches recognized speech against command word lists,
 * handles wake words and visual mode, and dispatches the matched command.
 */
public final class VoiceCommandView extends LinearLayout {

    private static final String TAG = "DraggableComponent";

    public static final String[] HOW_TO_WORDS = new String[] { "怎么做", "怎么做的", "怎么操作", "如何做" };

    public static final String[] RECORD_WORDS = new String[] { "开始录音", "停止录音", "结束录音" };

    public static final String[] IMAGE_WORDS = new String[] { "智能图像识别", "图像识别" };

    public static final String[] EMPTY_WORDS = new String[0];

    public static final String[] EYE_WORDS;

    public static final String[] EYE_EXCLUSIVE_WORDS;

    public static final String[] BUCKET_WORDS;

    public static final String[] START_AUDIO_WORDS;

    public static final String[] STOP_AUDIO_WORDS;

    public static final String[] CONTROL_WORDS;

    public static final String[] CONTROL_ALT_WORDS;

    public static final String[] CANDIDATE_WORDS;

    public static final String[] VIDEO_STOP_WORDS;

    public static final String[] AUDIO_STOP_WORDS;

    public float touchX;
    public float touchY;
    public RecordManager recognizer;
    public boolean dragging = false;
    public boolean cameraBusy = false;
    public boolean busy = false;
    public int captureMode = 1;
    public boolean ttsReady = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    public boolean isPendingReturnToIdle = false;
    public boolean audioFlag;
    public float lastLevel;
    public boolean isMuted;
    public boolean commandArmed;
    public long lastActionTime;
    public boolean visualMode;
    public boolean awaitingCommand;
    public VoiceStateTask pendingTask;
    public boolean hasCustomPrompt;

    public final DispatchingCallback wakeMatcher;
    public final DispatchingCallback whatIsMatcher;
    public final DispatchingCallback howToMatcher;
    public final DispatchingCallback photoMatcher;
    public final DispatchingCallback videoMatcher;
    public final DispatchingCallback audioMatcher;
    public final DispatchingCallback recognitionMatcher;
    public final DispatchingCallback eyeMatcher;
    public final DispatchingCallback bucketMatcher;
    public final DispatchingCallback temperatureController;
    public final DispatchingCallback activityController;
    public final DispatchingCallback gear1Matcher;
    public final DispatchingCallback cancelMatcher;
    public final DispatchingCallback cameraController;
    public final DispatchingCallback alertController;
    public final DispatchingCallback azurePref;
    public final DispatchingCallback audioStopMatcher;

    public long lastWakeFeedbackTime;
    public long lastCommandTime;
    public String lastCommand;
    public String customPrompt;
    public boolean paused;

    // 状态
    public final Context context;
    public final TextView statusText;
    public final Button actionButton;
    public final TextView hintText;
    public final TextView hintText2;
    public TextToSpeech tts;
    public final TaggedHolder decisionAgent;
    public final VisualMemory memory;
    public final VisualFallbackRouter bleAudioCallback;
    public final CallbackDispatcher3 audioController2;

    // msg表示识别的字符串
    public final void handleSpeech(String msg, boolean isFinal) {
        if (msg.isEmpty()) return;

        // ============================================================
        //  视觉模式（visualMode = true）：统一全部内决策
        //  - FINAL：所有指令走 VisualAgentLoop 内决策
        //  - PARTIAL：检测唤醒词 → 准备接收指令（中间状态只更新UI）
        //  - 仍保留TTS自语过滤 + 退出关键词
        // ============================================================
        if (visualMode) {
            final String normText = msg.replaceAll("\\s+", "");
            if (normText != null) {
                String[] exitWords = VisualFallbackRouter.EXIT_KEYWORDS;
                for (int i = 0; i < 7; i++) {
                    if (normText.contains(exitWords[i])) {
                        Log.d(TAG, "[VisualMode] 退出关键词命中: \"" + normText + "\"");
                        routeTtsOutput("已退出视觉模式");
                        exitVisualMode2();
                        return;
                    }
                }
            }
            // 检测唤醒词 → 准备接收“问题指令”（不关闭视觉模式）
            if (!isPendingReturnToIdle && matchCommand(normText, toPinyin(normText), WAKE_WORDS, wakeMatcher, "唤醒词").matched) {
                Log.d(TAG, "[VisualMode] 唤醒词检测 → 准备接收指令");
                routeTtsOutput("诶");
                awaitingCommand = true;
                isPendingReturnToIdle = true;
                onVisualTimeout();
                statusText.setText("请说指令...");
                return;
            }
            // 唤醒后的等待窗口：忽略唤醒词回声，避免污染问题文本
            if (isPendingReturnToIdle) {
                Log.d(TAG, "[VisualMode] 忽略唤醒词回声: \"" + normText + "\"");
                return;
            }
            if (!isFinal) return;
            // visualMode分流核心：未唤醒前 final 丢弃（TTS自语/环境噪声），唤醒后才进入决策
            if (!awaitingCommand) {
                Log.d(TAG, "[VisualMode] 非唤醒词且未等待指令，丢弃(TTS噪声): \"" + normText.substring(0, Math.min(30, normText.length())) + "...\"");
                return;
            }
            // FINAL：全部走 VisualAgentLoop 内决策
            Log.d(TAG, "[VisualMode] 收到视觉对话指令: \"" + normText + "\"");
            awaitingCommand = false;
            isPendingReturnToIdle = false;
            onVisualTimeout();
            statusText.setText("视觉对话中...");
            {
                final VisualFallbackRouter agentCb2 = bleAudioCallback;
                final MultiRoleCallback cb = new MultiRoleCallback(this, 5);
                // [VisualAgentLoop] 视觉模式内决策：把已识别的FINAL文本交给 agent 处理
                VisualMemory agentMemory = (VisualMemory) agentCb2.memory;
                android.util.Log.d("VisualAgentLoop", "视觉模式内决策: \"" + normText + "\" | 记忆有效=" + agentMemory.isFresh());
                if (!agentMemory.isFresh()) {
                    // 无记忆：直接拍照，跳过 LLM
                    android.util.Log.d("VisualAgentLoop", "→ 无记忆 → 直接拍照（跳过LLM）");
                    cb.onRetryWithPrompt(normText == null || normText.isEmpty() ? "详细描述这张图片" : normText);
                } else {
                    // 有记忆：在后台线程走 LLM 决策
                    VisualFallbackRouter inner = new VisualFallbackRouter(agentCb2, normText, cb);
                    ArticleAiService articleService = (ArticleAiService) agentCb2.chain;
                    new Thread(new MultiTaskRunnable(articleService, normText, agentMemory, inner, 26)).start();
                }
            }
            return;
        }

        String normText = msg.replaceAll("\\s+", "");
        String py = toPinyin(normText);

        // 计算各种命令是否匹配（传递拼音参数）
        CommandResult whatIsMatch = matchCommand(normText, py, WHAT_IS_WORDS, whatIsMatcher, "是什么");
        CommandResult howToMatch = matchCommand(normText, py, HOW_TO_WORDS, howToMatcher, "怎么做");

        // 唤醒词匹配（传递拼音参数）
        CommandResult wakeMatch = matchCommand(normText, py, WAKE_WORDS, wakeMatcher, "唤醒词");
        lastLevel = wakeMatch.score;
        boolean matched4 = whatIsMatch.matched;
        boolean matched5 = howToMatch.matched;

        // 唤醒检测
        if (wakeMatch.matched) {
            // 直连模式（audioFlag）下：播报"诶"确认
            if (audioFlag) {
                android.util.Log.d(TAG, "直连命令模式中检测到唤醒词，给予确认反馈: " + normText);

                // 唤醒词后跟随指令时直接处理
                String cmdAfterKw = extractAfterKeyword(normText);
                if (cmdAfterKw != null && !cmdAfterKw.isEmpty()) {
                    android.util.Log.d(TAG, "直连模式下唤醒词后跟随指令，直接处理: " + cmdAfterKw);
                    lastCommand = "";
                    lastCommandTime = 0;
                    handleSpeech(cmdAfterKw, true);
                    return;
                }

                long now = System.currentTimeMillis();
                // 去重：极快的重复触发只刷新状态
                if (now - lastWakeFeedbackTime < 2500) {
                    Log.w(TAG, "直连模式唤醒反馈重复触发，已忽略: " + normText);
                    captureMode = 2; // 确保模式正确
                    restartIdleTimer(); // 刷新闲置计时器
                    return;
                }
                lastWakeFeedbackTime = now;
                lastActionTime = System.currentTimeMillis() + 1000; //强抑制 1000 毫秒
                android.util.Log.d(TAG, "启动识别抑制窗口, 1000ms");

                // 显示反馈
                hintText2.setText("已唤醒 (直连模式)");
                hintText2.invalidate();
                // 播报“诶”确认
                routeTtsOutput("诶");

                // 进入唤醒模式并刷新计时器
                captureMode = 2;
                broadcastWakeState(true);
                restartIdleTimer();
                return;
            }

            // 普通模式：正式执行唤醒
            if (isPendingReturnToIdle) {
                Log.w(TAG, "当前语句已响应唤醒，忽略重复触发: " + normText);
                return;
            }

            // [VoicePrint] 声纹验证门控，声纹未注册时放行
            if (getContext().getSharedPreferences("voiceprint", Context.MODE_PRIVATE).getBoolean("voiceprint_registered", false)) {
                boolean vpPassed;
                try {
                    float textSimilarity = this.lastLevel;
                    float voiceSimilarity = -1f;
                    VoiceprintTemplate vpTemplate = VoiceprintTemplate.load(getContext());
                    if (vpTemplate != null) {
                        // 使用前台服务中正在识别的引擎的最近音频
                        HybridSpeechRecognitionManager hybridMgr = VoiceWakeForegroundService.sharedRecognizer;
                        SpeechRecognitionService activeRecognizer = null;
                        if (hybridMgr != null && hybridMgr.currentEngine == 2 && hybridMgr.voskEngine != null && hybridMgr.voskEngine.recognitionActive.get()) {
                            activeRecognizer = hybridMgr.voskEngine;
                        }
                        if (activeRecognizer != null) {
                            short[] recentAudio = activeRecognizer.getRecentAudio();
                            if (recentAudio.length >= 16000) {
                                voiceSimilarity = vpTemplate.verify(recentAudio);
                            }
                        }
                    }

                    // Agent决策
                    // 1. 构建上下文
                    ContextualInformation fi = new ContextualInformation();
                    long lastAcceptedDeltaMs = lastWakeFeedbackTime > 0 ? System.currentTimeMillis() - lastWakeFeedbackTime : -1;
                    fi.recentlyAwake = lastAcceptedDeltaMs > 0 && lastAcceptedDeltaMs < 5000;
                    fi.isLateNight = false;
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // 2. Agent多维度决策
                    DecisionResult agentResult = decisionAgent.decideWake(textSimilarity, voiceSimilarity, fi);

                    // 3. 执行决策 + 日志
                    String voicePrintDesc = voiceSimilarity < 0 ? "未注册(纯文本模式)" :
                                          (voiceSimilarity >= 0.55f ? "通过" : "不通过");
                    boolean isHighSensitivity = android.support.v4.media.session.b_2.c > 0 && System.currentTimeMillis() - android.support.v4.media.session.b_2.c < 30000;
                    float contextFactor = fi.recentlyAwake ? 0.82f : (fi.isLateNight ? 1.3f : 1.0f);
                    String sensInfo = isHighSensitivity ? "是" : "否";
                    String profileState;
                    if (decisionAgent.secondary == null) {
                        decisionAgent.secondary = WakeProfile.load((Context) decisionAgent.primary);
                        if (decisionAgent.secondary == null) decisionAgent.secondary = new WakeProfile();
                    }
                    profileState = ((WakeProfile) decisionAgent.secondary).ready ? "已学习" : "默认";

                    vpPassed = agentResult.accepted;

                    android.util.Log.i(TAG, String.format(
                        "[声纹验证] 文本=%.3f | 声纹=%.3f(%s) | 综合=%.3f | 阈值=%.3f | 上下文调制=%.2f | 高灵敏=%s | 用户档案=%s | → %s (%s)",
                        textSimilarity, voiceSimilarity, voicePrintDesc,
                        agentResult.combinedScore, agentResult.threshold, contextFactor, sensInfo,
                        profileState,
                        vpPassed ? "唤醒" : "拒绝",
                        com.baidu.mapapi.map.f_2.C(agentResult.reason)
                    ));

                    if (vpPassed) {
                        decisionAgent.recordAcceptedSample(textSimilarity, voiceSimilarity);
                        android.support.v4.media.session.b_2.d = System.currentTimeMillis();
                        android.support.v4.media.session.b_2.c = 0;
                    } else {
                        decisionAgent.recordRejectedSample(textSimilarity, voiceSimilarity);
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("[Agent决策] 异常，降级放行: "), TAG);
                    // 异常时降级放行（不阻塞正常唤醒）
                    vpPassed = true;
                }
                if (!vpPassed) {
                    Log.d(TAG, "声纹验证未通过，忽略候选唤醒词");
                    return;
                }
            }

            // 检查是否同时包含其他指令
            if ((matched4 || matched5)) {
                Log.d(TAG, "检测到一次性唤醒+指令格式");
                // 提取唤醒词后的指令作为自定义提示词
                customPrompt = extractAfterKeyword(normText);
                Log.d(TAG, "提取的自定义提示词: " + (customPrompt != null ? customPrompt : "null"));
                hasCustomPrompt = true;
                onWakeWordDetected();

                // 延迟后执行指令
                new Handler().postDelayed(new VoiceStateTask(
                    this, py), 800);
                return;
            }

            // 普通唤醒（无附加指令）
            int mode = captureMode;
            if (mode == 1) {
                onWakeWordDetected();
            } else if (mode == 2) {
                Log.d(TAG, "检测到连续唤醒，重新回应");
                onWakeWordDetected();
            } else if (mode == 3) {
                Log.d(TAG, "执行中检测到唤醒词，重新进入唤醒态");
                onWakeWordDetected();
            }
            return;
        }

        // 录像中：检测停止命令
        if (isMuted && matchesStopCommand(normText, py, VIDEO_STOP_WORDS, azurePref, "录像停止")) {
            // 去重
            if (isDuplicateCommand(1800, "video_record_stop")) {
                Log.d(TAG, "录像停止指令重复投递，已忽略");
                return;
            }
            Log.d(TAG, "录像中检测到停止指令");
            toggleRecording(true);
            return;
        }

         // 录音中：检测停止录音
          boolean isAudioRecording = false;
          BleAudioFragment audioFragment = App.getInstance().getActiveBleAudioFragment();
          if (audioFragment != null) isAudioRecording = audioFragment.isDecoding;
          if ((commandArmed || isAudioRecording) && (isAudioStopCommand(normText, py) || matchesStopCommand(normText, py, AUDIO_STOP_WORDS, audioStopMatcher, "录音停止"))) {
              // 录音模式下，停止录音指令优先级最高
              if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                  Log.d(TAG, "录音中检测到停止录音指令");
                  handleRecordCommand(normText, py);
              } else {
                  hintText2.setText("停止录音指令已关闭");
                  hintText2.invalidate();
                  speakTts("停止录音指令已关闭");
              }
              return;
          }

        // 唤醒状态下：支持连续执行多个指令
         if (captureMode == 2) {
             // 检查是否是想拍照识别的指令
             if (matched4 || matched5) {
               Log.d(TAG, "已唤醒状态下检测到问答关键词，执行图像识别");

               // 提取指令后的自定义提示词
               String cmdAfterKw = extractAfterKeyword(normText);
               if (cmdAfterKw != null) {
                   customPrompt = cmdAfterKw;
               } else {
                   customPrompt = normText;
               }
               android.util.Log.d(TAG, "提取的自定义提示词: " + customPrompt);
               hasCustomPrompt = true;

               runImageRecognition();
               return;
            }

            // 先检查当前页面，水桶页面优先使用水桶指令
            Activity activityForCmd = App.getInstance().getCurrentActivity();
            if (activityForCmd instanceof BucketActivity) {
                // 水桶页面：优先匹配水桶指令，需要FINAL结果才执行（避免PARTIAL/FINAL双重触发）
                if (isFinal) {
                    Log.w(TAG, "当前在水桶页面，专注水桶指令: " + normText);
                    executeHumidifierCommand(normText, py);
                } else {
                    Log.w(TAG, "水桶页面PARTIAL结果，等待FINAL再执行: " + normText);
                }
                return;
            }

            // 如果当前在护眼仪页面，优先匹配护眼仪指令，完全跳过其他匹配
            if (activityForCmd instanceof EyeMassagerActivity) {
                // 护眼仪页面：需要FINAL结果才执行（避免PARTIAL/FINAL双重触发）
                if (isFinal) {
                    Log.w(TAG, "当前在护眼仪页面，专注护眼仪指令: " + normText);
                    executeEyeCommand(normText, py);
                } else {
                    Log.w(TAG, "护眼仪页面PARTIAL结果，等待FINAL再执行: " + normText);
                }
                return;
            }

            if (isDeviceCommandEnabled()) {
                boolean sharedDeviceWord = containsAny(normText, SHARED_DEVICE_WORDS) || containsAny(normText, SHARED_DEVICE_ALT_WORDS);
                boolean matchedBucket2 = matchesAnyPinyin(normText, py, BUCKET_WORDS);
                boolean matchedEye2 = matchesAnyPinyin(normText, py, EYE_WORDS);

                // PARTIAL结果只做意图检测，不执行指令，等待FINAL再执行，避免双重触发
                if (!isFinal && (sharedDeviceWord || matchedBucket2 || matchedEye2)) {
                    Log.w(TAG, "护眼仪/水桶PARTIAL结果，等待FINAL再执行: " + normText);
                    return;
                }

                // 共用词：按说出的设备名或当前连接设备归属
                if (sharedDeviceWord) {
                    int targetEq = 0;
                    if (containsAny(normText, "护眼仪", "睡眼仪")) {
                        targetEq = 6;
                    } else if (containsAny(normText, "水桶", "加湿器", "净水器")) {
                        targetEq = 7;
                    } else {
                        int active = App.getInstance().getEquipmentKind();
                        if (active == 6) targetEq = 6;
                        else if (active == 3) targetEq = 7;
                    }
                    if (targetEq != 0) {
                        Log.d(TAG, "共用词按当前连接设备归属: " + com.baidu.mapapi.map.f_2.E(targetEq));
                        if (targetEq == 6) executeEyeCommand(normText, py);
                        else executeHumidifierCommand(normText, py);
                        return;
                    }
                }

                // 优先匹配护眼仪专属名词
                if (matchedEye2 && matchesAnyPinyin(normText, py, EYE_EXCLUSIVE_WORDS)) {
                    Log.w(TAG, "命中护眼仪专属名词，优先归属护眼仪: " + normText);
                    executeEyeCommand(normText, py);
                    return;
                }

                if (matchedBucket2) {
                    Log.d(TAG, "命中精确指令，停止继续匹配: BUCKET");
                    executeHumidifierCommand(normText, py);
                    return;
                }
                if (matchedEye2) {
                    Log.d(TAG, "命中精确指令，停止继续匹配: EYE");
                    executeEyeCommand(normText, py);
                    return;
                }
            }

            if (matchesAnyPinyin(normText, py, PHOTO_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: PHOTO");
                runTakePhoto();
                return;
            }

            if (matchesAnyPinyin(normText, py, VIDEO_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: VIDEO");
                if (isLiveStartCommand(normText, py)) {
                    if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_live", true)) {
                        runVideoCommand(normText, py);
                    } else {
                        hintText2.setText("开始直播指令已关闭");
                        hintText2.invalidate();
                        speakTts("开始直播指令已关闭");
                    }
                } else {
                    runVideoCommand(normText, py);
                }
                return;
            }

            if (matchesAnyPinyin(normText, py, RECORD_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: AUDIO");
                boolean start = matchesAnyPinyin(normText, py, START_AUDIO_WORDS);
                boolean stop = matchesAnyPinyin(normText, py, STOP_AUDIO_WORDS) || matchesAnyPinyin(normText, py, "停止音频", "关闭音频");
                if (start && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_audio_record", true)) {
                    hintText2.setText("开始录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("开始录音指令已关闭");
                } else if (stop && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                    hintText2.setText("停止录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("停止录音指令已关闭");
                } else {
                    handleRecordCommand(normText, py);
                }
                return;
            }

            if (matchesAnyPinyin(normText, py, IMAGE_WORDS) || matchesAnyPinyin(normText, py, EMPTY_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: IMAGE");
                runImageRecognition();
                return;
            }

            CommandResult photoResult = matchCommand(normText, py, PHOTO_WORDS, photoMatcher, "拍照");
            CommandResult videoResult = matchCommand(normText, py, VIDEO_WORDS, videoMatcher, "视频");
            CommandResult audioCmdResult = matchCommand(normText, py, RECORD_WORDS, audioMatcher, "录音");

            CommandResult imageResult = matchCommandWithThreshold(normText, py, IMAGE_WORDS, recognitionMatcher, "识别", 0.76f);

            // EMPTY_WORDS 命中时视为高置信度图像识别候选
            boolean emptyGestureMatch = matchesAnyPinyin(normText, py, EMPTY_WORDS);
            float emptyGestureScore = emptyGestureMatch ? 0.9f : 0.0f;
            float imageOverallScore = Math.max(imageResult.score, emptyGestureScore);

            boolean imageExactCandidate = imageResult.exact || emptyGestureMatch;
            boolean imageFuzzyCandidate = imageExactCandidate || imageResult.fuzzy;

            // 仅在设备指令启用时做护眼仪/水桶模糊匹配
            CommandResult eyeResult;
            CommandResult humidifierResult;
            if (isDeviceCommandEnabled()) {
                eyeResult = matchCommand(normText, py, EYE_WORDS, eyeMatcher, "护眼仪");
                humidifierResult = matchCommand(normText, py, BUCKET_WORDS, bucketMatcher, "水桶");
            } else {
                eyeResult = new CommandResult(false, false, false, 0f);
                humidifierResult = new CommandResult(false, false, false, 0f);
            }

            Log.d(TAG, "命令评分: text=" + normText
                + " | photo=" + photoResult.score + (photoResult.exact ? "(exact)" : "")
                + " | video=" + videoResult.score + (videoResult.exact ? "(exact)" : "")
                + " | audio=" + audioCmdResult.score + (audioCmdResult.exact ? "(exact)" : "")
                + " | image=" + imageOverallScore + (imageExactCandidate ? "(exact)" : "")
                + " | eye=" + eyeResult.score + (eyeResult.exact ? "(exact)" : "")
                + " | bucket=" + humidifierResult.score + (humidifierResult.exact ? "(exact)" : ""));

            int selectedCommand = 1;

            if (photoResult.exact) {
                selectedCommand = 3;
            } else {
                boolean controlWordMatch = matchesAnyPinyin(normText, py, CONTROL_WORDS)
                        || matchesAnyPinyin(normText, py, CONTROL_ALT_WORDS);
                boolean resolved = false;
                if (controlWordMatch) {
                    selectedCommand = compareCommandPriority(normText, py, videoResult, audioCmdResult);
                    if (selectedCommand != 1) {
                        Log.d(TAG, "命令冲突消解: 控制词优先媒体指令 -> " + com.baidu.mapapi.map.f_2.E(selectedCommand));
                        resolved = true;
                    } else if (!imageExactCandidate && imageFuzzyCandidate) {
                        Log.d(TAG, "命令冲突消解: 控制词场景拒绝图像模糊候选");
                        selectedCommand = 1;
                        resolved = true;
                    }
                }
                if (!resolved) {
                    boolean inEyePage = isDeviceCommandEnabled();
                    boolean eyeRecognized = eyeResult.fuzzy;

                    if (inEyePage && eyeResult.matched && matchesAnyPinyin(normText, py, EYE_EXCLUSIVE_WORDS)) {
                        Log.w(TAG, "护眼仪专属名词优先(模糊路径): " + normText);
                        selectedCommand = 6;
                    } else if (inEyePage && humidifierResult.exact) {
                        selectedCommand = 7;
                    } else if (inEyePage && eyeResult.exact) {
                        selectedCommand = 6;
                    } else if (inEyePage && eyeRecognized && (eyeResult.score >= 0.7f) && !photoResult.exact && !humidifierResult.exact) {
                        // 护眼仪模糊兜底：得分足够高且没有其他精确指令
                        Log.d(TAG, "护眼仪模糊兜底命中, score=" + eyeResult.score);
                        selectedCommand = 6;
                    } else if (videoResult.exact) {
                        selectedCommand = 4;
                    } else if (audioCmdResult.exact) {
                        selectedCommand = 5;
                    } else if (imageExactCandidate) {
                        selectedCommand = 2;
                    } else if (photoResult.fuzzy || videoResult.fuzzy || audioCmdResult.fuzzy || eyeRecognized || humidifierResult.fuzzy || imageFuzzyCandidate) {
                    float adjImgScore = imageOverallScore;
                    if (controlWordMatch && !imageExactCandidate) {
                        adjImgScore = Math.max(0.0f, imageOverallScore - 0.30f);
                    }
                    float[] scores = new float[] {
                        adjImgScore,
                        photoResult.fuzzy ? photoResult.score : 0.0f,
                        videoResult.fuzzy ? videoResult.score : 0.0f,
                        audioCmdResult.fuzzy ? audioCmdResult.score : 0.0f,
                        eyeRecognized ? eyeResult.score : 0.0f,
                        humidifierResult.fuzzy ? humidifierResult.score : 0.0f
                    };
                    int[] cmds = new int[] { 2, 3, 4, 5, 6, 7 };
                    float best = 0.0f;
                    float second = 0.0f;
                    int bestCmd = 1;
                    for (int i = 0; i < scores.length; i++) {
                        float score = scores[i];
                        if (score > best) {
                            second = best;
                            best = score;
                            bestCmd = cmds[i];
                        } else if (score > second) {
                            second = score;
                        }
                    }
                    if (best < 0.70f) {
                        selectedCommand = 1;
                    } else if (best - second < 0.08f) {
                        // 进一步消解精准识别命令优先级的冲突
                        selectedCommand = compareCommandPriority(normText, py, videoResult, audioCmdResult);
                    } else {
                        selectedCommand = bestCmd;
                    }
                } else {
                    selectedCommand = 1;
                }
                }
            }

            if (selectedCommand == 2) {
                Log.d(TAG, "图像识别关键词命中 → 进入视觉模式");
                Log.d(TAG, "[VisualMode] enterVisualMode() -> 拍照中...");
                // 进入视觉模式
                visualMode = true;
                hasCustomPrompt = false;
                awaitingCommand = false; // 第一次不需要等待指令
                captureMode = 2;
                broadcastWakeState(true);
                startVisualTimeout();

                // 显示视觉模式状态
                hintText2.setText("VisualMode");
                hintText2.invalidate();
                statusText.setText("Image recognition in progress...");
                runImageRecognition();
            } else if (selectedCommand == 6) {
                executeEyeCommand(normText, py);
            } else if (selectedCommand == 7) {
                executeHumidifierCommand(normText, py);
            } else if (selectedCommand == 3) {
                runTakePhoto();
            } else if (selectedCommand == 4) {
                if (isLiveStartCommand(normText, py)) {
                    if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_live", true)) {
                        runVideoCommand(normText, py);
                    } else {
                        hintText2.setText("开始直播指令已关闭");
                        hintText2.invalidate();
                        speakTts("开始直播指令已关闭");
                    }
                } else {
                    runVideoCommand(normText, py);
                }
            } else if (selectedCommand == 5) {
                if (isAudioStartCommand(normText, py)
                        && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_audio_record", true)) {
                    hintText2.setText("开始录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("开始录音指令已关闭");
                    return;
                }
                if (isAudioStopCommand(normText, py)
                        && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                    hintText2.setText("停止录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("停止录音指令已关闭");
                    return;
                }
                handleRecordCommand(normText, py);
            } else {
                Log.w(TAG, "命令未命中或存在歧义，忽略本次触发: " + normText);
            }

        } else if (captureMode == 3) {
            if (customPrompt != null && isFinal) {
                Log.w(TAG, "图像识别进行中，更新自定义提示词: " + normText);
                customPrompt = normText;
            }
        }
    }

}
