/*
 * Drives a screen that copies a chosen image into app storage, sends it to ImageRecognizer with a
 * fixed recognize-and-translate prompt, and shows status, recognized and translated text in three
 * TextViews. Either text can be read aloud through the TtsDeviceSession instance in a language
 * chosen from VoiceLocaleTable. Audio is routed over a Bluetooth SCO link that starts before each
 * utterance and is stopped by stopPlayback and onDestroy. Button clicks go to PhotoClickListener
 * instances keyed by an int action, and language changes go to PhotoLanguageSelectListener.
 * Recognition and speech both report back through PhotoTranslateCallback. onCreate must run first,
 * because every other method uses the fields it fills.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoTranslateActivity extends BaseActivity {
    private static final String TAG = "PhotoTranslateActivity";
    /**
     * onActivityResult acts only when it sees this request code. Any other code reaches just the
     * superclass.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 2002;

    // 识别原文并翻译为中文的提示词，要求以 JSON 返回
    private static final String PROMPT_IMAGE_OCR_TRANSLATE = "\u8bf7\u9010\u5b57\u5b8c\u6574\u5730\u63d0\u53d6\u56fe\u7247\u4e2d\u6240\u6709\u53ef\u89c1\u6587\u5b57\uff0c\u4fdd\u6301\u539f\u6709\u6362\u884c\u4e0e\u6bb5\u843d\u987a\u5e8f\uff1a\n- \u4e0d\u8981\u7701\u7565\u4efb\u4f55\u5b57\u7b26\uff0c\u4e0d\u8981\u603b\u7ed3\u3001\u4e0d\u8981\u6539\u5199\n- \u4e0d\u8981\u8bc6\u522b\u56fe\u4e2d\u6ca1\u6709\u7684\u6587\u5b57\uff0c\u4e0d\u8981\u675c\u64b0\n- \u56fe\u7247\u6587\u5b57\u591a\u65f6\u5fc5\u987b\u5b8c\u6574\u8f93\u51fa\uff0c\u4e0d\u80fd\u622a\u65ad\n\u7136\u540e\u628a\u5b83\u7ffb\u8bd1\u4e3a\u3010\u4e2d\u6587\u3011\u3002\n\u7eafJSON\u8fd4\u56de\uff08\u4e0d\u8981markdown\u4ee3\u7801\u5757\uff0c\u4e0d\u8981\u5176\u4ed6\u5185\u5bb9\uff09\uff1a\n{\"original_text\":\"\u56fe\u7247\u4e2d\u7684\u539f\u6587\",\"translated_text\":\"\u7ffb\u8bd1\u540e\u7684\u5b8c\u6574\u6587\u672c\"}\n\u82e5\u56fe\u4e2d\u6ca1\u6709\u6587\u5b57\uff0c\u8fd4\u56de\uff1a{\"original_text\":\"\",\"translated_text\":\"\u56fe\u4e2d\u672a\u8bc6\u522b\u5230\u6587\u5b57\"}";

    public static final int DEFAULT_MODE = 0;

    public String languageCode = "en";
    public AudioManager audioManager;
    public com.pelverex.ai.service.TtsDeviceSession speechService;
    public com.pelverex.ai.service.ImageRecognizer translationClient;
    public Spinner languageSpinner;
    public TextView recognizedTextView;
    public TextView translatedTextView;
    public TextView statusTextView;

    public MediaPlayer mediaPlayer;
    public String pendingText = "";
    /**
     * Copied once in onCreate from the speech session and not re-read in this class. While it is
     * false, speakText silently does nothing.
     */
    public boolean ttsReady = false;
    public com.pelverex.ai.service.BluetoothScoManager bluetoothRouter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_translate);

        // 特定设备类型时替换图标
        if (App.getInstance().getEquipmentKind() == 8) {
            ImageView titleIconQ1 = findViewById(R.id.btn_menu);
            if (titleIconQ1 != null) {
                titleIconQ1.setImageResource(R.mipmap.q1d_icon);
            }
        }
        findViewById(R.id.btn_back).setOnClickListener(new NavigationClickListener2(this, 2));

        recognizedTextView = findViewById(R.id.recognized_id);
        translatedTextView = findViewById(R.id.translated_id);
        statusTextView = findViewById(R.id.status_text);
        // A scrolling movement method lets long recognized or translated text scroll inside its
        // view instead of being cut off.
        recognizedTextView.setMovementMethod(new ScrollingMovementMethod());
        translatedTextView.setMovementMethod(new ScrollingMovementMethod());

        languageSpinner = findViewById(R.id.languageSpinner);
        // The names and codes arrays are used in parallel: the spinner shows names by position,
        // and the select listener gets the codes so a position can map to its code.
        String[] voiceNamesList = speech.locale.VoiceLocaleTable.getNames();
        String[] voiceCodesList = speech.locale.VoiceLocaleTable.getCodes();

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, voiceNamesList);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        // Preselects position 2 of the names list, which requires the table to hold at least three
        // entries.
        languageSpinner.setSelection(2);
        languageSpinner.setOnItemSelectedListener(new PhotoLanguageSelectListener(this, voiceCodesList));

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        speechService = com.pelverex.ai.service.TtsDeviceSession.getInstance();
        ttsReady = speechService.connected;
        if (!ttsReady) {
            Log.e(TAG, "Azure TTS 初始化失败");
        }
        bluetoothRouter = App.getInstance().getSystemBluetoothManager();

        // Each play button is optional in the layout, so every view is null-checked. The int
        // passed to PhotoClickListener tells it which button was pressed, and the paired new and
        // old ids get distinct codes.
        TextView btnSpeakOriginalBg = findViewById(R.id.btn_speak_original);
        if (btnSpeakOriginalBg != null) {
            btnSpeakOriginalBg.setOnClickListener(new PhotoClickListener(this,0));
        }

        ImageView btnPlayTranslated = findViewById(R.id.img_play_translated_left);
        ImageView btnPlayTranslatedOld = findViewById(R.id.img_play_translated);
        ImageView btnPlayOriginal = findViewById(R.id.img_play_original_right);
        ImageView btnPlayOriginalOld = findViewById(R.id.img_play_original);
        if (btnPlayTranslated != null) {
            btnPlayTranslated.setOnClickListener(new PhotoClickListener(this,1));
        }
        if (btnPlayTranslatedOld != null) {
            btnPlayTranslatedOld.setOnClickListener(new PhotoClickListener(this,2));
        }
        if (btnPlayOriginal != null) {
            btnPlayOriginal.setOnClickListener(new PhotoClickListener(this,3));
        }
        if (btnPlayOriginalOld != null) {
            btnPlayOriginalOld.setOnClickListener(new PhotoClickListener(this,4));
        }

        // The recognizer is created before the photo buttons are wired, so a click on them never
        // finds it null.
        translationClient = new com.pelverex.ai.service.ImageRecognizer();

        TextView btnPhotoTranslationLeft = findViewById(R.id.btn_photo_translation_left);
        TextView btnPhotoTranslation = findViewById(R.id.btn_photo_translation);
        if (btnPhotoTranslationLeft != null) {
            btnPhotoTranslationLeft.setOnClickListener(new PhotoClickListener(this,5));
        }
        if (btnPhotoTranslation != null) {
            btnPhotoTranslation.setOnClickListener(new PhotoClickListener(this,6));
        }
    }

    /**
     * Reads the view's current text. Blank or whitespace-only text shows a toast instead of
     * speaking. Otherwise any current player and SCO link are stopped first, so a new utterance
     * does not overlap an old one.
     */
    public final void speakTextView(TextView textView, String languageCode) {
        if (textView == null) return;

        CharSequence raw = textView.getText();
        String text = raw != null ? raw.toString().trim() : "";
        if (text.isEmpty()) {
            Toast.makeText(this, "没有可播放的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        stopPlayback();
        speakText(text, languageCode);
    }

    public final void speakText(String text, String languageCode) {
        // Returns with no feedback when speech is not ready or the text is blank, unlike
        // speakTextView, which toasts on empty text.
        if (!ttsReady || text == null || text.trim().isEmpty()) return;
        if (audioManager != null) {
            // Requests transient focus on the voice-call stream with no focus listener. onDestroy
            // abandons it with the same null listener.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // Keeps only letters, combining marks, digits, space separators and punctuation, then
        // collapses whitespace runs to one space. "Hi 🙂  there!" becomes "Hi there!". Newlines and
        // tabs are not space separators, so they are removed before collapsing, which turns "a\nb"
        // into "ab".
        String cleaned = text.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{Zs}\\p{P}]", "");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        // Anything shorter than two characters after cleaning, such as a lone "A", is not spoken
        // and starts no SCO link.
        if (cleaned.isEmpty() || cleaned.length() < 2) return;
        if (bluetoothRouter != null) {
            // SCO is started just before speaking, tagged with this screen's name, and stays up
            // until stopPlayback or onDestroy stops it.
            bluetoothRouter.requestSco("photo_translate");
        }
        speechService.speak(cleaned, languageCode,
                new PhotoTranslateCallback(this));
    }

    /**
     * A null path is ignored. Otherwise all three views get placeholder text so earlier results
     * are not left showing, and the path and fixed prompt go to the recognizer with a new callback
     * bound to this activity.
     */
    public final void translatePhoto(String imagePath) {
        if (imagePath == null) return;
        if (statusTextView != null) {
            statusTextView.setText("正在翻译图片，请稍候…");
        }
        if (recognizedTextView != null) {
            recognizedTextView.setText("识别中…");
        }
        if (translatedTextView != null) {
            translatedTextView.setText("翻译中…");
        }
        Log.d(TAG, "拍照翻译开始: " + imagePath + ", prompt=" + PROMPT_IMAGE_OCR_TRANSLATE);
        translationClient.recognizeImage(imagePath, PROMPT_IMAGE_OCR_TRANSLATE, new PhotoTranslateCallback(this));
    }

    /**
     * stop can throw in some player states, so its failure is ignored, while release always
     * follows. The field is then cleared so a second call leaves the player alone.
     */
    public final void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) { }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The SCO link is stopped even when no player exists, which ends the route that speakText
        // started.
        if (bluetoothRouter != null) {
            bluetoothRouter.stopSco();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                File file = null;
                try {
                    // The chosen content is copied to a local file because recognizeImage takes a
                    // path, not a URI. The app's external files directory is used, falling back to
                    // the internal cache when it returns null.
                    File dir = getExternalFilesDir(null);
                    if (dir == null) dir = getCacheDir();
                    // The millisecond timestamp gives each pick its own file name. Nothing here
                    // deletes earlier copies.
                    File outFile = new File(dir, "photo_translate_" + System.currentTimeMillis() + ".jpg");
                    try (InputStream is = getContentResolver().openInputStream(uri);
                         FileOutputStream fos = new FileOutputStream(outFile)) {
                        // If the resolver returns a null stream, the copy loop is skipped and an
                        // empty file is left behind, which the length check below rejects.
                        if (is != null) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                    // Only a file that exists and holds at least one byte is translated. Any
                    // exception during the copy leaves file null and leads to the failure toast.
                    if (outFile.exists() && outFile.length() > 0) {
                        file = outFile;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "保存所选图片失败: " + e.getMessage(), e);
                }
                if (file != null) {
                    translatePhoto(file.getAbsolutePath());
                } else {
                    Toast.makeText(this, "读取所选图片失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A cancelled pick, a null intent or a missing data URI all end here.
                Toast.makeText(this, "未选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like stopPlayback, this releases the player and stops SCO, but it also gives back audio
     * focus and releases the DeviceConnectHandler obtained from getInstance.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // ignore
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
        if (bluetoothRouter != null) {
            bluetoothRouter.stopSco();
        }
        com.pelverex.ai.service.DeviceConnectHandler.getInstance().release();
    }
}
