/*
 * Controls a connected device's recording over BLE and, through the same fields, either builds a
 * table of initial bitrate estimates or wraps a MediaCodec driven in asynchronous mode behind the
 * Extractor interface. The public Object fields hold different types depending on how the instance
 * was set up, and each method casts them to the type it expects. For recording, startRecording
 * sends a start command and opens the target file, and stopRecording bumps seqNo and sends a stop
 * command. For the codec, configure must run first. Dequeue calls then read indices that
 * CodecCallback collected under its lock, queue calls hand pooled parameters to the
 * InputBufferQueue thread, and release tears down both threads before releasing the codec.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import bandwidth.BandwidthEstimates;
import codec.CodecCallback;
import codec.Extractor;
import codec.FrameRenderedBridge;
import codec.InputBufferQueue;
import codec.QueueParams;
import com.google.common.collect.ImmutableList;
import com.pelverex.ai.MainActivity;
import app.speech.Checks;
import com.google.android.exoplayer2.util.Clock;
import app.speech.Util2;
import decoder.CryptoData;
import events.EventHub;
import queue.IntQueue;
import video.FrameRenderedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import util.Closeables;

/**
 * A method that casts a field to a type the instance was not set up with throws
 * ClassCastException, so each instance should stay with the methods of one use.
 */
public final class ScreenRecorder implements Extractor {

    /**
     * 当前活动的录像管理器实例
     */
    public static ScreenRecorder instance;

    /**
     * 是否正在录制（编解码器模式下表示已释放）
     */
    public boolean recording;

    /**
     * 录像文件输出流（编解码器模式下为 MediaCodec，带 Context 构造时为应用 Context）
     */
    public Object outputStream;

    /**
     * 录像文件（编解码器模式下为编解码回调，带 Context 构造时为码率表）
     */
    public Object recordFile;

    /**
     * 录像命令序列号（编解码器模式下为状态）
     */
    public int seqNo;

    /** 缓存的回调（编解码器模式下为输入缓冲队列，带 Context 构造时为时钟） */
    public Object callback;

    /**
     * Leaves every field null, false or 0, and getInstance fills in recording and seqNo
     * afterwards.
     */
    public ScreenRecorder() {}

