/*
 * Routes callbacks for several unrelated jobs through one class, choosing behaviour by the final
 * type field that each constructor sets. Type 0 is the shared capture singleton, and 1, 2 and any
 * other value are scan-and-connect callbacks owned by an activity. Type 4 renders Markdown into a
 * TextView, and 5 reports a data write. The Object fields key, label, delegate and host hold
 * different things per type, so each method casts them to what its own type stored. Device
 * callbacks update found, drive the SDK handler and post runnables to the activity's UI thread.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import blocks.BlockHandler;
import builder.MarkdownBuilder;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.CompositeHolder;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.RenderSetup;
import com.pelverex.ai.TaskRunnable;
import com.pelverex.ai.TaskRunnable2;
import com.pelverex.ai.ConnectFailureRunnable;
import com.pelverex.ai.DeviceActivityToastRunnable;
import com.pelverex.ai.DeviceSelectToastRunnable;
import L4.ConnectTimeoutTask;
import common.MarkdownParts;
import config.RenderConfiguration;
import subtitle.model.SegmentState;
import app.ble.handler.BleHandler;
import app.ble.handler.DeviceRecord;
import events.EventBus;
import inlines.InlineFactory;
import app.logging.Callback2;
import app.logging.LogUtil;
import node.MarkdownDocument;
import parser.InlineTextParser;
import parser.LineParser;
import plugins.DefaultPlugin;
import render.MarkdownSpannable;
import render.RenderPlugin;
import render.RenderProps;
import render.SpanEntry;
import render.SpanTextBuilder;
import rssi.RssiBuilder;
import support.ConfigHolder;
import com.pelverex.ai.LogHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 按 type 区分用途的复合处理器：0 为图片采集单例，1 ConnectDeviceActivity、2 DeviceActivity、
 * 其余为 DeviceSelectActivity 的 Melnovel 回调，4 为 Markdown 渲染，5 为写数据回调。
 */
