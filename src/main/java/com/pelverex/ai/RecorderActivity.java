/*
 * Lists the recordings held on a Bluetooth recorder device and tracks live recording, downloads
 * and serial batch deletion for that list. Each row in displayList is a string of the form "name
 * (size)", plus placeholder rows for an active or saving recording; helpers parse these strings
 * back into a 14-digit timestamp key. That key links custom names, the deleted blacklist, duration
 * cache, local downloaded files and device delete commands. buildDisplayItems turns displayList
 * into dated section headers and RecorderFileItem rows for the adapter. Recording state, custom
 * names, durations and the deleted blacklist are kept in SharedPreferences, so they survive a
 * restart of the process.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pelverex.ai.model.RecorderFileItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.ResultCacheManager;
import app.adapter.LabelHolder;
import app.adapter.RecorderFileAdapter;
import app.adapter.SearchResultAdapter;
import app.adapter.SectionHeaderItem;
import app.media2.DeferredListRefresh;
import app.room.MultiTask;
import app.speech.DispatchTask;
import device.data.RecorderHolder;
import sorting.FileModifiedComparator;
import FragmentTasks.ChatMessageAppend;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class RecorderActivity extends AppCompatActivity {

    // 常量定义
    public static final int BASE_VALUE = 0;

    // 连续写失败达到此次数即判定设备不可用
    private static final int GATT_BUSY_THRESHOLD = 3;

    // 界面控件
    public View backButton;
    public LinearLayout progressLayout;
    public TextView progressText;
    public Button primaryButton, secondaryButton;
    public TextView statusText;
    public RecyclerView fileListView;
    public RecorderFileAdapter fileListAdapter;
    public SearchResultAdapter mp3Adapter;
    /**
     * loadFileList sets this to true and showMp3Records sets it to false. onResume reads it to
     * decide whether to reload or rebuild the file list.
     */
    public boolean isListVisible = true;   // 当前显示的是文件列表还是 MP3 合成记录

    // 工具类
    public RecorderHolder audioRecorder;
    public FileUploader fileUploader;
    public ResultCacheManager mediaInfoReader;

    // 状态管理
    public String selectedFilePath;
    /**
     * Set to true as soon as loadFileList starts. It is reset to false when no device is
     * connected, so the next onResume tries to load again.
     */
    public boolean listLoaded = false;

    public boolean isBusy = false;
    /**
     * Read by buildFileSections and showMp3Records. Each entry is a local file whose name and size
     * are turned into a display row.
     */
    public final ArrayList<File> rawFiles = new ArrayList<>();
    /**
     * The same list instance is given to mp3Adapter as its items, so anything buildFileSections
     * appends here becomes that adapter's data without another assignment.
     */
    public final ArrayList<Object> adapterItems = new ArrayList<>();
    /**
     * Rows are "display name (size)" strings; index 0 may hold the "🔴 正在录音" or "保存中..."
     * placeholder. The file adapter is constructed over this list, and buildDisplayItems rebuilds
     * its rows from it.
     */
    public final ArrayList<String> displayList = new ArrayList<>();
    /**
     * Maps the 14-digit original timestamp to a user-given name. It is loaded from the JSON string
     * "file_name_map". getOriginalName and getTimestampForName search it by value to map a custom
     * display name back to its key.
     */
    public final HashMap<String, String> customNames = new HashMap<>();
    public final LinkedHashSet<String> selectedNames = new LinkedHashSet<>();
    /**
     * Timestamps the device confirmed as deleted. They are restored in onCreate, saved by
     * persistDeletedNames, and used by filterDeleted to hide rows that a later device listing
     * might still report.
     */
    public final LinkedHashSet<String> deletedNames = new LinkedHashSet<>();

    // 管理态相关
    public boolean manageMode = false;                               // 是否处于管理态
    /**
     * pruneSelection trims this to keys that isDeletable still accepts, and exitManageMode empties
     * it.
     */
    public final LinkedHashSet<String> selectedItems = new LinkedHashSet<>();    // 勾选的原始文件名

    // 串行删除
    public long lastDisplayTime = 0;
    public final ArrayDeque<String> deleteQueue = new ArrayDeque<>();             // 待删队列（原始名）
    /**
     * While true, processDeleteQueue returns at once, so at most one delete command is waiting for
     * a device reply.
     */
    public boolean deleteInProgress = false;                         // 是否正在等 BLE 回包
    /**
     * onBatchDeleteResult falls back to this key when the device reply carries no file name.
     */
    public String currentDeletingName = "";                          // 正在发往 BLE 的原始名
    public final java.util.HashSet<String> pendingDeleteFileNames = new java.util.HashSet<>(); // 单个删除：等设备回包的文件名
    public com.pelverex.ai.service.WebSocketHolder converter;        // SBC→MP3 转换工具，首次转换时创建

    // 下载状态：name → {进度, 上次刷新时间}
    public final HashMap<String, ItemStat> downloadStates = new HashMap<>();
    /**
     * isDeletable and hasDownloadable compare keys against this, so the row being downloaded can
     * neither be deleted nor counted as downloadable.
     */
    public String downloadingName = "";   // 正在下载的原始名（空 = 无）

    /**
     * clearDownloadState, cancelDownload and onDeviceDisconnected all reset these two values to 0
     * together with downloadingName.
     */
    public long downloadStartOffset = 0;
    public long downloadTotal       = 0;
    public int downloadRetryCount = 0;

    // 时长缓存（后台加载）：key = originalFileName
    public final HashMap<String, String> durationCache = new HashMap<>();
    public final HashSet<String> failedNames = new HashSet<>();
    // 等时长读出后自动打开结果页的文件名
    public final HashSet<String> pendingFiles = new HashSet<>();
    /**
     * When this is 0 or less, updateStorageInfo shows only the connected text and no memory
     * figures.
     */
    public long totalMemory  = 0L;   // 总内存，字节

    /**
     * A cached pool that runs the background duration loads submitted by loadDurationAsync.
     */
    public final ExecutorService ioExecutor = Executors.newCachedThreadPool();

    /**
     * These three values are saved both in the instance Bundle and in "recorder_state_prefs".
     * onCreate can then restore an ongoing recording after a rotation or after the process was
     * killed.
     */
    public boolean isRecording = false;
    public String recordingFileName = "";
    public long recordingStartTime = 0;

    /**
     * Both handlers use the main looper, so the timer and status tasks touch views on the UI
     * thread.
     */
    public Handler timerHandler;
    public PeriodicTaskRunnable timerTask;

    public boolean lastRecordingState = false;

    // 长连接回调注册标记
    public boolean callbackRegistered = false;
    private RecorderCallback deviceListener;

    public Handler statusHandler;
    public MultiTask statusPollTask;

    // GATT 忙计数（连续写失败计数，用于区分误判/真失败）
    public int gattBusyCount = 0;

    /**
     * Recomputed from zero on every updateStorageInfo call, by summing the parsed size of each
     * real file row.
     */
    public long usedMemory   = 0L;   // 已用内存（累加所有文件大小），字节

    // 是否已安排断连后的延迟检查
    public boolean reconnectScheduled = false;
    public boolean deviceDisconnected = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_dialog);
        
        // 初始化界面
        initViews();
        
        // 设置点击监听
        setupClickListeners();
        
        // 初始化工具类
        initUtils();
        
        // 初始化定时器
        initTimers();

        // 恢复录音状态
        if (savedInstanceState != null) {
            isRecording = savedInstanceState.getBoolean("isRecording", false);
            recordingStartTime = savedInstanceState.getLong("recordingStartTime", 0L);
            recordingFileName = savedInstanceState.getString("recordingFileName", "");
            lastRecordingState = savedInstanceState.getBoolean("lastRecordingState", false);
            Log.d("RecorderActivity", "从savedInstanceState恢复: isRecording=" + isRecording + ", recordingStartTime=" + recordingStartTime);
        }
        if (!isRecording && recordingStartTime == 0L) {
            SharedPreferences statePrefs = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE);
            long savedStartTime = statePrefs.getLong("recordingStartTime", 0L);
            // Both the flag and a positive start time are needed. A stale flag without a start
            // time would otherwise show a timer counting from 0.
            if (statePrefs.getBoolean("isRecording", false) && savedStartTime > 0L) {
                isRecording = true;
                recordingStartTime = savedStartTime;
                recordingFileName = statePrefs.getString("recordingFileName", "");
                lastRecordingState = true;
                Log.d("RecorderActivity", "从SharedPreferences恢复录音状态: recordingStartTime=" + recordingStartTime +
                        "，已录音时长: " + (System.currentTimeMillis() - recordingStartTime) / 1000 + "秒");
            }
        }

        // 恢复删除黑名单
        Set<String> deletedSet = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE)
                .getStringSet("deletedFileTimestamps", null);
        // getStringSet returns the given default, null, when the blacklist has never been saved.
        if (deletedSet != null) {
            deletedNames.addAll(deletedSet);
            Log.d("RecorderActivity", "已恢复删除黑名单，共 " + deletedNames.size() + " 条");
        }

        // refreshRecordingTime draws the elapsed time at once, and the delayed post starts the
        // one-second update chain. The placeholder row is queued on the UI thread first.
        if (isRecording) {
            runOnUiThread(new RecorderScanTask(this, 9));
            if (timerHandler != null && timerTask != null) {
                refreshRecordingTime();
                timerHandler.postDelayed(timerTask, 1000);
                Log.d("RecorderActivity", "恢复录音时长定时器，开始时间: " + recordingStartTime);
            }
        }
        
        loadFileList();
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        progressLayout = findViewById(R.id.progress_layout);
        progressText = findViewById(R.id.progress_text);
        statusText = findViewById(R.id.status_text);
        primaryButton = findViewById(R.id.btn_primary);
        fileListView = findViewById(R.id.recycler_view);

        // The adapter is built over displayList; loadFileList and removeFromList later replace its
        // items.
        fileListAdapter = new RecorderFileAdapter(displayList);
        fileListView.setLayoutManager(new LinearLayoutManager(this));
        fileListView.setAdapter(fileListAdapter);
        // Two RecorderCallback instances with selector values 1 and 2 are installed as the
        // adapter's normal and select hosts.
        fileListAdapter.normalHost = new RecorderCallback(this, 1);
        fileListAdapter.selectHost = new RecorderCallback(this, 2);

        SearchResultAdapter adapter = new SearchResultAdapter(1);
        adapter.nameMap = new HashMap<>();
        // mp3Adapter shares adapterItems by reference, and its title map starts empty until
        // showMp3Records fills it.
        adapter.items = adapterItems;
        this.mp3Adapter = adapter;
        adapter.clickListener = new RecorderActivityRef(this);
        adapter.recorderHost = new RecorderActivityRef(this);

        secondaryButton = findViewById(R.id.btn_secondary);

        // 按钮文字颜色
        primaryButton.setTextColor(0xFF2196F3);
        secondaryButton.setTextColor(0xFF1A1A1A);
    }

    /**
     * 设置点击监听
     */
    private void setupClickListeners() {
        // One RecorderClickListener class serves all four buttons, and the second argument (0 to
        // 3) selects the action.
        backButton.setOnClickListener(new RecorderClickListener(this, 2));
        primaryButton.setOnClickListener(new RecorderClickListener(this, 3));
        secondaryButton.setOnClickListener(new RecorderClickListener(this, 0));
        ((ImageButton) findViewById(R.id.btn_toggle)).setOnClickListener(new RecorderClickListener(this, 1));
    }

    /**
     * 初始化工具类
     */
    private void initUtils() {
        audioRecorder = new RecorderHolder(this);
        audioRecorder.helper = new ChatServiceHelper();
        fileUploader = new FileUploader(this);

        getSharedPreferences("url_cache", MODE_PRIVATE);
        new Gson();
        
        // 加载自定义文件名
        try {
            // The map is stored as one JSON object string. If parsing fails partway, the entries
            // already read stay in customNames and the error is only logged.
            SharedPreferences prefs = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE);
            String mapStr = prefs.getString("file_name_map", null);
            if (mapStr != null) {
                JSONObject jsonMap = new JSONObject(mapStr);
                Iterator<String> keys = jsonMap.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    customNames.put(key, jsonMap.getString(key));
                }
                Log.d("RecorderActivity", "已加载" + customNames.size() + "个自定义文件名");
            }
        } catch (Exception e) {
            Log.e("RecorderActivity", "加载文件名映射失败", e);
        }
        
        // 加载持久化的时长缓存
        SharedPreferences durationPrefs = getSharedPreferences("mp3_durations", MODE_PRIVATE);
        // Only String values are copied, and any other value type in "mp3_durations" is ignored.
        for (Map.Entry<String, ?> entry : durationPrefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                String duration = (String) entry.getValue();
                durationCache.put(entry.getKey(), duration);
            }
        }

        mediaInfoReader = new ResultCacheManager(this);
    }

    /**
     * 初始化定时器
     */
    private void initTimers() {
        timerHandler = new Handler(Looper.getMainLooper());
        timerTask = new PeriodicTaskRunnable(this, 7);
        statusHandler = new Handler(Looper.getMainLooper());
        statusPollTask = new MultiTask(this);
    }

    // ======================== 日期分类 ========================

    /**
     * 界面展示的文件格式化逻辑
     */
    public static String formatFileName(long lastModified, String originalName) {
        try {
            // A name already in canonical form is returned as is, so formatting twice gives the
            // same result.
            if (originalName.matches("\\d{4}-\\d{2}-\\d{2}  \\d{2}:\\d{2}:\\d{2}")) return originalName;
            if (originalName.matches("\\d{14}")) {
                return originalName.substring(0,4)+"-"+originalName.substring(4,6)+"-"+
                       originalName.substring(6,8)+"  "+originalName.substring(8,10)+":"+
                       originalName.substring(10,12)+":"+originalName.substring(12,14);
            }
            if (originalName.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return originalName.replace(" ","  ");
            }
            if (originalName.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return originalName.replace("/","-").replace(" ","  ");
            }
            // Full-width colons are replaced with ASCII colons. The double space is already
            // present in this pattern.
            if (originalName.matches("\\d{4}-\\d{2}-\\d{2}  \\d{2}：\\d{2}：\\d{2}")) {
                return originalName.replace("：",":");
            }
            Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(lastModified);
            // Calendar.MONTH counts from zero, so 1 is added to get the calendar month.
            return String.format("%04d-%02d-%02d  %02d:%02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        } catch (Exception e) { Log.e("RecorderActivity","格式化文件名失败: "+e.getMessage()); return originalName; }
    }

    /** 去掉 .sbc/.wav/.mp3 后缀 */
    public static String stripAudioExtension(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "";
        if (trimmed.toLowerCase().endsWith(".sbc") || trimmed.toLowerCase().endsWith(".wav") || trimmed.toLowerCase().endsWith(".mp3")) {
            int dotIdx = trimmed.lastIndexOf('.');
            if (dotIdx > 0) {
                trimmed = trimmed.substring(0, dotIdx);
            }
        }
        return trimmed;
    }

    // ======================== 文件列表加载（连接后） ========================

    public final void loadFileList() {
        Log.d("RecorderActivity", "开始获取录音文件列表");
        listLoaded = true;
        isListVisible = true;
        fileListView.setAdapter(this.fileListAdapter);

        // 复用已存在的录音笔设备管理器，不重复创建
        RecorderDeviceManager recorderDeviceManager = App.getInstance().getRecorderDeviceManager();
        BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
        if (recorderDeviceManager == null || connectionManager == null || !connectionManager.isConnected()) {
            Log.d("RecorderActivity", "设备未连接，清空录音列表");
            this.listLoaded = false;
            onDeviceDisconnected();
            return;
        }
        Log.d("RecorderActivity", "录音笔设备管理器已获取");

        // 保存当前录音条目（如果正在录音）
        String currentRecordingEntry = null;
        // The recording and saving rows are kept only if they sit at index 0, and they are
        // captured before displayList is cleared.
        if (isRecording && !displayList.isEmpty() && displayList.get(0).contains("🔴 正在录音")) {
            currentRecordingEntry = displayList.get(0);
        }

        // 保存"保存中..."条目
        String savingEntry = null;
        if (!displayList.isEmpty() && displayList.get(0).contains("保存中...")) {
            savingEntry = displayList.get(0);
            Log.w("RecorderActivity", "保存'保存中...'条目: " + savingEntry);
        }

        // 清空列表
        displayList.clear();
        this.selectedFilePath = null;
        this.lastDisplayTime = 0L;

        // 如果有当前录音条目，先添加回去
        if (currentRecordingEntry != null) {
            displayList.add(currentRecordingEntry);
        }

        // 如果有"保存中..."条目，添加到最前面
        if (savingEntry != null) {
            // The saving row is inserted at index 0 after the recording row is added, so when both
            // exist the saving row ends up first.
            displayList.add(0, savingEntry);
            Log.d("RecorderActivity", "已恢复'保存中...'条目到第一行");
        }

        runOnUiThread(new RecorderScanTask(this, 1));

        ArrayList<String> initItems = new ArrayList<>();
        if (isRecording && !recordingFileName.isEmpty()) {
            initItems.add("🔴 正在录音          " + formatRecordingTime());
        }
        initItems.add("正在获取音频文件...");
        // A fresh list is assigned to the adapter. It shows an optional recording row with the
        // current elapsed time, then the loading message.
        this.fileListAdapter.items = new ArrayList<>();
        this.fileListAdapter.items.addAll(initItems);
        // Called right after the items are replaced, because updateDownloadProgress and
        // cancelDownload find rows through indexByName.
        this.fileListAdapter.rebuildNameIndex();
        this.fileListAdapter.notifyDataSetChanged();

        // The listener is installed before the delayed request is posted, so the device's replies
        // have a receiver.
        recorderDeviceManager.listener = deviceListener = new RecorderCallback(this, 3);
        callbackRegistered = true;
        Log.d("RecorderActivity", "回调已初始化");

        setStatus(0xFF4CAF50, "● 已连接");

        // 延迟 1.5s 后再向设备发送请求
        if (displayList.isEmpty()) {
            Log.d("RecorderActivity", "首次连接，延迟1.5s等待BLE就绪...");
            new Handler().postDelayed(new DeferredListRefresh(true, recorderDeviceManager, 3), 1500);
        } else {
            // 列表已有数据，只刷新文件列表
            Log.d("RecorderActivity", "列表已有数据，只请求文件列表（跳过电量/内存）");
            new Handler().postDelayed(new DeferredListRefresh(false, recorderDeviceManager, 3), 1500);
        }
    }

    // ======================== 名称解析 ========================

    /** 从展示字符串中提取括号前的名称部分 */
    public static String extractBaseName(String name) {
        if (name == null) return "";
        int parenIdx = name.indexOf("(");
        if (parenIdx > 0) {
            return name.substring(0, parenIdx).trim();
        }
        // 无括号直接返回
        return name.trim();
    }

    /** 从展示字符串中提取大小信息（括号内） */
    public static String extractSizeText(String name) {
        if (name == null) return "";
        int parenIdx = name.indexOf("(");
        int endIdx = name.indexOf(")");
        if (parenIdx >= 0 && endIdx > parenIdx) {
            return name.substring(parenIdx + 1, endIdx).trim();
        }
        return "";
    }

    /** 从展示字符串中得到原始名键 */
    public final String getOriginalName(String displayName) {
        // 先尝试提取时间戳
        String timestamp = extractTimestamp(displayName);
        if (timestamp != null && !timestamp.isEmpty()) return timestamp;
        String baseName = extractBaseName(displayName);
        if (baseName != null && !baseName.isEmpty()) {
            // 检查自定义名称映射
            for (Map.Entry<String, String> entry : customNames.entrySet()) {
                if (baseName.equals(entry.getValue())) return entry.getKey();
            }
        }
        return "";
    }

    /** 解析大小字符串为字节数，如 "1.2 KB" → 1228 */
    public static long parseSizeBytes(String sizeText) {
        try {
            if (sizeText.endsWith(" KB")) return (long)(Double.parseDouble(sizeText.replace(" KB","")) * 1024);
            if (sizeText.endsWith(" MB")) return (long)(Double.parseDouble(sizeText.replace(" MB","")) * 1024 * 1024);
            if (sizeText.endsWith(" B")) return Long.parseLong(sizeText.replace(" B",""));
        } catch (Exception e) { Log.e("RecorderActivity","解析文件大小失败: "+e.getMessage()); }
        return 0;
    }

    /** 从展示字符串中提取 14 位时间戳 */
    public static String extractTimestamp(String displayName) {
        try {
            // 提取时间部分（在括号前面）
            String timePart;
            if (displayName.contains("(")) {
                timePart = displayName.split("\\(")[0].trim();
            } else {
                timePart = displayName.trim();
            }

            Log.d("RecorderActivity", "提取的时间部分: " + timePart);

            // yyyy-MM-dd HH:mm:ss（可多个空格）
            if (timePart.matches("\\d{4}-\\d{2}-\\d{2} +\\d{2}:\\d{2}:\\d{2}")) {
                String timestamp = timePart.replace("-", "").replace(" ", "").replace(":", "");
                Log.d("RecorderActivity", "格式1转换后的时间戳: " + timestamp);
                return timestamp;
            }

            // yyyy/MM/dd HH:mm:ss
            if (timePart.matches("\\d{4}/\\d{2}/\\d{2} +\\d{2}:\\d{2}:\\d{2}")) {
                String timestamp = timePart.replace("/", "").replace(" ", "").replace(":", "");
                Log.d("RecorderActivity", "格式2转换后的时间戳: " + timestamp);
                return timestamp;
            }

            // 如果是原始时间戳（14位数字）
            if (timePart.matches("\\d{14}")) {
                Log.d("RecorderActivity", "格式3转换后的时间戳: " + timePart);
                return timePart;
            }

            // 尝试从字符串中提取数字
            String digitsOnly = timePart.replaceAll("\\D", "");
            if (digitsOnly.length() >= 14) {
                String timestamp = digitsOnly.substring(0, 14);
                Log.d("RecorderActivity", "格式4转换后的时间戳: " + timestamp);
                return timestamp;
            }

            Log.w("RecorderActivity", "无法识别的时间格式: " + timePart);
            return "";
        } catch (Exception e) {
            Log.e("RecorderActivity", "提取时间戳失败: " + e.getMessage());
            return "";
        }
    }

    // ======================== 构建分节列表 ========================

    /**
     * 将本地文件按日期分为今天/三天内/三天前三组并写入 adapterItems。
     */
    public final void buildFileSections() {
        ArrayList<String> todayList = new ArrayList<>();
        ArrayList<String> recentList = new ArrayList<>();
        ArrayList<String> olderList = new ArrayList<>();

        for (File f : rawFiles) {
            String item;
            try {
                String originalName = f.getName();
                if (originalName.contains(".")) originalName = originalName.substring(0, originalName.lastIndexOf('.'));
                String displayName = formatFileName(f.lastModified(), originalName);
                long size = f.length();
                // Sizes below 1024 bytes are shown as bytes, and sizes below 1 MiB as KB with one
                // decimal place. For example, 1536 bytes becomes "1.5 KB" and 3,145,728 bytes
                // becomes "3.0 MB".
                String sizeText = size < 1024 ? size + " B" : size < 1048576 ? String.format("%.1f KB", size / 1024.0) : String.format("%.1f MB", size / (1024.0 * 1024));
                item = displayName + " (" + sizeText + ")|||" + f.getAbsolutePath();
            } catch (Exception e) {
                Log.e("RecorderActivity", "格式化本地文件名失败: " + e.getMessage());
                // On a formatting error the bare file name becomes the row, and classifyByDate
                // then falls back to reading its digits.
                item = f.getName();
            }

            int category = classifyByDate(item);
            
            // classifyByDate only returns 0, 1 or 2, so every row lands in one of the three lists.
            switch (category) {
                case 0: // 今天
                    todayList.add(item);
                    break;
                case 1: // 三天内
                    recentList.add(item);
                    break;
                case 2: // 三天前
                    olderList.add(item);
                    break;
            }
        }

        Collections.sort(todayList, new RecorderSortComparator(this, 0));
        Collections.sort(recentList, new RecorderSortComparator(this, 1));
        Collections.sort(olderList, new RecorderSortComparator(this, 2));

        if (!todayList.isEmpty()) {
            adapterItems.add(new LabelHolder("今天"));
            adapterItems.addAll(todayList);
        }
        if (!recentList.isEmpty()) {
            adapterItems.add(new LabelHolder("三天内"));
            adapterItems.addAll(recentList);
        }
        if (!olderList.isEmpty()) {
            adapterItems.add(new LabelHolder("三天前"));
            adapterItems.addAll(olderList);
        }
    }

    // ======================== 状态更新 ========================

    /** 更新文件下载进度 */
    public final void updateDownloadProgress(int progress, String downloadingName, String speed) {
        if (downloadingName == null || downloadingName.isEmpty()) return;
        progress = Math.max(0, Math.min(100, progress));
        ItemStat state = downloadStates.get(downloadingName);
        if (state == null) { state = new ItemStat(); state.time = 0; downloadStates.put(downloadingName, state); }
        state.count = progress;
        // 下载中限频刷新：100ms 内不重复刷 UI
        long now = System.currentTimeMillis();
        if (state.time > 0 && now - state.time < 100 && progress < 100) return;
        state.time = now;
        // 通过 indexByName 定位并更新数据对象
        {
            // The index is checked against items.size() because the items may have been replaced
            // since the index was built.
            Integer idx = (Integer) fileListAdapter.indexByName.get(downloadingName);
            if (idx != null && idx < fileListAdapter.items.size()) {
                Object item = fileListAdapter.items.get(idx);
                if (item instanceof RecorderFileItem) {
                    RecorderFileItem rfi = (RecorderFileItem) item;
                    rfi.downloadProgress = progress;
                    rfi.downloadSpeed = speed;
                    rfi.viewState = RecorderFileItem.ItemViewState.DOWNLOADING;
                }
            }
        }

        // 局部刷新该条目
        {
            Integer rfaIdx = (Integer) fileListAdapter.indexByName.get(downloadingName);
            if (rfaIdx != null) fileListAdapter.notifyItemChanged(rfaIdx);
        }
    }

    /** 文件同步（下载/转换）进行中时拒绝操作的提示 */
    public final void showBusyHint(String action) {
        Toast.makeText(this, "正在同步文件，请稍后再" + action, Toast.LENGTH_SHORT).show();
    }

    /** 在主线程更新状态栏 */
    public final void setStatus(int color, String msg) {
        if (statusText == null) return;
        runOnUiThread(new DispatchTask(msg, color, 5, this));
    }

    /** 显示电量百分比，按电量高低着色 */
    public static void updateBatteryLevel(RecorderActivity recorderActivity, int level) {
        if (recorderActivity.progressLayout != null && recorderActivity.progressText != null) {
            int clamped = Math.max(0, Math.min(100, level));
            recorderActivity.progressText.setText(clamped + "%");
            if (clamped <= 20) {
                recorderActivity.progressText.setTextColor(0xFFF44336);
            } else if (clamped <= 50) {
                recorderActivity.progressText.setTextColor(0xFFFF9800);
            } else {
                recorderActivity.progressText.setTextColor(0xFF1A1A1A);
            }
            recorderActivity.progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 更新存储信息文本（全量累加） */
    public static void updateStorageInfo(RecorderActivity recorderActivity) {
        // 每次刷新前归零，防止重复累加
        long totalUsed = 0;
        for (String name : recorderActivity.displayList) {
            if (!name.contains("🔴") && !name.contains("保存中") && !name.equals("暂无录音文件"))
                totalUsed += parseSizeBytes(extractSizeText(name));
        }
        recorderActivity.usedMemory = totalUsed;

        long total = recorderActivity.totalMemory;
        if (total <= 0) {
            recorderActivity.setStatus(0xFF4CAF50, "● 已连接");
        } else {
            recorderActivity.setStatus(0xFF4CAF50, "● 已连接  |  总内存: " + formatSize(total) + "  |  已用: " + formatSize(recorderActivity.usedMemory));
        }
    }

    /**
     * Uses binary units and Locale.US, so the decimal separator is always a dot. For example, 1536
     * gives "1.5 KB", 1073741824 gives "1.0 GB", and 0 or a negative size gives "--".
     */
    public static String formatSize(long size) {
        if (size <= 0) return "--";
        if (size >= 1073741824) return String.format(Locale.US, "%.1f GB", size / 1073741824.0);
        if (size >= 1048576) return String.format(Locale.US, "%.1f MB", size / 1048576.0);
        if (size >= 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
        return size + " B";
    }

    // ======================== 设备回调 ========================

    /** 设备断开：若设备正在下载则通知其中止，否则复位本地下载状态 */
    public static void handleDeviceDisconnect(RecorderActivity recorderActivity) {
        RecorderDeviceManager manager = App.getInstance().getRecorderDeviceManager();
        if (manager != null && manager.downloading) {
            manager.onDownloadFailed("设备已断开");
        } else {
            String name = recorderActivity.downloadingName;
            if (name != null && !name.isEmpty()) {
                recorderActivity.cancelDownload();
            }
        }
    }

    public static void onDownloadFailed(RecorderActivity recorderActivity, String fileName, String reason) {
        Log.e("RecorderActivity", "文件下载失败: " + fileName + ", 原因: " + reason);
        // The failure reason is handed to RecorderTask with selector 4 on the UI thread, so this
        // may be called from a Bluetooth callback thread.
        recorderActivity.runOnUiThread(new RecorderTask(recorderActivity, reason, 4));
    }

    /**
     * 处理设备错误：写请求类错误先计为 GATT 忙，连续达到上限才判定设备不可用；
     * 连接类错误安排延迟检查。
     */
    public static void onDeviceError(RecorderActivity recorderActivity, String error) {
        if (error != null) {
            if (error.contains("写入请求发送失败")
                    || error.contains("另一个操作正在进行")
                    || error.contains("GATT操作超时") || error.contains("写入请求超时")) {
                recorderActivity.gattBusyCount++;
                Log.w("RecorderActivity", "写请求失败(" + recorderActivity.gattBusyCount + "/3)，暂判定为 GATT 忙: " + error);
                if (recorderActivity.gattBusyCount < GATT_BUSY_THRESHOLD) {
                    return;
                }
                Log.e("RecorderActivity", "连续写失败达到上限，判定设备不可用");
            } else {
                recorderActivity.gattBusyCount = 0;
            }
        } else {
            recorderActivity.gattBusyCount = 0;
        }
        recorderActivity.cancelDownload();
        // The raw error text is shown only when it matches none of the connection-type phrases; a
        // null error or a connection-type error shows the generic disconnected text.
        recorderActivity.setStatus(0xFFF44336,
                error != null && !error.contains("GATT连接为空")
                && !error.contains("写入请求发送失败")
                && !error.contains("GATT操作超时") && !error.contains("连接超时")
                && !error.contains("写入请求超时") && !error.contains("服务发现")
                && !error.contains("连接失败") && !error.contains("连接错误")
                && !error.contains("重连") ? error : "设备未连接");
        if (error != null && (error.contains("GATT连接为空")
                || error.contains("写入请求发送失败")
                || error.contains("GATT操作超时") || error.contains("连接失败")
                || error.contains("连接错误") || error.contains("连接超时")
                || error.contains("写入请求超时") || error.contains("服务发现")
                || error.contains("重连") || error.contains("未连接"))) {
            recorderActivity.scheduleReconnectCheck();
        }
    }

    /** 3 秒后执行一次断连检查（未执行前不重复安排） */
    public final void scheduleReconnectCheck() {
        if (reconnectScheduled) return;
        reconnectScheduled = true;
        new Handler(Looper.getMainLooper()).postDelayed(new RecorderScanTask(this, 8), 3000L);
    }

    // ======================== 录音时间更新 ========================

    /** 计算当前录音时长，格式 HH:mm:ss */
    public final String formatRecordingTime() {
        if (recordingStartTime == 0) {
            Log.d("RecorderActivity", "formatRecordingTime: recordingStartTime=0, 返回00:00:00");
            return "00:00:00";
        }
        long elapsedTime = System.currentTimeMillis() - recordingStartTime;
        long totalSeconds = elapsedTime / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        Log.d("RecorderActivity", "formatRecordingTime: elapsedTime=" + elapsedTime +
				"ms, totalSeconds=" + totalSeconds + ", result=" + formattedTime);
        return formattedTime;
    }

    /**
     * Does nothing unless a recording with a known start time is active. The text is computed here
     * and applied by RecorderTask with selector 0 on the UI thread.
     */
    public final void refreshRecordingTime() {
        if (!isRecording || recordingStartTime == 0) {
            Log.d("RecorderActivity", "不更新录音时间: isRecording=" + isRecording + ", recordingStartTime=" + recordingStartTime);
            return;
        }
        final String timeText = formatRecordingTime();
        Log.d("RecorderActivity", "准备更新录音时长: " + timeText + ", recorderFileList.size=" + displayList.size());

        // 切回主线程更新录音条目
        runOnUiThread(new RecorderTask(this, timeText, 0));
    }

    // ======================== 生命周期 ========================

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存录音状态
        outState.putBoolean("isRecording", isRecording);
        outState.putLong("recordingStartTime", recordingStartTime);
        outState.putString("recordingFileName", recordingFileName);
        outState.putBoolean("lastRecordingState", lastRecordingState);
        Log.d("RecorderActivity", "保存录音状态: isRecording=" + isRecording + ", recordingStartTime=" + recordingStartTime);
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // 每次回到前台都触发时间同步
        RecorderDeviceManager manager = App.getInstance().getRecorderDeviceManager();
        if (manager != null) {
            Log.d("RecorderActivity", ">>> onResume: 触发时间同步 <<<");
            String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            byte[] payload = now.getBytes();
            Log.d("RecorderDeviceManager", ">>> 发送时间同步指令 (0x02): " + now + " <<<");
            manager.sendCommand((byte) 2, payload);
        } else {
            Log.d("RecorderActivity", ">>> onResume: 设备未连接，跳过时间同步 <<<");
        }
        
        if (isListVisible && !isRecording && !listLoaded) {
            loadFileList();
        } else if (isRecording) {
            if (manager != null && !callbackRegistered) {
                manager.listener = deviceListener = new RecorderCallback(this, 0);
                callbackRegistered = true;
                setStatus(0xFF4CAF50, "● 已连接");
                Log.d("RecorderActivity", "onResume中重新注册回调（录音中）");
            }
            // 重新启动录音时间更新定时器
            if (timerHandler != null && timerTask != null) {
                // Earlier posts are removed before the new post, so only one one-second timer
                // chain stays queued after repeated resumes.
                timerHandler.removeCallbacks(timerTask);
                boolean hasRecordingEntry = false;
                for (String item : displayList) {
                    if (item.contains("🔴 正在录音")) {
                        hasRecordingEntry = true;
                        break;
                    }
                }
                // 缺少正在录音条目时补上
                if (!hasRecordingEntry) {
                    runOnUiThread(new RecorderScanTask(this, 9));
                }
                refreshRecordingTime();
                timerHandler.postDelayed(timerTask, 1000);
                Log.d("RecorderActivity", "录音时长定时器已恢复，开始时间: " + recordingStartTime);
            }
        } else if(isListVisible&& listLoaded && !isRecording && fileListAdapter!=null&&displayList!=null&&!displayList.isEmpty()) {
            // 还原完整文件列表
            ArrayList<Object> items = buildDisplayItems(displayList);
            fileListAdapter.replaceItems(items);
        }
        // Polling starts on every resume and stops in onPause, so it runs only while the screen is
        // in the foreground.
        if (statusHandler != null && statusPollTask != null) {
            statusHandler.post(statusPollTask);
            Log.d("RecorderActivity", "状态查询定时器已启动");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1002 is checked, and a denial is logged with no further action.
        if (requestCode == 1002) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w("RecorderActivity", "录音权限被拒绝");
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        RecorderDeviceManager deviceManager = App.getInstance().getRecorderDeviceManager();
        if (deviceManager != null && deviceListener != null && deviceManager.listener == deviceListener) {
            deviceManager.listener = null;
        }

        // 清理所有 Handler 定时器
        if (timerHandler != null && timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
        }
        if (statusHandler != null && statusPollTask != null) {
            statusHandler.removeCallbacks(statusPollTask);
            Log.d("RecorderActivity", "状态查询定时器已停止");
        }

        // 释放录音资源
        RecorderHolder recorder = audioRecorder;
        if (recorder != null) {
            if (recorder.mediaRecorder != null) {
                Log.i("AudioRecorder", "释放录音资源");
                try {
                    if (recorder.recording) {
                        Log.i("AudioRecorder", "录音仍在进行中，强制停止");
                        ((MediaRecorder) recorder.mediaRecorder).stop();
                    }
                    ((MediaRecorder) recorder.mediaRecorder).release();
                    Log.i("AudioRecorder", "录音资源已释放");
                } catch (Exception e) {
                    Log.e("AudioRecorder", "释放录音资源时发生错误: " + e.getMessage(), e);
                    e.printStackTrace();
                }
                recorder.mediaRecorder = null;
            }
            recorder.recording = false;
        }

        // 关闭文件上传器
        if (fileUploader != null) {
            Log.i("FileUploader", "关闭文件上传器");
            OkHttpClient httpClient = fileUploader.httpClient;
            if (httpClient != null) {
                httpClient.dispatcher().executorService().shutdown();
                fileUploader.httpClient.connectionPool().evictAll();
                Log.i("FileUploader", "文件上传器已关闭");
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // 暂停状态查询定时器
        if (statusHandler != null && statusPollTask != null) {
            statusHandler.removeCallbacks(statusPollTask);
            Log.d("RecorderActivity", "状态查询定时器已暂停");
        }
    }

    /**
     * Handles recording state reported by status polls. Calls from other threads are re-dispatched
     * through ThreadedTask. A repeated true is ignored. A repeated false continues only to remove
     * a leftover recording row. A false that arrives while recording is ignored, so a real stop
     * happens through the device's 0x04 reply in onRecordingStopped. In practice the stop branch
     * below runs only when isRecording is already false and a stale recording row exists.
     */
    public final void onRecordingStateChanged(String fileName, boolean recording) {
        // 确保在主线程中处理
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new ThreadedTask(this, recording, fileName, 2));
            return;
        }

        // 如果状态没有变化，不更新UI
        if (isRecording == recording) {
            // 状态没变化，但需要处理录音状态为"正在录音"的条目
            if (!recording) {
                boolean hasRecordingItem = false;
                for (String item : this.displayList) {
                    if (item.contains("🔴 正在录音")) {
                        hasRecordingItem = true;
                        break;
                    }
                }
                if (!hasRecordingItem) {
                    Log.d("RecorderActivity", "录音状态未改变，忽略: " + recording);
                    return;
                }
                // 存在录音条目但状态未变化，需要处理
                Log.d("RecorderActivity", "状态未变但存在录音状态条目，继续处理录音停止");
            } else {
                Log.d("RecorderActivity", "录音状态未改变，忽略: " + recording);
                return;
            }
        }

        // 当前录音中时忽略状态查询的未录音结果，等待设备 0x04 确认
        if (!recording && isRecording) {
            Log.d("RecorderActivity", "忽略来自状态查询的false响应，当前录音状态为true（等待设备0x04确认）");
            return;
        }

        // 开始录音时退出管理态
        if (recording && manageMode) {
            exitManageMode();
        }

        // 更新全局录音状态
        this.isRecording = recording;
        this.lastRecordingState = recording;

        if (recording) {
            HexUtil.reportEvent(App.getInstance().getItsid(),"AI录音机","开始录音");
            
            // A start time of 0 marks a fresh recording. A non-zero start time came from a
            // restore, and it is kept so the elapsed time continues.
            if (recordingStartTime == 0) {
                // 使用手机当前时间作为录音文件名占位符
                Calendar cal = Calendar.getInstance();
                // The placeholder name uses a single space between date and time.
                // onRecordingStopped replaces it when the device supplies its own name.
                this.recordingFileName = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
                Log.d("RecorderActivity", "录音开始，使用手机时间作为临时文件名: " + recordingFileName);

                // 初始化录音开始时间
                this.recordingStartTime = System.currentTimeMillis();
                Log.d("RecorderActivity", "录音开始时间: " + recordingStartTime);
                
                // 保存录音状态到SharedPreferences
                SharedPreferences prefs = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE);
                // Written right away so that onCreate can restore the recording from preferences
                // if the process is killed.
                prefs.edit()
                    .putLong("recordingStartTime", recordingStartTime)
                    .putString("recordingFileName", recordingFileName)
                    .putBoolean("isRecording", true)
                    .apply();
            } else {
                Log.d("RecorderActivity", "恢复录音状态，保留原始开始时间: " + recordingStartTime +
					"，已录音时长: " + (System.currentTimeMillis() - recordingStartTime) / 1000 + "秒");
            }
            // 启动定时器更新录音时间
            if (timerHandler != null && timerTask != null) {
                // Posted with no delay, unlike the one-second delay used on restore, so the time
                // appears at once.
                timerHandler.post(timerTask);
                Log.d("RecorderActivity", "录音定时器已启动");
            } else {
                Log.e("RecorderActivity", "录音定时器未初始化");
            }

            runOnUiThread(new RecorderScanTask(this, 9));
        } else {
            Log.d("RecorderActivity", "状态查询返回未录音，仅更新UI: " + fileName);
            HexUtil.reportEvent(App.getInstance().getItsid(),"AI录音机","停止录音");
            
            // 清除录音状态
            SharedPreferences prefs = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE);
            prefs.edit()
                .remove("recordingStartTime")
                .remove("recordingFileName")
                .putBoolean("isRecording", false)
                .apply();
            
            // Resetting the start time makes the next true report treat the recording as fresh.
            this.recordingStartTime = 0;
            // 仅当有文件名时才更新
            if (!fileName.isEmpty()) {
                this.recordingFileName = fileName;
                Log.d("RecorderActivity", "更新录音文件名: " + recordingFileName);
            }
            
            Handler tHandler = timerHandler;
            if (tHandler != null) {
                PeriodicTaskRunnable ttk = timerTask;
                if (ttk != null) {
                    tHandler.removeCallbacks(ttk);
                }
            }

            // 从displayList中移除录音条目
            for (int i = 0; i < this.displayList.size(); i++) {
                if (this.displayList.get(i).contains("🔴 正在录音")) {
                    this.displayList.remove(i);
                    break;
                }
            }

            Log.d("RecorderActivity", "UI状态已更新为未录音，等待设备0x04确认后再刷新文件列表");
        }
    }

    /**
     * Handles the device's confirmation that recording ended. Calls from other threads are
     * re-dispatched through RecorderTask with selector 3. It clears all recording state and
     * preferences, stops the timer, and removes the recording row. After 10 s a ChatMessageAppend
     * task runs, keyed by the recording's 14-digit timestamp.
     */
    public final void onRecordingStopped(String fileName) {
        // 切回主线程处理
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new RecorderTask(this, fileName, 3));
            return;
        }

        // 设备回复了 0x04，说明录音已真正停止
        Log.d("RecorderActivity", "收到设备录音结束确认(0x04)，文件: " + fileName);

        HexUtil.reportEvent(App.getInstance().getItsid(),"AI录音机","停止录音");
        this.isRecording = false;
        this.lastRecordingState = false;
        
        // 清除录音状态
        SharedPreferences prefs = getSharedPreferences("recorder_state_prefs", MODE_PRIVATE);
        prefs.edit()
            .remove("recordingStartTime")
            .remove("recordingFileName")
            .putBoolean("isRecording", false)
            .apply();
        
        this.recordingStartTime = 0;

        // 使用设备返回的文件名
        if (fileName != null && !fileName.isEmpty()) {
            // A name of 14 or more characters is reshaped from its first 14 characters. For
            // example, "12345678901234" becomes "1234-56-78 90:12:34", and any characters after
            // the 14th are dropped. A shorter name is used unchanged.
            if (fileName.length() >= 14) {
                try {
                    // 格式化为 "yyyy-MM-dd HH:mm:ss"
                    fileName = fileName.substring(0, 4) + "-" +
                            fileName.substring(4, 6) + "-" +
                            fileName.substring(6, 8) + " " +
                            fileName.substring(8, 10) + ":" +
                            fileName.substring(10, 12) + ":" +
                            fileName.substring(12, 14);
                } catch (Exception e) {
                    Log.e("RecorderActivity", "格式化设备文件名失败: " + e.getMessage());
                }
            }
            this.recordingFileName = fileName;
            Log.d("RecorderActivity", "录音停止，使用设备返回的文件名: " + recordingFileName);
        } else {
            Log.w("RecorderActivity", "设备未返回文件名，使用手机时间: " + recordingFileName);
        }

        Handler tHandler = timerHandler;
        if (tHandler != null) {
            PeriodicTaskRunnable ttk = timerTask;
            if (ttk != null) {
                tHandler.removeCallbacks(ttk);
            }
        }

        // 从UI列表中移除录音条目
        for (int i = 0; i < this.displayList.size(); i++) {
            if (this.displayList.get(i).contains("🔴 正在录音")) {
                this.displayList.remove(i);
                break;
            }
        }

        runOnUiThread(new RecorderScanTask(this, 5));
        // 延迟刷新文件列表（仅在设备已连接时）
        if (App.getInstance().getRecorderDeviceManager() != null) {
            if (App.getInstance().getRecorderDeviceManager() == null) {
                Log.d("RecorderActivity", "设备未连接，跳过文件列表刷新");
            } else {
                final String timestamp = recordingFileName;
                Log.d("RecorderActivity", "准备刷新文件列表，录音文件: " + timestamp);

                // extractTimestamp turns the formatted name back into its 14-digit key. A short
                // device name without 14 digits yields "".
                final String originalName = extractTimestamp(timestamp);
                Log.w("RecorderActivity", "录音时间戳: " + originalName);

                // A one-element array serves as a mutable retry counter that the posted task can
                // change across its runs.
                final int[] retryCount = new int[]{0};

                ChatMessageAppend refreshTask = new ChatMessageAppend(this, retryCount, originalName);

                new Handler(Looper.getMainLooper()).postDelayed(refreshTask, 10000);
            }
        } else {
            Log.d("RecorderActivity", "设备未连接，跳过文件列表刷新");
        }
    }

    // ======================== 管理态（多选删除） ========================

    /** 收集当前列表中所有可删除项的原始名 */
    public final LinkedHashSet<String> collectSelectedNames() {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (String rawName : displayList) {
            if (rawName == null || rawName.contains("🔴 正在录音") || rawName.contains("保存中...")) continue;
            String orig = getOriginalName(rawName);
            if (orig == null || orig.isEmpty()) continue;
            if (isDeletable(orig)) all.add(orig);
        }
        return all;
    }

    /**
     * 列表变动后剔除已不可删除的勾选项；若已无可删除项则退出管理态。
     */
    public final void pruneSelection() {
        if (!manageMode) return;

        LinkedHashSet<String> legalSet = collectSelectedNames();
        selectedItems.retainAll(legalSet);   // 只保留仍合法的勾选项

        if (legalSet.isEmpty()) {
            // 剩余可删为 0 → 退出管理态
            exitManageMode();
        }
    }

    /** 退出管理态，恢复普通列表 */
    public final void exitManageMode() {
        if (!manageMode) return;
        manageMode = false;
        selectedItems.clear();
        if (fileListAdapter != null) {
            fileListAdapter.notifyDataSetChanged();  // 刷新选中高亮
        }
        Log.d("RecorderActivity", "退出管理态");
    }

    /** 根据原始文件名，在列表中找到对应的展示行索引（未找到返回 -1） */
    public final int indexOfName(String originalName) {
        for (int i = 0; i < displayList.size(); i++) {
            if (originalName.equals(getOriginalName(displayList.get(i)))) return i;
        }
        return -1;
    }

    /** 从 UI 列表中找对应行并移除（删除成功后调用） */
    public static void removeFromList(RecorderActivity recorderActivity, String timestamp) {
        if (timestamp.isEmpty()) return;

        ArrayList<String> displayList = recorderActivity.displayList;
        for (int i = displayList.size() - 1; i >= 0; i--) {
            String item = displayList.get(i);
            if (timestamp.equals(recorderActivity.getOriginalName(item))) {
                displayList.remove(i);
                Log.d("RecorderActivity", "已从列表中移除文件: " + item + ", 匹配时间戳: " + timestamp);
                break;
            }
        }

        // 列表变化后重建展示数据并覆盖 Adapter
        recorderActivity.pruneSelection();
        ArrayList<Object> displayData = recorderActivity.buildDisplayItems(displayList);
        if (displayData.isEmpty() && displayList.isEmpty()) {
            displayData.add("暂无录音文件");
        }
        recorderActivity.fileListAdapter.replaceItems(displayData);
    }

    /** 获取文件项对应的时间戳（用于比较） */
    public final String getTimestampForName(String displayName) {
        try {
            // 对于正在录音/保存中的项，返回最大的时间戳
            if (displayName.contains("保存中...") || displayName.contains("🔴 正在录音")) {
                return "99999999999999";
            }

            // 获取基础名称（用于映射查找）
            String baseName = extractBaseName(displayName);

            // 查找自定义名称对应的原始时间戳
            for (Map.Entry<String, String> entry : customNames.entrySet()) {
                if (entry.getValue().equals(baseName)) {
                    return entry.getKey(); // 返回原始时间戳
                }
            }

            // 没有自定义名称时从显示名称中提取时间戳
            return extractTimestamp(displayName);
        } catch (Exception e) {
            return "00000000000000"; // 默认最小的时间戳
        }
    }

    // ======================== 对话框 ========================

    /** 通用提示对话框；cancelText 为空时不显示取消按钮 */
    public final void showDialog(String title, String message, String confirmText, Runnable onConfirm, String cancelText) {
        View view = getLayoutInflater().inflate(R.layout.dialog_recorder_tip, null);
        TextView titleView = (TextView) view.findViewById(R.id.tv_recorder_dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.tv_recorder_dialog_message);
        TextView confirmView = (TextView) view.findViewById(R.id.btn_recorder_dialog_confirm);
        TextView cancelView = (TextView) view.findViewById(R.id.btn_recorder_dialog_cancel);
        titleView.setText(title);
        messageView.setText(message);
        confirmView.setText(confirmText);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        confirmView.setOnClickListener(new ImageClickListener(dialog, 11, onConfirm));
        if (cancelText != null && !cancelText.isEmpty()) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            cancelView.setOnClickListener(new DialogDismissClickListener(dialog, 7));
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.85), -2);
        }
    }

    /** 录音中不能操作的警告弹框 */
    public final void showRecordingWarning(String fileName) {
        // The argument is spliced between "录音中不能" and "文件" in the message, and the dialog has only
        // a confirm button.
        showDialog("提示", "录音中不能" + fileName + "文件，请先停止录音", "知道了", null, null);
    }

    // ======================== 文件操作 ========================

    /**
     * 检查文件是否可删除
     * @param originalName 原始文件名（数据交互用）
     */
    public final boolean isDeletable(String originalName) {
        if (originalName == null || originalName.isEmpty()) return false;
        // 录音进行中，一律不可删除
        if (isRecording) return false;
        // 正在下载中的文件不可删除
        if (!originalName.isEmpty() && !downloadingName.isEmpty() && downloadingName.equals(originalName)) return false;
        return true;
    }

    /** 检查是否有可下载的文件（NORMAL 且原始名不为空 且非正在下载） */
    public final boolean hasDownloadable(ArrayList<RecorderFileItem> items) {
        for (RecorderFileItem item : items) {
            if (item.viewState == RecorderFileItem.ItemViewState.NORMAL &&
                    item.originalFileName != null && !item.originalFileName.isEmpty() &&
                    !(item.originalFileName != null && !item.originalFileName.isEmpty() && !downloadingName.isEmpty()
                            && downloadingName.equals(item.originalFileName))) {
                return true;
            }
        }
        return false;
    }

    /** 打开结果页面 */
    public final void openResult() {
        String path = selectedFilePath;
        if (path == null) return;
        File mp3File = findLocalFile(path);
        if (mp3File != null && mp3File.exists() && mp3File.length() > 0) {
            Pattern pattern = CombinedResultActivity.speakerTagPattern;
            Intent intent = new Intent(this, CombinedResultActivity.class);
            intent.putExtra("extra_mp3_file_path", mp3File.getAbsolutePath());
            intent.putExtra("extra_task_id", "");
            startActivity(intent);
        }
    }

    /** 切换到 MP3 合成记录列表 */
    public final void showMp3Records() {
        exitManageMode();
        isListVisible = false;
        if (mediaInfoReader != null && mp3Adapter != null) {
            if (!rawFiles.isEmpty()) {
                ArrayList<String> paths = new ArrayList<>();
                for (File file : rawFiles) {
                    if (file != null && file.exists()) {
                        paths.add(file.getAbsolutePath());
                    }
                }
                HashMap<String, String> titles = mediaInfoReader.getTitles(paths);
                mp3Adapter.nameMap = titles;
                mp3Adapter.notifyDataSetChanged();
            }
        }
        fileListView.setAdapter(mp3Adapter);
    }

    /** 后台加载时长（已缓存则跳过） */
    public final void loadDurationAsync(String originalName) {
        if (originalName != null && !originalName.isEmpty()) {
            if (durationCache.containsKey(originalName)) return;
            ioExecutor.submit(new RecorderTask(this, originalName, 1));
        }
    }

    // ======================== 下载状态 ========================

    /** 清除当前下载记录，并让 Adapter 复位该条目的下载状态 */
    public final void clearDownloadState() {
        String name = downloadingName;
        downloadingName = "";
        downloadStartOffset = 0L;
        downloadTotal = 0L;
        if (name != null && !name.isEmpty() && downloadStates.remove(name) != null) {
            fileListAdapter.resetDownloadState(name);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /** 取消当前下载，条目恢复为未下载的普通状态 */
    public final void cancelDownload() {
        String name = downloadingName;
        downloadingName = "";
        downloadStartOffset = 0L;
        downloadTotal = 0L;
        if (name != null && !name.isEmpty()) {
            downloadStates.remove(name);
            Integer idx = (Integer) fileListAdapter.indexByName.get(name);
            if (idx != null && idx < fileListAdapter.items.size()) {
                Object item = fileListAdapter.items.get(idx);
                if (item instanceof RecorderFileItem) {
                    RecorderFileItem rfi = (RecorderFileItem) item;
                    rfi.downloadProgress = -1;
                    rfi.downloadSpeed = "";
                    rfi.viewState = RecorderFileItem.ItemViewState.NORMAL;
                    rfi.isDownloaded = false;
                }
            }
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /** 设备断开：清空队列、列表与下载状态 */
    public final void onDeviceDisconnected() {
        deviceDisconnected = true;
        deleteQueue.clear();
        currentDeletingName = "";
        deleteInProgress = false;
        exitManageMode();
        displayList.clear();
        downloadStates.clear();
        downloadingName = "";
        downloadStartOffset = 0L;
        downloadTotal = 0L;
        RecorderFileAdapter adapter = fileListAdapter;
        if (adapter != null) {
            ArrayList<Object> emptyItems = new ArrayList<>();
            adapter.items = new ArrayList<>();
            adapter.items.addAll(emptyItems);
            adapter.rebuildNameIndex();
            adapter.notifyDataSetChanged();
        }
        setStatus(0xFFF44336, "设备未连接");
    }

    // ======================== 串行批量删除 ========================

    /** 将已删除的文件时间戳保存到 SharedPreferences */
    public final void persistDeletedNames() {
        HashSet<String> set = new HashSet<>(deletedNames);
        getSharedPreferences("recorder_state_prefs", MODE_PRIVATE)
                .edit().putStringSet("deletedFileTimestamps", set).apply();
        Log.d("RecorderActivity", "已持久化删除黑名单，共 " + set.size() + " 条");
    }

    /** 下发队列中的下一条删除指令；设备不可用时清空队列 */
    public final void processDeleteQueue() {
        if (deleteInProgress || deleteQueue.isEmpty()) return;

        RecorderDeviceManager mgr = App.getInstance().getRecorderDeviceManager();
        BleConnectionManager connMgr = App.getInstance().getBleConnectionManager();
        if (mgr == null || connMgr == null || !connMgr.isReady()) {
            // 设备已断开 → 清空队列，切回主线程刷新 UI
            deleteQueue.clear();
            currentDeletingName = "";
            deleteInProgress = false;
            runOnUiThread(new RecorderScanTask(this, 6));
            return;
        }
        currentDeletingName = deleteQueue.pollFirst();
        deleteInProgress = true;
        Log.d("RecorderActivity", "批量删除：下发 " + currentDeletingName + "，剩余 " + deleteQueue.size() + " 条");
        mgr.deleteFile(currentDeletingName);
    }

    /**
     * A blank name in the reply falls back to currentDeletingName. On success the key is added to
     * the blacklist and persisted, and matching local files are deleted. The in-progress flag is
     * cleared before the next key is sent. Even a success with no usable key moves the queue on.
     * On failure, the queue is dropped and RecorderScanTask with selector 4 runs on the UI thread.
     */
    public static void onBatchDeleteResult(RecorderActivity recorderActivity, String fileName, boolean success) {
        // 如果 fileName 为空，使用 currentDeletingName 作为备用
        String effectiveKey = fileName;
        if (effectiveKey == null || effectiveKey.trim().isEmpty()) {
            effectiveKey = recorderActivity.currentDeletingName;
        } else {
            effectiveKey = effectiveKey.trim();
        }

        Log.d("RecorderActivity", "批量删除回包: fileName=" + fileName + ", success=" + success + ", key=" + effectiveKey);
        if (success) {
            if (effectiveKey != null && !effectiveKey.isEmpty()) {
                recorderActivity.deletedNames.add(effectiveKey);
                recorderActivity.persistDeletedNames();
                // 本地文件缓存同步删除
                recorderActivity.deleteLocalFiles(effectiveKey);
            }
            recorderActivity.currentDeletingName = "";
            recorderActivity.deleteInProgress = false;
            if (!recorderActivity.deleteQueue.isEmpty()) {
                recorderActivity.processDeleteQueue();
            }
        } else {
            // 中止：清空本地未处理队列，切回主线程刷新 UI
            recorderActivity.deleteQueue.clear();
            recorderActivity.currentDeletingName = "";
            recorderActivity.deleteInProgress = false;
            recorderActivity.runOnUiThread(new RecorderScanTask(recorderActivity, 4));
        }
    }

    /** 按时间戳过滤掉黑名单中已删除的文件 */
    public static List<String> filterDeleted(RecorderActivity recorderActivity, ArrayList<String> rawList) {
        if (recorderActivity.deletedNames.isEmpty()) return rawList;
        ArrayList<String> filtered = new ArrayList<>();
        for (String item : rawList) {
            String ts = extractTimestamp(item);
            if (!ts.isEmpty() && recorderActivity.deletedNames.contains(ts)) {
                Log.d("RecorderActivity", "过滤已删除文件: " + item + ", 时间戳: " + ts);
                continue;  // 黑名单命中，不显示
            }
            filtered.add(item);
        }
        Log.d("RecorderActivity", "过滤前文件数: " + rawList.size() + ", 过滤后: " + filtered.size());
        return filtered;
    }

    // ======================== 删除 ========================

    /**
     * 删除录音目录中与原始名匹配的本地文件
     */
    public final void deleteLocalFiles(String originalName) {
        if (originalName.isEmpty()) return;
        File recordDir = getRecordDir();
        if (!recordDir.exists() || !recordDir.isDirectory()) return;
        File[] candidates = recordDir.listFiles(new RecorderFileFilter(originalName, 2));
        if (candidates == null || candidates.length == 0) {
            return;
        }
        for (File f : candidates) {
            boolean deleted = f.delete();
            if (deleted) {
                Log.d("RecorderActivity", "本地文件删除成功: " + f.getName());
            } else {
                Log.e("RecorderActivity", "本地文件删除失败: " + f.getName());
            }
        }
    }

    /** 按日期分类：0 今天，1 三天内，2 三天前 */
    public static int classifyByDate(String displayName) {
        try {
            // 从显示名称中提取时间部分
            String timePart;
            if (displayName.contains("(")) {
                timePart = displayName.split("\\(")[0].trim();
            } else {
                timePart = displayName.trim();
            }

            Log.d("RecorderActivity", "日期分类 - 原始文件信息: " + displayName);
            Log.d("RecorderActivity", "日期分类 - 提取的时间部分: " + timePart);

            // 解析时间格式
            Date fileDate = null;
            if (timePart.matches("\\d{4}-\\d{2}-\\d{2}  \\d{2}:\\d{2}:\\d{2}")) {
                // 格式：yyyy-MM-dd  HH:mm:ss（新格式）
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                fileDate = sdf.parse(timePart);
                Log.d("RecorderActivity", "日期分类 - 新格式解析成功");
            } else if (timePart.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                // 格式：yyyy-MM-dd HH:mm:ss
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                fileDate = sdf.parse(timePart);
                Log.d("RecorderActivity", "日期分类 - 格式1解析成功");
            } else if (timePart.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                // 格式：yyyy/MM/dd HH:mm:ss
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                fileDate = sdf.parse(timePart);
                Log.d("RecorderActivity", "日期分类 - 格式2解析成功");
            } else if (timePart.matches("\\d{14}")) {
                // 格式：yyyyMMddHHmmss（原始时间戳）
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                fileDate = sdf.parse(timePart);
                Log.d("RecorderActivity", "日期分类 - 格式3解析成功");
            } else {
                // 尝试从字符串中提取数字
                String digitsOnly = timePart.replaceAll("\\D", "");
                if (digitsOnly.length() >= 14) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    fileDate = sdf.parse(digitsOnly.substring(0, 14));
                    Log.d("RecorderActivity", "日期分类 - 数字提取解析成功");
                } else {
                    Log.w("RecorderActivity", "日期分类 - 无法识别的时间格式");
                    return 2; // 无法识别的格式属于三天前
                }
            }

            if (fileDate == null) {
                Log.w("RecorderActivity", "日期分类 - 文件日期解析失败，默认归类为三天前");
                return 2;
            }

            // 今天零点
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long todayStart = today.getTimeInMillis();
            
            // 获取明天的开始时间
            Calendar tomorrow = (Calendar) today.clone();
            // Clones of today's midnight are used, so moving the clones does not change the
            // todayStart value already read.
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            long tomorrowStart = tomorrow.getTimeInMillis();

            Calendar threeDaysAgo = (Calendar) today.clone();
            threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
            long threeDaysAgoStart = threeDaysAgo.getTimeInMillis();

            // 获取文件日期（毫秒）
            long fileTime = fileDate.getTime();
            long currentTime = System.currentTimeMillis();
            Log.d("RecorderActivity", "日期分类 - 文件时间: " + fileTime);
            Log.d("RecorderActivity", "日期分类 - 今天开始时间: " + todayStart);
            Log.d("RecorderActivity", "日期分类 - 明天开始时间: " + tomorrowStart);
            Log.d("RecorderActivity", "日期分类 - 三天前开始时间: " + threeDaysAgoStart);

            if (fileTime >= todayStart && fileTime < tomorrowStart) { // 今天
                Log.d("RecorderActivity", "日期分类 - 归类为: 今天");
                return 0;
            } else if (fileTime >= threeDaysAgoStart && fileTime < todayStart) { // 三天内
                Log.d("RecorderActivity", "日期分类 - 归类为: 三天内");
                return 1;
            } else { // 三天前
                Log.d("RecorderActivity", "日期分类 - 归类为: 三天前");
                return 2;
            }
        } catch (Exception e) {
            Log.e("RecorderActivity", "日期分类失败: " + e.getMessage(), e);
            return 2; // 异常情况下归类为三天前
        }
    }

    /**
     * 获取录音文件存储目录。
     * Android 10+ 使用应用专属外部目录，以下使用公共 Download 目录。
     */
    public final File getRecordDir() {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RecorderFiles");
        } else {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RecorderFiles");
        }
        return dir;
    }

    /**
     * 根据原始文件名在本地录音目录查找文件；
     * 排序后优先返回大于 1KB 的文件，否则返回第一个。
     */
    public final File findLocalFile(String originalName) {
        if (originalName == null || originalName.isEmpty()) return null;

        File dir = getRecordDir();
        if (!dir.exists() || !dir.isDirectory()) return null;

        File[] candidates = dir.listFiles(new RecorderFileFilter(originalName, 1));
        if (candidates != null && candidates.length > 0) {
            Arrays.sort(candidates, new FileModifiedComparator(18));
            for(File f: candidates){
                if(f.isFile()&& f.length()>1024){
                    return f;
                }
            }
            return candidates[0];
        }
        return null;
    }

    /**
     * 构建展示列表，分组顺序：
     *   ① 今天（录音中、保存中置于组首）
     *   ② 三天内
     *   ③ 三天前
     * 每组标题只在第一个含可下载项的组上标记可操作（录音中不标记）。
     */
    public final ArrayList<Object> buildDisplayItems(List<String> rawItems) {
        ArrayList<Object> result = new ArrayList<>();
        ArrayList<RecorderFileItem> recordingItems = new ArrayList<>();
        ArrayList<RecorderFileItem> savingItems = new ArrayList<>();
        ArrayList<RecorderFileItem> todayItems = new ArrayList<>();
        ArrayList<RecorderFileItem> recentItems = new ArrayList<>();
        ArrayList<RecorderFileItem> olderItems = new ArrayList<>();

        for (String raw : rawItems) {
            if (raw.equals("暂无录音文件")) {
                result.add(raw);
                continue;
            }
            RecorderFileItem item = new RecorderFileItem();
            if (raw.contains("🔴 正在录音")) {
                item.displayName = raw;
                item.viewState = RecorderFileItem.ItemViewState.RECORDING;
            } else if (raw.contains("保存中...")) {
                item.displayName = raw;
                item.viewState = RecorderFileItem.ItemViewState.SAVING;
            } else {
                // getOriginalName returns "" rather than null, so a row without a key keeps an
                // empty originalFileName.
                String originalName = getOriginalName(raw);
                if (originalName == null) {
                    originalName = "";
                }
                item.originalFileName = originalName;
                item.displayName = extractBaseName(raw);
                String customName;
                if (item.originalFileName.isEmpty()) {
                    customName = null;
                } else {
                    customName = customNames.get(item.originalFileName);
                }
                if (customName == null) {
                    customName = "";
                }
                item.customName = customName;
                item.isRenamed = !customName.isEmpty();
                String sizeText = extractSizeText(raw);
                item.fileSizeBytes = parseSizeBytes(sizeText);
                item.fileSize = sizeText;

                // 本地是否已有下载文件
                boolean downloaded = false;
                String timestamp = getOriginalName(raw);
                if (timestamp != null && !timestamp.isEmpty()) {
                    File dir = getRecordDir();
                    if (dir.exists() && dir.isDirectory()) {
                        // A row counts as downloaded if RecorderFileFilter with selector 3 matches
                        // any file in the record directory. The file's size is not checked here.
                        File[] files = dir.listFiles(new RecorderFileFilter(timestamp, 3));
                        if (files != null && files.length > 0) {
                            downloaded = true;
                        }
                    }
                }
                item.isDownloaded = downloaded;

                String duration = durationCache.get(item.originalFileName);
                item.duration = duration != null ? duration : "--";
                // A background duration load starts only for rows that are downloaded and not yet
                // cached; until it finishes, "--" is shown.
                if (item.isDownloaded && duration == null && !item.originalFileName.isEmpty()) {
                    loadDurationAsync(item.originalFileName);
                }
                item.viewState = RecorderFileItem.ItemViewState.NORMAL;
            }

            RecorderFileItem.ItemViewState viewState = item.viewState;
            if (viewState == RecorderFileItem.ItemViewState.RECORDING) {
                recordingItems.add(item);
                continue;
            }
            if (viewState == RecorderFileItem.ItemViewState.SAVING) {
                savingItems.add(item);
                continue;
            }
            // The 14-digit key is classified, not the display text. An empty key has fewer than 14
            // digits, so such rows fall into "三天前".
            switch (classifyByDate(item.originalFileName)) {
                case 0:
                    todayItems.add(item);
                    break;
                case 1:
                    recentItems.add(item);
                    break;
                case 2:
                    olderItems.add(item);
                    break;
            }
        }

        // 为已下载的文件批量读取标题
        ArrayList<RecorderFileItem> allItems = new ArrayList<>();
        allItems.addAll(recordingItems);
        allItems.addAll(savingItems);
        allItems.addAll(todayItems);
        allItems.addAll(recentItems);
        allItems.addAll(olderItems);
        if (!allItems.isEmpty() && mediaInfoReader != null) {
            // Items are keyed by object identity, so each row gets its own path even if two items
            // compare equal. A downloaded row whose file findLocalFile cannot find gets no title.
            IdentityHashMap<RecorderFileItem, String> itemPaths = new IdentityHashMap<>();
            ArrayList<String> paths = new ArrayList<>();
            for (RecorderFileItem item : allItems) {
                if (item != null && item.isDownloaded
                        && item.originalFileName != null && !item.originalFileName.isEmpty()) {
                    File file = findLocalFile(item.originalFileName);
                    if (file == null) {
                        continue;
                    }
                    String absolutePath = file.getAbsolutePath();
                    itemPaths.put(item, absolutePath);
                    paths.add(absolutePath);
                }
            }
            if (!paths.isEmpty()) {
                HashMap<String, String> titles = mediaInfoReader.getTitles(paths);
                for (Map.Entry<RecorderFileItem, String> entry : itemPaths.entrySet()) {
                    String title = titles.get(entry.getValue());
                    if (title == null) {
                        title = "";
                    }
                    entry.getKey().title = title;
                }
            }
        }

        // At most one section header carries an action: the first of today, three days, and older
        // that has a downloadable row. No header carries one during a recording. For example, if
        // today's only row is being downloaded and the three-day group has a normal row, the flags
        // are false, true, false.
        boolean recording = isRecording;
        boolean actionShown;
        // The today header appears whenever there is a recording, saving or today row. Recording
        // rows come first, then saving rows, then today's files.
        if (todayItems.isEmpty() && recordingItems.isEmpty() && savingItems.isEmpty()) {
            actionShown = false;
        } else {
            actionShown = !recording && hasDownloadable(todayItems);
            result.add(new SectionHeaderItem("今天", actionShown));
            result.addAll(recordingItems);
            result.addAll(savingItems);
            result.addAll(todayItems);
        }
        if (!recentItems.isEmpty()) {
            boolean showAction = !recording && !actionShown && hasDownloadable(recentItems);
            result.add(new SectionHeaderItem("三天内", showAction));
            actionShown = actionShown || showAction;
            result.addAll(recentItems);
        }
        if (!olderItems.isEmpty()) {
            // This is the last group, so actionShown does not need updating after it.
            boolean showAction = !recording && !actionShown && hasDownloadable(olderItems);
            result.add(new SectionHeaderItem("三天前", showAction));
            result.addAll(olderItems);
        }
        return result;
    }
}
