/*
 * Shows a picture passed in by intent, sends its file to ImageRecognizer with a prompt, and speaks
 * progress to the user. handleIntent loads a down-sampled bitmap sized to the view and then
 * schedules recognition; startImageRecognition builds the prompt and hands the file path to the
 * recognizer with an ImageRecognitionCallback. Speech goes through the system TextToSpeech when
 * ttsReady is set, and falls back to TtsDeviceSession otherwise or when the engine fails.
 * stopSpeech clears the queue, the pending task and the players, and it runs on pause and before
 * returning to the glasses screen, so leaving the page always silences it.
 */
package com.pelverex.ai;

import android.view.View;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ImageRecognizer;
import com.pelverex.ai.service.TtsDeviceSession;

import app.log.DispatchRunnable;
import com.pelverex.ai.LogHelper;
import util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageRecognitionActivity extends AppCompatActivity {
    public static final int ZERO_DEFAULT = 0;
    public ImageView imageView;
    public TextView placeholderView;
    public TextView statusText;
    public Button startButton;
    public Button chooseButton;
    public ImageView cameraButton;
    public String imagePath;
    public String imageName;
    public Bitmap bitmap;
    public ImageRecognizer recognizer;
    public TextToSpeech tts;
    public LinkedBlockingQueue speechQueue;
    public String customPrompt = null;
    public boolean ttsReady = false;
    /**
     * When set, drainSpeechQueue leaves for the glasses screen once the queue is empty; it is
     * cleared after use and by stopSpeech.
     */
    public boolean returnAfterSpeech = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public DispatchRunnable pendingSpeechTask = null;
    public String currentUtteranceId = null;
    public volatile boolean speechPending = false;
    public int speakAttempts = 0;
    public MediaPlayer mediaPlayer = null;

    public ImageRecognitionActivity() {
        new HashSet<>();
        new ImageRecognitionRunnable(this, 1);
    }

    /**
     * Decodes with up to three attempts, doubling the sample size after a null result or an
     * OutOfMemoryError; a start of 2 tries 2, 4 then 8, and a start below 1 is raised to 1.
     * RGB_565 uses two bytes per pixel instead of four. Returns null if all three attempts fail.
     */
    public static Bitmap decodeSampledBitmap(int initialSampleSize, String imagePath) {
        int sampleSize = Math.max(1, initialSampleSize);
        int maxAttempts = 3;
        int i = 1;
        while (i <= maxAttempts) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                if (bitmap != null) {
                    return bitmap;
                }
                Log.w("ImageRecognitionActivity", "图片解码返回空，提升采样率重试: attempt=" + i + ", sampleSize=" + sampleSize);
            } catch (OutOfMemoryError e) {
                Log.w("ImageRecognitionActivity", androidx.recyclerview.widget.TextHelpers.a(i, sampleSize, "图片解码内存不足，提升采样率重试: attempt=", ", sampleSize="), e);
            }
            sampleSize *= 2;
            i++;
        }
        return null;
    }

    /**
     * Reads only the image bounds first, then picks a power-of-two sample size so the decoded
     * image is still at least as large as the target in both dimensions. Returns null on any
     * exception.
     */
    public final Bitmap loadScaledBitmap(String imagePath) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);
            int srcWidth = bounds.outWidth;
            int srcHeight = bounds.outHeight;
            if (srcWidth <= 0 || srcHeight <= 0) {
                Log.w("ImageRecognitionActivity", "无法读取图片尺寸，使用默认采样重试: " + imagePath);
                return decodeSampledBitmap(1, imagePath);
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The target is the view's size once it has been laid out; before layout it is the
            // screen width and half the screen height.
            int targetWidth = (this.imageView == null || this.imageView.getWidth() <= 0) ? metrics.widthPixels : this.imageView.getWidth();
            int targetHeight = (this.imageView == null || this.imageView.getHeight() <= 0) ? metrics.heightPixels / 2 : this.imageView.getHeight();
            targetWidth = Math.max(1, targetWidth);
            targetHeight = Math.max(1, targetHeight);
            int sampleSize = 1;
            if (srcHeight > targetHeight || srcWidth > targetWidth) {
                int halfH = srcHeight / 2;
                int halfW = srcWidth / 2;
                // Example: a 4000x3000 source with a 1080x1000 target gives halves of 2000x1500;
                // at size 1 both still reach the target, so the size becomes 2; then 750 is below
                // 1000 and the loop stops, decoding at 2000x1500.
                while (halfH / sampleSize >= targetHeight && halfW / sampleSize >= targetWidth) {
                    sampleSize *= 2;
                }
            }
            return decodeSampledBitmap(Math.max(1, sampleSize), imagePath);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, LogHelper.buildMessage("解码图片失败: ", imagePath, ", "), "ImageRecognitionActivity", e);
            return null;
        }
    }

    /**
     * Uses the system engine only when it exists and ttsReady is set; otherwise, and whenever
     * speak() returns anything but 0 (TextToSpeech.SUCCESS), the text goes to speakWithAzure. An
     * exception moves on to drainSpeechQueue.
     */
    public final void speak(String text) {
        if (this.tts != null && this.ttsReady) {
            try {
                String utteranceId = "speech_" + System.currentTimeMillis();
                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                this.currentUtteranceId = utteranceId;
                this.speechPending = false;
                // Any earlier delayed task is cancelled, so only the latest text has one waiting,
                // 800 ms after this call.
                DispatchRunnable dispatchRunnable = this.pendingSpeechTask;
                if (dispatchRunnable != null) {
                    this.mainHandler.removeCallbacks(dispatchRunnable);
                }
                this.pendingSpeechTask = new DispatchRunnable(this, 7, text);
                this.mainHandler.postDelayed(this.pendingSpeechTask, 800L);
                Log.d("ImageRecognitionActivity", "准备播放语音，队列大小: " + this.speechQueue.size() + ", 文本: " + text);
                // Queue mode 0 is QUEUE_FLUSH, so this utterance replaces whatever the engine is
                // still saying.
                int result = this.tts.speak(text, 0, params, utteranceId);
                if (result == 0) {
                    Log.d("ImageRecognitionActivity", "开始播放语音: ".concat(text));
                } else {
                    Log.e("ImageRecognitionActivity", "语音播放失败，错误码: " + result);
                    // The delayed task is cancelled because the text is handed to the fallback
                    // instead.
                    this.mainHandler.removeCallbacks(this.pendingSpeechTask);
                    this.pendingSpeechTask = null;
                    speakWithAzure(text);
                }
            } catch (Exception e) {
                Log.e("ImageRecognitionActivity", "doSpeak 异常: " + e.getMessage());
                drainSpeechQueue();
            }
            return;
        }
        Log.w("ImageRecognitionActivity", "TTS 未就绪，系统TTS不可用，切Azure");
        speakWithAzure(text);
    }

    public final void handleIntent() {
        try {
            // Clears the notification first and ignores any failure, so loading always continues.
            NotificationManager nm = (NotificationManager) getSystemService("notification");
            if (nm != null) {
                nm.cancel(1003);
            }
        } catch (Exception e) {
        }
        App.getInstance().consumePendingImageRecognitionResult();
        Intent intent = getIntent();
        if (intent == null) {
            showEmptyState();
            return;
        }
        // Both image_path and image_name are required; custom_prompt is optional and changes the
        // prompt used by startImageRecognition.
        this.imagePath = intent.getStringExtra("image_path");
        this.imageName = intent.getStringExtra("image_name");
        this.customPrompt = intent.getStringExtra("custom_prompt");
        if (this.customPrompt != null && !this.customPrompt.isEmpty()) {
            LogHelper.logInfo(new StringBuilder("收到自定义提示词: "), this.customPrompt, "ImageRecognitionActivity");
        }
        if (this.imagePath != null && this.imageName != null) {
            try {
                if (new File(this.imagePath).exists()) {
                    // The previous bitmap is released first, since onNewIntent reuses this
                    // activity for a new image.
                    recycleBitmap();
                    this.bitmap = loadScaledBitmap(this.imagePath);
                    if (this.bitmap != null) {
                        this.imageView.setImageBitmap(this.bitmap);
                        this.placeholderView.setVisibility(View.GONE);
                        this.startButton.setEnabled(true);
                        this.statusText.setText("图片已加载完成，正在自动开始识别...");
                    } else {
                        Toast.makeText(this, "图片加载失败，请重新选择", Toast.LENGTH_SHORT).show();
                        showEmptyState();
                    }
                } else {
                    Toast.makeText(this, "图片加载失败，请重新选择", Toast.LENGTH_SHORT).show();
                    showEmptyState();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                Toast.makeText(this, "图片加载失败，请重新选择", Toast.LENGTH_SHORT).show();
                showEmptyState();
            }
            // Every failure path calls showEmptyState, which nulls bitmap, so recognition is
            // scheduled only after a successful load, 500 ms later.
            if (this.bitmap != null) {
                new Handler().postDelayed(new ImageRecognitionRunnable(this, 0), 500L);
                return;
            }
            return;
        }
        Log.d("tag", "没有传入的图片");
        showEmptyState();
    }

    /**
     * Speech is stopped before navigating; equipment kind 2 opens Glass2Activity, any other kind
     * opens MainActivity with DEVICE_TYPE set to glasses, and this screen then finishes.
     */
    public final void returnToGlasses() {
        stopSpeech();
        Intent intent;
        if (App.getInstance().getEquipmentKind() == 2) {
            intent = new Intent(this, Glass2Activity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("DEVICE_TYPE", "glasses");
        }
        intent.setFlags(603979776);
        startActivity(intent);
        finish();
    }

    /**
     * The head is examined only when TTS is ready and the queue is not empty. Otherwise it logs,
     * and if returnAfterSpeech is set and nothing is queued, it clears the flag first so
     * ImageRecognitionRunnable mode 1 is posted to the UI thread only once.
     */
    public final void drainSpeechQueue() {
        if (this.ttsReady && !this.speechQueue.isEmpty()) {
            try {
                // A non-null queued entry cannot be played here and fails as a cast
                if (this.speechQueue.peek() != null) {
                    throw new ClassCastException();
                }
                Log.d("ImageRecognitionActivity", "队列中的文本为空或无效");
                this.speechQueue.poll();
                drainSpeechQueue();
                return;
            } catch (Exception e) {
                Log.e("ImageRecognitionActivity", "播放语音时出错: " + e.getMessage());
                drainSpeechQueue();
                return;
            }
        }
        Log.d("ImageRecognitionActivity", "播放条件不满足: isTTSInitialized=" + this.ttsReady + ", isSpeaking=false, queueSize=" + this.speechQueue.size());
        if (this.returnAfterSpeech && this.speechQueue.isEmpty()) {
            this.returnAfterSpeech = false;
            Log.d("ImageRecognitionActivity", "TTS播放全部结束，自动返回AI眼镜页面");
            runOnUiThread(new ImageRecognitionRunnable(this, 1));
        }
    }

    public final void recycleBitmap() {
        // Already recycled bitmaps are skipped; the field is always nulled so later checks treat
        // the screen as empty.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = null;
    }

    public final void showEmptyState() {
        // The drawable is detached before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
        }
        recycleBitmap();
        this.placeholderView.setVisibility(View.VISIBLE);
        // Start stays disabled until a new image loads, since startImageRecognition needs a
        // bitmap.
        this.startButton.setEnabled(false);
        this.statusText.setText("请点击开始识别按钮进行图像识别");
    }

    public final void speakWithAzure(String text) {
        // Whitespace-only text is not sent; failures of the session call are only logged.
        if (text.trim().isEmpty()) {
            return;
        }
        try {
            TtsDeviceSession.getInstance().speak(text, "cn", new ImageRecognitionCallback(this));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure TTS调用异常: "), "ImageRecognitionActivity");
        }
    }

    public final void stopSpeech() {
        // Resets all speech state: the attempt counter, the pending return, the queued text and
        // the delayed task. It then stops the engine and releases the media player.
        this.speakAttempts = 0;
        this.returnAfterSpeech = false;
        this.speechQueue.clear();
        if (this.pendingSpeechTask != null) {
            this.mainHandler.removeCallbacks(this.pendingSpeechTask);
            this.pendingSpeechTask = null;
        }
        if (this.tts != null) {
            this.tts.stop();
        }
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception e) {
            }
            this.mediaPlayer = null;
        }
        Log.d("ImageRecognitionActivity", "所有语音播放已停止");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_recognition);
        App.getInstance().setCurrentActivity(this);
        this.imageView = findViewById(R.id.iv_recognition_image);
        this.placeholderView = findViewById(R.id.tv_recognition_placeholder);
        this.statusText = findViewById(R.id.tv_recognition_status);
        this.startButton = findViewById(R.id.btn_start_recognition);
        this.chooseButton = (Button) findViewById(R.id.btn_choose_image);
        this.cameraButton = (ImageView) findViewById(R.id.iv_back);
        // Listener modes 0, 1 and 2 serve the start, choose and camera buttons.
        this.startButton.setOnClickListener(new ImageRecognitionClickListener(this, 0));
        this.chooseButton.setOnClickListener(new ImageRecognitionClickListener(this, 1));
        this.cameraButton.setOnClickListener(new ImageRecognitionClickListener(this, 2));
        this.recognizer = new ImageRecognizer();
        // The queue must exist before handleIntent, because the recognition it schedules calls
        // speak(), which reads the queue size.
        this.speechQueue = new LinkedBlockingQueue();
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        // TextToSpeech initialises asynchronously and reports to TtsInitListener; until ttsReady
        // becomes true, speech falls back to speakWithAzure.
        this.tts = new TextToSpeech(this, new TtsInitListener(this));
        handleIntent();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the bitmap, the engine, the player and the delayed task; the engine is shut
        // down and nulled, so any later speak call takes the fallback.
        recycleBitmap();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception e) {
            }
            this.mediaPlayer = null;
        }
        if (this.pendingSpeechTask != null) {
            this.mainHandler.removeCallbacks(this.pendingSpeechTask);
            this.pendingSpeechTask = null;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent inside handleIntent return the new intent.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregisters as the current activity and silences all speech whenever the screen leaves
        // the foreground.
        App.getInstance().setCurrentActivity(null);
        stopSpeech();
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
    }

    /**
     * Does nothing without a loaded bitmap, and the recognizer receives the file path, not the
     * bitmap. The start button is disabled to prevent a second request. The prompt is either the
     * default or the custom text plus the plain-speech suffix, and it asks for text that can be
     * read aloud without special symbols.
     */
    public final void startImageRecognition() {
        if (this.bitmap == null) {
            return;
        }
        this.startButton.setEnabled(false);
        this.statusText.setText("正在识别中...\n请稍候");
        String cleanPrompt = "详细描述这张图片，返回结果不要返回星号等特殊符号，要可以日常读出来的";
        if (this.customPrompt != null && !this.customPrompt.isEmpty()) {
            cleanPrompt = StringUtil.concatWith(new StringBuilder(), this.customPrompt, "，返回结果不要返回星号等特殊符号，要可以日常读出来的");
            LogHelper.logWarning("使用自定义提示词: ", cleanPrompt, "ImageRecognitionActivity");
        }
        speak("智能图像识别中，请稍等三十秒");
        this.recognizer.recognizeImage(this.imagePath, cleanPrompt, new ImageRecognitionCallback(this));
    }
}
