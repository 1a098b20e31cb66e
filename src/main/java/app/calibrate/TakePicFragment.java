/*
 * Runs a back-camera preview screen that checks a decoded code's marker size against the frame. It
 * also checks the paper background and the marker region around a prefix-specific spot, nudges
 * zoom, and hands one encoded image to the host activity. onViewCreated builds the views and the
 * finder overlay; onResume builds and starts a fresh camera controller and registers an
 * orientation sensor; onPause stops both and clears two pending handler messages. setArguments
 * must therefore run before onViewCreated, and onViewCreated before onResume. processFrame,
 * applyZoomStep and showHintText share the zoom state (zoomSteps, zoomIndex, stepAttempts), the
 * hint priority and the resultSent flag. UI changes go through activity.runOnUiThread plus delayed
 * CalibrateHandler messages.
 */
package app.calibrate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.kangyun.camera.ui.activity.KangYunUI;
import com.kangyun.camera.ui.view.SpiritView;
import com.pelverex.ai.R;
import com.pelverex.ai.BundleRestorer;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.ValueHolder;
import com.pelverex.ai.view.DialogShowListener;

import app.callbacks.ValueMapper;
import camera.CameraController;
import app.camerastate.ParameterStore;
import app.constants.KnownCodes;
import app.dispatch.TaskDispatcher;
import app.dispatch2.MultiCallback;
import listener.ActionListener;
import app.filters.RatioRange;
import camera.selector.WordProgress;
import app.finder.ScanFrameView;
import app.geometry.MarkerRatio;
import app.geometry.ScanRegion;
import app.events.EventHub;
import app.lifecycle.DeviceRoutine;
import app.lifecycle.OrientationRoutine;
import app.lifecycle.StartRoutine;
import app.log.AsyncLogger;
import app.log.CompositeLogger;
import app.log.DispatchRunnable;
import app.log.FileLogger;
import app.log.LogcatLogger;
import app.log.Logger2;
import com.pelverex.ai.service.MainThread;
import app.modes.ModeSelector;
import app.ordinals.Ordinals;
import app.orientation.OrientationMonitor;
import app.rotation.RotationListener;
import app.routines.DeviceAction;
import app.scaling.ScaleOption;
import app.scanner.ScanCallback;
import app.scanview.ViewFinderContainer;
import app.selectors.RangeSelector;
import app.sizes.SizeSelector;
import app.util.CodeLists;
import app.util.MatCollector;
import app.util.PermissionChecker;
import camera.focus.CameraFuture;
import camera.focus.CameraSession;
import camera.focus.CameraSettings;
import camera.focus.CameraTask;
import camera.params.CameraFacing;
import camera.params.CameraOptions;
import camera.params.CameraParameter;
import camera.params.FlashMode;
import camera.params.FocusMode;
import scan.CameraDevice;
import sytafen.io.fotoapparat.view.CameraView;
import sytafen.retrofit2.MultiCallbackHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Handed to the frame task built in onResume as its callback; every field is per-instance except
 * the static prefix-to-ratio table.
 */
public class TakePicFragment extends Fragment implements ScanCallback {
    public View rootView;
    public FragmentActivity activity;
    public ViewFinderContainer viewFinder;
    public Dialog scanDialog;
    public Bundle arguments;
    public Mat frameMat;
    public KangYunUI kangYunUi;
    public Mat markerMat;
    public Toast toast;
    public RelativeLayout contentLayout;//content
    public TextView hintText;
    public SensorManager sensorManager;
    public SpiritView spiritView;
    public CameraView cameraView;

    public ValueHolder cameraHolder;          // CameraController 的持有者

    public TextView hintErrorText;//error hint
    /**
     * Set from the FEATURE_CAMERA_FLASH system feature in onViewCreated and restored to true in
     * onPause.
     */
    public boolean hasFlash = true;
    /**
     * Read only by toggleTorch, where true makes a non-listed name with a failing b_2.isTorchOn check
     * return false; onPause resets it.
     */
    public boolean torchBlocked = false;

    /**
     * Set when a hint update is posted; while it is true, showHintText drops every call, whatever
     * its priority.
     */
    public boolean hintPending = false;

    /**
     * Same debounce role as hintPending, but for showErrorHint.
     */
    public boolean errorPending = false;

    /**
     * Lowest step priority showHintText still accepts; it rises with each accepted hint until a
     * negative priority or processFrame brings it back to 0.
     */
    public int hintPriority = 0;

    /**
     * Receives the delayed messages 259, 260, 261 and 264 posted by toggleTorch, requestAutoFocus,
     * showHintText and showErrorHint; onPause removes only 259 and 260.
     */
    public final CalibrateHandler handler = new CalibrateHandler(this);

    public boolean cameraStarted = false;

    /**
     * 是否触发过对焦
     */
    public boolean focusRequested = false;
    /**
     * Ordered Integer zoom values read by applyZoomStep. processFrame uses size/2 as the resting
     * index and size/4 as the attempt limit, so the list must be filled before processFrame runs.
     */
    public ArrayList zoomSteps = null;
    public int zoomIndex = 0;
    public boolean frameProcessing = false;
    public CenterLayoutListener layoutListener = null;
    public boolean sensorAvailable = true;
    public boolean sensorListening = false;
    public ImageView adjustAngleIcon = null;
    /**
     * Maps a three-letter prefix to the minimum and maximum marker side, as fractions of
     * frameSize.second; prefixes not listed use DEFAULT_RATIO.
     */
    public static final HashMap markerRatios = new HashMap();
    /**
     * With frameSize.second at 1000, this default accepts a marker side from 160 to 200.
     */
    public static final MarkerRatio DEFAULT_RATIO = new MarkerRatio(0.16, 0.2);
    public int pendingCount = 0;
    public Dialog toastDialog;
    public int scanStep = 0;//标记扫码步骤
    public int stepAttempts = 0;//单步调整次数，达到限制切步骤并重置
    /**
     * 记录当前 step 开始的时间
     */
    public long lastStepTime = 0;
    public boolean cameraReady = true;
    public CameraController cameraController;
    public SensorListener orientationListener = null;
    /**
     * Limits processFrame to one submitted image per resume; onResume clears it.
     */
    public boolean resultSent = false;
    /**
     * Counts background-check failures; reset to 0 whenever the background check passes.
     */
    public int retryCount = 0;

    static {
        // u01, csc and zyc share a wider window than f3r; any other prefix derived in
        // checkMarkerSize falls back to DEFAULT_RATIO.
        markerRatios.put("u01", new MarkerRatio(0.17, 0.22));
        markerRatios.put("csc", new MarkerRatio(0.17, 0.22));
        markerRatios.put("zyc", new MarkerRatio(0.17, 0.22));
        markerRatios.put("f3r", new MarkerRatio(0.13, 0.16));
    }

