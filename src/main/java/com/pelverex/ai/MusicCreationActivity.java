/*
 * AI 音乐创作页面：选择类型、风格、时长、语言和歌词后提交创作，下方列出"我的作品"（播放、
 * 重命名、分享、保存、删除）。作品的提交、轮询、下载和播放都由 MusicCreationManager 完成，
 * 页面作为它的监听者接收列表、结果和播放进度的变化。
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.service.MusicCreationListener;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.service.MusicShareManager;
import com.pelverex.ai.service.ServiceMarker;
import com.pelverex.ai.util.MusicLyricsOverlay;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.adapter.CreationListAdapter;
import dialog.MusicDialog;

public class MusicCreationActivity extends AppCompatActivity implements MusicCreationListener, ServiceMarker {
    public static final int INIT_CODE = 0;
    public static final int DEFAULT_CODE = 0;
    /** 系统"保存到"页面的请求码 */
    public static final int REQUEST_SAVE_AUDIO = 4101;
    public static final int RENAME_MAX_LENGTH = 20;

    private static final String[] STYLES = {"流行", "摇滚", "民谣", "电子", "古风", "爵士", "说唱", "轻音乐"};
    private static final int[] DURATIONS = {30, 60, 120, 180};
    private static final String[][] LANGUAGES = {{"Chinese", "中文"}, {"English", "英文"}, {"Cantonese", "粤语"}};
    private static final String[][] PROMPT_TEMPLATES = {
            {"生日", "为朋友的生日写一首温暖欢快的歌"},
            {"旅行", "一段关于海边旅行、轻松自在的旋律"},
            {"助眠", "舒缓安静、适合睡前聆听的音乐"}};

    // 同一个 MusicCreationManager，不同调用方用不同的名字
    public MusicCreationManager manager;
    public MusicCreationManager musicManager;
    public MusicCreationManager creationManager;
    /** 分享/下载作品的入口（由页面自己实现） */
    public final MusicCreationActivity creationActions = this;
    public MusicCreationHolder holder;
    public CreationListAdapter creationAdapter;
    public MusicLyricsOverlay lyricsOverlay;

    public NestedScrollView scrollView;
    public View contentView;
    public View anchorView;
    public EditText styleInput;
    public EditText lyricsInput;
    public EditText promptInput;
    public EditText inputField;
    public final ArrayList<TextView> styleChips = new ArrayList<>();
    public final ArrayList<TextView> durationViews = new ArrayList<>();
    public final ArrayList<TextView> languageViews = new ArrayList<>();
    public final ArrayList<TextView> tabViews = new ArrayList<>();
    private TextView instrumentalTab;
    private TextView vocalTab;
    private TextView lyricsAutoTab;
    private TextView lyricsCustomTab;
    private View lyricsSection;
    private View micButton;
    private TextView submitButton;
    private TextView emptyView;

    public String creationType = MusicCreation.TYPE_INSTRUMENTAL;
    public String language = MusicCreation.LANG_CHINESE;
    public boolean lyricsEnabled;
    public int selectedDuration = 60;
    public boolean voiceEnabled = true;
    public boolean voiceActive;
    /** 最近完成的作品，用于滚动到作品列表 */
    public MusicCreation currentTrack;
    public MusicCreation pendingSaveCreation;

    public Dialog currentDialog;
    public MusicDialog currentMusicDialog;
    public MusicDialog musicDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_creation);
        if (MusicCreationManager.instance == null) {
            MusicCreationManager.instance = new MusicCreationManager(getApplicationContext());
        }
        manager = MusicCreationManager.instance;
        musicManager = manager;
        creationManager = manager;
        holder = new MusicCreationHolder(this);
        lyricsOverlay = new MusicLyricsOverlay(this, holder);

        scrollView = findViewById(R.id.music_scroll_view);
        contentView = findViewById(R.id.music_content);
        anchorView = findViewById(R.id.tv_creations_title);
        styleInput = findViewById(R.id.et_music_style);
        lyricsInput = findViewById(R.id.et_music_lyrics);
        promptInput = findViewById(R.id.et_music_prompt);
        inputField = promptInput;
        instrumentalTab = findViewById(R.id.tv_type_instrumental);
        vocalTab = findViewById(R.id.tv_type_vocal);
        lyricsAutoTab = findViewById(R.id.tv_lyrics_auto);
        lyricsCustomTab = findViewById(R.id.tv_lyrics_custom);
        lyricsSection = findViewById(R.id.lyrics_section);
        micButton = findViewById(R.id.iv_music_mic);
        submitButton = findViewById(R.id.tv_music_submit);
        emptyView = findViewById(R.id.tv_creations_empty);

        findViewById(R.id.iv_music_back).setOnClickListener(new MusicCreationClickListener(this, 0));
        findViewById(R.id.tv_my_creations).setOnClickListener(new MusicCreationClickListener(this, 3));
        instrumentalTab.setOnClickListener(new MusicCreationClickListener(this, 4));
        vocalTab.setOnClickListener(new MusicCreationClickListener(this, 5));
        lyricsAutoTab.setOnClickListener(new MusicCreationClickListener(this, 6));
        lyricsCustomTab.setOnClickListener(new MusicCreationClickListener(this, 7));
        submitButton.setOnClickListener(new MusicCreationClickListener(this, 8));
        micButton.setOnClickListener(v -> {
            setVoiceActive(true);
            refreshVoiceUi();
            new MusicCreationTask(this, 4).run();
        });

        LinearLayout styleGroup = findViewById(R.id.style_chip_group);
        for (String style : STYLES) {
            TextView chip = addChip(styleGroup, style, style);
            chip.setOnClickListener(new MusicCreationClickListener(this, 1));
            styleChips.add(chip);
        }
        styleInput.addTextChangedListener(new ActivityTextWatcher(this, 2));

        LinearLayout durationGroup = findViewById(R.id.duration_group);
        for (int seconds : DURATIONS) {
            TextView chip = addChip(durationGroup, seconds < 60 ? seconds + "秒" : seconds / 60 + "分钟", seconds);
            chip.setOnClickListener(new MusicCreationClickListener(this, 2));
            durationViews.add(chip);
        }

        LinearLayout languageGroup = findViewById(R.id.language_group);
        for (String[] lang : LANGUAGES) {
            TextView chip = addChip(languageGroup, lang[1], lang[0]);
            chip.setOnClickListener(v -> {
                language = (String) v.getTag();
                updateLanguageViews();
            });
            languageViews.add(chip);
        }

        LinearLayout promptTabs = findViewById(R.id.prompt_tab_group);
        for (String[] template : PROMPT_TEMPLATES) {
            TextView tab = addChip(promptTabs, template[0], template[1]);
            tab.setOnClickListener(new SaveClickListener(7, this, template[1], tab));
            tabViews.add(tab);
        }

        lyricsInput.addTextChangedListener(new MusicTextWatcher(this, lyricsInput, findViewById(R.id.tv_lyrics_count), null));
        promptInput.addTextChangedListener(new MusicTextWatcher(this, promptInput, findViewById(R.id.tv_prompt_count), null));

        RecyclerView list = findViewById(R.id.rv_music_creations);
        list.setLayoutManager(new LinearLayoutManager(this));
        creationAdapter = new CreationListAdapter(holder);
        list.setAdapter(creationAdapter);

        setCreationType(creationType);
        updateDurationViews();
        updateLanguageViews();
        refreshVoiceUi();
        manager.listeners.add(this);
        refreshCreationList();
        // 页面不在时完成的作品
        if (manager.pendingCreation != null) {
            MusicCreation finished = manager.pendingCreation;
            manager.pendingCreation = null;
            onCreationFinished(finished, false);
        }
    }

    @Override
    protected void onDestroy() {
        manager.listeners.remove(this);
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (musicDialog != null && musicDialog.isShowing()) {
            musicDialog.dismiss();
        }
        lyricsOverlay.hide();
        super.onDestroy();
    }

    private TextView addChip(LinearLayout group, String text, Object tag) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTag(tag);
        int padH = dpToPx(14);
        int padV = dpToPx(6);
        chip.setPadding(padH, padV, padH, padV);
        chip.setBackgroundResource(R.drawable.bg_chip_unselected);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginEnd(dpToPx(8));
        group.addView(chip, params);
        return chip;
    }

    private static void setChipSelected(TextView chip, boolean selected) {
        chip.setSelected(selected);
        chip.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected);
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final void showMessage(String text) {
        runOnUiThread(() -> showToast(text));
    }

    public final void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    // ---- 表单 ----

    public final void selectStyle(String style) {
        styleInput.setText(style);
        styleInput.setSelection(styleInput.getText().length());
        for (TextView chip : styleChips) {
            setChipSelected(chip, style != null && style.equals(chip.getTag()));
        }
    }

    public final void updateDurationViews() {
        for (TextView view : durationViews) {
            setChipSelected(view, Integer.valueOf(selectedDuration).equals(view.getTag()));
        }
    }

    private void updateLanguageViews() {
        for (TextView view : languageViews) {
            setChipSelected(view, language.equals(view.getTag()));
        }
    }

    public final void setCreationType(String type) {
        creationType = MusicCreation.TYPE_VOCAL.equals(type) ? MusicCreation.TYPE_VOCAL : MusicCreation.TYPE_INSTRUMENTAL;
        boolean vocal = MusicCreation.TYPE_VOCAL.equals(creationType);
        setChipSelected(instrumentalTab, !vocal);
        setChipSelected(vocalTab, vocal);
        // 纯音乐没有歌词和语言选项
        lyricsSection.setVisibility(vocal ? View.VISIBLE : View.GONE);
        findViewById(R.id.language_group).setVisibility(vocal ? View.VISIBLE : View.GONE);
        setLyricsEnabled(lyricsEnabled);
    }

    public final void setLyricsEnabled(boolean enabled) {
        lyricsEnabled = enabled;
        setChipSelected(lyricsAutoTab, !enabled);
        setChipSelected(lyricsCustomTab, enabled);
        lyricsInput.setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_lyrics_count).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** 有作品正在创作时提交按钮不可用 */
    public final void updateState() {
        boolean busy = false;
        for (MusicCreation creation : manager.creations) {
            if (creation.isProcessing()) {
                busy = true;
                break;
            }
        }
        submitButton.setEnabled(!busy);
        submitButton.setAlpha(busy ? 0.5f : 1f);
        submitButton.setText(busy ? "创作中…" : "开始创作");
    }

    /** 输入框字数；第三个视图是确认按钮时（重命名框）同时更新它的可用状态 */
    public static void updateTextCounter(EditText input, TextView countView, TextView confirmView) {
        if (confirmView != null) {
            updateConfirmState(input, countView, confirmView);
            return;
        }
        int length = input.getText() == null ? 0 : input.getText().length();
        if (countView != null) {
            int max = 0;
            for (android.text.InputFilter filter : input.getFilters()) {
                if (filter instanceof android.text.InputFilter.LengthFilter) {
                    max = ((android.text.InputFilter.LengthFilter) filter).getMax();
                }
            }
            countView.setText(max > 0 ? length + "/" + max : String.valueOf(length));
        }
    }

    /** 重命名框：显示字数，空白或超长时不能确认 */
    public static void updateConfirmState(EditText input, TextView countView, TextView confirmView) {
        String text = input.getText() == null ? "" : input.getText().toString();
        countView.setText(text.length() + "/" + RENAME_MAX_LENGTH);
        boolean valid = !text.trim().isEmpty() && text.length() <= RENAME_MAX_LENGTH;
        confirmView.setEnabled(valid);
        confirmView.setAlpha(valid ? 1f : 0.4f);
    }

    // ---- 语音输入 ----

    public final void setVoiceActive(boolean active) {
        voiceActive = active;
    }

    public final void setInputEnabled(boolean listening) {
        voiceActive = listening;
        refreshVoiceUi();
    }

    public final void refreshVoiceUi() {
        micButton.setSelected(voiceActive);
        micButton.setAlpha(voiceEnabled ? 1f : 0.4f);
        promptInput.setHint(voiceActive ? "正在聆听…" : "描述你想要的音乐（选填）");
    }

    public final void resetInput() {
        voiceActive = false;
        refreshVoiceUi();
    }

    // ---- 作品列表 ----

    public final void openMyCreations() {
        hideKeyboard();
        scrollView.post(new MusicCreationTask(this, 3));
    }

    public final void refreshCreationList() {
        creationAdapter.creations.clear();
        creationAdapter.creations.addAll(manager.creations);
        creationAdapter.notifyDataSetChanged();
        emptyView.setVisibility(manager.creations.isEmpty() ? View.VISIBLE : View.GONE);
        updateState();
    }

    public final void refreshCreations() {
        runOnUiThread(this::refreshCreationList);
    }

    public final void onCreationsChanged() {
        refreshCreations();
    }

    public final void onCreationFinished(MusicCreation creation, boolean autoPlay) {
        runOnUiThread(() -> {
            currentTrack = creation;
            if (creation.isFailed()) {
                showToast(TextUtils.isEmpty(creation.error) ? "创作失败，请重试" : creation.error);
            } else {
                showToast("《" + creation.title + "》创作完成");
                if (autoPlay) {
                    manager.playCreation(creation);
                }
            }
            refreshCreationList();
        });
    }

    public final void onCreationReady(MusicCreation creation, boolean autoPlay) {
        onCreationFinished(creation, autoPlay);
    }

    public final void onPlaybackChanged(String localId, int positionMs, int durationMs, boolean playing) {
        runOnUiThread(() -> {
            creationAdapter.playingLocalId = localId;
            creationAdapter.isPlaying = playing;
            creationAdapter.progressSeconds = positionMs / 1000;
            creationAdapter.durationSeconds = durationMs / 1000;
            creationAdapter.notifyDataSetChanged();
            if (lyricsOverlay.isShowing()) {
                lyricsOverlay.updatePlayback(positionMs, durationMs, playing);
            }
        });
    }

    public final void retryCreation(MusicCreation creation, boolean fromAudioPicker) {
        if (creation == null) {
            return;
        }
        if (!fromAudioPicker) {
            showToast("正在重新创作…");
        }
        manager.retryCreation(creation);
        refreshCreationList();
    }

    /** 用同样的参数再创作一首 */
    public final void regenerate(MusicCreation source) {
        setCreationType(source.type);
        language = source.language;
        updateLanguageViews();
        selectStyle(source.style);
        selectedDuration = source.requestDuration;
        updateDurationViews();
        setLyricsEnabled(!TextUtils.isEmpty(source.lyrics));
        lyricsInput.setText(source.lyrics);
        promptInput.setText(source.prompt);
        scrollView.post(new MusicCreationTask(this, 2));
        showToast("已填入原作品的设置，可修改后再次创作");
    }

    public static String formatCreationSubtitle(MusicCreation creation) {
        StringBuilder sb = new StringBuilder(creation.isVocal() ? "带歌词" : "纯音乐");
        if (!TextUtils.isEmpty(creation.style)) {
            sb.append(" · ").append(creation.style);
        }
        sb.append(" · ").append(CreationListAdapter.formatMinutesSeconds(creation.getEffectiveDuration()));
        return sb.toString();
    }

    public final void showDetail(MusicCreation creation) {
        StringBuilder message = new StringBuilder(formatCreationSubtitle(creation));
        if (!TextUtils.isEmpty(creation.prompt)) {
            message.append("\n\n描述：").append(creation.prompt);
        }
        String lyrics = !TextUtils.isEmpty(creation.resultLyrics) ? creation.resultLyrics : creation.lyrics;
        if (!TextUtils.isEmpty(lyrics)) {
            message.append("\n\n").append(lyrics);
        }
        currentDialog = new AlertDialog.Builder(this)
                .setTitle(creation.title)
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .show();
    }

    public final void showRenameDialog(MusicCreation creation) {
        MusicDialog sheet = new MusicDialog(this);
        new MusicCreationClickListener3(this, sheet, creation, 3).onClick(null);
    }

    public final void confirmDelete(MusicCreation creation) {
        currentDialog = new AlertDialog.Builder(this)
                .setTitle("删除作品")
                .setMessage("确定删除《" + creation.title + "》吗？")
                .setPositiveButton("删除", new DialogClickListener(this, 3, creation))
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- 分享 / 保存 ----

    public final void shareCreation(MusicCreation creation) {
        new MusicCreationClickListener3(this, new MusicDialog(this), creation, 6).onClick(null);
    }

    public final void downloadCreation(MusicCreation creation) {
        new MusicCreationClickListener3(this, new MusicDialog(this), creation, 5).onClick(null);
    }

    /** 分享到微信好友（timeline=false）或朋友圈（timeline=true） */
    public final void share(MusicCreation creation, boolean timeline) {
        MusicShareManager shareManager = MusicShareManager.getInstance(this);
        if (!shareManager.isWeChatInstalled()) {
            showToast("未安装微信");
            return;
        }
        WXMediaMessage message = shareManager.createWeChatMessage(creation, MusicShareManager.buildShareUrl(creation), !timeline);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "music" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        shareManager.wxApi.sendReq(req);
    }

    public static String getBaseName(MusicCreation creation) {
        String title = creation.title == null ? "" : creation.title.trim();
        if (title.isEmpty()) {
            title = "music_" + creation.createdAt;
        }
        // 去掉文件名里不允许的字符
        return title.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot).toLowerCase() : ".mp3";
    }

    public static void copyFile(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SAVE_AUDIO) {
            return;
        }
        MusicCreation creation = pendingSaveCreation;
        pendingSaveCreation = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null || creation == null) {
            return;
        }
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("无法写入");
            }
            copyFile(creation.getLocalFile(), out);
            showToast("已保存");
        } catch (Exception e) {
            showToast("保存失败：" + e.getMessage());
        }
    }
}
