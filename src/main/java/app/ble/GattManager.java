/*
 * Keeps one process-wide GattManager that starts BLE connection attempts through attach, which
 * connect simply forwards to, both synchronized on the instance. An attempt first checks Bluetooth
 * readiness and the address, then drops cached characteristics. It arms a 15-second
 * ConnectTimeoutTask when repeat is set and, unless EcgSender reports state 5, blanks the stored
 * device and posts a DispatchRunnable 500 ms later. Every attempt that passes the checks re-arms
 * message 2 for six seconds on the main-looper Handler, which MessageCallback receives.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.b_2;

import app.core.ConfigHolder;
import app.ecg.EcgSender;
import app.log.DispatchRunnable;
import realtime.RealtimeDataManager;
import speak.SpeakSocketHandler;
import L4.ConnectTimeoutTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GattManager {
    public static volatile GattManager instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public BluetoothGattCharacteristic indicateCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public String deviceAddress;
    public String deviceName;
    public boolean notifyEnabled;
    public boolean indicationEnabled;
    public boolean serviceDiscovered;
    public final Handler handler;
    /**
     * Holds the repeat flag of the latest accepted attach call, and is logged as isConnecting by
     * the next one.
     */
    public boolean connecting;
    public int counter;
    /**
     * Posted 15 s after an attach with repeat true and removed at the start of every accepted
     * attach, so only the newest attempt's timeout can be pending.
     */
    public final ConnectTimeoutTask connectTimeoutTask;
    public final ArrayList entries;
    public final int firstFlag;
    public final int secondFlag;

    public GattManager() {
        new ArrayList<>();
        new BleGattCallback(this, 0);
        // Built on the main looper, so its messages and posted runnables run on the main thread
        // whichever thread calls attach.
        handler = new Handler(Looper.getMainLooper(), new MessageCallback(this, 0));
        connecting = false;
        counter = 0;
        deviceAddress = "";
        deviceName = "";
        connectTimeoutTask = new ConnectTimeoutTask(this, 3);
        entries = new ArrayList<>();
        new HeadsetProfileListener(this, 0);
        firstFlag = 0;
        secondFlag = 0;
        new ScanCallbackAdapter(this, 0);
    }

    /**
     * Checks for null before and again inside the class lock, so concurrent first calls construct
     * only one manager.
     */
    public static GattManager getInstance() {
        if (instance == null) {
            synchronized (GattManager.class) {
                if (instance == null) {
                    instance = new GattManager();
                }
            }
        }
        return instance;
    }

    public final synchronized void connect(String address, String name, boolean repeat) {
        attach(address, name, repeat);
    }

    public final synchronized void attach(String address, String name, boolean repeat) {
        // Clears pending messages 7 and 9 before any check, so even a rejected attempt cancels
        // them.
        handler.removeMessages(7);
        handler.removeMessages(9);

        boolean isConnecting = connecting;
        boolean currentEnabled = ConfigHolder.enabled;
        StringBuilder sb = new StringBuilder("connectGatt  isConnecting==");
        sb.append(isConnecting);
        sb.append("--isRepeat==");
        sb.append(repeat);
        sb.append("--bleState==");
        sb.append(EcgSender.getInstance().state);
        b_2.logDebug(sb.toString());

        SpeakSocketHandler handler;
        synchronized (SpeakSocketHandler.class) {
            if (SpeakSocketHandler.instance == null) {
                SpeakSocketHandler.instance = new SpeakSocketHandler(0);
            }
            handler = SpeakSocketHandler.instance;
        }
        handler.getClass();
        // Returns early when Bluetooth is not ready or the address is null or empty, logging only
        // the address case. Characteristics, the timeout and message 2 then stay as they were.
        if (!SpeakSocketHandler.checkBluetoothReady() || address == null || address.length() == 0) {
            if (address == null || address.length() == 0) {
                b_2.logDebug("设备为空");
                return;
            }
            return;
        }

        // The notify/write and read/indicate pairs are cleared together, and clearing the read
        // pair also resets RealtimeDataManager.
        if (notifyCharacteristic != null) {
            notifyCharacteristic = null;
            writeCharacteristic = null;
        }
        if (readCharacteristic != null) {
            readCharacteristic = null;
            indicateCharacteristic = null;
            RealtimeDataManager.getInstance().reset();
        }

        // With repeat true the timeout fires 15000 ms later; with false the removal alone cancels
        // any earlier timeout.
        connecting = repeat;
        this.handler.removeCallbacks(connectTimeoutTask);
        if (repeat) {
            this.handler.postDelayed(connectTimeoutTask, 15000L);
        }

        // disconnect blanks deviceAddress and deviceName, so they must be assigned after it. In
        // state 5 the stored device is kept and nothing is dispatched.
        if (EcgSender.getInstance().state != 5) {
            disconnect();
            deviceAddress = address;
            deviceName = name;
            this.handler.postDelayed(new DispatchRunnable(this, address, name), 500L);
        }

        // Each accepted call pushes message 2 back to 6000 ms from now, so rapid repeated calls
        // delay it.
        this.handler.removeMessages(2);
        this.handler.sendEmptyMessageDelayed(2, 6000L);
    }

    public static void logGattNull(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        b_2.logDebug("BluetoothGatt is null");
    }

    public final void closeGatt() {
        b_2.logDebug("closeGatt gatt：null");
    }

    /**
     * Only logs and blanks the stored device. State 10 adds a second log line with that state.
     */
    public final void disconnect() {
        b_2.logDebug("disconnectGatt()");
        if (EcgSender.getInstance().state == 10) {
            b_2.logDebug("disconnectGatt YCBTClient.connectState()=" + EcgSender.getInstance().state);
        }
        deviceAddress = "";
        deviceName = "";
    }
}