public final class DeviceConnectHandler 
        implements BleDeviceCallback, Callback2 {
    
    /**
     * Lazily created by getInstance and assigned only there within this class, so every caller
     * shares the same capture state and Handler.
     */
    public static DeviceConnectHandler instance;
    /**
     * Selects the branch in every device callback: 1 and 2 pick their activities and any other
     * value takes the default branch. 0, 4 and 5 are set by the other constructors and use their
     * own methods.
     */
    public final int type;
    /**
     * Per type: the capture path (0), the target MAC to match during a scan (1, 2, others), the
     * TextView buffer type (4), or the device string used in the write log (5).
     */
    public Object key;
    /**
     * Per type: the capture name (0), the device info string passed on after connecting (1, 2,
     * others), the MarkdownParts parser setup (4), or the header used in the write log (5).
     */
    public Object label;
    /**
     * Per type: the ResultCallback2 that receives captures (0), the UrineAnalyzerManager that scans and
     * connects (1, 2, others), the RenderSetup (4), or the serial string used to look up the
     * device identifier (5).
     */
    public Object delegate;
    /**
     * Per type: the main-looper Handler (0), the owning activity whose UI thread receives
     * runnables (1, 2, others), the list of RenderPlugin (4), or the BleHandler (5).
     */
    public Object host;
    /**
     * Per type: a capture is pending (0), or a matching device was already picked so later scan
     * hits are ignored (1, 2, others). For 4 it means fall back to raw text when rendering gives
     * nothing, and for 5 that the write succeeded.
     */
    public boolean found;
    
    /**
     * Leaves host null until getInstance sets the Handler, so the capture methods need the
     * instance returned by getInstance.
     */
    public DeviceConnectHandler() {
        this.type = 0;
    }
    
    /**
     * pageType must match the runtime class of context, because every callback casts host to the
     * activity of its branch. found starts false so the first matching scan hit triggers a
     * connect.
     */
    public DeviceConnectHandler(AppCompatActivity context, String targetMac, 
                                UrineAnalyzerManager manager,
                                String deviceInfoStr, int pageType) {
        this.type = pageType;
        this.host = context;
        this.key = targetMac;
        this.delegate = manager;
        this.label = deviceInfoStr;
        this.found = false;
    }
    
    /**
     * Builds the Markdown renderer (type 4). fallbackToRaw is kept in found and read only after
     * rendering.
     */
    public DeviceConnectHandler(TextView.BufferType bufferType, MarkdownParts parser, 
                                RenderSetup renderSetup, List plugins, boolean fallbackToRaw) {
        this.type = 4;
        this.key = bufferType;
        this.label = parser;
        this.delegate = renderSetup;
        this.host = plugins;
        this.found = fallbackToRaw;
    }
    
    /**
     * Builds the write-result callback (type 5), whose invoke logs success or failure and posts an
     * event. statusByte is kept in found as the success flag.
     */
    public DeviceConnectHandler(BleHandler bluetoothHandler, 
                                String device,
                                String header,
                                String sn,
                                boolean statusByte) {
        this.type = 5;
        this.host = bluetoothHandler;
        this.key = device;
        this.label = header;
        this.delegate = sn;
        this.found = statusByte;
    }

    /**
     * Returns a builder whose plugin list already holds one DefaultPlugin. The cast assumes
     * MarkdownBuilder keeps its plugins in an ArrayList.
     */
    public static MarkdownBuilder buildClient(Context context) {
        MarkdownBuilder markdownBuilder = new MarkdownBuilder(context);
        DefaultPlugin plugin = new DefaultPlugin();
        ((ArrayList) markdownBuilder.plugins).add(plugin);
        return markdownBuilder;
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two capture managers.
     */
    public static synchronized DeviceConnectHandler getInstance() {
        if (instance == null) {
            DeviceConnectHandler handler = new DeviceConnectHandler();
            handler.found = false;
            // Binding to the main looper makes timeout tasks posted by startCapture run on the UI
            // thread.
            handler.host = new Handler(Looper.getMainLooper());
            instance = handler;
        }
        return instance;
    }
    
    /**
     * Only logs the sender's MAC under the tag of the owning page; data and rawBytes are not used.
     */
    @Override
    public void onDataReceived(String deviceMac, Object data, byte[] rawBytes) {
        switch (this.type) {
            case 1:
                LogHelper.warn("收到设备数据: ", deviceMac, "ConnectDeviceActivity");
                return;
            case 2:
                LogHelper.warn("收到设备数据: ", deviceMac, "DeviceActivity");
                return;
            default:
                LogHelper.warn("收到设备数据: ", deviceMac, "DeviceSelectActivity");
                return;
        }
    }
    
    /**
     * Posts the page's runnable with mode 1 on the UI thread. onStatus posts the same runnable
     * class with mode 0, so that argument tells the two events apart.
     */
    @Override
    public void onDisconnected() {
        switch (this.type) {
            case 1:
                {
                    Log.d("ConnectDeviceActivity", "Yasee设备断开连接");
                    ConnectFailureRunnable task = new ConnectFailureRunnable(this, 1);
                    ((ConnectDeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            case 2:
                {
                    Log.d("DeviceActivity", "Yasee设备断开连接");
                    DeviceActivityToastRunnable task = new DeviceActivityToastRunnable(this, 1);
                    ((DeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            default:
                {
                    Log.d("DeviceSelectActivity", "Yasee设备断开连接");
                    DeviceSelectToastRunnable task = new DeviceSelectToastRunnable(this, 1);
                    ((DeviceSelectActivity) this.host).runOnUiThread(task);
                    return;
                }
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Without a callback, a later setLatestImage still records path and name but delivers them
        // to nobody. Removing queued messages cancels any pending capture timeout.
        this.delegate = null;
        ((Handler) this.host).removeCallbacksAndMessages(null);
    }
    
    /**
     * Stores the result and clears the pending flag. The Handler queue is emptied before the
     * callback runs, so the timeout posted by startCapture cannot fire after a result has arrived.
     */
    public void setLatestImage(String path, String name) {
        androidx.recyclerview.widget.TextHelpers.o("设置最新图片信息: ", path, ", ", name,
                "ImageCaptureManager");
        this.key = path;
        this.label = name;
        System.currentTimeMillis();
        this.found = false;
        ((Handler) this.host).removeCallbacksAndMessages(null);
        ResultCallback2 callback = (ResultCallback2) this.delegate;
        
        if (callback != null) {
            callback.onResult(path, name);
        }

        LogHelper.logInfo(new StringBuilder("图片信息已更新，路径: ")
                .append((String) this.key).append(", 名称: "), (String) this.label, "ImageCaptureManager");
    }
    
    /**
     * Parses markdown in two passes and renders it into spans. Lines are cut at each \n or \r and
     * fed to LineParser in order. At the end the open block is finalized, and every block handler
     * parses its inlines with one InlineTextParser built from the collected definitions and
     * processors. The document is then visited into a SpanTextBuilder, and plugins get
     * beforeSetText and afterSetText around view.setText. Null input throws NullPointerException.
     */
    public void renderMarkdown(TextView view, String markdown) {
        List plugins = (List) this.host;
        for (RenderPlugin plugin : (List<RenderPlugin>) plugins) {
            plugin.getClass();
        }
        MarkdownParts parserParts = (MarkdownParts) this.label;
        if (markdown == null) {
            throw new NullPointerException("input must not be null");
        }
        Object defaults = LineParser.DEFAULTS;
        ArrayList blockFactories = (ArrayList) parserParts.blockFactories;
        ArrayList delimiterProcessors = (ArrayList) parserParts.delimiterProcessors;
        InlineFactory inlineFactory = (InlineFactory) parserParts.component;
        LineParser lineParser = new LineParser(blockFactories, inlineFactory, delimiterProcessors);
        int lineStart = 0;
        while (true) {
            int length = markdown.length();
            int lineEnd = lineStart;
            // Scans forward from lineStart for the next line break. Reaching the end without one
            // is signalled by -1, which makes the outer loop finish.
            while (true) {
                if (lineEnd >= length) {
                    lineEnd = -1;
                    break;
                }
                char ch = markdown.charAt(lineEnd);
                if (ch == '\n' || ch == '\r') {
                    break;
                }
                lineEnd++;
            }
            if (lineEnd == -1) {
                // Parses the remaining text only if some is left. For "a\n" lineStart is 2, equal
                // to the length, so no empty trailing line is parsed. For an empty string nothing
                // is parsed and only the finalizing below runs.
                if (markdown.length() > 0 && (lineStart == 0 || lineStart < markdown.length())) {
                    lineParser.parseLine(markdown.substring(lineStart));
                }
                // Block parsing must be complete before inline parsing, because the link
                // definitions collected while parsing blocks go into the inline parser's context.
                lineParser.finalizeBlock(lineParser.openBlock);
                LinkedHashMap definitions = lineParser.definitions;
                ArrayList processors = lineParser.processors;
                CompositeHolder context = new CompositeHolder(processors, false, definitions, 24);
                lineParser.inlineFactory.getClass();
                InlineTextParser inlineParser = new InlineTextParser(context);
                Iterator handlers = lineParser.blockHandlers.iterator();
                while (handlers.hasNext()) {
                    ((BlockHandler) handlers.next()).parseInlines(inlineParser);
                }
                MarkdownDocument document = (MarkdownDocument) lineParser.rootHandler.node;
                Iterator postProcessors = ((ArrayList) parserParts.postProcessors).iterator();
                // Any registered post-processor makes this throw instead of rendering, so the
                // parser setup must have an empty postProcessors list.
                if (postProcessors.hasNext()) {
                    throw LogHelper.unexpectedElement(postProcessors);
                }
                for (RenderPlugin plugin : (List<RenderPlugin>) plugins) {
                    plugin.getClass();
                }
                RenderSetup setup = (RenderSetup) this.delegate;
                RenderProps props = new RenderProps(1);
                NodeHandlerMap handlerMap = (NodeHandlerMap) setup.handlerMap;
                ConfigHolder configHolder = new ConfigHolder(13);
                SpanTextBuilder spanBuilder = new SpanTextBuilder();
                Map map = Collections.unmodifiableMap((HashMap) handlerMap.handlers);
                RenderConfiguration configuration = (RenderConfiguration) setup.configuration;
                // The visitor walks the document, appending text to spanBuilder and recording span
                // entries. Its handlers come from an unmodifiable view of the setup's map, so
                // visiting cannot change that map.
                MarkdownParts visitor = new MarkdownParts(configuration, props, spanBuilder, map, configHolder);
                visitor.visit(document);
                for (RenderPlugin plugin : (List<RenderPlugin>) plugins) {
                    plugin.getClass();
                }
                SpanTextBuilder result = (SpanTextBuilder) visitor.component;
                StringBuilder text = result.text;
                SpannableStringBuilder spannable = new MarkdownSpannable(text);
                // Spans are applied only after the full text is built, because their start and end
                // offsets index into the final text.
                for (SpanEntry entry : result.spans) {
                    Object what = entry.what;
                    int end = entry.end;
                    int flags = entry.flags;
                    spannable.setSpan(what, entry.start, end, flags);
                }
                // Shows the raw markdown instead when rendering produced no text, but only if
                // fallbackToRaw was set and the input itself is not empty.
                if (TextUtils.isEmpty(spannable) && this.found && !TextUtils.isEmpty(markdown)) {
                    spannable = new SpannableStringBuilder(markdown);
                }
                for (RenderPlugin plugin : (List<RenderPlugin>) plugins) {
                    plugin.beforeSetText(view, spannable);
                }
                // key holds the BufferType given at construction.
                view.setText(spannable, (TextView.BufferType) this.key);
                for (RenderPlugin plugin : (List<RenderPlugin>) plugins) {
                    plugin.afterSetText(view);
                }
                return;
            }
            lineParser.parseLine(markdown.substring(lineStart, lineEnd));
            lineStart = lineEnd + 1;
            // 将 "\r\n" 视为一个换行
            if (lineStart < markdown.length() && markdown.charAt(lineEnd) == '\r' && markdown.charAt(lineStart) == '\n') {
                // For "a\r\nb", lineEnd is 1 after "a". Stepping by 2 puts lineStart at 3, so "b"
                // comes next and no empty line is parsed between the \r and the \n.
                lineEnd += 2;
                lineStart = lineEnd;
            }
        }
    }
    
    /**
     * Reports a connection failure. Page 1 also sends it as an analytics event, then the page's
     * runnable runs on the UI thread with mode 0.
     */
    @Override
    public void onStatus(String message) {
        switch (this.type) {
            case 1:
                {
                    Log.e("ConnectDeviceActivity", "Yasee设备连接失败: " + message);
                    ConnectionDiagnostics.endCurrentSession("melnovel_fail", "Y911 连接失败: " + message);
                    ConnectFailureRunnable task = new ConnectFailureRunnable(this, 0);
                    ((ConnectDeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            case 2:
                {
                    Log.e("DeviceActivity", "Yasee设备连接失败: " + message);
                    DeviceActivityToastRunnable task = new DeviceActivityToastRunnable(this, 0);
                    ((DeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            default:
                {
                    Log.e("DeviceSelectActivity", "Yasee设备连接失败: " + message);
                    DeviceSelectToastRunnable task = new DeviceSelectToastRunnable(this, 0);
                    ((DeviceSelectActivity) this.host).runOnUiThread(task);
                    return;
                }
        }
    }
    
    /**
     * Runs once the device is connected. Auto-reconnect is turned on before the UI is told. The
     * MAC read through the activity's helper, plus the stored target MAC and device info, go to a
     * MultiTaskRunnable whose last argument (1, 4 or 7) is fixed per page.
     */
    @Override
    public void onDeviceFound(BleDevice device) {
        switch (this.type) {
            case 1:
                {
                    Log.d("ConnectDeviceActivity", "Yasee设备连接成功");
                    ((UrineAnalyzerManager) this.delegate).enableAutoReconnect();
                    ConnectDeviceActivity activity = (ConnectDeviceActivity) this.host;
                    String mac = ConnectDeviceActivity.getMelnovelDeviceMac(activity, device);
                    activity.runOnUiThread(new MultiTaskRunnable(this, mac, (String) this.key, (String) this.label, 1));
                    return;
                }
            case 2:
                {
                    Log.d("DeviceActivity", "Yasee设备连接成功");
                    ((UrineAnalyzerManager) this.delegate).enableAutoReconnect();
                    DeviceActivity activity = (DeviceActivity) this.host;
                    String mac = DeviceActivity.getBleDeviceMac(activity, device);
                    activity.runOnUiThread(new MultiTaskRunnable(this, mac, (String) this.key, (String) this.label, 4));
                    return;
                }
            default:
                {
                    Log.d("DeviceSelectActivity", "Yasee设备连接成功");
                    ((UrineAnalyzerManager) this.delegate).enableAutoReconnect();
                    DeviceSelectActivity activity = (DeviceSelectActivity) this.host;
                    String mac = DeviceSelectActivity.getMelnovelMac(activity, device);
                    activity.runOnUiThread(new MultiTaskRunnable(this, mac, (String) this.key, (String) this.label, 7));
                    return;
                }
        }
    }
    
    /**
     * Marks a capture as pending and clears the previous result. Any earlier timeout is replaced
     * with a ConnectTimeoutTask due in 10000 ms, which setLatestImage or release cancels.
     */
    public void startCapture() {
        Log.d("ImageCaptureManager", "开始拍照流程");
        this.found = true;
        System.currentTimeMillis();
        this.key = null;
        this.label = null;
        Handler handler = (Handler) this.host;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ConnectTimeoutTask(this, 18), 10000L);
    }
    
    /**
     * Logs the SDK error and hands the message to a UI-thread runnable; page 1 also reports it to
     * analytics.
     */
    @Override
    public void onError(String message) {
        switch (this.type) {
            case 1:
                {
                    Log.e("ConnectDeviceActivity", "Yasee设备错误: " + message);
                    ConnectionDiagnostics.endCurrentSession("melnovel_fail", "Y911 错误: " + message);
                    TaskRunnable2 task = new TaskRunnable2(this, 26, message);
                    ((ConnectDeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            case 2:
                {
                    Log.e("DeviceActivity", "Yasee设备错误: " + message);
                    TaskRunnable task = new TaskRunnable(this, 0, message);
                    ((DeviceActivity) this.host).runOnUiThread(task);
                    return;
                }
            default:
                {
                    Log.e("DeviceSelectActivity", "Yasee设备错误: " + message);
                    TaskRunnable task = new TaskRunnable(this, 6, message);
                    ((DeviceSelectActivity) this.host).runOnUiThread(task);
                    return;
                }
        }
    }
    
    /**
     * Runs for type 5. Resolves the device identifier from the serial in delegate and returns
     * quietly if there is none. Otherwise it logs success, or failure with device and header,
     * under the cached record's tag, so a cached record must exist for that identifier. It then
     * posts a BottleData event carrying the identifier and a new RssiBuilder.
     */
    @Override
    public void invoke() {
        RssiBuilder rssi = new RssiBuilder();
        BleHandler handler = (BleHandler) this.host;
        String identifier = BleHandler.findIdentifier(handler, (String) this.delegate);
        if (identifier == null) {
            return;
        }
        DeviceRecord record = handler.getCachedDevice(identifier);
        
        if (!this.found) {
            LogUtil.logDebug(record.address, "write data error,%s,%s", (String) this.key, (String) this.label);
            new Exception();
        } else {
            LogUtil.logInfo(record.address, "write data success");
        }

        EventBus.post(SegmentState.create(9, identifier, rssi));
    }
    
    /**
     * Called for each device the scan reports, not only after a link is up. Each branch reads MAC
     * and model, keeping an empty MAC if the device throws, and logs them. If no device is picked
     * yet and the MAC matches the target, it sets found, stops scanning and connects. Setting
     * found first keeps later scan hits from starting a second connection.
     */
    @Override
    public void onDeviceConnected(BleDevice device) {
        String model = "";
        switch (this.type) {
            case 1:
                {
                    String mac = "";
                    try {
                        mac = device.getMac();
                        model = device.getModel();
                    } catch (Exception ex) {
                        com.baidu.mapapi.map.f_2.t(ex,
                                new StringBuilder("获取设备信息失败: "),
                                "ConnectDeviceActivity");
                    }
                    androidx.recyclerview.widget.TextHelpers.o("Melnovel SDK扫描发现设备: ", model, " - ", mac,
                            "ConnectDeviceActivity");
                    if (!this.found) {
                        UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                        ((ConnectDeviceActivity) this.host).getClass();
                        String targetMac = (String) this.key;
                        // A null target or null MAC skips matching entirely, so no connection is
                        // started.
                        if (targetMac != null && mac != null) {
                            matched: {
                                // Exact comparison ignores case. Otherwise, when both addresses
                                // split into six colon-separated parts, agreeing last two parts
                                // count as a match: target AA:BB:CC:DD:EE:FF matches found
                                // 11:22:33:44:ee:ff. Anything else logs a failure and returns with
                                // found still false, so the next scan hit is checked.
                                if (!targetMac.equalsIgnoreCase(mac)) {
                                    // 精确匹配失败时，按 MAC 末尾字节做模糊匹配
                                    try {
                                        String[] targetParts = targetMac.split(":");
                                        String[] foundParts = mac.split(":");
                                        if (targetParts.length == 6 && foundParts.length == 6) {
                                            if (targetParts[4].equalsIgnoreCase(foundParts[4])
                                                    && targetParts[5].equalsIgnoreCase(foundParts[5])) {
                                                Log.d("ConnectDeviceActivity",
                                                        "MAC模糊匹配成功(后2字节): target="
                                                        + targetMac + ", found=" + mac);
                                                break matched;
                                            }
                                            if (targetParts[3].equalsIgnoreCase(foundParts[3])
                                                    && targetParts[4].equalsIgnoreCase(foundParts[4])
                                                    && targetParts[5].equalsIgnoreCase(foundParts[5])) {
                                                Log.d("ConnectDeviceActivity",
                                                        "MAC模糊匹配成功(后3字节): target="
                                                        + targetMac + ", found=" + mac);
                                                break matched;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        com.baidu.mapapi.map.f_2.t(ex,
                                                new StringBuilder("MAC模糊匹配异常: "),
                                                "ConnectDeviceActivity");
                                    }
                                    androidx.recyclerview.widget.TextHelpers.o("MAC匹配失败: target=", targetMac,
                                            ", found=", mac, "ConnectDeviceActivity");
                                    return;
                                }
                                Log.d("ConnectDeviceActivity", "MAC精确匹配成功: ".concat(targetMac));
                            }
                            Log.d("ConnectDeviceActivity",
                                    "匹配到用户选择的设备(targetMac=" + targetMac
                                    + ", foundMac=" + mac + ")，开始连接...");
                            this.found = true;
                            UrineAnalyzerManager sdkHandler = (UrineAnalyzerManager) this.delegate;
                            sdkHandler.stopScan();
                            sdkHandler.connect(device);
                        }
                    }
                    return;
                }
            case 2:
                {
                    String mac = "";
                    try {
                        mac = device.getMac();
                        model = device.getModel();
                    } catch (Exception ex) {
                        com.baidu.mapapi.map.f_2.t(ex,
                                new StringBuilder("获取设备信息失败: "),
                                "DeviceActivity");
                    }
                    androidx.recyclerview.widget.TextHelpers.o("Melnovel SDK扫描发现设备: ", model, " - ", mac,
                            "DeviceActivity");
                    // Pages 2 and others accept only an exact, case-insensitive match. The target
                    // in key must be non-null here because it is dereferenced directly.
                    if (((String) this.key).equalsIgnoreCase(mac) && !this.found) {
                        Log.d("DeviceActivity", "匹配到用户选择的设备，开始连接...");
                        this.found = true;
                        UrineAnalyzerManager sdkHandler = (UrineAnalyzerManager) this.delegate;
                        sdkHandler.stopScan();
                        sdkHandler.connect(device);
                    }
                    return;
                }
            default:
                {
                    String mac = "";
                    try {
                        mac = device.getMac();
                        model = device.getModel();
                    } catch (Exception ex) {
                        com.baidu.mapapi.map.f_2.t(ex,
                                new StringBuilder("获取设备信息失败: "),
                                "DeviceSelectActivity");
                    }
                    androidx.recyclerview.widget.TextHelpers.o("Melnovel SDK扫描发现设备: ", model, " - ", mac,
                            "DeviceSelectActivity");
                    // Uses the same exact-match rule and non-null target requirement as type 2.
                    if (((String) this.key).equalsIgnoreCase(mac) && !this.found) {
                        Log.d("DeviceSelectActivity", "匹配到用户选择的设备，开始连接...");
                        this.found = true;
                        UrineAnalyzerManager sdkHandler = (UrineAnalyzerManager) this.delegate;
                        sdkHandler.stopScan();
                        sdkHandler.connect(device);
                    }
                    return;
                }
        }
    }
}
