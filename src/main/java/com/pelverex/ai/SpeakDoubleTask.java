/*
 * Runs one of three SpeakDoubleActivity jobs chosen by kind. Kind 0 decides whether to
 * auto-connect the selected classic Bluetooth device. Kind 1 is a playback loop that drains
 * playbackQueue into writePlaybackData and fills gaps. Any other kind is a recording loop that
 * reads 16 kHz mono 16-bit audio and sends it in 640-byte frames through sendAudioFrame. The two
 * loops run only while the activity's playing and recording flags stay true. The recording loop
 * can ask the main handler to rebuild the capture chain after repeated read errors.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.media.AudioRecord;
import android.util.Log;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.util.AppUtils;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeakDoubleTask implements Runnable {
    public final int kind;
    public final SpeakDoubleActivity activity;

    public SpeakDoubleTask(SpeakDoubleActivity speakDoubleActivity, int i) {
        this.kind = i;
        this.activity = speakDoubleActivity;
    }

    @Override
    public final void run() {
        byte[] bArr;
        switch (this.kind) {
            case 0:
                SpeakDoubleActivity speakDoubleActivity = this.activity;
                BluetoothScoManager manager = speakDoubleActivity.bluetoothManager;
                if (manager != null) {
                    boolean z;
                    // invitationProtection is read under the manager's lock.
                    synchronized (manager) {
                        z = manager.invitationProtection;
                    }
                    // When protection was on, it is switched off first. If SCO audio is already
                    // up, or comes up after refreshConnectionState, no connection is attempted.
                    if (z) {
                        Log.d("SpeakDoubleActivity", "\u9080\u8bf7\u8fc7\u6e21\u4fdd\u62a4\u751f\u6548\uff0c\u5173\u95ed\u4fdd\u62a4\u5e76\u6e29\u548c\u6062\u590d\u84dd\u7259\u97f3\u9891");
                        speakDoubleActivity.bluetoothManager.setInvitationProtection(false);
                        BluetoothScoManager bluetoothScoManager = speakDoubleActivity.bluetoothManager;
                        if (bluetoothScoManager.audioConnected) {
                            Log.d("SpeakDoubleActivity", "\u97f3\u9891\u5df2\u8fde\u63a5\uff0c\u8df3\u8fc7\u81ea\u52a8\u8fde\u63a5");
                            return;
                        } else {
                            bluetoothScoManager.refreshConnectionState();
                            if (speakDoubleActivity.bluetoothManager.audioConnected) {
                                Log.d("SpeakDoubleActivity", "\u5237\u65b0\u540e\u97f3\u9891\u5df2\u8fde\u63a5\uff0c\u8df3\u8fc7\u81ea\u52a8\u8fde\u63a5");
                                return;
                            }
                        }
                    }
                }
                BluetoothScoManager bluetoothScoManager2 = speakDoubleActivity.bluetoothManager;
                if (bluetoothScoManager2 != null && bluetoothScoManager2.audioConnected) {
                    Log.d("SpeakDoubleActivity", "\u97f3\u9891\u5df2\u8fde\u63a5\uff0c\u8df3\u8fc7\u81ea\u52a8\u8fde\u63a5");
                    return;
                }
                BluetoothDevice selectedBluetoothDevice = App.getInstance().getSelectedBluetoothDevice();
                if (selectedBluetoothDevice == null) {
                    Log.d("SpeakDoubleActivity", "\u6ca1\u6709\u9009\u62e9\u84dd\u7259\u8bbe\u5907\uff0c\u8df3\u8fc7\u81ea\u52a8\u8fde\u63a5");
                    return;
                }
                String address = selectedBluetoothDevice.getAddress();
                if (speakDoubleActivity.bluetoothManager == null) {
                    return;
                }
                // A device already connected per the manager's cached check needs nothing more.
                if (speakDoubleActivity.bluetoothManager.isDeviceConnectedWithCacheCheck(address)) {
                    Log.d("SpeakDoubleActivity", "\u8bbe\u5907\u7ecf\u5178\u84dd\u7259\u5df2\u8fde\u63a5\uff0c\u8df3\u8fc7\u91cd\u8fde");
                    return;
                } else if (speakDoubleActivity.bluetoothManager.isPairedButNotConnected(address)) {
                    Log.d("SpeakDoubleActivity", "\u8bbe\u5907\u5df2\u914d\u5bf9\u4f46\u672a\u8fde\u63a5\uff0c\u663e\u793a\u8df3\u8f6c\u63d0\u793a");
                    speakDoubleActivity.returningFromSettings = true;
                    String name = selectedBluetoothDevice.getName();
                    // A device with no name shows a fixed fallback label in the dialog.
                    if (name == null || name.isEmpty()) {
                        name = "\u84dd\u7259\u8bbe\u5907";
                    }
                    AppUtils.showConfirmDialog(speakDoubleActivity, "\u84dd\u7259\u8fde\u63a5\u63d0\u793a", strings.StringConcat.concat("\u8bbe\u5907 ", name, " \u5df2\u914d\u5bf9\u4f46\u672a\u8fde\u63a5\u3002\n\n\u8bf7\u8df3\u8f6c\u5230\u7cfb\u7edf\u84dd\u7259\u8bbe\u7f6e\u754c\u9762\u624b\u52a8\u8fde\u63a5\u8bbe\u5907\u3002"), "\u8df3\u8f6c\u84dd\u7259\u8bbe\u7f6e", new SpeakDoubleActivityTask(speakDoubleActivity, 4), "\u53d6\u6d88", new SpeakDoubleActivityTask(speakDoubleActivity, 5));
                    return;
                } else {
                    Log.d("SpeakDoubleActivity", "\u7ecf\u5178\u84dd\u7259\u8fde\u63a5\u4e2d...");
                    Log.d("SpeakDoubleActivity", "\u5f00\u59cb\u81ea\u52a8\u8fde\u63a5\u7ecf\u5178\u84dd\u7259");
                    // The selected device is read again here and may have become null since the
                    // first check.
                    BluetoothDevice selectedBluetoothDevice2 = App.getInstance().getSelectedBluetoothDevice();
                    if (selectedBluetoothDevice2 == null) {
                        Log.w("SpeakDoubleActivity", "\u4e3b\u754c\u9762\u6ca1\u6709\u8fde\u63a5\u84dd\u7259\u8bbe\u5907");
                        return;
                    }
                    String address2 = selectedBluetoothDevice2.getAddress();
                    BluetoothScoManager bluetoothScoManager3 = speakDoubleActivity.bluetoothManager;
                    // The adapter is enabled first when the manager reports it off, then
                    // connectDevice is called with the address.
                    if (!bluetoothScoManager3.adapterEnabled) {
                        bluetoothScoManager3.enableBluetooth();
                    }
                    speakDoubleActivity.bluetoothManager.connectDevice(address2);
                    return;
                }
            case 1:
                // 640 bytes hold 320 16-bit samples, which at 16 kHz is 20 ms of audio. The same
                // silent frame is reused for every gap.
                byte[] silence = new byte[640];
                int i = 0;
                int i2 = 0;
                while (true) {
                    SpeakDoubleActivity speakDoubleActivity2 = this.activity;
                    if (!speakDoubleActivity2.playing) {
                        break;
                    }
                    PriorityBlockingQueue queue = speakDoubleActivity2.jitterQueue;
                    try {
                        // Playback starts once a few frames are buffered
                        if (i == 0) {
                            if (queue.size() < 4) {
                                Thread.sleep(5L);
                                continue;
                            }
                            i = 1;
                        }
                        // Each wait lasts at most 40 ms, so a missing frame is filled instead of
                        // blocking playback.
                        SequenceKey sequenceKey = (SequenceKey) queue.poll(40L, TimeUnit.MILLISECONDS);
                        if (sequenceKey == null) {
                            i2++;
                            // i2 counts consecutive missing frames and resets when a real frame
                            // arrives. After more than 3 misses, or with no last frame, silence is
                            // written.
                            if (i2 > 3 || (bArr = speakDoubleActivity2.lastFrame) == null) {
                                SpeakDoubleActivity.writePlaybackFrame(speakDoubleActivity2, silence);
                            } else {
                                // Replay the last frame with decreasing volume for the first missing frames
                                byte[] bArr2 = new byte[640];
                                System.arraycopy(bArr, 0, bArr2, 0, 640);
                                // Gain falls with each miss: 0.75, 0.5, then 0.25 for misses 1 to
                                // 3.
                                float f = 1.0f - (i2 / 4.0f);
                                for (int i3 = 0; i3 < 320; i3++) {
                                    int i4 = i3 * 2;
                                    // Samples are little-endian 16-bit. For example, bytes 0x10
                                    // and 0x27 give 10000, which becomes 7500 at gain 0.75 and is
                                    // stored back low byte first.
                                    int round = Math.round((short) ((bArr2[i4] & 255) | (bArr2[i4 + 1] << 8)) * f);
                                    if (round > 32767) {
                                        round = 32767;
                                    }
                                    if (round < -32768) {
                                        round = -32768;
                                    }
                                    short s = (short) round;
                                    bArr2[i4] = (byte) (s & 255);
                                    bArr2[i4 + 1] = (byte) ((s >> 8) & 255);
                                }
                                SpeakDoubleActivity.writePlaybackFrame(speakDoubleActivity2, bArr2);
                            }
                        } else {
                            i2 = 0;
                            SpeakDoubleActivity.writePlaybackFrame(speakDoubleActivity2, sequenceKey.payload);
                        }
                    } catch (InterruptedException unused) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u97f3\u9891\u64ad\u653e\u7ebf\u7a0b\u5f02\u5e38: "), "SpeakDoubleActivity");
                    }
                }
                Log.d("SpeakDoubleActivity", "\u97f3\u9891\u64ad\u653e\u7ebf\u7a0b\u7ed3\u675f");
                return;
            default:
                SpeakDoubleActivity speakDoubleActivity3 = this.activity;
                boolean z2 = false;
                try {
                    speakDoubleActivity3.audioRecord.startRecording();
                    // 16 and 2 are AudioFormat.CHANNEL_IN_MONO and ENCODING_PCM_16BIT. The read
                    // buffer is at least 1280 bytes, two frames.
                    int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                    if (minBufferSize < 1280) {
                        minBufferSize = 1280;
                    }
                    byte[] bArr3 = new byte[minBufferSize];
                    byte[] bArr4 = new byte[640];
                    Log.d("SpeakDoubleActivity", "\u97f3\u9891\u5f55\u5236\u7ebf\u7a0b\u5f00\u59cb\u8fd0\u884c\uff0cread\u7f13\u51b2\u533a: " + minBufferSize + "\u5b57\u8282\uff0c\u53d1\u9001\u5e27: 640\u5b57\u8282");
                    int i5 = 0;
                    while (speakDoubleActivity3.recording) {
                        // An empty read simply loops again while recording stays true.
                        int read = speakDoubleActivity3.audioRecord.read(bArr3, 0, minBufferSize);
                        if (read == 0) {
                            continue;
                        } else if (read < 0) {
                            // droppedFrames resets on every good read, so it counts failed reads
                            // in a row. A warning is logged on every 8th.
                            speakDoubleActivity3.droppedFrames++;
                            if (speakDoubleActivity3.droppedFrames % 8 == 0) {
                                Log.w("SpeakDoubleActivity", "\u97f3\u9891\u91c7\u96c6read\u5f02\u5e38: " + read);
                            }
                            // After 8 failures in a row the loop stops and marks the capture chain
                            // for rebuilding. Shorter runs wait 5 ms between reads.
                            if (speakDoubleActivity3.droppedFrames >= 8) {
                                Log.e("SpeakDoubleActivity", "\u97f3\u9891\u91c7\u96c6\u8fde\u7eed\u5f02\u5e38\uff0c\u51c6\u5907\u91cd\u5efa\u5f55\u5236\u94fe\u8def");
                                z2 = true;
                                break;
                            }
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException unused2) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            speakDoubleActivity3.droppedFrames = 0;
                            if (read > 0) {
                                // Split what was read into 640-byte frames
                                int i6 = 0;
                                while (i6 < read && speakDoubleActivity3.recording) {
                                    // i5 carries a partly filled frame across reads. For example,
                                    // a 1000-byte read from i5 = 0 sends one frame and keeps 360
                                    // bytes, and the next read needs 280 more to finish it.
                                    int min = Math.min(640 - i5, read - i6);
                                    System.arraycopy(bArr3, i6, bArr4, i5, min);
                                    i6 += min;
                                    i5 += min;
                                    if (i5 == 640) {
                                        SpeakDoubleActivity.sendAudioFrame(speakDoubleActivity3, bArr4);
                                        i5 = 0;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e2) {
                    Log.e("SpeakDoubleActivity", "\u97f3\u9891\u5f55\u5236\u7ebf\u7a0b\u51fa\u9519: " + e2.getMessage());
                    return;
                } finally {
                    Log.d("SpeakDoubleActivity", "\u97f3\u9891\u5f55\u5236\u7ebf\u7a0b\u7ed3\u675f");
                }
                // The rebuild is posted to the main thread only while a call is active and the
                // microphone is enabled. UiTaskRunnable2 with kind 6 performs it.
                if (z2 && speakDoubleActivity3.inCall && speakDoubleActivity3.micEnabled) {
                    speakDoubleActivity3.mainHandler.post(new UiTaskRunnable2(this, 6));
                }
                return;
        }
    }
}
