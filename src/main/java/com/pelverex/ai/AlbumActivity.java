/*
 * Hosts the album screen: it places or reuses a file-list fragment in fragment_container, records
 * both the fragment and this activity in the App singleton, and wires the category tabs, action
 * buttons and optional back button. The import panel follows BLE state: startBleSync checks
 * isBleReady, sends an unimported-count query and queues two delayed follow-up tasks on uiHandler.
 * updateImportState and showImportError then decide which of the hint, error, status and loading
 * views show, based on pendingCount, importing and errorMessage. onCreate and onResume both re-run
 * the sync and the recognition-intent check, and recognitionPending keeps the latter from
 * scheduling twice. A diagnostic dialog shows DiagnosticLog text and keeps it current through
 * refreshHandler.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.DiagnosticLog;

import app.audio.ui.FileFragment;
import com.pelverex.ai.AudioFragmentTask;

public class AlbumActivity extends androidx.appcompat.app.BaseActivity{
    public static final int DEFAULT_INDEX = 0;
    public View containerView;
    public TextView emptyHintView;
    public TextView errorView;
    public TextView statusView;
    public ProgressBar loadingBar;
    public TextView hintButton; // 板块内部提示按钮
    public TextView importButton; // 导入按钮（控制可用状态）
    public AlertDialog diagnosticDialog;
    
    /**
     * Main-looper handler for the delayed sync tasks, so their runs always land on the UI thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, updateImportState still records the count but leaves every view as it is.
     */
    public boolean importing = false;
    /**
     * Last count passed to updateImportState, clamped to zero or more.
     */
    public int pendingCount = 0;
    /**
     * When non-null, updateImportState shows the error panel instead of the count.
     */
    public String errorMessage = null;
    /**
     * Text view inside the diagnostic dialog; it stays null until showDiagnosticPanel first runs.
     */
    public TextView logView;
    
    // ✅ 诊断日志面板相关变量
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and drop a pending run before a new one is
     * posted.
     */
    public final PeriodicTaskRunnable logRefresher = new PeriodicTaskRunnable(this, 1);
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_zhaopian);
        // Registered here and again in onResume, and cleared in onPause, so App points at this
        // activity while it is in the foreground.
        App.getInstance().setCurrentActivity(this);
                // 安全初始化SendHelper，确保设备已连接且WriteCharacteristic已设置
                if (isBleReady()) {
                    // The static BleCommandSender.mainActivity receives this activity only when
                    // all three readiness checks pass; otherwise it keeps whatever it held before.
                    BleCommandSender.activity = this;
                    Log.d("SendHelper", "SendHelper初始化完成，等待MainActivity转发回调");
                }


        // 查找或创建FileFragment实例
        FileFragment fileFragment = (FileFragment) getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);
        // After recreation the FragmentManager restores the earlier fragment into the container,
        // so a new one is created only when none is found, which avoids two stacked lists.
        if (fileFragment == null) {
            fileFragment = new FileFragment();
FragmentManager fm = getSupportFragmentManager(); fm.beginTransaction().replace(R.id.fragment_container, fileFragment).commit();
        }
        
        // 保存进程级FileFragment实例
        App.getInstance().setActiveFileFragment(fileFragment);

        // check is called before the listener is attached, so selecting the album tab here does
        // not start an activity; the other tabs start their activity with FLAG_ACTIVITY_CLEAR_TOP,
        // which reuses an existing instance in the task.
        RadioGroup rg = findViewById(R.id.bottomRadioGroup);
        ((View)rg.getParent()).setVisibility(View.GONE);
        rg.check(R.id.rbzhaopian);
        rg.setOnCheckedChangeListener((g, id) -> {
            if (id == R.id.rbliaotian) {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (id == R.id.rbzhaopian) {
                // 已在本页
            } else if (id == R.id.rbjilu) {
                startActivity(new Intent(this, com.pelverex.ai.josn.JsonListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (id == R.id.rbwilg) {
                startActivity(new Intent(this, MineActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        // 顶部四个板块点击切换内容区（先做按钮状态与toast占位）
        TextView tv相册 = findViewById(R.id.tvCategory相册);
        TextView tv菜谱 = findViewById(R.id.tvCategory菜谱);
        TextView tv地址本 = findViewById(R.id.tvCategory地址本);
        TextView tv简历洽谈 = findViewById(R.id.tvCategory简历洽谈);
        // Only the album tab changes the highlight: it gets the selected background and white
        // text, and the other three get the unselected style. The other tabs show a toast and
        // return, so the highlight stays on album.
        View.OnClickListener categoryClick = v -> {
            if (v.getId() == R.id.tvCategory菜谱) {
                Toast.makeText(this, "菜单功能待接入", Toast.LENGTH_SHORT).show();
                return;
            }
            if (v.getId() == R.id.tvCategory相册) {
                tv菜谱.setBackgroundResource(R.drawable.zhuanye_a);
                tv菜谱.setTextColor(getColor(R.color.dis));
                tv相册.setBackgroundResource(R.drawable.wodeuank);
                tv相册.setTextColor(getColor(R.color.wbai));
                tv地址本.setBackgroundResource(R.drawable.zhuanye_a);
                tv地址本.setTextColor(getColor(R.color.dis));
                tv简历洽谈.setBackgroundResource(R.drawable.zhuanye_a);
                tv简历洽谈.setTextColor(getColor(R.color.dis));
                return;
            }
            if (v.getId() == R.id.tvCategory地址本) {
                Toast.makeText(this, "地址功能待接入", Toast.LENGTH_SHORT).show();
                return;
            }
            if (v.getId() == R.id.tvCategory简历洽谈) {
                Toast.makeText(this, "简历功能待接入", Toast.LENGTH_SHORT).show();
                return;
            }
        };
        tv相册.setOnClickListener(categoryClick);
        tv菜谱.setOnClickListener(categoryClick);
        tv地址本.setOnClickListener(categoryClick);
        tv简历洽谈.setOnClickListener(categoryClick);
        // 默认选中 相册
        tv相册.setBackgroundResource(R.drawable.wodeuank);
        tv相册.setTextColor(getColor(R.color.wbai));
        // 筛选按钮（全部/图片/视频/录音）：AlbumClickListener mode 5 按所点视图的 tag 过滤文件列表
        AlbumClickListener filterClick = new AlbumClickListener(this, 5);
        for (int selId : new int[] {R.id.sel_all, R.id.sel_image, R.id.sel_video, R.id.sel_recording}) findViewById(selId).setOnClickListener(filterClick);
        
        // 板块内部按钮
        TextView btnImport = findViewById(R.id.btnPrintDocs);
        TextView btnExpand = findViewById(R.id.btnParse);
        TextView btnPrint = findViewById(R.id.btnToPDF);
        
        // Each button only shows a toast; the listener on btnParse is replaced further down when
        // hintButton is wired.
        View.OnClickListener bl = v -> {
            int id = v.getId();
            if (id == R.id.btnPrintDocs) {
                Toast.makeText(this, "文档打印待接入", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.btnParse) {
                Toast.makeText(this, "文件扩容待接入", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.btnToPDF) {
                Toast.makeText(this, "转换为PDF待接入", Toast.LENGTH_SHORT).show();
            }
        };
        btnImport.setOnClickListener(bl);
        btnExpand.setOnClickListener(bl);
        btnPrint.setOnClickListener(bl);
        
        // ✅ 支持从其他页面传递返回按钮显示标志
        ImageView btnBack = findViewById(R.id.btnBack);
        // A missing extra defaults to false, so the back button appears only when the launching
        // intent asks for it.
        boolean showBackButton = getIntent().getBooleanExtra("SHOW_BACK_BUTTON", false);
        if (showBackButton) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(v -> finish()); // 返回上一页
        } else {
            btnBack.setVisibility(View.GONE);
        }
        
        // 绑定视图
        containerView = findViewById(R.id.fragment_container);
        emptyHintView = findViewById(R.id.emptyHint);
        errorView = findViewById(R.id.errorHint);
        statusView = findViewById(R.id.statusHint);
        loadingBar = findViewById(R.id.loading);
        // importButton is the same view as btnImport, and hintButton the same as btnExpand; they
        // are kept as fields for updateImportState and showImportError.
        importButton = findViewById(R.id.btnPrintDocs); // 导入按钮（控制可用状态）
        // Like hintButton below, the import button's toast listener gives way to its own action.
        importButton.setOnClickListener(new AlbumClickListener(this, 6));
        hintButton = findViewById(R.id.btnParse); // 提示按钮

        // 初始状态设置 - 默认隐藏
        if (errorView != null) errorView.setVisibility(View.GONE);
        if (statusView != null) statusView.setVisibility(View.GONE);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            loadingBar.setIndeterminate(true);
        }
        if (hintButton != null) {
            hintButton.setVisibility(View.GONE);
            // setOnClickListener replaces the toast listener set on btnParse above, so taps now go
            // to ActiveFileClickListener.
            hintButton.setOnClickListener(new ActiveFileClickListener());
        }
        if (containerView != null) {
            // The container stays hidden until updateImportState sees a positive count or
            // showImportError runs.
            containerView.setVisibility(View.GONE);
            // Making it clickable and focusable lets AlbumClickListener mode 0 receive taps on the
            // whole panel.
            containerView.setClickable(true);
            containerView.setFocusable(true);
            containerView.setOnClickListener(new AlbumClickListener(this, 0));
        }
        if (emptyHintView != null) {
            emptyHintView.setOnLongClickListener(new AlbumLongClickListener(this));
        }
        
        
        // ✅ 查询蓝牙设备未导入总数
        startBleSync();
        
        // ✅ 处理识别转发请求
        handleRecognitionIntent();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Re-registered because onPause set App's current activity to null.
        App.getInstance().setCurrentActivity(this);
        
        // ✅ 刷新进程级FileFragment
        FileFragment fileFragment = App.getInstance().getActiveFileFragment();
        // Lookup order is the fragment held by App, then the one in fragment_container, and
        // otherwise a new one. Each fragment found this way is refreshed at once and, if it came
        // from the FragmentManager, stored back into App.
        if (fileFragment != null) {
            fileFragment.refresh();
        } else {
            // 如果没有获取到，尝试通过FragmentManager获取
            fileFragment = (FileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fileFragment != null) {
                App.getInstance().setActiveFileFragment(fileFragment);
                fileFragment.refresh();
            } else {
                // 创建新的FileFragment并注册
                FileFragment newFileFragment = new FileFragment();
FragmentManager fm = getSupportFragmentManager(); fm.beginTransaction().replace(R.id.fragment_container, newFileFragment).commit();
                App.getInstance().setActiveFileFragment(newFileFragment);
                // 延迟处理新建的Fragment
                new Handler().postDelayed(new DispatchRunnable2(newFileFragment, 1), 300);
            }
        }
        
        // ✅ 每次页面恢复时重新查询状态
        startBleSync();
        
        // ✅ 处理识别转发请求
        handleRecognitionIntent();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // 转发权限结果给MainActivity进行处理
        MainActivity mainActivity = App.getInstance().getMainActivity();
        if (mainActivity != null) {
            mainActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that App holds no reference to this activity while it is paused.
        App.getInstance().setCurrentActivity(null);
    }
    
    /**
     * The three conditions are tested in order, and the first failure is logged and returns false.
     * For example, with a device present but the manager disconnected, it logs the manager error
     * and never reads the write characteristic.
     */
    public static boolean isBleReady() {
        // 检查蓝牙设备连接状态
        BluetoothDevice device = App.getInstance().getConnectedDevice();
        if (device == null) {
            Log.e("AlbumActivity", "蓝牙设备未连接");
            return false;
        }
        
        // 检查蓝牙连接管理器
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (bleManager == null || !bleManager.isConnected()) {
            Log.e("AlbumActivity", "BLE连接管理器不可用或未连接");
            return false;
        }
        
        // 检查WriteCharacteristic是否已设置
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.e("AlbumActivity", "WriteCharacteristic未设置，请确保已执行特征值发现");
            return false;
        }
        
        Log.d("AlbumActivity", "蓝牙连接状态正常，设备: " + device.getName() + ", 特征值: " + writeCharacteristic.getUuid());
        return true;
    }
    

    
    public void applyButtonStyle(TextView btn) {
        btn.setBackgroundResource(R.drawable.ttib);
        btn.setTextColor(getColor(R.color.bdi));
    }
    
    
    public void handleRecognitionIntent() {
        Intent intent = getIntent();
        // Comparing from the constant side keeps a missing action extra from throwing. Because
        // onCreate and onResume both call this, recognitionPending limits scheduling to a single
        // run until the flag is cleared.
        if (intent != null && "select_for_recognition".equals(intent.getStringExtra("action"))) {
            if (!recognitionPending) {
                recognitionPending = true;
                // 延迟300毫秒后执行
                new Handler().postDelayed(new app.callbacks.BackgroundTask(1), 300);
            }
        }
    }
    
    /**
     * Set on the first scheduling in handleRecognitionIntent; nothing in this class resets it.
     */
    public boolean recognitionPending = false;
    
    /**
     * ✅ 开始蓝牙网盘数据同步
     */
    public void startBleSync() {
        // ✅ 检查蓝牙连接状态，未就绪时清零计数
        if (!isBleReady()) {
            // A zero count hides the container, so losing the connection clears any count shown
            // earlier.
            updateImportState(0);
            return;
        }
        
        // ✅ 发送查询未导入计数的命令
        BleCommandSender.queryUnimportedCount();
        
        // ✅ 延迟执行兜底任务
        uiHandler.postDelayed(new AlbumCleanupTask(this, 0), 1000);
        // Two follow-up tasks, modes 0 and 1, run 1 s and 2.5 s after the query on uiHandler. They
        // are not cancelled here, so each call adds another pair.
        uiHandler.postDelayed(new AlbumCleanupTask(this, 1), 2500);
    }
    
    /**
     * ✅ 更新导入状态
     */
    public void updateImportState(int total) {
        // Returns before pendingCount is updated when the hint or import button is missing from
        // the layout.
        if (emptyHintView == null || importButton == null) return;
        
        // Negative totals clamp to zero: a total of -3 stores 0, hides the container and returns.
        int count = Math.max(0, total);
        pendingCount = count;
        
        // 导入中不冲掉状态
        if (importing) return;
        
        // ✅ 优先级1：有错误信息时显示错误
        if (errorMessage != null) {
            // An error message outranks any count, so the error panel stays up until errorMessage
            // is set back to null.
            showImportError();
            return;
        }
        
        // ✅ 根据数量显示或隐藏容器
        if (containerView != null) {
            // A zero count only hides the container; the hint text and the button state keep their
            // previous values.
            containerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        
        // ✅ 数量为0时不显示提示
        if (count <= 0) return;
        
        emptyHintView.setVisibility(View.VISIBLE);
        if (errorView != null) errorView.setVisibility(View.GONE);
        if (statusView != null) statusView.setVisibility(View.GONE);
        
        // Example: a total of 5 shows "5项照片、视频和录音可导入手机", hides the error and status views, and
        // leaves the import button enabled and fully opaque.
        emptyHintView.setText(count + "项照片、视频和录音可导入手机");
        importButton.setEnabled(count > 0);
        importButton.setAlpha(count > 0 ? 1.0f : 0.4f);
    }
    
    /**
     * ✅ 显示导入错误
     */
    public void showImportError() {
        // Uses the current errorMessage. It shows the container with the error text in the err
        // color, hides the count hint, status, loading bar and hint button, and keeps the import
        // button enabled so another attempt can be started.
        if (containerView != null) {
            containerView.setVisibility(View.VISIBLE);
        }
        
        if (emptyHintView != null) {
            emptyHintView.setVisibility(View.GONE);
        }
        
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("导入失败：" + errorMessage);
            errorView.setTextColor(getColor(R.color.err));
        }
        
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        
        if (hintButton != null) {
            hintButton.setVisibility(View.GONE);
        }
        
        if (importButton != null) {
            importButton.setEnabled(true);
            importButton.setAlpha(1.0f);
        }
    }
    
    public void setKeepScreenOn(boolean on) {
        // FLAG_KEEP_SCREEN_ON keeps the display awake only while this window is visible; clearing
        // it restores normal timeout.
        if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ✅ 诊断日志面板相关方法
    
    /**
     * 显示诊断日志面板
     */
    public void showDiagnosticPanel() {
        // A second call while the dialog is showing does nothing, so at most one panel exists at a
        // time; a dismissed dialog is rebuilt from scratch.
        if (diagnosticDialog != null && diagnosticDialog.isShowing()) {
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: a density of 2.0 gives 32 px on every side.
        int padding = (int) (getResources().getDisplayMetrics().density * 16.0f);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("诊断日志面板");
        title.setTextSize(18.0f);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all the height left after the title
        // and the button row.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollParams.topMargin = (int) (getResources().getDisplayMetrics().density * 12.0f);
        logView = new TextView(this);
        logView.setTextSize(12.0f);
        // Only an initial snapshot; later text comes from the periodic logRefresher.
        logView.setText(DiagnosticLog.getLogText());
        scrollView.addView(logView);
        root.addView(scrollView, scrollParams);
        
        // 底部按钮行：刷新 / 清空 / 关闭
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = (int) (getResources().getDisplayMetrics().density * 12.0f);
        Button btnRefresh = new Button(this);
        btnRefresh.setText("刷新");
        // AlbumClickListener modes 1, 2 and 3 serve the refresh, clear and close buttons, and the
        // equal weights split the row into thirds.
        btnRefresh.setOnClickListener(new AlbumClickListener(this, 1));
        buttonRow.addView(btnRefresh, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        Button btnClear = new Button(this);
        btnClear.setText("清空");
        btnClear.setOnClickListener(new AlbumClickListener(this, 2));
        buttonRow.addView(btnClear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        Button btnClose = new Button(this);
        btnClose.setText("关闭");
        btnClose.setOnClickListener(new AlbumClickListener(this, 3));
        buttonRow.addView(btnClose, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        root.addView(buttonRow, rowParams);
        
        diagnosticDialog = new AlertDialog.Builder(this).setView(root).setCancelable(true).create();
        // DiagnosticDismissListener mode 0 receives the dismiss whether it comes from the close
        // button or from cancelling the dialog.
        diagnosticDialog.setOnDismissListener(new DialogDismissListener(this, 0));
        diagnosticDialog.show();
        
        // 立即开始周期刷新日志
        refreshHandler.removeCallbacks(logRefresher);
        refreshHandler.post(logRefresher);
    }
}
