/*
 * Implements several unrelated callback roles in one class, with the final type field choosing
 * which one applies. The roles are a compiled and linked shader program, speech-summary and
 * transcription submission with one retry, sequential image uploads for two screens, and parsing
 * of transport-stream sections that register payload readers. The Object slots and index are
 * filled differently by each constructor and cast back in the matching callback. Upload and submit
 * callbacks move the chain on by calling the owner again with index plus one. The section parser
 * shares registration state with other readers through the TsSessionState held in owner.
 */
package app.speech;

import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.extractor.VorbisUtil;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.Util;
import com.pelverex.ai.PostComposeActivity;
import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.WriteReviewActivity;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.SpeechResultCallback;
import com.pelverex.ai.service.StatusCallback;
import com.pelverex.ai.service.WorkerHolder;

import app.dispatch2.TaggedHolder;
import device.DeviceInfo;
import app.signal.SequentialIdGenerator;
import com.pelverex.ai.LogHelper;
import app.room.FontFamilyResult;
import strings.StringUtil;
import charset.CharsetHolder;
import app.audio.ui.BleAudioFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class RequestCallback implements SpeechResultCallback, StatusCallback, Callback, ts.TsSectionCallback {
    /**
     * Set to 0 by the shader constructor, 1 for post uploads, 3 for review uploads, 4 for track
     * data and 5 for section parsing; the first constructor takes it as given, and the speech
     * callbacks treat 2 as the talk screen and any other value as the BLE recording screen.
     */
    public final int type;
    /**
     * The meaning of primary, secondary, tertiary, owner and index follows type. In the shader
     * role, primary and tertiary hold the attribute entries as an array and a by-name map,
     * secondary and owner do the same for uniforms, and index is the program handle.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object owner;
    public final int index;

    /**
     * The index argument counts retries already made, and the callbacks below allow at most one.
     */
    public RequestCallback(Object owner, String fallbackTaskId, int retryCount, String content, String extra, int type) {
        this.type = type;
        this.owner = owner;
        this.primary = fallbackTaskId;
        this.index = retryCount;
        this.secondary = content;
        this.tertiary = extra;
    }

    /**
     * Builds the program in a fixed order (create, attach both compiled shaders, link, check, use)
     * and then lists every active attribute and uniform, so callers can find an entry either by
     * position or by name.
     */
    public RequestCallback(String vertexShader, String fragmentShader) throws GlUtil.GlException {
        this.type = 0;
        this.index = GLES20.glCreateProgram();
        Checks.checkGlError();
        // Each call compiles one source and attaches it, throwing before the link if compilation
        // fails.
        compileShader(this.index, 35633, vertexShader);
        compileShader(this.index, 35632, fragmentShader);
        GLES20.glLinkProgram(this.index);
        int[] linkStatus = {0};
        GLES20.glGetProgramiv(this.index, 35714, linkStatus, 0);
        // Throws with the driver's link log unless the queried status equals 1.
        Checks.checkCondition("Unable to link shader program: \n" + GLES20.glGetProgramInfoLog(this.index), linkStatus[0] == 1);
        // The program is made current here, so GL calls right after construction act on it.
        GLES20.glUseProgram(this.index);
        this.tertiary = new HashMap();
        int[] attributeCount = new int[1];
        GLES20.glGetProgramiv(this.index, 35721, attributeCount, 0);
        this.primary = new ChatServiceHelper[attributeCount[0]];
        // Loops over the attribute count the program reported; with zero attributes the array
        // stays empty and the map has no keys.
        for (int i = 0; i < attributeCount[0]; i++) {
            int program = this.index;
            int[] maxLength = new int[1];
            GLES20.glGetProgramiv(program, 35722, maxLength, 0);
            int length = maxLength[0];
            byte[] nameBytes = new byte[length];
            int[] lengthOut = new int[1];
            int[] sizeOut = new int[1];
            int[] typeOut = new int[1];
            GLES20.glGetActiveAttrib(program, i, length, lengthOut, 0, sizeOut, 0, typeOut, 0, nameBytes, 0);
            // Driver names are zero-terminated inside a buffer sized to the longest name. The scan
            // stops at the first zero byte, or at the buffer end if there is none; for example, an
            // 8-byte buffer holding "aPos" and then a zero gives end 4.
            int end = 0;
            while (true) {
                if (end >= length) {
                    end = length;
                    break;
                } else if (nameBytes[end] == 0) {
                    break;
                } else {
                    end++;
                }
            }
            String name = new String(nameBytes, 0, end);
            GLES20.glGetAttribLocation(program, name);
            ChatServiceHelper helper = new ChatServiceHelper();
            ((ChatServiceHelper[]) this.primary)[i] = helper;
            ((HashMap) this.tertiary).put(name, helper);
        }
        this.owner = new HashMap();
        int[] uniformCount = new int[1];
        GLES20.glGetProgramiv(this.index, 35718, uniformCount, 0);
        this.secondary = new DeviceInfo[uniformCount[0]];
        // Same steps as the attribute loop, using the uniform count and the longest-uniform-name
        // length.
        for (int i = 0; i < uniformCount[0]; i++) {
            int program = this.index;
            int[] maxLength = new int[1];
            GLES20.glGetProgramiv(program, 35719, maxLength, 0);
            int[] typeOut = new int[1];
            int length = maxLength[0];
            byte[] nameBytes = new byte[length];
            int[] lengthOut = new int[1];
            int[] sizeOut = new int[1];
            GLES20.glGetActiveUniform(program, i, length, lengthOut, 0, sizeOut, 0, typeOut, 0, nameBytes, 0);
            // Same zero-terminator scan as for attributes, bounded by the buffer length.
            int end = 0;
            while (true) {
                if (end >= length) {
                    end = length;
                    break;
                } else if (nameBytes[end] == 0) {
                    break;
                } else {
                    end++;
                }
            }
            String name = new String(nameBytes, 0, end);
            GLES20.glGetUniformLocation(program, name);
            DeviceInfo deviceInfo = new DeviceInfo(3);
            ((DeviceInfo[]) this.secondary)[i] = deviceInfo;
            ((HashMap) this.owner).put(name, deviceInfo);
        }
        // A final error check, so a failure while listing attributes or uniforms is raised from
        // the constructor.
        Checks.checkGlError();
    }

    public RequestCallback(VorbisUtil.VorbisIdHeader format, VorbisUtil.CommentHeader config, byte[] data, VorbisUtil.Mode[] entries, int index) {
        this.type = 4;
        this.primary = format;
        this.secondary = config;
        this.tertiary = data;
        this.owner = entries;
        this.index = index;
    }

    public RequestCallback(PostComposeActivity activity, ArrayList uploaded, String content, String extra, int index) {
        this.type = 1;
        this.owner = activity;
        this.primary = uploaded;
        this.secondary = content;
        this.tertiary = extra;
        this.index = index;
    }

    /**
     * The 5-byte buffer is scratch space that parseMessages reuses for every 2- and 5-byte field;
     * the two sparse maps are cleared per section, and pid is the PID this section callback is
     * registered under.
     */
    public RequestCallback(ts.TsSessionState state, int pid) {
        this.type = 5;
        this.owner = state;
        this.primary = new ParsableBitArray(new byte[5], 5);
        this.secondary = new SparseArray();
        this.tertiary = new SparseIntArray();
        this.index = pid;
    }

    public RequestCallback(WriteReviewActivity activity, int index, String first, String second, ArrayList images) {
        this.type = 3;
        this.owner = activity;
        this.index = index;
        this.primary = first;
        this.secondary = second;
        this.tertiary = images;
    }

    /**
     * Compiles one shader stage and attaches it to program, throwing with the compile log and the
     * source text if the queried status is not 1. Deleting the shader right after attaching only
     * flags it in GL; the object lives on while it is still attached to the program.
     */
    public static void compileShader(int program, int shaderType, String source) throws GlUtil.GlException {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = {0};
        GLES20.glGetShaderiv(shader, 35713, compileStatus, 0);
        Checks.checkCondition(GLES20.glGetShaderInfoLog(shader) + ", source: " + source, compileStatus[0] == 1);
        GLES20.glAttachShader(program, shader);
        GLES20.glDeleteShader(shader);
        Checks.checkGlError();
    }

    @Override
    public void onMessage(String str) {
        switch (this.type) {
            case 2:
                Log.i("SpeakDoubleActivity", "对讲总结任务提交开始: " + str);
                break;
            default:
                Log.i("BLEAudioFragment", "录音总结任务提交开始: " + str);
                break;
        }
    }

    @Override
    public void onError2(String str) {
        // The index is zero-based, so the message shows index plus one; a failure on index 0
        // reports image 1.
        String message = "上传第 " + (this.index + 1) + " 张失败：" + str;
        int requestCode = PostComposeActivity.DEFAULT_MODE;
        ((PostComposeActivity) this.owner).showErrorAndReset(message);
    }

    /**
     * Retries only while index is below 1, so a submission is sent at most twice. The stored
     * fields go back in the order the submit methods take them: content, extra, then fallback task
     * id, with the next retry count.
     */
    @Override
    public void onError(String str) {
        switch (this.type) {
            case 2: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.owner;
                if (this.index < 1) {
                    LogHelper.logWarning("对讲总结提交失败，准备重试: ", str, "SpeakDoubleActivity");
                    SpeakDoubleActivity.submitSummaryTask(speakDoubleActivity, (String) this.secondary, (String) this.tertiary, (String) this.primary, this.index + 1);
                } else {
                    String message = StringUtil.concat("提交失败: ", str);
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.onSummaryFailed(message);
                }
                break;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.owner;
                if (this.index < 1) {
                    LogHelper.logWarning("录音总结提交失败，准备重试: ", str, "BLEAudioFragment");
                    BleAudioFragment.submitTranscription(bleAudioFragment, (String) this.secondary, (String) this.tertiary, (String) this.primary, this.index + 1);
                } else {
                    bleAudioFragment.showError("提交失败: " + str);
                }
                break;
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        StringBuilder builder = new StringBuilder("图片");
        int next = this.index + 1;
        com.baidu.mapapi.map.f_2.s(iOException, builder.append(next).append("上传失败: "), "WriteReviewActivity");
        String[] labels = WriteReviewActivity.RATING_LABELS;
        ((WriteReviewActivity) this.owner).uploadImageAt(next, (String) this.primary, (String) this.secondary, (ArrayList) this.tertiary);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        StringBuilder sb = new StringBuilder("图片");
        // Strips quote, bracket and brace characters so a JSON-wrapped reply becomes a bare file
        // name; for example, ["a.jpg"] becomes a.jpg.
        String body = (response.body() != null ? response.body().string() : "").trim().replace("\"", "").replace("[", "").replace("]", "").replace("{", "").replace("}", "");
        int next = this.index + 1;
        Log.d("WriteReviewActivity", sb.append(next).append("上传返回: ").append(body).toString());
        WriteReviewActivity writeReviewActivity = (WriteReviewActivity) this.owner;
        // Only replies ending in .jpg, .png or .jpeg are kept. They are joined comma-separated
        // under a fixed base path, and any other reply is dropped without an error.
        if (body.endsWith(".jpg") || body.endsWith(".png") || body.endsWith(".jpeg")) {
            StringBuilder urls = writeReviewActivity.uploadedUrls;
            if (urls.length() > 0) {
                urls.append(",");
            }
            urls.append("https://images.example/jy/wxuser/116/images/review/").append(body);
        }
        ArrayList images = (ArrayList) this.tertiary;
        // Posts a type 7 progress update to the UI thread with the count done so far, then starts
        // the next upload whether or not this reply was kept.
        writeReviewActivity.runOnUiThread(new DispatchTask(this, next, images, 7));
        String[] labels = WriteReviewActivity.RATING_LABELS;
        writeReviewActivity.uploadImageAt(next, (String) this.primary, (String) this.secondary, images);
    }

    @Override
    public void onSuccess(Object obj) {
        String str = (String) obj;
        ArrayList arrayList = (ArrayList) this.primary;
        arrayList.add(str);
        int next = this.index + 1;
        int requestCode = PostComposeActivity.DEFAULT_MODE;
        String extra = (String) this.tertiary;
        ((PostComposeActivity) this.owner).uploadImageAt(next, (String) this.secondary, extra, arrayList);
    }

    /**
     * The task id comes from parsing the response, falling back to the stored id when parsing
     * gives null or empty. With no id at all, it resubmits once and then reports an error. With an
     * id, it queues a result query on the owner's uploader.
     */
    @Override
    public void onStatus(String str) {
        switch (this.type) {
            case 2: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.owner;
                String taskId = SpeakDoubleActivity.parseTaskId(speakDoubleActivity, str);
                String fallbackId = (String) this.primary;
                if (taskId == null || taskId.isEmpty()) {
                    taskId = fallbackId;
                }
                if (taskId == null || taskId.isEmpty()) {
                    int retries = this.index;
                    if (retries < 1) {
                        int nextRetry = retries + 1;
                        Log.w("SpeakDoubleActivity", "提交成功但无taskId，准备重试: " + nextRetry);
                        SpeakDoubleActivity.submitSummaryTask(speakDoubleActivity, (String) this.secondary, (String) this.tertiary, fallbackId, nextRetry);
                    } else {
                        speakDoubleActivity.onSummaryFailed("提交成功但未获取到任务ID");
                    }
                } else {
                    FileUploader uploader = speakDoubleActivity.fileUploader;
                    if (uploader == null) {
                        speakDoubleActivity.onSummaryFailed("结果查询器未初始化");
                    } else {
                        uploader.enqueueTask(taskId, new TaggedHolder(0, 8, speakDoubleActivity, taskId, false));
                    }
                }
                break;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.owner;
                String taskId = BleAudioFragment.parseTaskId(bleAudioFragment, str);
                String fallbackId = (String) this.primary;
                if (taskId == null || taskId.isEmpty()) {
                    taskId = fallbackId;
                }
                if (taskId == null || taskId.isEmpty()) {
                    int retries = this.index;
                    if (retries < 1) {
                        int nextRetry = retries + 1;
                        Log.w("BLEAudioFragment", "提交成功但无taskId，准备重试: " + nextRetry);
                        BleAudioFragment.submitTranscription(bleAudioFragment, (String) this.secondary, (String) this.tertiary, fallbackId, nextRetry);
                    } else {
                        bleAudioFragment.showError("提交成功但未获取到任务ID");
                    }
                } else {
                    // The id is saved on the fragment before the query is queued.
                    bleAudioFragment.pendingTaskText = taskId;
                    FileUploader uploader = bleAudioFragment.uploader;
                    if (uploader == null) {
                        bleAudioFragment.showError("结果查询器未初始化");
                    } else {
                        // The query's callback carries attempt 0, which counts follow-up queries
                        // on this task id.
                        uploader.enqueueTask(taskId, new TaggedHolder(bleAudioFragment, 0, taskId, 13));
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the attribute location after enabling its vertex array, for the caller to use when
     * it sets the attribute pointer.
     */
    public int enableAttribute(String str) throws GlUtil.GlException {
        int location = GLES20.glGetAttribLocation(this.index, str);
        GLES20.glEnableVertexAttribArray(location);
        Checks.checkGlError();
        return location;
    }

    @Override
    public void parseMessages(ByteArrayBuffer reader) {
        ts.TsPayloadReader payloadReader;
        if (reader.readUnsignedByte() != 2) {
            return;
        }
        ts.TsSessionState state = (ts.TsSessionState) this.owner;
        int mode = state.mode;
        List list = state.controllers;
        VocabularyController controller;
        // In modes other than 1 and 2, while more than one section is still expected, each section
        // gets a new controller seeded from the first one's initial value; otherwise the first
        // controller is shared.
        if (mode != 1 && mode != 2 && state.remainingPmtCount != 1) {
            controller = new VocabularyController(((VocabularyController) list.get(0)).getInitialValue());
            list.add(controller);
        } else {
            controller = (VocabularyController) list.get(0);
        }
        // The section is skipped unless the top bit of this byte is set.
        if ((reader.readUnsignedByte() & 128) == 0) {
            return;
        }
        reader.skipBytes(1);
        int programNumber = reader.readUnsignedShort();
        reader.skipBytes(3);
        ParsableBitArray bits = (ParsableBitArray) this.primary;
        reader.readBytes(0, 2, bits.data);
        bits.setPosition(0);
        bits.skipBits(3);
        // Drops 3 leading bits and keeps a 13-bit value; for example, bytes E1 00 give 0x100,
        // which is 256.
        state.pcrPid = bits.readBits(13);
        reader.readBytes(0, 2, bits.data);
        bits.setPosition(0);
        bits.skipBits(4);
        // The 12-bit length that follows says how many bytes to skip before the stream entries
        // begin.
        reader.skipBytes(bits.readBits(12));
        FontFamilyResult factory = state.readerFactory;
        int streamMode = state.mode;
        // In mode 2, a single type 21 reader is created once and shared across sections; the
        // registration loop reuses it rather than building another.
        if (streamMode == 2 && state.metadataReader == null) {
            ts.TsPayloadReader metadataReader = factory.createReader(21, new WorkerHolder(21, null, null, Util.EMPTY_BYTE_ARRAY));
            state.metadataReader = metadataReader;
            if (metadataReader != null) {
                metadataReader.init(controller, state.output, new SequentialIdGenerator(programNumber, 21, 8192));
            }
        }
        // In mode 2 both maps are keyed by stream type, and in other modes by elementary PID.
        SparseArray readers = (SparseArray) this.secondary;
        readers.clear();
        SparseIntArray pids = (SparseIntArray) this.tertiary;
        pids.clear();
        int remaining = reader.bytesLeft();
        while (true) {
            SparseBooleanArray trackIds = state.trackIds;
            if (remaining > 0) {
                // Each entry header is 5 bytes: an 8-bit stream type, 3 skipped bits, a 13-bit
                // PID, 4 skipped bits and a 12-bit descriptor length.
                reader.readBytes(0, 5, bits.data);
                bits.setPosition(0);
                int streamType = bits.readBits(8);
                bits.skipBits(3);
                int elementaryPid = bits.readBits(13);
                bits.skipBits(4);
                int infoLength = bits.readBits(12);
                int start = reader.position;
                int end = start + infoLength;
                int descriptorType = -1;
                String language = null;
                ArrayList registrations = null;
                while (true) {
                    if (reader.position >= end) {
                        break;
                    }
                    int tag = reader.readUnsignedByte();
                    int length = reader.readUnsignedByte();
                    int next = reader.position + length;
                    // A descriptor that would run past this entry's descriptor area ends the scan,
                    // leaving the values found so far.
                    if (next > end) {
                        break;
                    }
                    if (tag == 5) {
                        long formatId = reader.readUnsignedInt();
                        // Four fixed four-byte identifiers each map to a stream type; any other
                        // identifier leaves descriptorType unchanged.
                        if (formatId == 1094921523) {
                            descriptorType = 129;
                        } else if (formatId == 1161904947) {
                            descriptorType = 135;
                        } else if (formatId == 1094921524) {
                            descriptorType = 172;
                        } else if (formatId == 1212503619) {
                            descriptorType = 36;
                        }
                    } else if (tag == 106) {
                        descriptorType = 129;
                    } else if (tag == 122) {
                        descriptorType = 135;
                    } else if (tag == 127) {
                        if (reader.readUnsignedByte() == 21) {
                            descriptorType = 172;
                        }
                    } else if (tag == 123) {
                        descriptorType = 138;
                    } else if (tag == 10) {
                        language = reader.readString(3, CharsetHolder.utf8).trim();
                    } else if (tag == 89) {
                        registrations = new ArrayList();
                        // Each repeated entry is a 3-character language, one skipped byte and 4
                        // raw bytes.
                        while (reader.position < next) {
                            String entryLanguage = reader.readString(3, CharsetHolder.utf8).trim();
                            reader.readUnsignedByte();
                            byte[] bytes = new byte[4];
                            reader.readBytes(0, 4, bytes);
                            registrations.add(new ts.TsRegistration(entryLanguage, bytes));
                        }
                        descriptorType = 89;
                    } else if (tag == 111) {
                        descriptorType = 257;
                    }
                    // Skips whatever the branch did not read, so unknown or partly read
                    // descriptors keep the reader aligned on the next tag.
                    reader.skipBytes(next - reader.position);
                }
                // Positions the reader exactly at the end of the descriptor area, even when the
                // scan broke off early.
                reader.setPosition(end);
                WorkerHolder info = new WorkerHolder(descriptorType, language, registrations, Arrays.copyOfRange(reader.data, start, end));
                // Stream types 5 and 6 take the descriptor-derived type, which stays -1 when no
                // descriptor matched.
                if (streamType == 6 || streamType == 5) {
                    streamType = descriptorType;
                }
                // Each entry uses 5 header bytes plus its descriptor bytes; for example, an entry
                // with 6 descriptor bytes takes 11 from remaining.
                remaining -= infoLength + 5;
                int key = streamMode == 2 ? streamType : elementaryPid;
                // Keys that earlier sections already registered in trackIds are skipped.
                if (!trackIds.get(key)) {
                    if (streamMode == 2 && streamType == 21) {
                        payloadReader = state.metadataReader;
                    } else {
                        payloadReader = factory.createReader(streamType, info);
                    }
                    // In mode 2 the lowest PID wins for each stream type. The default of 8192 is
                    // above any 13-bit PID, so the first PID seen is always stored; if type 27
                    // later appears at a lower PID, that one replaces it.
                    if (streamMode != 2 || elementaryPid < pids.get(key, 8192)) {
                        pids.put(key, elementaryPid);
                        readers.put(key, payloadReader);
                    }
                }
            } else {
                // Both maps are filled by the same put calls, so they share keys in the same
                // sorted order, and valueAt(i) in readers matches keyAt(i) in pids.
                int size = pids.size();
                SparseArray payloadReaders = state.payloadReaders;
                for (int i = 0; i < size; i++) {
                    int keyAt = pids.keyAt(i);
                    int valueAt = pids.valueAt(i);
                    trackIds.put(keyAt, true);
                    state.trackPids.put(valueAt, true);
                    ts.TsPayloadReader found = (ts.TsPayloadReader) readers.valueAt(i);
                    if (found != null) {
                        // The shared metadata reader was already initialized when it was created,
                        // so it is only registered here.
                        if (found != state.metadataReader) {
                            found.init(controller, state.output, new SequentialIdGenerator(programNumber, keyAt, 8192));
                        }
                        payloadReaders.put(valueAt, found);
                    }
                }
                // In mode 2 tracks end after the first committed section, and later sections do
                // not end them again.
                if (streamMode == 2) {
                    if (!state.tracksEnded) {
                        state.output.endTracks();
                        state.remainingPmtCount = 0;
                        state.tracksEnded = true;
                        return;
                    }
                    return;
                }
                // Removes the reader registered under this callback's own PID.
                payloadReaders.remove(this.index);
                // Mode 1 finishes after one section; other modes count down the expected sections
                // and end tracks when the count reaches 0.
                state.remainingPmtCount = streamMode == 1 ? 0 : state.remainingPmtCount - 1;
                if (state.remainingPmtCount == 0) {
                    state.output.endTracks();
                    state.tracksEnded = true;
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onStreamEvent(VocabularyController controller, extractor.DecoderListener listener, SequentialIdGenerator idGenerator) {
    }
}
