/*
 * Holds ECG send state as a lazily created singleton. sendPacket frames a command with length and
 * checksum and starts a SendTask on a new thread. pushQueue wraps commands in SendBean objects
 * and, in real-time mode, filters them. TimeoutTask instances read and update its counters and
 * flags.
 */
package app.ecg;

import android.support.v4.media.session.b_2;
import app.ble.BleTask;
import callback.CommandCallback;
import listener.ResponseListener;
import util.EventHub;

import java.util.ArrayList;
import java.util.HashMap;

public final class EcgSender {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    public static volatile EcgSender instance;

    public boolean busy;

    public ResponseListener listener;

    public boolean isRecvRealEcging;

    public ArrayList sendQueue;

    public int retryCount;

    /**
     * Set to 3 in the constructor and final afterwards.
     */
    public final int state;

    public boolean frontReady;

    public boolean realTimeMode;

    public int realtimeTimeouts;

    public int cycleIndex;

    public EcgSender() {
        state = 3;
        frontReady = true;
        new HashMap<>();
        new ArrayList<>();
        realTimeMode = false;
        new BleTask(1);
        new TimeoutTask(this, 0);
        new TimeoutTask(this, 1);
        realtimeTimeouts = 0;
        new TimeoutTask(this, 2);
        cycleIndex = 0;
        new TimeoutTask(this, 3);
    }

    public static EcgSender getInstance() {
        if (instance == null) {
            synchronized (EcgSender.class) {
                if (instance == null) {
                    instance = new EcgSender();
                }
            }
        }
        return instance;
    }

    public final void processFrontQueue() {
        synchronized (this) {
            b_2.logDebug("frontQueue " + frontReady);
            throw null;
        }
    }

    /**
     * 单发
     */
    public final void sendPacket(int commandId, byte[] data) {
        // The packet is a 2-byte command, a 2-byte total length, the data, and a 2-byte checksum.
        // For example, command 0x0A01 with 3 data bytes gives 9 bytes: 0A 01 09 00 d0 d1 d2 crcLo
        // crcHi.
        int totalLength = 2 + 2 + data.length + 2;
        byte[] packet = new byte[totalLength];
        int offset = 0;

        // The command is written high byte first, while the length below and the checksum are
        // written low byte first.
        packet[offset++] = (byte) ((commandId >> 8) & 0xFF);
        packet[offset++] = (byte) (commandId & 0xFF);
        packet[offset++] = (byte) (totalLength & 0xFF);
        packet[offset++] = (byte) ((totalLength >> 8) & 0xFF);
        System.arraycopy(data, 0, packet, offset, data.length);
        offset += data.length;

        // The checksum is given the count of bytes written so far, which is the header plus the
        // data.
        int crc = EventHub.checksum(offset, packet);
        packet[offset++] = (byte) (crc & 0xFF);
        packet[offset++] = (byte) ((crc >> 8) & 0xFF);

        // frontReady is cleared before the send thread starts; mode 1 of TimeoutTask sets it back.
        frontReady = false;

        //发送
        new Thread(new SendTask(commandId, packet)).start();
    }

    public final void pushQueue(int commandId, byte[] data, CommandCallback callback) {
        // Every queued command gets priority 2 and groupType 1.
        SendBean sendBean = new SendBean(2, callback, data);
        sendBean.command = commandId;
        sendBean.groupType = 1;

        if (commandId == 2304 && data.length > 0 && data[0] == 0) {
            throw null;
        }
        if (commandId == 32257) {//心跳
            throw null;
        }

        synchronized (this) {
            //处于实时数据状态时只放行 0xAAAA / 0xCCCC
            if (realTimeMode) {
                if ((sendBean.command != 0xAAAA) && (sendBean.command != 0xCCCC)) {
                    return;
                }
            }
            new StringBuilder("pushQueue isRecvRealEcging=").append(isRecvRealEcging)
                    .append(" sendBean.groupType=").append(sendBean.groupType)
                    .append(" mSendQueue.size()=");
            throw null;
        }
    }
}