    /**
     * Builds a HashMap from integer keys to bitrate estimates and stores it in recordFile; the
     * lookups depend only on the country code resolved first.
     */
    public ScreenRecorder(Context context) {
        outputStream = context == null ? null : context.getApplicationContext();
        int sdkInt = Util2.sdkInt;
        String iso = null;
        if (context != null) {
            // The network country ISO from the telephony service is preferred, and it is
            // upper-cased before the lookup.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            if (telephonyManager != null) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (!TextUtils.isEmpty(networkCountryIso)) {
                    iso = EventHub.toUpperCase(networkCountryIso);
                }
            }
        }
        // Falls back to the default locale's country when there is no context, no telephony
        // service or an empty network ISO.
        if (iso == null) {
            iso = EventHub.toUpperCase(Locale.getDefault().getCountry());
        }
        // The group indices are read in a fixed order: groups[0] for the wifi list, then 2g, 3g,
        // 4g, 5g NSA and 5g SA for groups[1] to groups[5]. Key 0 is fixed at 1,000,000, and keys 2
        // and 7 both take the same wifi entry.
        int[] groups = BandwidthEstimates.groupIndices(iso);
        HashMap map = new HashMap(8);
        map.put(0, 1000000L);
        ImmutableList wifiBitrates = BandwidthEstimates.bitratesWifi;
        map.put(2, wifiBitrates.get(groups[0]));
        map.put(3, BandwidthEstimates.bitrates2g.get(groups[1]));
        map.put(4, BandwidthEstimates.bitrates3g.get(groups[2]));
        map.put(5, BandwidthEstimates.bitrates4g.get(groups[3]));
        map.put(10, BandwidthEstimates.bitrates5gNsa.get(groups[4]));
        map.put(9, BandwidthEstimates.bitrates5gSa.get(groups[5]));
        map.put(7, wifiBitrates.get(groups[0]));
        this.recordFile = map;
        // This instance starts with recording true, so startRecording on it only reports that
        // recording is already in progress.
        this.seqNo = 2000;
        this.callback = Clock.DEFAULT;
        this.recording = true;
    }

    /**
     * 配置并启动编解码器，同时启动回调线程和输入队列线程
     */
    public static void configure(ScreenRecorder recorder, MediaFormat format, Surface surface, MediaCrypto crypto) {
        // Precondition: the callback's handler must still be null, so configure can run only once
        // per CodecCallback; a second call fails checkState.
        CodecCallback codecCallback = (CodecCallback) recorder.recordFile;
        Checks.checkState(codecCallback.handler == null);
        HandlerThread callbackThread = codecCallback.callbackThread;
        // The thread is started before getLooper() is called, because an unstarted HandlerThread
        // has no looper yet.
        callbackThread.start();
        Handler handler = new Handler(callbackThread.getLooper());
        MediaCodec mediaCodec = (MediaCodec) recorder.outputStream;
        // MediaCodec requires setCallback before configure for asynchronous mode, so the codec
        // callbacks are delivered on the callback thread.
        mediaCodec.setCallback(codecCallback, handler);
        // flush later posts to this handler, so it must be stored before any flush.
        codecCallback.handler = handler;
        Checks.beginSection("configureCodec");
        mediaCodec.configure(format, surface, crypto, 0);
        Checks.endSection();
        InputBufferQueue inputQueue = (InputBufferQueue) recorder.callback;
        // The started flag keeps the queue thread from being started twice, which would throw
        // IllegalThreadStateException.
        if (!inputQueue.started) {
            HandlerThread queueThread = inputQueue.thread;
            queueThread.start();
            inputQueue.handler = new androidx.appcompat.app.CodecInputHandler(inputQueue, queueThread.getLooper());
            inputQueue.started = true;
        }
        Checks.beginSection("startCodec");
        mediaCodec.start();
        Checks.endSection();
        // seqNo 1 marks the codec as configured and started, and release tears down the threads
        // only in this state.
        recorder.seqNo = 1;
    }

    /**
     * 在前缀后拼接轨道类型名称
     */
    public static String appendTrackType(int trackType, String prefix) {
        // For example, (1, "Track ") gives "Track Audio", and (7, "Track ") gives "Track
        // Unknown(7)".
        StringBuilder builder = new StringBuilder(prefix);
        if (trackType == 1) {
            builder.append("Audio");
        } else if (trackType == 2) {
            builder.append("Video");
        } else {
            builder.append("Unknown(");
            builder.append(trackType);
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * 获取录像管理器实例
     */
    public static synchronized ScreenRecorder getInstance(Context context) {
        // Created lazily under the class lock, so concurrent first calls share one instance. The
        // context must be non-null on that first call, and later calls ignore it.
        if (instance == null) {
            ScreenRecorder manager = new ScreenRecorder();
            manager.recording = false;
            // seqNo starts at 1, so the first start command carries 1.
            manager.seqNo = 1;
            context.getApplicationContext();
            new Handler(Looper.getMainLooper());
            instance = manager;
        }
        return instance;
    }

    /**
     * 开始录像
     */
    public void startRecording(String filePath) {
        // The callback is cast to ChatListener, so error reports assume a ChatListener was stored
        // there.
        if (recording) {
            Log.w("RecordManager", "录像已在进行中");
            if (callback != null) ((ChatListener) callback).onChunk("录像已在进行中");
            return;
        }
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (bleManager == null || !bleManager.isConnected()) {
            Log.e("RecordManager", "设备未连接，无法开始录像");
            if (callback != null) ((ChatListener) callback).onChunk("设备未连接");
            return;
        }
        try {
            // Missing parent directories are created. FileOutputStream truncates an existing file,
            // and if the directories could not be made, it throws the IOException that is handled
            // below.
            recordFile = new File(filePath);
            File parentDir = ((File) recordFile).getParentFile();
            if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();
            outputStream = new FileOutputStream((File) recordFile);
            // The start command goes out only after the file is open. If sending fails, the stream
            // is closed and the empty file deleted; sendCommand has already reported the error.
            if (!sendCommand(HexUtil.buildRecordCommand(seqNo, true))) {
                try {
                    if (outputStream != null) ((FileOutputStream) outputStream).close();
                } catch (IOException ignored) {}
                outputStream = null;
                if (recordFile != null && ((File) recordFile).exists()) ((File) recordFile).delete();
                recordFile = null;
                return;
            }
            // recording becomes true only after the command was handed to the BLE manager, so a
            // failure leaves the instance ready for another attempt.
            recording = true;
            Log.i("RecordManager", "开始录像，保存路径: " + filePath);
            if (callback != null) ((ChatListener) callback).onMessage(filePath);
        } catch (IOException e) {
            com.baidu.mapapi.map.f_2.s(e, new StringBuilder("创建录像文件失败: "), "RecordManager");
            // On an IOException, recording stays false and the listener gets the exception
            // message.
            if (callback != null) ((ChatListener) callback).onChunk("创建录像文件失败: " + e.getMessage());
        }
    }

    /**
     * 停止录像
     */
    public void stopRecording() {
        if (!recording) {
            Log.w("RecordManager", "当前没有正在进行的录像");
            return;
        }
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (bleManager == null || !bleManager.isConnected()) {
            Log.e("RecordManager", "设备未连接，无法停止录像");
            if (callback != null) ((ChatListener) callback).onChunk("设备未连接");
            return;
        }
        // The sequence number is incremented before the stop command. For example, starting from
        // 1, start sends 1 and stop sends 2, and the next start also sends 2.
        seqNo++;
        // The result of sendCommand is ignored here, so recording is cleared and onRecordStopped
        // fires even when the command could not be written.
        sendCommand(HexUtil.buildRecordCommand(seqNo, false));
        MainActivity mainActivity = App.getInstance().getMainActivity();
        if (mainActivity != null) {
            mainActivity.sendGetBatteryLevel();
        }
        recording = false;
        Closeables.closeQuietly((FileOutputStream) outputStream);
        if (callback != null) ((ChatListener) callback).onComplete();
        Log.i("RecordManager", "发送停止录像指令");
    }

    /**
     * 发送录像控制命令
     */
    public boolean sendCommand(byte[] command) {
        // Both a write characteristic and a connected manager are required; otherwise it reports
        // "device not connected" and returns false.
        BluetoothGattCharacteristic writeChar = App.getInstance().getWriteCharacteristic();
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (writeChar == null || bleManager == null || !bleManager.isConnected()) {
            Log.e("RecordManager", "设备未连接，无法发送命令");
            if (callback != null) ((ChatListener) callback).onChunk("设备未连接");
            return false;
        }
        // true means only that the bytes were passed to bleManager.write; delivery to the device
        // is not confirmed here.
        bleManager.writeCharacteristic(writeChar, command);
        Log.d("RecordManager", "发送录像命令: " + HexUtil.toHexString(command));
        return true;
    }

    @Override
    public MediaFormat getOutputFormat() {
        // currentFormat is read under the callback lock. Before any format has been recorded, this
        // throws IllegalStateException.
        CodecCallback codecCallback = (CodecCallback) this.recordFile;
        MediaFormat mediaFormat;
        synchronized (codecCallback.lock) {
            mediaFormat = codecCallback.currentFormat;
            if (mediaFormat == null) {
                throw new IllegalStateException();
            }
        }
        return mediaFormat;
    }

    @Override
    public void release() {
        try {
            // The threads are shut down only when configure completed (seqNo 1). The input queue
            // is flushed before its thread quits, so no queued work is left behind.
            if (this.seqNo == 1) {
                InputBufferQueue inputQueue = (InputBufferQueue) this.callback;
                if (inputQueue.started) {
                    inputQueue.flush();
                    inputQueue.thread.quit();
                }
                inputQueue.started = false;
                CodecCallback codecCallback = (CodecCallback) this.recordFile;
                synchronized (codecCallback.lock) {
                    // Once shutDown is set under the lock, both dequeue methods return -1 from
                    // then on.
                    codecCallback.shutDown = true;
                    codecCallback.callbackThread.quit();
                    codecCallback.clear();
                }
            }
            // seqNo 2 marks the instance as released, so a later release skips the teardown.
            this.seqNo = 2;
        } finally {
            // The codec is released in finally, even if the teardown threw. recording is then set
            // true, so a repeated release does not release the codec twice.
            if (!this.recording) {
                ((MediaCodec) this.outputStream).release();
                this.recording = true;
            }
        }
    }

    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo info) {
        // An error raised on the input queue thread is taken with getAndSet(null), so it is
        // rethrown on the caller's thread exactly once.
        RuntimeException pendingError = ((InputBufferQueue) callback).pendingError.getAndSet(null);
        if (pendingError != null) {
            throw pendingError;
        }
        CodecCallback codecCallback = (CodecCallback) this.recordFile;
        Object lock = codecCallback.lock;
        int index;
        synchronized (lock) {
            // While a flush is pending or after shutdown, it returns -1, the value of
            // MediaCodec.INFO_TRY_AGAIN_LATER.
            boolean flushing = codecCallback.pendingFlushCount > 0L || codecCallback.shutDown;
            index = -1;
            if (!flushing) {
                // Stored exceptions are cleared before they are thrown, so each surfaces on one
                // call only.
                IllegalStateException pendingException = codecCallback.pendingException;
                if (pendingException != null) {
                    codecCallback.pendingException = null;
                    throw pendingException;
                }
                MediaCodec.CodecException codecException = codecCallback.codecException;
                if (codecException != null) {
                    codecCallback.codecException = null;
                    throw codecException;
                }
                IntQueue outputQueue = codecCallback.availableOutputBuffers;
                if (outputQueue.size != 0) {
                    // A non-negative index pairs with the next queued BufferInfo, so the two
                    // queues must be filled and drained in step.
                    index = outputQueue.remove();
                    if (index >= 0) {
                        Checks.checkStateNotNull(codecCallback.currentFormat);
                        MediaCodec.BufferInfo bufferInfo = codecCallback.bufferInfos.remove();
                        info.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    } else if (index == -2) {
                        codecCallback.currentFormat = codecCallback.formats.remove();
                    }
                }
            }
        }
        return index;
    }

    @Override
    public void flush() {
        ((InputBufferQueue) callback).flush();
        ((MediaCodec) this.outputStream).flush();
        CodecCallback codecCallback = (CodecCallback) this.recordFile;
        synchronized (codecCallback.lock) {
            // pendingFlushCount is raised under the lock before the action is posted, so the
            // dequeue methods return -1 until the count drops back to zero. The handler runs the
            // posted action after the callback messages already queued ahead of it.
            codecCallback.pendingFlushCount += 1L;
            Handler handler = codecCallback.handler;
            int sdkInt = Util2.sdkInt;
            handler.post(new PostedAction(codecCallback, 18));
        }
        ((MediaCodec) this.outputStream).start();
    }

    @Override
    public void queueInputBuffer(int index, int offset, int flags, long timeUs) {
        InputBufferQueue inputQueue = (InputBufferQueue) callback;
        // Before queueing, a failure from an earlier queue operation is rethrown, and the slot is
        // cleared.
        RuntimeException pendingError = inputQueue.pendingError.getAndSet(null);
        if (pendingError != null) {
            throw pendingError;
        }
        // The parameters come from a pool. Message 0 asks the queue thread to do a plain queue of
        // the buffer.
        QueueParams params = InputBufferQueue.obtainParams();
        params.index = index;
        params.offset = offset;
        params.timeUs = timeUs;
        params.flags = flags;
        Handler handler = inputQueue.handler;
        int sdkInt = Util2.sdkInt;
        handler.obtainMessage(0, params).sendToTarget();
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        ((MediaCodec) outputStream).releaseOutputBuffer(index, render);
    }

    @Override
    public void setOnFrameRenderedListener(FrameRenderedListener listener, Handler handler) {
        // The listener is wrapped in a relay bound to this instance before it is registered on the
        // codec.
        FrameRenderedBridge relay = new FrameRenderedBridge(this, listener, 0);
        ((MediaCodec) outputStream).setOnFrameRenderedListener(relay, handler);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        ((MediaCodec) outputStream).setVideoScalingMode(mode);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        return ((MediaCodec) outputStream).getInputBuffer(index);
    }

    @Override
    public void setOutputSurface(Surface surface) {
        ((MediaCodec) outputStream).setOutputSurface(surface);
    }

    @Override
    public void setParameters(Bundle bundle) {
        ((MediaCodec) outputStream).setParameters(bundle);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        return ((MediaCodec) outputStream).getOutputBuffer(index);
    }

    @Override
    public void queueSecureInputBuffer(int index, CryptoData cryptoData, long timeUs) {
        InputBufferQueue inputQueue = (InputBufferQueue) callback;
        RuntimeException pendingError = inputQueue.pendingError.getAndSet(null);
        if (pendingError != null) {
            throw pendingError;
        }
        QueueParams params = InputBufferQueue.obtainParams();
        params.index = index;
        params.offset = 0;
        params.timeUs = timeUs;
        params.flags = 0;
        // The crypto data is copied into the pooled CryptoInfo, reusing its arrays when they are
        // long enough.
        int numSubSamples = cryptoData.numSubSamples;
        MediaCodec.CryptoInfo cryptoInfo = params.cryptoInfo;
        cryptoInfo.numSubSamples = numSubSamples;
        // 尽量复用已有数组，长度不足时再复制
        int[] sourceClearData = cryptoData.numBytesOfClearData;
        int[] numBytesOfClearData = cryptoInfo.numBytesOfClearData;
        if (sourceClearData != null) {
            // For example, a source of length 2 and a pooled array of length 4 fill only the first
            // 2 slots, and entries past numSubSamples keep old values. A null source keeps
            // whatever array was pooled.
            if (numBytesOfClearData != null && numBytesOfClearData.length >= sourceClearData.length) {
                System.arraycopy(sourceClearData, 0, numBytesOfClearData, 0, sourceClearData.length);
            } else {
                numBytesOfClearData = Arrays.copyOf(sourceClearData, sourceClearData.length);
            }
        }
        cryptoInfo.numBytesOfClearData = numBytesOfClearData;
        int[] sourceEncryptedData = cryptoData.numBytesOfEncryptedData;
        int[] numBytesOfEncryptedData = cryptoInfo.numBytesOfEncryptedData;
        if (sourceEncryptedData != null) {
            if (numBytesOfEncryptedData != null && numBytesOfEncryptedData.length >= sourceEncryptedData.length) {
                System.arraycopy(sourceEncryptedData, 0, numBytesOfEncryptedData, 0, sourceEncryptedData.length);
            } else {
                numBytesOfEncryptedData = Arrays.copyOf(sourceEncryptedData, sourceEncryptedData.length);
            }
        }
        cryptoInfo.numBytesOfEncryptedData = numBytesOfEncryptedData;
        byte[] sourceKey = cryptoData.key;
        byte[] key = cryptoInfo.key;
        if (sourceKey != null) {
            if (key != null && key.length >= sourceKey.length) {
                System.arraycopy(sourceKey, 0, key, 0, sourceKey.length);
            } else {
                key = Arrays.copyOf(sourceKey, sourceKey.length);
            }
        }
        // key and iv must end up non-null, so a null source together with an empty pool slot
        // throws NullPointerException before anything is queued.
        Objects.requireNonNull(key);
        cryptoInfo.key = key;
        byte[] sourceIv = cryptoData.iv;
        byte[] iv = cryptoInfo.iv;
        if (sourceIv != null) {
            if (iv != null && iv.length >= sourceIv.length) {
                System.arraycopy(sourceIv, 0, iv, 0, sourceIv.length);
            } else {
                iv = Arrays.copyOf(sourceIv, sourceIv.length);
            }
        }
        Objects.requireNonNull(iv);
        cryptoInfo.iv = iv;
        cryptoInfo.mode = cryptoData.mode;
        // CryptoInfo.Pattern exists only from API 24, so older devices queue the data without a
        // pattern.
        if (Util2.sdkInt >= 24) {
            cryptoInfo.setPattern(new MediaCodec.CryptoInfo.Pattern(cryptoData.encryptBlocks, cryptoData.skipBlocks));
        }
        // Message 1 asks the queue thread to do a secure queue.
        inputQueue.handler.obtainMessage(1, params).sendToTarget();
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimeNs) {
        ((MediaCodec) outputStream).releaseOutputBuffer(index, renderTimeNs);
    }

    @Override
    public int dequeueInputBufferIndex() {
        // This mirrors dequeueOutputBufferIndex but takes only an input index. It returns -1 when
        // none is available, while flushing, or after shutdown.
        RuntimeException pendingError = ((InputBufferQueue) callback).pendingError.getAndSet(null);
        if (pendingError != null) {
            throw pendingError;
        }
        CodecCallback codecCallback = (CodecCallback) this.recordFile;
        Object lock = codecCallback.lock;
        int index;
        synchronized (lock) {
            boolean flushing = codecCallback.pendingFlushCount > 0L || codecCallback.shutDown;
            index = -1;
            if (!flushing) {
                IllegalStateException pendingException = codecCallback.pendingException;
                if (pendingException != null) {
                    codecCallback.pendingException = null;
                    throw pendingException;
                }
                MediaCodec.CodecException codecException = codecCallback.codecException;
                if (codecException != null) {
                    codecCallback.codecException = null;
                    throw codecException;
                }
                IntQueue inputQueue = codecCallback.availableInputBuffers;
                if (inputQueue.size != 0) {
                    index = inputQueue.remove();
                }
            }
        }
        return index;
    }
}