    /**
     * 根据二维码内容取前缀，检查定位点边长：0 合适，1 过大，2 过小，-1 异常
     */
    public static int checkMarkerSize(Result result, MarkerRatio frameSize) {
        // Only points[0] and points[1] are used; the distance between them is taken as the marker
        // side.
        ResultPoint[] pxy = result.getResultPoints();

        String ct = result.getText();
        String suffix = null;
        // The prefix comes from the text in one of two ways; a null text, or one of five or fewer
        // characters, leaves suffix null.
        if (ct != null) {
            // A 12-character text is Base64-decoded with flag 2 (NO_WRAP); without padding that
            // gives 9 bytes, so 18 hex digits below.
            if (ct.length() == 12) {
                byte[] decode = Base64.decode(ct, 2);
                StringBuilder sb = new StringBuilder();

                for (byte b : decode) {
                    // Masking with 0xFF maps negative bytes to 0–255, and the zero pad keeps every
                    // byte two hex digits wide, so the fixed substring offsets always hit the same
                    // digits.
                    int value = b & 0xFF;
                    String hex = Integer.toHexString(value);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    sb.append(hex);
                }
                String resultv = sb.toString();
                // Takes hex digits 2 to 4: both digits of the second byte and the high digit of
                // the third. For a hex string starting a1b2c3 this is b2c, which parses to 2860.
                String sub = resultv.substring(2, 5);
                int code = 0;
                // The number is parsed and looked up only when the b_2.isNumber check on the 0x-prefixed
                // digits passes; otherwise code stays 0 and suffix stays null.
                if (com.google.common.util.concurrent.b_2.isNumber("0x" + sub)) {
                    long value = Long.parseLong(sub, 16);
                    // Linear search: the first ordinal whose id equals the parsed value becomes
                    // code. With no match, as for 2860, code stays 0. An ordinal outside 1–30
                    // reaches default and throws a NullPointerException.
                    for (int i : Ordinals.values(30)) {
                        long id;
                        switch (i) {
                            case 1:
                                id = 5;
                                break;
                            case 2:
                                id = 29;
                                break;
                            case 3:
                                id = 6;
                                break;
                            case 4:
                                id = 45;
                                break;
                            case 5:
                                id = 23;
                                break;
                            case 6:
                                id = 24;
                                break;
                            case 7:
                                id = 25;
                                break;
                            case 8:
                                id = 26;
                                break;
                            case 9:
                                id = 27;
                                break;
                            case 10:
                                id = 31;
                                break;
                            case 11:
                                id = 34;
                                break;
                            case 12:
                                id = 35;
                                break;
                            case 13:
                                id = 36;
                                break;
                            case 14:
                                id = 37;
                                break;
                            case 15:
                                id = 38;
                                break;
                            case 16:
                                id = 39;
                                break;
                            case 17:
                                id = 40;
                                break;
                            case 18:
                                id = 41;
                                break;
                            case 19:
                                id = 61;
                                break;
                            case 20:
                                id = 44;
                                break;
                            case 21:
                                id = 63;
                                break;
                            case 22:
                                id = 64;
                                break;
                            case 23:
                                id = 65;
                                break;
                            case 24:
                                id = 59;
                                break;
                            case 25:
                                id = 60;
                                break;
                            case 26:
                                id = 62;
                                break;
                            case 27:
                                id = 66;
                                break;
                            case 28:
                                id = 67;
                                break;
                            case 29:
                                id = 68;
                                break;
                            case 30:
                                id = 69;
                                break;
                            default:
                                throw null;
                        }
                        if (id == value) {
                            code = i;
                            break;
                        }
                    }
                }
                // Converts code into a three-letter prefix; codes 1 and 3 share one prefix, as do
                // 2 and 4.
                if (code != 0) {
                    switch (code) {
                        case 1:
                        case 3:
                            suffix = "u01";
                            break;
                        case 2:
                        case 4:
                            suffix = "nkq";
                            break;
                        case 5:
                            suffix = "jgr";
                            break;
                        case 6:
                            suffix = "bnr";
                            break;
                        case 7:
                            suffix = "der";
                            break;
                        case 8:
                            suffix = "xjr";
                            break;
                        case 9:
                            suffix = "xzr";
                            break;
                        case 10:
                            suffix = "cfr";
                            break;
                        case 11:
                            suffix = "m1s";
                            break;
                        case 12:
                            suffix = "qxr";
                            break;
                        case 13:
                            suffix = "bgr";
                            break;
                        case 14:
                            suffix = "air";
                            break;
                        case 15:
                            suffix = "zhr";
                            break;
                        case 16:
                            suffix = "m2r";
                            break;
                        case 17:
                            suffix = "sys";
                            break;
                        case 18:
                            suffix = "mds";
                            break;
                        case 19:
                            suffix = "lgr";
                            break;
                        case 20:
                            suffix = "xhr";
                            break;
                        case 21:
                            suffix = "a2r";
                            break;
                        case 22:
                            suffix = "mpr";
                            break;
                        case 23:
                            suffix = "amr";
                            break;
                        case 24:
                            suffix = "f6r";
                            break;
                        case 25:
                            suffix = "f2r";
                            break;
                        case 26:
                            suffix = "f3r";
                            break;
                        case 27:
                            suffix = "ysc";
                            break;
                        case 28:
                            suffix = "vdc";
                            break;
                        case 29:
                            suffix = "zyc";
                            break;
                        case 30:
                            suffix = "csc";
                            break;
                        default:
                            throw null;
                    }
                }
            } else if (ct.length() > 5) {
                // Any other text longer than five characters uses its characters 2 to 4 directly;
                // ABu01xyz gives u01.
                suffix = ct.substring(2, 5);
            }
        }
        // A missing first point is reported as -1 before any distance is computed.
        ResultPoint point = pxy[0];
        if (point == null) {
            return -1;
        }
        float secondX = pxy[1].getX();
        double distance = Math.pow(point.getX() - secondX, 2.0);
        // Euclidean distance truncated to int: points (0,0) and (30,40) give 50.
        int sqrtLen = (int) Math.sqrt(Math.pow(pxy[0].getY() - pxy[1].getY(), 2.0) + distance);
        // A null suffix also resolves to DEFAULT_RATIO, because no null key is ever put into the
        // map.
        MarkerRatio markerThresholds = (MarkerRatio) markerRatios.getOrDefault(suffix, DEFAULT_RATIO);
        // Both bounds scale with frameSize.second; for u01 and a value of 1000 the window is 170
        // to 220.
        double ratio = frameSize.second;
        double minMarker = markerThresholds.first * ratio;
        double maxMarker = markerThresholds.second * ratio;
        //计算当前的边长是否符合这个范围
        Log.d("CheckingImage", "markerWidth " + sqrtLen + " " + minMarker + " " + maxMarker);
        double markerWidth = sqrtLen;
        // The bounds are inclusive. Against 170–220, a side of 150 returns 2 (too small) and 230
        // returns 1 (too large).
        if (markerWidth <= maxMarker && markerWidth >= minMarker) {
            return 0;
        }
        if (markerWidth > maxMarker) {
            Log.d("CheckingImage", "markerWidth > maxSize");
            return 1;
        }
        if (markerWidth < minMarker) {
            Log.d("CheckingImage", "markerWidth < maxSize");
            return 2;
        }
        // Reached only when all three comparisons are false, which for these doubles means a NaN
        // bound.
        Log.d("CheckingImage", "checkePic error");
        return -1;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.kysdk_fragment_take_pictrue, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that onResume and onPause can add and remove the global-layout listener on this
        // view's tree.
        this.rootView = view;
        activity = getActivity();
        // The host activity must be a KangYunUI; it serves as the finder's context and receives
        // the submitted image.
        kangYunUi = (KangYunUI) getActivity();
        // arguments is set only through setArguments, so the fragment needs a bundle before its
        // view is created, or this line throws.
        Log.e("tag", arguments.getInt("result") + " ");
        // 初始化 Camera 相机容器 组件
        cameraView = view.findViewById(R.id.kysdk_camera_view);
        contentLayout = view.findViewById(R.id.kysdk_rl_content);
        hintText = view.findViewById(R.id.kysdk_tv_hint);
        hintErrorText = view.findViewById(R.id.kysdk_tv_hint_error);
        // 初始化自定义扫描取景框
        viewFinder = new ViewFinderContainer(kangYunUi);
        // The customised values read here and the defaults read through finderView use the same
        // resource ids; the paints are built from the defaults first, then the setters below apply
        // these values.
        int laserColor = viewFinder.getResources().getColor(R.color.kysdk_viewfinder_laser);
        int borderColor = viewFinder.getResources().getColor(R.color.kysdk_blue11);
        int maskColor = viewFinder.getResources().getColor(R.color.kysdk_viewfinder_mask);
        int borderWidth = viewFinder.getResources().getInteger(R.integer.kysdk_viewfinder_border_width);
        int borderLength = viewFinder.getResources().getInteger(R.integer.kysdk_viewfinder_border_length);
        Context finderContext = viewFinder.getContext();
        ScanFrameView finderView = new ScanFrameView(finderContext);
        int defaultLaserColor = finderView.getResources().getColor(R.color.kysdk_viewfinder_laser);
        int defaultMaskColor = finderView.getResources().getColor(R.color.kysdk_viewfinder_mask);
        int defaultBorderColor = finderView.getResources().getColor(R.color.kysdk_blue11);
        int defaultBorderWidth = finderView.getResources().getInteger(R.integer.kysdk_viewfinder_border_width);
        int defaultBorderLength = finderView.getResources().getInteger(R.integer.kysdk_viewfinder_border_length);
        finderView.laserPosition = 0;
        Log.d("ViewFinderView", "mContext" + finderContext);
        finderView.laserPaint = new Paint();
        finderView.laserPaint.setColor(defaultLaserColor);
        finderView.laserPaint.setStyle(Paint.Style.FILL);
        finderView.maskPaint = new Paint();
        finderView.maskPaint.setColor(defaultMaskColor);
        finderView.borderPaint = new Paint();
        finderView.borderPaint.setColor(defaultBorderColor);
        finderView.borderPaint.setStyle(Paint.Style.STROKE);
        finderView.borderPaint.setStrokeWidth(defaultBorderWidth);
        finderView.borderPaint.setAntiAlias(true);
        finderView.borderLineLength = defaultBorderLength;
        finderView.setBorderColor(borderColor);
        finderView.setLaserColor(laserColor);
        // Draws a plain rectangular frame: laser off, square corners, not forced square, no
        // offset.
        finderView.setLaserEnabled(false);
        finderView.setBorderStrokeWidth(borderWidth);
        finderView.setBorderLineLength(borderLength);
        finderView.setMaskColor(maskColor);
        finderView.setBorderCornerRounded(false);
        finderView.setBorderCornerRadius(0);
        finderView.setSquareViewFinder(false);
        finderView.setViewFinderOffset(0);
        // onResume throws if finderView is still null, so it must be assigned here before the
        // first resume.
        viewFinder.finderView = finderView;
        Log.d("Abstract", kangYunUi + " ");

        // Decode hints carry the finder's format list; the configured decoder is not kept in a
        // field.
        EnumMap hints = new EnumMap(DecodeHintType.class);
        Object formatList = viewFinder.getFormats();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formatList);
        new MultiFormatReader().setHints(hints);

