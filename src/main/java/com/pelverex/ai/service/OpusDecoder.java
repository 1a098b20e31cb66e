/*
 * Wraps a native Opus decoder that turns packed audio frames into 16-bit PCM samples. The static
 * block loads the native library, and the constructor asks native code for a decoder handle; only
 * a nonzero handle marks the object initialized. decode reduces incoming bytes to whole 40-byte
 * frames, stripping a 2-byte header from 42-byte frames, and decodes them all in one native call.
 * release frees the handle, after which decode returns null. Load and creation failures are only
 * logged, so callers learn of them through initialized or null results.
 */
package com.pelverex.ai.service;

import android.os.Build;
import android.util.Log;

public class OpusDecoder {
    private static final String TAG = "OpusDecoder";
    
    // Opus编码参数
    private static final int SAMPLE_RATE = 8000;      // 8kHz采样率
    private static final int CHANNELS = 1;             // 单声道
    private static final int FRAME_SIZE_MS = 20;       // 20ms每帧
    private static final int BITRATE = 16000;          // 16kbps码率
    
    /**
     * A handle of 0 means no native decoder exists. initialized is true only between a successful
     * creation and release.
     */
    public long decoderHandle = 0;
    public boolean initialized = false;

    static {
        try {
            System.loadLibrary("opus-decoder");
            Log.d(TAG, "Opus decoder native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            String errorMsg = e.getMessage();
            Log.e(TAG, "Failed to load opus decoder native library (设备: " + 
                Build.MANUFACTURER + " " + Build.MODEL + ")", e);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            Log.e(TAG, "Unexpected error loading opus decoder native library", e);
        } catch (Error e) {
            String errorMsg = e.getMessage();
            Log.e(TAG, "Fatal error loading opus decoder native library", e);
        }
    }

    public OpusDecoder() {
        try {
            // 初始化Opus解码器
            decoderHandle = nativeCreateDecoder();
            if (decoderHandle != 0) {
                initialized = true;
                Log.i(TAG, "Opus decoder initialized: " + SAMPLE_RATE + "Hz, " + CHANNELS + "ch, " + 
                      FRAME_SIZE_MS + "ms frame, " + BITRATE + "bps");
            } else {
                Log.e(TAG, "Failed to initialize Opus decoder");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing Opus decoder", e);
        }
    }

    // Native方法声明
    private native long nativeCreateDecoder();
    private native void nativeDestroyDecoder(long decoderHandle);
    private native short[] nativeDecodeMultipleFrames(long decoderHandle, byte[] opusData, int frameCount);

    /**
     * 解码Opus数据为PCM数据
     * @param opusData Opus压缩数据
     * @return PCM 16-bit数据
     */
    public final short[] decode(byte[] opusData) {
        // Returns null without examining the data when no decoder exists, including after release.
        if (!initialized) {
            Log.e(TAG, "Invalid parameters for decoding");
            return null;
        }
        Log.e(TAG, "【重要诊断】OpusDecoder收到数据: " + opusData.length + "字节");
        
        // 实际帧格式：每帧42字节，其中40字节是Opus数据
        byte[] actualOpusData = opusData;
        int frameCount;
        
        // 检查是否是42字节格式
        if (opusData.length >= 42 && opusData.length % 42 == 0) {
            Log.i(TAG, "检测到42字节格式！准备移除2字节BLE头部...");
            
            // 计算帧数
            frameCount = opusData.length / 42;
            
            // 创建剥离头部后的新数组（每帧40字节）
            byte[] strippedData = new byte[frameCount * 40];
            
            // 将每帧的前2字节剥离，拷贝后40字节真实位流
            for (int i = 0; i < frameCount; i++) {
                // Frame i's payload is copied from offset i*42+2 to offset i*40. For example, 84
                // bytes give 2 frames: bytes 2–41 and 44–83 go into an 80-byte array.
                System.arraycopy(opusData, i * 42 + 2, strippedData, i * 40, 40);
            }
            
            actualOpusData = strippedData;
            Log.i(TAG, "42字节格式处理完成: " + frameCount + "帧, 原始=" + opusData.length + 
                "字节, 纯净=" + actualOpusData.length + "字节");
                
        } else if (opusData.length >= 40 && opusData.length % 40 == 0) {
            Log.i(TAG, "检测到40字节格式！直接解码...");
            
            // 计算帧数
            frameCount = opusData.length / 40;
            
        } else {
            Log.w(TAG, "数据长度不匹配常见格式！尝试直接处理...");
            
            // 尝试直接处理，假设是40字节倍数
            if (opusData.length >= 40) {
                frameCount = opusData.length / 40;
                
                // 只取完整的40字节帧
                int actualLength = frameCount * 40;
                byte[] actualData = new byte[actualLength];
                System.arraycopy(opusData, 0, actualData, 0, actualLength);
                actualOpusData = actualData;
                
                Log.i(TAG, "提取完整帧: " + frameCount + "帧, " + actualLength + "字节");
            } else {
                Log.e(TAG, "数据太少，无法解码！");
                return null;
            }
        }

        if (frameCount == 0) {
            Log.e(TAG, "没有可解码的帧！");
            return null;
        }

        Log.i(TAG, "准备解码: " + frameCount + "帧, " + actualOpusData.length + "字节");

        try {
            // 调用Native解码 (一次性解码所有帧)
            short[] pcmData = nativeDecodeMultipleFrames(decoderHandle, actualOpusData, frameCount);
            
            if (pcmData != null && pcmData.length > 0) {
                Log.i(TAG, "解码成功！得到 " + pcmData.length + "个样本");
            } else {
                Log.e(TAG, "解码失败！返回null或空数据");
            }
            
            return pcmData;
        } catch (Exception e) {
            Log.e(TAG, "解码异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 释放解码器资源
     */
    public final void release() {
        // A second call does nothing, because the handle is already 0.
        if (decoderHandle != 0) {
            nativeDestroyDecoder(decoderHandle);
            decoderHandle = 0;
            initialized = false;
            Log.i(TAG, "Opus decoder released");
        }
    }

}
