/*
 * Shared serial port reader of the SDK. open keeps the config and listens for serial_join (the
 * hardware key broadcast); startReading opens the port's device file and runs the read loop
 * (ServiceTask kind 21) on its own thread; send/sendFrame write to the port; close stops it all.
 */
package serial;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.receiver.DispatchingReceiver;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.configs.SerialConfig;
import com.melnovel.melnovel.core.tools.DelayedTaskDispatcherHolder;
import com.pelverex.ai.service.ServiceTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BleSerialReader {

    /**
     * The one shared reader; the private constructor keeps every caller on the same streams, flags
     * and receiver.
     */
    public static final BleSerialReader INSTANCE = new BleSerialReader();

    /**
     * Replaced by open only when it is given a non-null config; a null config keeps the previous
     * one.
     */
    public SerialConfig config = new SerialConfig();
    // 读线程运行标志, 清零后读循环退出
    public volatile boolean running;
    /**
     * Both streams are opened on the same device file, config.path, and are null while the port is
     * not open.
     */
    public InputStream input;
    public OutputStream output;
    // 启动后收到第一帧时发一次连接成功通知
    public boolean awaitingFirstFrame;
    /**
     * A single instance, so removeCallbacks in connect and close can cancel the retry that was
     * posted earlier.
     */
    public final RetryTimer retryTask = new RetryTimer(this);
    private DispatchingReceiver joinReceiver;

    private BleSerialReader() {
    }

    public void open(SerialConfig config) {
        if (config != null) {
            this.config = config;
        }
        Context context = Melnovel.getSingle().getContext();
        // At most one join receiver is registered; close unregisters it and sets it to null, so a
        // later open registers it again. Without a context, reading still starts.
        if (context != null && joinReceiver == null) {
            // 串口接入广播到达 300ms 后开始读 (DispatchingReceiver kind 13)
            joinReceiver = new DispatchingReceiver(this, 13);
            LocalBroadcastManager.getInstance(context).registerReceiver(joinReceiver, new IntentFilter("serial_join"));
        }
        startReading();
    }

    /**
     * A second call while running is set returns at once, so only one read thread is started per
     * run.
     */
    public synchronized void startReading() {
        if (running) {
            return;
        }
        try {
            input = new FileInputStream(config.path);
            output = new FileOutputStream(config.path);
        } catch (IOException e) {
            e.getLocalizedMessage();
            // If the output fails to open, the input that did open is closed and both fields are
            // reset. running stays false, so a later call can try again.
            closeStreams();
            return;
        }
        // Set before the thread starts, so the read loop sees the flag from its first frame.
        awaitingFirstFrame = true;
        running = true;
        new Thread(new ServiceTask(this, 21, null), "BleSerialReader").start();
    }

    // 连接: 未在读则开始读, 并在无回帧时按 retryDelay 重试
    public void connect() {
        startReading();
        Handler handler = DelayedTaskDispatcherHolder.DISPATCHER.handler;
        // running is still false when the port failed to open, so no retry is posted then.
        if (handler != null && running) {
            // Removing before posting keeps at most one retry pending. Each connect restarts the
            // retryDelay wait from now.
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, config.retryDelay);
        }
    }

    public void send(byte[] buffer) {
        sendFrame(buffer);
    }

    public synchronized void sendFrame(byte[] frame) {
        OutputStream out = output;
        if (out == null || frame == null) {
            return;
        }
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
    }

    public synchronized void close() throws IOException {
        // Cleared first so the read loop and a pending RetryTimer both stop.
        running = false;
        Handler handler = DelayedTaskDispatcherHolder.DISPATCHER.handler;
        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        Context context = Melnovel.getSingle().getContext();
        if (context != null && joinReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(joinReceiver);
            joinReceiver = null;
        }
        InputStream in = input;
        OutputStream out = output;
        // The fields are nulled before closing, so a later sendFrame finds no stream.
        input = null;
        output = null;
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
    }

    private void closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
        input = null;
        output = null;
    }
}