        // 检查设备是否存在闪光灯
        hasFlash = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The whole spirit layout is added to the content, while the spiritView field holds only
        // its kysdk_view_spirit child, which onResume hides when no orientation sensor exists.
        View spiritView = LayoutInflater.from(activity).inflate(R.layout.kysdk_layout_spirit, null);
        RelativeLayout.LayoutParams spiritParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A rule value of -1 is RelativeLayout.TRUE; the same centred, match-parent params are
        // reused for both added views.
        spiritParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        this.spiritView = spiritView.findViewById(R.id.kysdk_view_spirit);
        sensorManager = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));

        // viewFinder is added first, so the spirit layout is drawn over it.
        contentLayout.addView(viewFinder, spiritParams);
        contentLayout.addView(spiritView, spiritParams);

        // SharedPreferences 首次偏好设置
        @SuppressLint("WrongConstant") SharedPreferences sp = activity.getSharedPreferences("isfirstheartrate", 0);
        // The instructions dialog shows only on the first open; commit writes the false flag
        // synchronously before continuing.
        boolean isFirstOpen = sp.getBoolean("isTakePicfirst", true);
        SharedPreferences.Editor editor = sp.edit();
        if (isFirstOpen) {
            // The first-run dialog's button action is a TutorialConsumer in mode 0.
            showWayDialog(R.string.kysdk_str_instructions_for_use, R.string.kysdk_str_take_pictures_notes_one,
                    R.string.kysdk_str_take_pictures_notes_two, R.string.kysdk_str_take_pictures_notes_three,
                    R.string.kysdk_str_take_pictures_notes_four, R.string.kysdk_str_help_test_detail,
                    new TutorialConsumer(this, 0));
            editor.putBoolean("isTakePicfirst", false);
            editor.commit();
        }
        ImageView choiceMethosImage = view.findViewById(R.id.kysdk_iv_help_test);
        // The help icon and the adjust-angle icon share ClickListener and are told apart by modes
        // 0 and 1.
        choiceMethosImage.setOnClickListener(new ClickListener(this, 0));

        adjustAngleIcon = view.findViewById(R.id.kysdk_iv_adjust_angle);
        // The adjust-angle icon starts hidden.
        adjustAngleIcon.setVisibility(View.INVISIBLE);
        adjustAngleIcon.setOnClickListener(new ClickListener(this, 1));
    }

    @Override
    public final void setArguments(Bundle args) {
        super.setArguments(args);
        // Cached because onViewCreated reads the arguments field rather than calling
        // getArguments().
        this.arguments = args;
    }

    @SuppressLint("WrongConstant")
    @Override
    public final void onResume() {
        super.onResume();
        // Cleared on every resume so that processFrame may submit one new image this session.
        resultSent = false;
        // The finder view is detached and then re-added, so it is never attached twice across
        // resumes.
        viewFinder.removeAllViews();
        if (viewFinder.finderView == null) {
            throw new IllegalArgumentException("IViewFinder object returned by "
                    + "'createViewFinderView()' should be instance of " + "android.view.View");
        }
        viewFinder.addView(viewFinder.finderView);
        ScanFrameView finderView = viewFinder.finderView;
        finderView.setupLayout();
        finderView.invalidate();

        // Without camera permission, no controller is built and a dialog explains the prompt; the
        // sensors and the layout listener are still set up.
        if (PermissionChecker.hasPermissions(getActivity(),
                Manifest.permission.CAMERA)) {
            //相机权限
            if (cameraController != null) {
                // A controller left over from an earlier resume is stopped only if its lens
                // chooser still selects a camera and it is running; it is then dropped, and a new
                // one is always built below.
                MultiCallback lensChooser = cameraController.lensChooser;
                List cameras = ((CameraDevice) lensChooser.primary).availableCameras();
                if (((TaskDispatcher) lensChooser.secondary).findMatch(cameras) != null && cameraController.isRunning()) {
                    cameraController.stop();
                }
                cameraController = null;
            }
            FragmentActivity context = activity;
            ExecutorService defaultExecutor = CameraController.EXECUTOR;
            if (context == null) {
                throw new IllegalStateException("Context is null.");
            }
            // Uses the back lens, picture and preview sizes at 16:9 (1.7777778) within 0.01,
            // continuous focus with auto as fallback, and flash off by preference, then red-eye
            // auto, auto and torch.
            CameraFacing facing = CameraFacing.BACK;
            CameraView renderer = cameraView;
            TaskDispatcher lensSelector = new TaskDispatcher(facing, 2);
            SizeSelector sizeSelector = new SizeSelector(1);
            RatioRange pictureRatio = new RatioRange(1.7777778F, 0.01);
            MultiCallbackHolder pictureSize = new MultiCallbackHolder(sizeSelector, 3, pictureRatio);
            RangeSelector rangeSelector = new RangeSelector(1);
            SizeSelector scaleSelector = new SizeSelector(2);
            RatioRange previewRatio = new RatioRange(1.7777778F, 0.01);
            MultiCallbackHolder previewSize = new MultiCallbackHolder(scaleSelector, 3, previewRatio);
            ModeSelector modeSelector = new ModeSelector(1);
            TaskDispatcher preferredFocus = new TaskDispatcher(FocusMode.CONTINUOUS_FOCUS, 2);
            ActionListener[] focusFallbacks = {new TaskDispatcher(FocusMode.AUTO, 2)};
            MultiCallback focusSelector = new MultiCallback(preferredFocus, 3, focusFallbacks);
            TaskDispatcher flashOff = new TaskDispatcher(FlashMode.OFF, 2);
            TaskDispatcher flashRedEye = new TaskDispatcher(FlashMode.AUTO_RED_EYE, 2);
            TaskDispatcher flashAuto = new TaskDispatcher(FlashMode.AUTO, 2);
            ActionListener[] flashFallbacks = {flashRedEye, flashAuto, new TaskDispatcher(FlashMode.TORCH, 2)};
            MultiCallback flashSelector = new MultiCallback(flashOff, 3, flashFallbacks);
            // Log output goes to logcat and, through an async wrapper, to logs/log.txt in the
            // app's external files directory.
            LogcatLogger logcatLogger = new LogcatLogger();
            Context logContext = activity;
            File logFile = new File(logContext.getExternalFilesDir("logs"), "log.txt");
            Logger2[] loggers = {logcatLogger, new AsyncLogger(new FileLogger(logFile))};
            ArrayList loggerList = new ArrayList<>();
            loggerList.addAll(Arrays.asList(loggers));
            CompositeLogger logger = new CompositeLogger(loggerList);
            BundleRestorer errorHandler = new BundleRestorer(1);
            // The CameraView must exist in the layout; a null renderer fails here before any
            // camera objects are built.
            if (renderer == null) {
                throw new IllegalStateException("CameraRenderer is mandatory.");
            }
            Handler mainHandler = MainThread.getInstance().handler;
            MultiRoleCallback errorCallback = new MultiRoleCallback(errorHandler, 16);
            CameraDevice device = new CameraDevice(logger);
            MultiRoleCallback display = new MultiRoleCallback(context);
            RotationListener rotationListener = new RotationListener(context);
            new ScaleOption(1);
            CameraSettings settings = new CameraSettings();
            settings.device = device;
            settings.previewSize = previewSize;
            settings.pictureSize = pictureSize;
            settings.focusSelector = focusSelector;
            settings.flashSelector = flashSelector;
            settings.rangeSelector = rangeSelector;
            settings.modeSelector = modeSelector;
            // The start, device and orientation routines, the sessions and the lens chooser all
            // share one CameraDevice and the controller's executor.
            StartRoutine startRoutine = new StartRoutine(device, renderer, lensSelector, display, settings, errorCallback);
            DeviceRoutine deviceRoutine = new DeviceRoutine(device, 0);
            // The monitor and the rotation listener reference each other: the monitor holds the
            // listener and display, and the listener holds the monitor.
            OrientationMonitor monitor = new OrientationMonitor();
            monitor.listener = rotationListener;
            monitor.display = display;
            rotationListener.monitor = monitor;
            ExecutorService executor = CameraController.EXECUTOR;
            OrientationRoutine orientationRoutine = new OrientationRoutine(device, monitor, executor, logger, 0);
            // The frame task is given this fragment with mode 3.
            DispatchRunnable frameTask = new DispatchRunnable(device, false, this, 3);
            MultiCallback captureTask = new MultiCallback(device, 1, executor);
            CameraSession focusSession = new CameraSession(device, executor);
            CameraSession parameterSession = new CameraSession(device, executor);
            MultiCallback lensChooser = new MultiCallback(device, 6, lensSelector);
            DeviceAction deviceAction = new DeviceAction(device, 8);
            cameraController = new CameraController(startRoutine, deviceRoutine, orientationRoutine, frameTask,
                    captureTask, focusSession, parameterSession, lensChooser, deviceAction, executor);
            // 初始化 Camera 相机状态容器
            if (cameraHolder == null) {
                // cameraHolder outlives a single resume; only its value is replaced, so readers of
                // cameraHolder.value always see the newest controller.
                ValueHolder holder = new ValueHolder();
                holder.value = cameraController;
                cameraHolder = holder;
            } else {
                cameraHolder.value = cameraController;
            }
            // 启动相机
            CameraController current = (CameraController) cameraHolder.value;
            // Start order: mark the controller active, queue the start routine and then the frame
            // task on the executor, link the monitor to its routine, then enable rotation events.
            if (!current.isRunning()) {
                current.active = true;
                StartRoutine start = current.startRoutine;
                Executor cameraExecutor = current.executor;
                cameraExecutor.execute(start);
                cameraExecutor.execute(current.frameTask);
                OrientationRoutine orientation = current.orientationRoutine;
                OrientationMonitor orientationMonitor = (OrientationMonitor) orientation.monitor;
                orientationMonitor.routine = orientation;
                ((RotationListener) orientationMonitor.listener).enable();
            }
        } else {
            showToastDialog(getString(R.string.kysdk_str_permission_prompt)
                    , getString(R.string.kysdk_str_permission_prompt_message_camera), null, null);
        }
        // Prefers the rotation-vector sensor and falls back to the orientation sensor. With
        // neither, the level view is hidden, sensorAvailable is cleared and a toast is shown.
        Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);//方向传感器
        Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationVectorSensor == null && gSensor == null) {
            spiritView.setVisibility(View.GONE);
            sensorAvailable = false;
            showToast(getString(R.string.kysdk_str_has_on_sensor));
        } else {
            orientationListener = new SensorListener(this);
            if (rotationVectorSensor != null) {
                sensorManager.registerListener(orientationListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(orientationListener, gSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // A new LayoutObserver is attached on each resume and removed in onPause, so only one is
        // registered at a time.
        layoutListener = new CenterLayoutListener(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes onResume: the layout listener, then the camera, then the sensor listener.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Stops through cameraHolder, which always points at the controller built in the latest
        // onResume.
        if (cameraHolder != null) {
            ((CameraController) cameraHolder.value).stop();
        }
        // sensorAvailable goes back to true so the next onResume checks the sensors again.
        // hasFlash, torchBlocked and focusRequested also return to their initial values, which
        // lets autofocus fire again next session.
        sensorListening = false;
        sensorAvailable = true;
        if (orientationListener != null) {
            sensorManager.unregisterListener(orientationListener);
        }
        cameraReady = false;
        hasFlash = true;
        torchBlocked = false;
        focusRequested = false;
        pendingCount = 0;
        // Drops pending message 260 from requestAutoFocus and 259 from toggleTorch so neither
        // fires after the camera stops; 261 and 264 stay queued.
        if (handler.hasMessages(260)) {
            handler.removeMessages(260);
        }
        if (handler.hasMessages(259)) {
            handler.removeMessages(259);
        }
    }

    @SuppressLint("WrongConstant")
    public final boolean toggleTorch(String name) {
        // Names in KnownCodes.NAMES switch the flash off, and other names switch the torch on. The
        // two paths test b_2.isTorchOn(cameraController) in opposite senses and return true when an update
        // is queued.
        if (KnownCodes.NAMES.contains(name)) { // 该类型需要关闭闪光灯
            if (com.google.common.util.concurrent.b_2.isTorchOn(cameraController)) {
                CameraController controller = (CameraController) cameraHolder.value;
                // The update fills only the flash slot b and leaves the zoom slot c null, the
                // reverse of applyZoomStep. It is dispatched as operation 13 only while the
                // controller runs, but true is returned either way.
                MultiCallbackHolder holder = new MultiCallbackHolder(4);
                holder.c = null;
                holder.b = new TaskDispatcher(FlashMode.OFF, 2);
                MultiCallback multiCallback = new MultiCallback(holder);
                if (controller.isRunning()) {
                    controller.executor.execute(new DispatchRunnable(controller, 13, multiCallback));
                }
                return true;
            }
        } else {
            if (!com.google.common.util.concurrent.b_2.isTorchOn(cameraController)) {
                CameraController controller = (CameraController) cameraHolder.value;
                MultiCallbackHolder holder = new MultiCallbackHolder(4);
                holder.c = null;
                holder.b = new TaskDispatcher(FlashMode.TORCH, 2);
                MultiCallback multiCallback = new MultiCallback(holder);
                if (controller.isRunning()) {
                    controller.executor.execute(new DispatchRunnable(controller, 13, multiCallback));
                }
                // Message 259 is posted three seconds after the torch request; onPause removes it
                // if still pending.
                handler.sendMessageDelayed(handler.obtainMessage(259), 3000L);
                return true;
            }
            // When b_2.isTorchOn is true for a non-listed name, nothing is queued, and the result is true
            // unless torchBlocked is set.
            if (!torchBlocked) {
                return true;
            }
        }
        // Reached for a listed name when b_2.isTorchOn is false, or for a non-listed name when b_2.isTorchOn is
        // true and torchBlocked is set.
        return false;
    }

    /**
     * 显示Toast部分信息
     */
    public final void showToast(String hint) {
        // The toast is created and shown at most once per fragment, because this code never clears
        // toast; later hints are dropped.
        if (toast == null) {
            // 创建显示Toast部分信息
            toast = Toast.makeText(activity, hint, Toast.LENGTH_LONG);
            // Centred, then shifted up by a fifth of b_2.c(activity).
            toast.setGravity(Gravity.CENTER, 0, -android.support.v4.media.session.b_2.screenHeight(activity) / 5);
            toast.show();
        }
    }

    /**
     * 页面提示UI拍摄照片
     */
    @SuppressLint({"WrongConstant", "WrongViewCast"})
    public final void showWayDialog(int titleRes, int result_one, int result_two,
                                    int result_three, int result_four, int resulte, TutorialConsumer action) {
        // Only one instructions dialog at a time: a non-null scanDialog turns the call into a
        // no-op.
        if (scanDialog != null) return;
        scanDialog = new Dialog(activity, R.style.kysdk_BackgroundTransparent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.kysdk_dialog_scan_instructions, null);
        Button ok = view.findViewById(R.id.kysdk_btn_receive);
        ok.setText(activity.getString(resulte));
        TextView title = view.findViewById(R.id.kysdk_tv_title);
        title.setText(activity.getString(titleRes));
        TextView tv_one = view.findViewById(R.id.kysdk_tv_one);
        // A zero resource id leaves that line as the layout defines it; only non-zero ids set text
        // and visibility.
        if (result_one != 0) {
            tv_one.setText(activity.getString(result_one));
            tv_one.setVisibility(View.VISIBLE);
        }
        TextView tv_two = view.findViewById(R.id.kysdk_tv_two);
        if (result_two != 0) {
            tv_two.setText(activity.getString(result_two));
            tv_two.setVisibility(View.VISIBLE);
        }
        TextView tv_three = view.findViewById(R.id.kysdk_tv_three);
        if (result_three != 0) {
            tv_three.setText(activity.getString(result_three));
            tv_three.setVisibility(View.VISIBLE);
        }
        TextView tv_four = view.findViewById(R.id.kysdk_tv_four);
        if (result_four != 0) {
            tv_four.setText(activity.getString(result_four));
            tv_four.setVisibility(View.VISIBLE);
        }
        scanDialog.setContentView(view);
        scanDialog.setCancelable(true);
        scanDialog.show();
        // Sized after show(): width is four fifths of the real display width (1080 px gives 864),
        // and height is three quarters of b_2.c(activity).
        Window window = scanDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        layoutParams.width = width * 4 / 5;
        layoutParams.height = android.support.v4.media.session.b_2.screenHeight(activity) * 3 / 4;
        scanDialog.getWindow().setAttributes(layoutParams);
        // The button runs the action through ActionClickListener mode 25; DismissListener mode 0
        // handles dismissal.
        ok.setOnClickListener(new ActionClickListener(this, 25, action));
        scanDialog.setOnDismissListener(new DismissListener(this, 0));
    }

    /** 处理检测到矩形框的逻辑 */
    public final void processFrame(Mat fullImg, Mat roiInvert, String prefix) {
        getContext();
        // Four 50-px strips inset 50 px from the image edges form the border sample. t() sizes the
        // top and bottom strips and places the right one; i() does the same for the vertical
        // strips and the bottom one.
        Mat top = EventHub.crop(fullImg, 50, 50, fullImg.cols() - 100, 50);
        Mat bottom = EventHub.crop(fullImg, 50, fullImg.rows() - 100, fullImg.cols() - 100, 50);
        Mat left = EventHub.crop(fullImg, 50, 50, 50, fullImg.rows() - 100);
        Mat right = EventHub.crop(fullImg, fullImg.cols() - 100, 50, 50, fullImg.rows() - 100);
        ArrayList borders = new ArrayList();
        borders.add(top);
        borders.add(bottom);
        borders.add(left);
        borders.add(right);
        Mat mat;
        // The target patch in roiInvert depends on the prefix group. A prefix in none of these
        // groups gets no patch, which skips the background check and counts as a pass.
        if (prefix.equals("u01")) {
            mat = EventHub.crop(roiInvert, 280, 340, 10, 10);
        } else if ("blp".equals(prefix)) {
            mat = EventHub.crop(roiInvert, 230, 400, 30, 30);
        } else {
            if (!CodeLists.codesB.contains(prefix) && !CodeLists.codesC.contains(prefix)
                    && !CodeLists.codesD.contains(prefix)) {
                if (CodeLists.codesE.contains(prefix)) {
                    mat = EventHub.crop(roiInvert, 119, 435, 60, 20);
                } else {
                    mat = null;
                }
            } else {
                mat = EventHub.crop(roiInvert, 230, 350, 20, 70);
            }
        }

        // 0 表示背景检查通过或无需检查，1 表示背景不合格
        int rectangleDetection = 0;
        if (mat != null) {
            Log.d("CheckingBackground", "准备检查是否垫了白纸");
            // try-with-resources closes the collector even when a break leaves the border loop
            // early.
            try (MatCollector collector = new MatCollector()) {
                // target ROI → Lab
                Mat labTarget = new Mat();
                collector.track(labTarget);
                Imgproc.cvtColor(mat, labTarget, 44);
                // Following the Lab naming, the means of channels 1 and 2 of the target patch
                // become the reference a and b.
                double[] targetLab = Core.mean(labTarget).val;
                double targetA = targetLab[1];
                double targetB = targetLab[2];

                // border ROIs → Lab
                List<Mat> labBorders = (List<Mat>) borders.stream()
                        .map(new ValueMapper(20))
                        .collect(Collectors.toList());
                // ValueMapper mode 20 maps each border strip to a converted Mat, and the resulting
                // list is registered with the collector.
                collector.matLists.add(labBorders);

                // 拆分 border LAB 通道
                List<Double> bL = new ArrayList<>();
                List<Double> bA = new ArrayList<>();
                List<Double> bB = new ArrayList<>();
                for (Mat lab : labBorders) {
                    double[] values = Core.mean(lab).val;
                    bL.add(values[0]);
                    bA.add(values[1]);
                    bB.add(values[2]);
                }

                // 检查白纸
                for (int i = 0; i < labBorders.size(); i++) {
                    double L1 = i == 0 ? bL.get(bL.size() - 1) : bL.get(i - 1);
                    double a1 = i == 0 ? bA.get(bA.size() - 1) : bA.get(i - 1);
                    double b1 = i == 0 ? bB.get(bB.size() - 1) : bB.get(i - 1);

                    double L2 = bL.get(i);
                    double a2 = bA.get(i);
                    double b2 = bB.get(i);

                    Log.d("CheckingBackground", "L2 = " + L2 + "\ta2 = " + a2 + "\tb2 = " + b2);
                    // Any border strip whose first (L) channel mean is below 25 fails at once.
                    if (L2 < 25.0) {
                        rectangleDetection = 1;
                        break;
                    }
                    Log.d("CheckingBackground", "standardA = " + targetA + "\tstandardB = " + targetB);
                    // Both deltas must be at most 3 for a strip to pass. With a target a of 2.0
                    // and a border a of 6.0, deltaA is 4.0, which fails; the first failing strip
                    // ends the loop.
                    double deltaA = Math.abs(a2 - targetA);
                    double deltaB = Math.abs(b2 - targetB);
                    if (deltaA > 3.0 || deltaB > 3.0) {
                        rectangleDetection = 1;
                        break;
                    }
                }
            }
        }

        // Only 0 and 1 are assigned above; the int is boxed for equals, so a plain 0 matches.
        if (Integer.valueOf(0).equals(rectangleDetection)) {
            // Pass path: clear retries, show step 5, probe the prefix-specific regions, maybe take
            // one zoom step, otherwise submit.
            retryCount = 0;
            scanStep = 5;
            showHintText(getString(R.string.kysdk_str_scan_four), scanStep);

            // 初始化默认值
            boolean isMirrored = false;
            boolean hasGlare = false;

            try {
                // u01 skips the region probe, so neither flag can be set for it.
                if (!prefix.equals("u01")) {
                    ArrayList checkPoints = new ArrayList();
                    int highThreshold, lowThreshold;
                    // Each prefix group has its own probe rectangles and threshold pair. An
                    // unmatched prefix gets 0 and 0, which skips checkRegions.
                    if (CodeLists.codesB.contains(prefix) || CodeLists.codesC.contains(prefix)) {
                        checkPoints.add(new ScanRegion(230, 350, 20, 70));
                        highThreshold = 170;
                        lowThreshold = 200;
                    } else if (CodeLists.codesE.contains(prefix)) {
                        checkPoints.add(new ScanRegion(119, 435, 60, 20));
                        highThreshold = 170;
                        lowThreshold = 200;
                    } else if (CodeLists.codesD.contains(prefix)) {
                        checkPoints.add(new ScanRegion(230, 350, 20, 70));
                        highThreshold = 160;
                        lowThreshold = 190;
                    } else if (CodeLists.codesF.contains(prefix)) {
                        checkPoints.add(new ScanRegion(250, 320, 30, 60));
                        highThreshold = 160;
                        lowThreshold = 190;
                    } else if (CodeLists.codesG.contains(prefix)) {
                        checkPoints.add(new ScanRegion(236, 339, 20, 20));
                        checkPoints.add(new ScanRegion(300, 286, 20, 20));
                        checkPoints.add(new ScanRegion(282, 394, 20, 20));
                        highThreshold = 163;
                        lowThreshold = 183;
                    } else if (CodeLists.codesH.contains(prefix)) {
                        checkPoints.add(new ScanRegion(237, 331, 10, 40));
                        checkPoints.add(new ScanRegion(309, 281, 20, 20));
                        checkPoints.add(new ScanRegion(290, 400, 5, 25));
                        highThreshold = 163;
                        lowThreshold = 183;
                    } else {
                        // 未匹配任何 code，不做检查
                        highThreshold = 0;
                        lowThreshold = 0;
                    }

                    if (highThreshold != 0 || lowThreshold != 0) {
                        // A return of 2 sets isMirrored and 1 sets hasGlare; any other value sets
                        // neither. An exception anywhere in the probe is swallowed, leaving both
                        // false.
                        int mirrorFlag = EventHub.checkRegions(roiInvert, checkPoints, highThreshold, lowThreshold);
                        isMirrored = (2 == mirrorFlag);
                        hasGlare = (1 == mirrorFlag);
                    }
                }
            } catch (Exception ignored) {}

            // Zoom steps are allowed while stepAttempts is below a quarter of zoomSteps: 5
            // attempts for 20 steps. An empty list gives a limit of 0, so no step is taken.
            if (stepAttempts < zoomSteps.size() / 4) {
                stepAttempts++;
                lastStepTime = System.currentTimeMillis();

                // isMirrored lowers zoom but keeps it above |size/4 − size/2|; with 20 steps,
                // zoomIndex 10 goes to 9 while it is above 5. A frame that takes a step is not
                // submitted.
                if (isMirrored) {
                    int mid = zoomSteps.size() / 4;
                    int lowerBound = Math.abs(mid - zoomSteps.size() / 2);
                    if (zoomIndex > lowerBound) {
                        zoomIndex--;
                        applyZoomStep(zoomIndex);
                        return;
                    }
                } else if (hasGlare) {
                    int mid = zoomSteps.size() / 4;
                    int upperBound = Math.abs(mid + zoomSteps.size() / 2);
                    if (zoomIndex < upperBound) {
                        // Pre-increment: zoomIndex grows first and the raised index is applied
                        // at once. The cap is size/4 + size/2, which is 15 for 20 steps.
                        applyZoomStep(++zoomIndex);
                        return;
                    }
                }
            } else {
                // Once the attempt limit is used up, zoom returns to the middle step and the
                // counter restarts.
                stepAttempts = 1;//并尝试进行下一步调整
                this.zoomIndex = zoomSteps.size() / 2;
            }
            // Reached when no step was taken this frame, because a bound was hit, neither flag was
            // set, or attempts were used up.
            stepAttempts = 1;
            scanStep = 7;
            showHintText(getString(R.string.kysdk_str_scan_seven), scanStep);
            // 提交图像结果
            try {
                // resultSent allows one submission per resume. Resetting the priority lets the
                // step 0 hint below through, even after the step 7 hint.
                if (!resultSent) {
                    resultSent = true;
                    hintPriority = 0;
                    System.currentTimeMillis();
                    String resultStr = EventHub.encode(fullImg);
                    kangYunUi.submitImage(resultStr);
                    scanStep = 0;
                    showHintText(getString(R.string.kysdk_str_scan_hint_yes), scanStep);
                }
            } catch (Exception e) {
                resultSent = false;
                // Priority -1 resets hintPriority and forces this hint past the priority filter.
                showHintText(getString(R.string.kysdk_str_check_text), -1);
                e.toString();
            }
            // After a submission attempt, zoomIndex returns to the middle of zoomSteps.
            zoomIndex = zoomSteps.size() / 2;
        } else if (Integer.valueOf(1).equals(rectangleDetection)) {
            // Background failure: count the retry and pass the full frame to SaveImageRunnable
            // mode 0 on the UI thread.
            retryCount++;
            activity.runOnUiThread(new ResultUpdateTask(this, fullImg, 0));
        } else if (Integer.valueOf(2).equals(rectangleDetection)) {
            activity.runOnUiThread(new ResultUpdateTask(this, fullImg, 1));
        }
    }


    /**
     * 是否持续自动对焦
     */
    public Boolean continuousFocus = null;

    /**
     * Triggers at most one autofocus per session, unless the camera runs in continuous focus, then
     * schedules message 260 two seconds later.
     */
    public final void requestAutoFocus() {
        // 已经触发过对焦
        if (focusRequested) {
            return;
        }
        // continuousFocus is read once from the current camera's stored focus mode and cached.
        // onPause does not reset it, so later sessions reuse the cached value. Any failure while
        // reading counts as not continuous.
        if (continuousFocus == null) {
            CameraController controller = cameraController;
            //取当前相机FocusMode是否为连续对焦
            boolean continuous = false;
            try {
                TaskDispatcher taskDispatcher = controller.currentCamera();
                if (taskDispatcher != null) {
                    CameraOptions opt = ((ParameterStore) taskDispatcher.source).current.get();
                    if (opt != null) {
                        CameraParameter key = CameraParameter.FOCUS_MODE;
                        FocusMode mode = (FocusMode) opt.supported.get(key);
                        continuous = FocusMode.CONTINUOUS_FOCUS.equals(mode);
                    }
                }
            } catch (Exception e) {
                Log.e("FotoapparatUtils", "获取连续曝光参数时出现异常。", e);
            }
            continuousFocus = continuous;
        }

        // In continuous focus, no explicit focus is triggered and focusRequested stays false.
        if (continuousFocus) {
            return;
        }
        // 标记是否触发过自动对焦
        focusRequested = true;
        // 触发对焦
        CameraController controller = (CameraController) cameraHolder.value;
        // focusRequested is already set at this point, so a stopped controller still uses up the
        // one request until onPause clears it.
        if (controller.isRunning()) {
            CameraSession session = controller.focusSession;
            // Focus is queued as CameraTask mode 2 on the focus session's executor.
            CameraFuture focusFuture = new CameraFuture(new CameraTask(session.device, 2));
            session.executor.execute(focusFuture);
            ExecutorService storeExecutor = ParameterStore.EXECUTOR;
        }
        // 延迟2秒发送消息
        if (!handler.hasMessages(260)) {
            // At most one 260 message is pending at a time, and onPause removes it.
            handler.sendMessageDelayed(handler.obtainMessage(260), 2000L);
        }
    }

    /**
     * Queues a zoom change to zoomSteps at zoomIndex, using the last step for any index past the
     * end: with 20 steps, index 25 uses step 19. The parameter shadows the field, and the index
     * must be non-negative.
     */
    public final void applyZoomStep(int zoomIndex) {
        CameraController controller = cameraController;
        // 根据放大倍率数组，获取当前需要变更到最新放大倍率
        int step = zoomSteps.size() - 1;
        int targetZoom = (Integer) zoomSteps.get(zoomIndex >= step ? step : zoomIndex);

        if (controller.isRunning()) {
            // Only the zoom slot c is filled, with a WordProgress for the target zoom; the flash
            // slot b stays null. The change is dispatched as operation 13 on the controller's
            // executor.
            MultiCallbackHolder holder = new MultiCallbackHolder(4);
            holder.b = null;
            holder.c = new WordProgress(targetZoom);
            MultiCallback multiCallback = new MultiCallback(holder);
            //切焦距
            if (controller.isRunning()) {
                controller.executor.execute(new DispatchRunnable(controller, 13, multiCallback));
            }
        }
    }

    /** 显示引导弹窗 */
    public final void showToastDialog(String titleText, String msgText,
                                      String btnText, TutorialConsumer action) {
        try {
            // No dialog is built while the activity is finishing or while an earlier toastDialog
            // is still referenced.
            if (activity.isFinishing()) return;
            if (toastDialog != null) return;

            toastDialog = new Dialog(activity, R.style.kysdk_BackgroundTransparent);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dlgView = inflater.inflate(R.layout.kysdk_dialog_toast, null);

            Button btnOk = dlgView.findViewById(R.id.kysdk_btn_ok);
            // A null or empty btnText keeps the layout's button label.
            if (!TextUtils.isEmpty(btnText)) {
                btnOk.setText(btnText);
            }
            TextView msgTv = dlgView.findViewById(R.id.kysdk_tv_content);
            TextView titleTv = dlgView.findViewById(R.id.kysdk_tv_title);

            titleTv.setText(titleText);
            msgTv.setText(msgText);

            toastDialog.setContentView(dlgView);
            toastDialog.setCancelable(true);
            DialogShowListener dl = new DialogShowListener(this, 1);
            toastDialog.setOnShowListener(dl);
            toastDialog.show();

            // 设置 Dialog 大小
            Window win = toastDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();

            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);
            // Sized after show() to two thirds of the real width and half the real height: 1080 by
            // 2340 gives 720 by 1170.
            params.width = metrics.widthPixels * 2 / 3;

            WindowManager wmh = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics mh = new DisplayMetrics();
            wmh.getDefaultDisplay().getRealMetrics(mh);
            params.height = mh.heightPixels / 2;

            toastDialog.getWindow().setAttributes(params);

            // ActionClickListener mode 26 runs the action, which onResume's permission prompt
            // passes as null; DismissListener mode 1 handles dismissal.
            btnOk.setOnClickListener(new ActionClickListener(this, 26, action));
            toastDialog.setOnDismissListener(new DismissListener(this, 1));
        } catch (Exception e) {
            // Any failure while building the dialog is logged and swallowed.
            Log.e("TakePicFragment", "showDialogNormal " + e);
        }
    }

    /** 显示标识文字 */
    public final void showHintText(String text, int priority) {
        // A negative priority resets the filter and always passes. A non-negative priority below
        // hintPriority is dropped; otherwise it becomes the new floor. After step 7, for example,
        // a step 5 hint is ignored until the floor returns to 0.
        if (priority < 0) {
            hintPriority = 0;
        } else {
            if (priority < hintPriority) return;
            hintPriority = priority;
        }
        // The call is also dropped while an update is pending or when the text is already shown.
        if (hintPending) return;
        if (hintText.getText().toString().equals(text)) return;

        // Message 261 is queued 200 ms ahead, and hintPending is set before the text is posted to
        // the UI thread.
        handler.sendMessageDelayed(handler.obtainMessage(261), 200);
        hintPending = true;
        activity.runOnUiThread(new SetTextRunnable(this, text, 1)); // 更新到UI线程
    }

    /** 错误提示 */
    public final void showErrorHint(String text) {
        // If the error view is GONE and nothing is pending, HintRunnable mode 4 is posted to the
        // UI thread first.
        if (!errorPending && hintErrorText.getVisibility() == View.GONE) {
            activity.runOnUiThread(new HintRunnable(this, 4)); // 使用主线程打开
        }
        // Then the same debounce as showHintText applies, using message 264 and errorPending, but
        // with no priority filter.
        if (errorPending || hintErrorText.getText().toString().equals(text)) return;
        handler.sendMessageDelayed(handler.obtainMessage(264), 200);
        errorPending = true;
        activity.runOnUiThread(new SetTextRunnable(this, text, 0)); // 使用主线程来设置文本
    }
}
