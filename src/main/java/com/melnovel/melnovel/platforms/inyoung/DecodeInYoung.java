/*
 * Turns each received frame into a result map and passes it to the caller's callback, with the
 * byte at index 6 choosing what the frame means. Start and status replies are reported at once. A
 * result upload is assembled across several frames by one shared DetectResultAssemblerFast: the
 * 0x83 frame sizes its buffer, and later unrecognised frames fill it. When the buffer is full, the
 * bytes are written to a file and zipped on a worker handler, and the zip path is reported in a
 * separate map. The map and cmdType are fields reused for every frame, so decode is synchronized.
 */
package com.melnovel.melnovel.platforms.inyoung;

import base.DecodeBase;

import android.os.Handler;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.tools.DispatcherHolder;
import com.melnovel.melnovel.core.tools.ResultFileWriter;
import com.melnovel.melnovel.core.tools.FileZipper;

import java.io.IOException;
import java.util.HashMap;

public class DecodeInYoung extends DecodeBase {
    /**
     * Reused result map, cleared at the start of each decode; the callback receives this same
     * instance each time.
     */
    private final HashMap data = new HashMap();
    /**
     * Stays null when the writer cannot be created, and the data-frame branch then reports
     * dataFail instead of saving.
     */
    private ResultFileWriter fileWriter;
    /**
     * Keeps assembly progress between decode calls, so one upload can span many frames.
     */
    private final DetectResultAssemblerFast engine = new DetectResultAssemblerFast();
    private final LocalCheckEnum checkEnum = LocalCheckEnum.IyCheck;

    public DecodeInYoung() {
        try {
            fileWriter = new ResultFileWriter(Melnovel.getSingle().getContext());
        } catch (IOException e) {
            // 文件不可用时, 解码结果时回报 dataFail
        }
    }

    @Override
    public synchronized void decode(DecodeInterface data) {
        this.data.clear();
        this.data.put("check", this.checkEnum.getZhName());
        this.data.put("checkCode", this.checkEnum.getCode());
        // cache must already hold the frame; index 6 picks the branch, and the 0x81 and 0x02
        // branches also read indexes 9 and 13.
        switch (Byte.toUnsignedInt(cache[6])) {
            case 0x81:  // 开始测量回应
                // A zero status byte at index 9 means the start was accepted; any other value
                // reports writeFail.
                this.cmdType = cache[9] == 0x00 ? CmdType.message : CmdType.error;
                if (this.cmdType == CmdType.error) {
                    this.data.putAll(ErrorObj.writeFail.toMap());
                }
                break;
            case 0x84:  // 等待上传
                this.cmdType = CmdType.error;
                this.data.putAll(ErrorObj.dataFail.toMap());
                break;
            case 0x83: // 上传检测结果
                // init throws IllegalArgumentException for frames under 14 bytes, and it also
                // copies this frame's own data chunk into the buffer.
                engine.init(cache);
                this.cmdType = CmdType.message;
                break;
            case 0x02:  // 状态回应(测量结束/错误)
                this.cmdType = cache[9] == 0x00 ? CmdType.end : CmdType.error;
                // The code is the signed decimal of byte 13, so 0xFF is reported as "-1".
                this.data.put("code", String.valueOf(cache[13]));
                if (this.cmdType == CmdType.error) {
                    this.data.put("desc", "当前遇到错误(如手指移开、松动等)");
                    this.data.put("suggestion", "当前遇到错误; 请稍后重新开始!");
                }
                break;
            default:    // 数据帧
                // append returns false when no 0x83 frame has started a buffer; if the chunk was
                // accepted and more data is due, nothing is reported for this frame.
                if (engine.append(cache) && !engine.isFinished()) {
                    return;    // 等待后续数据帧
                }
                if (engine.isFinished()) {
                    if (!engine.isFinished()) {
                        throw new IllegalStateException("Data not finished");
                    }
                    // This is the assembler's own array, not a copy; a later 0x83 frame allocates
                    // a new one, so this reference stays intact for the posted task.
                    byte[] finalData = engine.getPayload();
                    if (fileWriter == null) {
                        this.cmdType = CmdType.error;
                        this.data.putAll(ErrorObj.dataFail.toMap());
                        data.onResult(this.data);
                    } else {
                        // 耗时操作
                        Handler handler = DispatcherHolder.DISPATCHER.workerHandler;
                        if (handler != null) {
                            // The file work runs off the calling thread, and saveFile reports the
                            // result, so this path returns without calling onResult.
                            handler.post(() -> {
                                saveFile(finalData, data);
                            });
                        }
                    }
                } else {
                    // Reached only when append returned false, that is, when data arrived before
                    // any 0x83 frame.
                    this.cmdType = CmdType.error;
                    this.data.putAll(ErrorObj.dataFail.toMap());
                    data.onResult(this.data);
                }
                return;
        }
        // Reached by the four command branches; data frames have already returned above.
        data.onResult(this.data);
    }

    /** 收到一帧: 存入 cache 后解析, 结果交给 parser */
    public void alpha(byte[] frame, DecodeInterface parser) {
        this.cache = frame;
        decode(parser);
    }

    /**
     * Builds its own map rather than reusing data, because it runs later on the worker thread
     * while decode may already be filling the shared map for newer frames.
     */
    private synchronized void saveFile(byte[] realData,DecodeInterface callback) {
        HashMap result = new HashMap();
        result.put("check", this.checkEnum.getZhName());
        result.put("checkCode", this.checkEnum.getCode());
        try {
            // Set before the write so that a failure can replace it with error.
            this.cmdType = CmdType.result;
            // 每个结果重新打开(清空)文件
            this.fileWriter.out.close();
            this.fileWriter = new ResultFileWriter(Melnovel.getSingle().getContext());
            this.fileWriter.out.write(realData, 0, realData.length);
            this.fileWriter.out.flush();
            // The callback receives the path of the zip, not of the raw file.
            String zipFilePath = FileZipper.zip(this.fileWriter.file.getAbsolutePath());
            result.put("filePath", zipFilePath);
        } catch (IOException e) {
            this.cmdType = CmdType.error;
            result.putAll(ErrorObj.writeFail.toMap());
        }
        callback.onResult(result);
    }
}
