/*
 * Holds the decoding state that all the StateMz* states share, and turns buffered device bytes
 * into readings, payloads and a final report. parse() splits the cache into frames, keeps the
 * first frame's three readings in valueA/B/C, pushes every frame into StaticMz.buffers for the
 * current level while active is set, and dispatches a countDown payload. The states steer it by
 * setting level, active, primary and ready. computeResult() later reads the same buffers to pick
 * one window per channel and build the tab-separated result text.
 */
package com.melnovel.melnovel.platforms.mz.states;

import base.DecodeBase;

import android.os.Handler;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.core.tools.DispatcherHolder;
import com.melnovel.melnovel.core.tools.ThreadDispatcher;
import com.melnovel.melnovel.platforms.ky.CheckMapHelper;
import com.melnovel.melnovel.platforms.mz.FilterCleanMz;
import com.melnovel.melnovel.platforms.mz.StaticMz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StateMzData extends DecodeBase {
    public boolean extended = false;
    /**
     * Window index 0..5 that parse() uses to choose a buffer. At 6 nothing is recorded, and
     * StateMzKeep routes to StateMzJian once the level reaches 6 or more.
     */
    public int level = 6;
    /**
     * Picks the first index of StaticMz.buffers: true records into group 0 and false into group 1.
     * StateMzJian also reports codeIndex 2 or 3 from it.
     */
    public boolean primary = true;
    /**
     * parse() pushes samples only while this is true; StateMzKeep sets it on entry and clears it
     * when its 15 s window ends.
     */
    public boolean active = false;
    public long startTime = 0;

    public float valueA = 0;
    public float valueB = 0;
    public float valueC = 0;

    public DecodeInterface listener = null;
    /**
     * Per-level targets that StateMzJia compares with the mean of valueA/B/C divided by 45; levels
     * above 5 use the last entry.
     */
    public final List<Float> thresholds = Arrays.asList(75.0f, 90.0f, 125.0f, 150.0f, 175.0f, 200.0f);
    public byte[][] frames;
    /** 带帧头(aa 55)的协议 */
    public boolean framedProtocol;
    public boolean leftHand;
    public int sampleCount;
    public long idleSince;
    public boolean waveEnabled;

    /** 回到初始状态 */
    public final void reset() {
        // Leaves listener, device, framedProtocol, leftHand, idleSince and waveEnabled as they
        // are, and empties cache so the next parse() starts with no bytes.
        extended = false;
        level = 6;
        primary = true;
        active = false;
        startTime = 0;
        valueA = 0;
        valueB = 0;
        valueC = 0;
        frames = null;
        ready = false;
        sampleCount = 0;
        cache = new byte[0];
    }

    @Override
    public void setLimit(DecodeInterface decodeInterface) {
        this.listener = decodeInterface;

    }

    public final void parse() {
        if (extended) {
            // 帧数, 每帧12字节
            int length = (cache.length - 6) / 12;
            List<byte[]> resultList = new ArrayList<>(length + 1);
            for (int i = 0; i < length; i++) {
                // Each 19-byte entry is the 5-byte cache header followed by the 12-byte block at 5
                // + i*12, which puts the readings at bytes 5..16 and leaves bytes 17 and 18 at
                // zero.
                byte[] entry = new byte[19];
                System.arraycopy(cache, 0, entry, 0, 5);
                System.arraycopy(cache, 5 + i * 12, entry, 5, 12);
                resultList.add(entry);
            }
            frames = resultList.toArray(new byte[resultList.size()][]);
        } else {
            frames = ByteTool.splitWithPrefix(cache, new byte[]{}).toArray(new byte[][]{});
            // The first piece of the split is dropped whenever there are two or more pieces; a
            // single piece is kept.
            if (frames.length >= 2) {
                frames = Arrays.copyOfRange(frames, 1, frames.length);
            }
        }
        //按协议拆分
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            // Frames under 18 bytes are skipped because the reads below reach byte 17.
            if (frame.length < 18) {
                continue;
            }
            // The three 4-byte floats sit at bytes 4..15 in plain frames and at bytes 5..16 in
            // extended entries.
            int offset = 4 + (extended ? 1 : 0);
            float valA = ByteTool.bytes2Float(Arrays.copyOfRange(frame, offset, offset + 4), false);
            float valB = ByteTool.bytes2Float(Arrays.copyOfRange(frame, offset + 4, offset + 8), false);
            float valC = ByteTool.bytes2Float(Arrays.copyOfRange(frame, offset + 8, offset + 12), false);
            String.format("[脉诊] SOURCE:%s 寸:%f - 关:%f - 尺:%f", ByteTool.bytesToHex(frame), valA, valB, valC);
            int m = CoreConfig.logLevel;
            boolean healthy = Melnovel.getSingle().logConfig.open;
            Math.abs((ByteTool.highLow(frame[17], frame[16]).intValue() - 615.0f) / 223.0f);
            // Only frame index 0 updates valueA/B/C, the values the states test against -50 and
            // the thresholds. If that frame is too short, the previous readings stay.
            if (i == 0) {
                valueA = valA;
                valueB = valB;
                valueC = valC;
                if (healthy) {
                    String.format("", valA, valueB, valueC);
                    String.format("", valueA * 0.009f, valueB * 0.009f, valueC * 0.009f);
                }
            }
            if (healthy) {
                String.format("", valA, valB, valC);
            }

            // Requiring level below 6 keeps the index inside the six windows per channel. Each
            // usable frame adds one absolute value to each of the three channels.
            if (level < 6 && active) {
                int filterIndex = primary ? 0 : 1;
                StaticMz.buffers[filterIndex][0][level].push(Math.abs(valA));
                StaticMz.buffers[filterIndex][1][level].push(Math.abs(valB));
                StaticMz.buffers[filterIndex][2][level].push(Math.abs(valC));
            }
        }
        //通知
        HashMap<String, Object> payload = new HashMap<>();
        CheckMapHelper.fillMap(LocalCheckEnum.Pd, payload, "check", "checkCode");
        payload.put("codeIndex", String.valueOf(level));
        cmdType = CmdType.countDown;
        float normA = valueA * 0.009f;
        float normB = valueB * 0.009f;
        float normC = valueC * 0.009f;
        payload.put("", normA);
        payload.put("guan", normB);
        payload.put("", normC);
        // The displayed degrees use hysteresis. With a stored value of 10, a reading of 540 (12)
        // keeps 10, while 630 (14) replaces it.
        float degreeA = valueA / 45.0f;
        if (Math.abs(degreeA - StaticMz.valueA) > 3f) {
            StaticMz.valueA = degreeA;
        }
        payload.put("", StaticMz.valueA);
        float degreeB = valueB / 45.0f;
        if (Math.abs(degreeB - StaticMz.valueB) > 3f) {
            StaticMz.valueB = degreeB;
        }
        payload.put("guanG", StaticMz.valueB);
        float degreeC = valueC / 45.0f;
        if (Math.abs(degreeC - StaticMz.valueC) > 3f) {
            StaticMz.valueC = degreeC;
        }
        payload.put("", StaticMz.valueC);
        dispatch(payload);
    }

    /**
     * Adds the check fields again, so callers may pass a map without them. With no listener set,
     * the payload goes nowhere.
     */
    public final void dispatch(HashMap<String, Object> payload) {
        CheckMapHelper.fillMap(LocalCheckEnum.Pd, payload, "check", "checkCode");
        if (null != listener) {
            listener.onDecode(payload);
        }
    }

    public final void sendCommand() {
        if (null == device) {
            return;
        }
        byte[] cmd = extended ? new byte[]{} : new byte[]{};
        device.send(cmd, extended);
    }

    /**
     * Runs sendCommand() through the worker handler rather than on the caller's thread; nothing is
     * posted while that handler is null.
     */
    public final void postTask() {
        ThreadDispatcher dispatcher = DispatcherHolder.DISPATCHER;
        Runnable task = () -> {
            sendCommand();
        };
        Handler handler = dispatcher.workerHandler;
        if (handler != null) {
            handler.post(task);
        }
    }

    /**
     * For each of the two groups and three channels it picks the window with the largest mean
     * peak-to-peak swing, averages the six chosen windows and writes one row per sample. An empty
     * result or any exception produces an error payload instead.
     */
    public final void computeResult() {
        HashMap<String, Object> payload = new HashMap<>();
        LocalCheckEnum pd = LocalCheckEnum.Pd;
        payload.put("check", pd.getZhName());
        payload.put("checkCode", String.valueOf(pd.getCode()));
        Melnovel.getSingle().getContext();
        FilterCleanMz mz = new FilterCleanMz(StaticMz.buffers);
        // 这里取ringBuffer的最小长度作为报告的长度
        String out = "";
        try {
            // 各通道选用的窗口索引
            int[] indices = new int[6];
            Arrays.fill(indices, 3);
            for (int round = 0; round < 2; round++) {
                for (int ch = 0; ch < 3; ch++) {
                    // Float.MIN_VALUE is the smallest positive float, so a window that scores 0,
                    // flat or too short, never replaces the default window 3.
                    float bestRange = Float.MIN_VALUE;
                    int bestWin = 3;
                    for (int win = 0; win < 6; win++) {
                        float[] buf = mz.buffers[round][ch][win].snapshot();
                        if (buf.length < 200) continue;
                        // Only segments 1..numSegments-2 are measured, so at least 600 samples are
                        // needed. For example, 1000 samples give 5 segments, and the mean is taken
                        // over segments 1, 2 and 3.
                        int numSegments = buf.length / 200;
                        float total = 0;
                        int count = 0;
                        // 以200为一段, 跳过第一段和最后一段, 求各段峰峰值的平均
                        for (int seg = 1; seg < numSegments - 1; seg++) {
                            int offset = seg * 200;
                            float max = buf[offset], min = buf[offset];
                            for (int i = 1; i < 200; i++) {
                                float v = buf[offset + i];
                                if (v > max) max = v;
                                if (v < min) min = v;
                            }
                            total += max - min;
                            count++;
                        }
                        float avgRange = count > 0 ? total / count : 0;
                        if (avgRange > bestRange) {
                            bestRange = avgRange;
                            bestWin = win;
                        }
                    }
                    // Slots 0..2 hold group 0 and slots 3..5 hold group 1, matching the ch/3 and
                    // ch%3 lookup below.
                    indices[round * 3 + ch] = bestWin;
                }
            }
            float cxA = FilterCleanMz.average(mz.buffers[0][0][indices[0]].snapshot()) / 45.0f;
            float cxB = FilterCleanMz.average(mz.buffers[0][1][indices[1]].snapshot()) / 45.0f;
            float cxC = FilterCleanMz.average(mz.buffers[0][2][indices[2]].snapshot()) / 45.0f;
            float gxA = FilterCleanMz.average(mz.buffers[1][0][indices[3]].snapshot()) / 45.0f;
            float gxB = FilterCleanMz.average(mz.buffers[1][1][indices[4]].snapshot()) / 45.0f;
            float gxC = FilterCleanMz.average(mz.buffers[1][2][indices[5]].snapshot()) / 45.0f;
            if (Melnovel.getSingle().logConfig.open) {
                String.format("", cxA, cxB, cxC, gxA, gxB, gxC);
                int m = CoreConfig.logLevel;
                boolean open = Melnovel.getSingle().logConfig.open;
            }
            // If any chosen buffer has a count of zero, no report is built and the error path
            // follows.
            int maxLen = Integer.MAX_VALUE;
            for (int ch = 0; ch < 6; ch++) {
                maxLen = Math.min(maxLen, mz.buffers[ch / 3][ch % 3][indices[ch]].count);
            }
            if (maxLen > 0) {
                StringBuilder result = FilterCleanMz.buildReport(cxA, cxB, cxC, gxA, gxB, gxC);
                float[] cxAArr = mz.buffers[0][0][indices[0]].snapshot();
                float[] cxBArr = mz.buffers[0][1][indices[1]].snapshot();
                float[] cxCArr = mz.buffers[0][2][indices[2]].snapshot();
                float[] gxAArr = mz.buffers[1][0][indices[3]].snapshot();
                float[] gxBArr = mz.buffers[1][1][indices[4]].snapshot();
                float[] gxCArr = mz.buffers[1][2][indices[5]].snapshot();
                // Each row lists the six channels in slot order, scaled by 0.009 like the live
                // payload, separated by tabs and ended by a newline.
                for (int i = 0; i < maxLen; i++) {
                    result.append(cxAArr[i] * 0.009f).append('\t');
                    result.append(cxBArr[i] * 0.009f).append('\t');
                    result.append(cxCArr[i] * 0.009f).append('\t');
                    result.append(gxAArr[i] * 0.009f).append('\t');
                    result.append(gxBArr[i] * 0.009f).append('\t');
                    result.append(gxCArr[i] * 0.009f).append('\n');
                }
                out = result.toString();
            }
        } catch (Exception e) {
            if (Melnovel.getSingle().logConfig.open) {
                String tag = e.toString();
                int m = CoreConfig.logLevel;
                boolean open = Melnovel.getSingle().logConfig.open;
            }
        }
        // Also reached after an exception, since out is still empty then.
        if (out.isEmpty()) {
            cmdType = CmdType.error;
            payload.putAll(new ErrorObj(1, "", "").toMap());
        } else {
            cmdType = CmdType.result;
            payload.put("", out);
            payload.put("msg", "");
        }
        dispatch(payload);
    }
}
