/*
 * Turns device replies and streamed data frames into HashMap results and drives the command write
 * queue that the session holds. Commands go into the GattWriteQueue, which is re-sorted and sent
 * from the front. Most reply handlers (handleCommandReply, sendControlCommand, parseDataPacket,
 * parseHealthPacket) report to a ResponseListener and then call finishCommand to pop the queue.
 * forwardRawResponse instead pushes real-time values to the PayloadHolder listener and never pops.
 * Multi-step exchanges keep the current SendBean queued by rewriting its payload and resending it,
 * and schedule and log lists build up across several frames before a closing frame reports them.
 */
package device.data;

import app.ble2.ActionRunnable;
import app.ble2.GattWriteQueue;
import app.core.TaskHolder;
import app.ecg.PacketParser;
import app.ecg.SendBean;
import app.ecg.VoiceprintTemplate;

import androidx.recyclerview.widget.StringUtils;

import com.baidu.mapapi.map.f_2;
import com.yucheng.ycbtsdk.core.AIData;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.PayloadHolder;

import device.DeviceConnection;

import listener.ResponseListener;
import device.text.TextConstants;

import util.TextTruncator;

import speak.SpeakConfig;
import speak.SpeakFileWriter;

import android.support.v4.media.session.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public final class PacketHandler {
    /**
     * Connection whose recorder.writeQueue is cast to GattWriteQueue by every queue operation
     * here. It must be set before dispatchDataResponse, enqueue, sendPending, handleCommandReply,
     * parseHealthPacket, finishCommand or sendPacket runs, because each of them reads through it
     * without a null check.
     */
    public DeviceConnection session;
    /**
     * Entries are appended by forwardRawResponse cases 11 (schedules) and 12 (event reminders).
     * parseDataPacket cases 20 and 26 clear the list on their header frame and report it on their
     * closing frame. Both flows share this one list, so a schedule read and an event reminder read
     * must not overlap, or their entries mix.
     */
    public ArrayList scheduleItems;
    /**
     * Header map for the schedule and event reminder reads. parseDataPacket fills it with the
     * total count and dataType from the two-byte header frame, and on the closing frame puts
     * scheduleItems itself under "data" before reporting it.
     */
    public HashMap scheduleInfo;
    public ArrayList eventList;
    /**
     * Device log lines collected by parseDataPacket case 8. The start frame (log type 1) clears
     * the list, and the final frame (log type 255) reports the whole list.
     */
    public ArrayList logEntries;
    /**
     * Receiver for real-time pushes through onRealData and onRealEcg. When it is null,
     * forwardRawResponse skips most frame types, and sendControlCommand sends no acknowledgement
     * frame.
     */
    public PayloadHolder listener;
    public int state;
    public long lastTimestamp;
    public int sequenceNumber;
    public int packetLength;
    public int timeout;
    public int retryCount;
    public byte[] rawBuffer;
    /**
     * Set by handleCommandReply case 9 when a groupType 12 bean has a nonzero first payload byte.
     * In that case the command is popped without a callback, and the next forwardRawResponse call
     * reports the deferred success and clears the flag.
     */
    public boolean waitingForAck;
    public boolean sessionActive;
    /**
     * Set true when a groupType 10 sequence advances to command 777 in handleCommandReply case 11.
     * It is cleared by case 2 for groupType 11 and by sendControlCommand for protocol code 11.
     */
    public boolean bloodPressureReportEnabled;

    /**
     * Reports to the write queue's own responseListener, not to a callback passed by the caller,
     * with the given code and a fixed 0 as the second argument. Exceptions thrown by the listener
     * are caught and printed, so the caller continues.
     */
    public final void dispatchDataResponse(int code, HashMap data) {
        // This read is outside the try block, so a missing session, recorder or queue throws to
        // the caller. Only failures inside the listener are swallowed.
        ResponseListener responseListener = ((GattWriteQueue) session.recorder.writeQueue).responseListener;
        try {
            b_2.logDebug("dataResponse code=" + code + " " + responseListener);
            if (responseListener != null) {
                responseListener.onDataResponse(code, 0, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Queues a command and starts sending it when the queue is idle. */
    public final void enqueue(SendBean sendBean) {
        GattWriteQueue queue = (GattWriteQueue) session.recorder.writeQueue;
        queue.queue.add(sendBean);
        // After each add, the whole queue is re-sorted by SendBean's natural ordering. A newly
        // added bean can therefore land ahead of older ones, which changes what sendFrontFrame
        // picks next.
        Collections.sort(queue.queue);
        // While a frame is in flight the new bean only waits in the queue. The sending flag stops
        // a second send from starting on top of the current one.
        if (!queue.sending.get()) {
            queue.sendFrontFrame();
        }
    }

    /**
     * Calls sendFrontFrame without checking the sending flag, unlike enqueue. handleCommandReply
     * uses it right after setPayload has rewritten the current bean, so the same queued bean goes
     * out again as the next step of its exchange.
     */
    public final void sendPending() {
        GattWriteQueue queue = (GattWriteQueue) session.recorder.writeQueue;
        queue.sendFrontFrame();
    }

    /**
     * Maps a reply code to a typed dataType, mostly by adding 768 (0→768, 3→771, 40→808, 64→832).
     * It parses the payload with PacketParser.parseTyped, reports to the callback and pops the
     * queue. Codes 2, 9, 11 and 12 instead step through sequences chosen by the current bean's
     * groupType. Code 20 is pushed to the listener, code 33 is parsed directly, and unknown codes
     * are ignored.
     */
    public final void handleCommandReply(int responseCode, ResponseListener callback, byte[] data) {
        DeviceConnection session = this.session;
        // With no current bean the reply is dropped entirely: no callback, no parse and no pop.
        if (session.currentSendBean() == null) {
            return;
        }
        // dataType of a typed reply and its response code (-1: the last payload byte is used)
        int dataType;
        int code = -1;
        SendBean sendBean;
        switch (responseCode) {
            case 0:
                dataType = 768;
                break;
            case 1:
                dataType = 769;
                break;
            // Code 2 with groupType 10 moves the sequence to command 779 and resends it. With
            // groupType 11 it clears the report flag, cancels the pending timeout, reports success
            // and pops. For any other groupType it returns with no callback and no pop, so the
            // queue stays as it was.
            case 2:
                sendBean = session.currentSendBean();
                b_2.logDebug("tTopBean.groupType=" + sendBean.groupType + "  CMD.Group.Group_EndEcgTest=11");
                if (sendBean.groupType == 10) {
                    sendBean.setPayload(779, new byte[]{});
                    sendPending();
                } else if (sendBean.groupType == 11) {
                    b_2.logDebug("");
                    this.bloodPressureReportEnabled = false;
                    GattWriteQueue connector = (GattWriteQueue) session.recorder.writeQueue;
                    // Handler.removeCallbacks drops the queued timeoutTask runnable. A timeout
                    // scheduled for this command then cannot run after the command has already
                    // been completed here.
                    connector.handler.removeCallbacks(connector.timeoutTask);
                    if (callback != null) {
                        try {
                            callback.onDataResponse(0, 0, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    finishCommand();
                }
                return;
            case 3:
                dataType = 771;
                break;
            case 8:
                dataType = 776;
                break;
            // Code 9 handles several groupTypes. For 8 and 9 it reports success and pops. For 12
            // it reports success only when the payload starts with 0; otherwise it pops silently
            // and defers the report through waitingForAck. For 10 it marks the bean and moves on
            // to command 779. Any other groupType leaves the queue untouched.
            case 9:
                if (session.currentSendBean() != null) {
                    sendBean = session.currentSendBean();
                    if (sendBean.groupType == 8 || sendBean.groupType == 9) {
                        if (callback != null) {
                            try {
                                callback.onDataResponse(0, 0, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        finishCommand();
                    } else if (sendBean.groupType == 12) {
                        // The length check keeps an empty payload from throwing here. An empty
                        // payload takes the deferred path, so success is reported later by
                        // forwardRawResponse instead of now.
                        if (sendBean.payload.length > 0 && sendBean.payload[0] == 0) {
                            if (callback != null) {
                                try {
                                    callback.onDataResponse(0, 0, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            finishCommand();
                        } else {
                            this.waitingForAck = true;
                            finishCommand();
                        }
                    } else if (sendBean.groupType == 10) {
                        b_2.logDebug("1186 tTopBean.groupType == CMD.Group.Group_StartEcgTest==" + sendBean.groupType);
                        // The timestamp field serves as a step marker. After reply 9, timestamp is
                        // 2, so a later reply 11 for the same groupType 10 bean finishes the
                        // command. If reply 11 arrives while timestamp holds any other value, the
                        // bean is advanced to command 777 instead. Example: replies 9 then 11 →
                        // 779 is sent, then success is reported and the queue is popped.
                        sendBean.timestamp = 2L;
                        sendBean.setPayload(779, new byte[]{});
                        sendPending();
                    }
                }
                return;
            // For groupType 10 beans, code 11 either finishes the command (when the step marker is
            // 2) or advances to 777 and sets the report flag. Every other bean gets a map with
            // dataType 777 and the first payload byte, and the queue is popped.
            case 11:
                b_2.logDebug("WaveUpload ");
                sendBean = session.currentSendBean();
                if (sendBean.groupType == 10) {
                    if (sendBean.timestamp == 2L) {
                        if (callback != null) {
                            try {
                                callback.onDataResponse(0, 0, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        finishCommand();
                    } else {
                        sendBean.setPayload(777, new byte[]{});
                        sendPending();
                        b_2.logDebug("打开血压上报开关==" + bloodPressureReportEnabled);
                        bloodPressureReportEnabled = true;
                    }
                } else {
                    if (callback != null) {
                        try {
                            HashMap result = new HashMap();
                            result.put("code", 0);
                            result.put("dataType", 777);
                            // The first byte is read unsigned, so a byte of 0xFF reports 255, and
                            // an empty payload reports 0 instead of throwing.
                            result.put("data", data.length > 0 ? (data[0] & 255) : 0);
                            callback.onDataResponse(0, 0, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    finishCommand();
                }
                return;
            // For groupTypes 8 and 9, code 12 rewrites the same bean to command 777 and resends
            // it, so the bean stays queued for a later reply (code 9 finishes those groups). Any
            // other groupType reports success and pops.
            case 12:
                sendBean = session.currentSendBean();
                if (sendBean.groupType == 8) {
                    sendBean.setPayload(777, new byte[]{});
                    sendPending();
                } else if (sendBean.groupType == 9) {
                    sendBean.setPayload(777, new byte[]{});
                    sendPending();
                } else {
                    if (callback != null) {
                        try {
                            callback.onDataResponse(0, 0, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    finishCommand();
                }
                return;
            case 14:
                dataType = 782;
                break;
            case 18:
                dataType = 786;
                break;
            case 19:
                dataType = 787;
                break;
            // The payload is parsed once, and the same map goes to onRealData and then onRealEcg
            // with 788. No callback is made and nothing is popped. Only the first listener call
            // sits in a try block, so an exception from onRealEcg reaches the caller.
            case 20:
                HashMap result3 = PacketParser.parseCase20(data);
                if (listener != null) {
                    try {
                        listener.onRealData(788, result3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onRealEcg(788, result3);
                }
                return;
            case 21:
                dataType = 789;
                break;
            case 22:
                dataType = 790;
                break;
            case 23:
                dataType = 791;
                break;
            case 24:
                dataType = 792;
                break;
            case 25:
                dataType = 793;
                break;
            case 26:
                dataType = 794;
                break;
            case 27:
                dataType = 795;
                break;
            case 28:
                dataType = 796;
                break;
            case 29:
                dataType = 797;
                break;
            case 30:
                dataType = 798;
                break;
            case 32:
                dataType = 800;
                break;
            // Code 33 skips parseTyped and the last-byte status. Its result comes from
            // parseCase33Direct and is always reported with status 0.
            case 33:
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase33Direct(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finishCommand();
                return;
            case 34:
                dataType = 802;
                break;
            case 35:
                dataType = 803;
                break;
            case 36:
                dataType = 804;
                break;
            case 37:
                dataType = 805;
                break;
            case 38:
                dataType = 806;
                break;
            case 39:
                dataType = 807;
                break;
            // Code 40 takes its status from the first byte instead of the last. For data {3, 9},
            // the status is 3 rather than 9.
            case 40:
                dataType = 808;
                if (data.length > 0) {
                    code = data[0] & 255;
                }
                break;
            case 41:
                dataType = 809;
                break;
            case 42:
                dataType = 810;
                break;
            case 43:
                dataType = 811;
                break;
            case 44:
                dataType = 812;
                break;
            case 46:
                dataType = 814;
                break;
            case 47:
                dataType = 815;
                break;
            case 49:
                dataType = 817;
                break;
            case 50:
                dataType = 818;
                break;
            case 51:
                dataType = 819;
                break;
            case 52:
                dataType = 820;
                break;
            case 53:
                dataType = 821;
                break;
            case 54:
                dataType = 822;
                break;
            case 55:
                dataType = 823;
                break;
            case 56:
                dataType = 824;
                break;
            case 57:
                dataType = 825;
                break;
            case 59:
                dataType = 827;
                break;
            case 60:
                dataType = 828;
                break;
            case 61:
                dataType = 829;
                break;
            case 62:
                dataType = 830;
                break;
            case 63:
                dataType = 831;
                break;
            case 64:
                dataType = 832;
                break;
            // Codes not listed (4–7, 10, 13, 15–17, 31, 45, 48, 58, negatives and anything above
            // 64) return without a callback or a pop.
            default:
                return;
        }

        // A null callback skips only the report; finishCommand below still pops the queue.
        if (callback != null) {
            try {
                int responseValue;
                // When no code was set earlier, the status is the last payload byte read unsigned.
                // For data {5, 0, 1} the status is 1. With an empty payload, the status is the
                // unset code, -1.
                if (data.length > 0 && code == -1) {
                    responseValue = data[data.length - 1] & 255;
                } else {
                    responseValue = code;
                }
                // If parseTyped throws, the exception is printed and no report is made, but
                // finishCommand still runs because it sits outside the try block.
                callback.onDataResponse(responseValue, 0, PacketParser.parseTyped(dataType, data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finishCommand();
    }

    /**
     * Maps protocol codes 0–19 and 21–24 to command 1024 + code (0→1024, 11→1035, 24→1048). Code
     * 20 and any other value give -1, and then nothing is sent or popped. When a listener is set,
     * an acknowledgement frame {0} is sent with the same command code, and the incoming payload is
     * passed to parseTyped.
     */
    public final void sendControlCommand(int protocolCode, byte[] payload) {
        int commandCode;
        switch (protocolCode) {
            case 0: commandCode = 1024; break;
            case 1: commandCode = 1025; break;
            case 2: commandCode = 1026; break;
            case 3: commandCode = 1027; break;
            case 4: commandCode = 1028; break;
            case 5: commandCode = 1029; break;
            case 6: commandCode = 1030; break;
            case 7: commandCode = 1031; break;
            case 8: commandCode = 1032; break;
            case 9: commandCode = 1033; break;
            case 10: commandCode = 1034; break;
            // Protocol code 11 also clears bloodPressureReportEnabled before mapping to 1035.
            case 11: bloodPressureReportEnabled = false; commandCode = 1035; break;
            case 12: commandCode = 1036; break;
            case 13: commandCode = 1037; break;
            case 14: commandCode = 1038; break;
            case 15: commandCode = 1039; break;
            case 16: commandCode = 1040; break;
            case 17: commandCode = 1041; break;
            case 18: commandCode = 1042; break;
            case 19: commandCode = 1043; break;
            case 21: commandCode = 1045; break;
            case 22: commandCode = 1046; break;
            case 23: commandCode = 1047; break;
            case 24: commandCode = 1048; break;
            default: commandCode = -1; break;
        }

        if (commandCode != -1) {
            if (listener != null) {
                try {
                    // The acknowledgement {0} goes out before parsing. If parseTyped then throws,
                    // the catch block sends {1} with the same command, so the device can receive
                    // both frames for one command, each on its own thread.
                    byte[] responsePayload = {0};
                    sendPacket(commandCode, responsePayload);
                    PayloadHolder holder = listener;
                    PacketParser.parseTyped(commandCode, payload);
                    holder.getClass();
                } catch (Exception e) {
                    e.printStackTrace();
                    byte[] errorPayload = {1};
                    sendPacket(commandCode, errorPayload);
                    listener.getClass();
                }
            }
            // For every mapped code the queue is popped, whether or not a listener exists to
            // acknowledge.
            finishCommand();
        }
    }

    /**
     * Routes a data reply by dataType, mostly to a matching PacketParser.parseCaseN, reports it
     * with status 0 and pops the queue at the end. Branches that return instead of breaking skip
     * the pop: the header frames of cases 20 and 26, and the start, entry and unknown frames of
     * case 8. These keep the queue unpopped while further frames of the same transfer arrive.
     * Unknown dataTypes fall to default and still pop.
     */
    public final void parseDataPacket(int dataType, int code, byte[] data, ResponseListener callback) {
        switch (dataType) {
            case 0: {
                try {
                    HashMap result = PacketParser.parseCase0(data);
                    if (callback != null) {
                        callback.onDataResponse(0, 0, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1: {
                // prepareEcg runs on every case 1 frame. The header is parsed only when at least
                // 14 bytes are present, and the callback always receives a null map.
                PacketParser.prepareEcg();
                if (data.length >= 14) {
                    PacketParser.parseEcgHeader(data);
                }
                if (callback != null) {
                    callback.onDataResponse(0, 0, null);
                }
                break;
            }
            case 3:
                HashMap result = PacketParser.parseCase3(data);
                if (callback == null) {
                    break;
                }
                try {
                    callback.onDataResponse(0, 0, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase7(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Here code works as a length bound. If it is 1 or less, an unsupported reply is sent.
            // Otherwise data[0] picks the frame kind: 1 starts a transfer, 0 means unsupported, 2
            // carries one line, 255 carries the last line, and any other value is ignored without
            // a pop.
            case 8:
                if (code > 1) {
                    if (data.length == 0) {
                        return;
                    }
                    int logType = data[0] & 255;
                    ArrayList logs = this.logEntries;
                    if (logType == 1) {
                        if (data.length >= 3) {
                            // The log count is a 16-bit little-endian value in bytes 1 and 2. For
                            // data {1, 0x2C, 0x01}, it is 44 + 256 = 300. It is only logged, and
                            // the start frame returns without popping.
                            b_2.logDebug("设备日志条数 " + ((data[1] & 255) + ((data[2] & 255) << 8)));
                        }
                        logs.clear();
                        return;
                    }

                    if (logType == 0) {
                        b_2.logDebug("不支持设备日志功能");
                        if (callback != null) {
                            try {
                                HashMap unsupported = new HashMap();
                                unsupported.put("code", 0);
                                unsupported.put("dataType", 520);
                                unsupported.put("functionVersion", 97);
                                callback.onDataResponse(0, 0, unsupported);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    if (logType != 2 && logType != 255) {
                        return;
                    }

                    // The text runs from byte 1, bounded by both code and the frame. With code 6
                    // and a 10-byte frame, 5 bytes are taken. With code 20 and a 10-byte frame, 9
                    // are taken. A 1-byte frame gives an empty array.
                    int textLength = Math.min(code - 1, data.length - 1);
                    byte[] textBytes = new byte[textLength];
                    System.arraycopy(data, 1, textBytes, 0, textLength);
                    String text = null;

                    // A decoding failure is ignored and leaves text null. That null is still added
                    // to the list and reported.
                    try {
                        text = new String(textBytes, TextConstants.CHARSET);
                    } catch (Exception ignored) {
                    }

                    b_2.logDebug("" + text);
                    logs.add(text);
                    // On the last frame, the whole list goes out under "data" with the final line
                    // under "one_data", then breaks to pop the queue. A type 2 frame reports only
                    // its own line and returns without popping, so the transfer continues.
                    if (logType == 255) {
                        // last entry: report the whole log
                        HashMap allLogs = new HashMap();
                        StringUtils.putPairs(0, allLogs, "code", 520, "dataType");
                        // The map holds the logEntries list itself. The next start frame's clear()
                        // therefore also empties the list a receiver got from this report.
                        allLogs.put("data", logs);
                        allLogs.put("one_data", text);
                        allLogs.put("functionVersion", 97);
                        if (callback != null) {
                            try {
                                callback.onDataResponse(0, 0, allLogs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    HashMap oneLog = new HashMap();
                    oneLog.put("code", 0);
                    oneLog.put("one_data", text);
                    if (callback != null) {
                        try {
                            callback.onDataResponse(0, 0, oneLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                // When code is 1 or less the same unsupported reply is built as for log type 0,
                // and the break here leads to the pop at the end.
                b_2.logDebug("\u4e0d\u652f\u6301\u8bbe\u5907\u65e5\u5fd7\u529f\u80fd");
                if (callback != null) {
                    try {
                        HashMap unsupported = new HashMap();
                        unsupported.put("code", 0);
                        unsupported.put("dataType", 520);
                        unsupported.put("functionVersion", 97);
                        callback.onDataResponse(0, 0, unsupported);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 9:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase9(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase10(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase11(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase12(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 13:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase13(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 14:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase14(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 15:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase15(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 16:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase16(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase17(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 18:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase18(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 19:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase19(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A two-byte frame is the header. Its 16-bit little-endian total ({0x03, 0x00} → 3) is
            // stored, the list and map are cleared, and the method returns without popping.
            // Entries then arrive through forwardRawResponse case 11. A one-byte frame closes the
            // read and reports the map with the list. Any other length reports status 1 with a
            // null map. The last two outcomes both pop the queue.
            case 20:
                if (data.length == 2) {
                    scheduleItems.clear();
                    scheduleInfo.clear();
                    scheduleInfo.put("totalScheduleInfoValue", (data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
                    scheduleInfo.put("dataType", 532);
                    return;
                }
                if (data.length == 1) {
                    if (callback != null) {
                        try {
                            scheduleInfo.put("data", scheduleItems);
                            callback.onDataResponse(0, 0, scheduleInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                if (callback != null) {
                    try {
                        callback.onDataResponse(1, 0, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 21:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase21(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 22:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase22(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 23:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase23(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 24:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase24(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 25:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase25(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Uses the same header, entry and closing protocol as case 20, with
            // totalEventReminderInfoValue and dataType 538. Its entries come from
            // forwardRawResponse case 12 into the same shared list and map.
            case 26:
                if (data.length == 2) {
                    scheduleItems.clear();
                    scheduleInfo.clear();
                    scheduleInfo.put("totalEventReminderInfoValue", (data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
                    scheduleInfo.put("dataType", 538);
                    return;
                }
                if (data.length == 1) {
                    if (callback != null) {
                        try {
                            scheduleInfo.put("data", scheduleItems);
                            callback.onDataResponse(0, 0, scheduleInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                if (callback != null) {
                    try {
                        callback.onDataResponse(1, 0, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 27:
                HashMap parsed = PacketParser.parseCase27(data);
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, parsed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 31:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase31(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 32:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase32(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 33:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase33(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 34:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase34(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 35:
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase35(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // also answers with the type 36 data
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase36(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 36:
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase36(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 37:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase37(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 38:
                try {
                    if (callback != null) {
                        callback.onDataResponse(0, 0, PacketParser.parseCase38(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 39:
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase39(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 40:
                if (callback != null) {
                    try {
                        callback.onDataResponse(0, 0, PacketParser.parseCase40(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // Every branch that breaks, including default, pops the current command here.
        finishCommand();
    }

    /**
     * Handles pushed real-time frames. Frame type n is reported to the listener as 1536 + n
     * (0→1536, 5→1541, 16→1552). Nothing here pops the write queue. Types 11 and 12 only append to
     * scheduleItems and need a non-null callback. The other handled types, 0–10 and 13–16, need a
     * non-null listener, except the type 5 sample processing, which always runs.
     */
    public final void forwardRawResponse(int dataType, ResponseListener callback, byte[] data) {
        // A deferred success from handleCommandReply case 9 is reported on the first frame that
        // arrives, whatever its type. The frame is then processed normally.
        if (waitingForAck) {
            waitingForAck = false;
            if (callback != null) {
                try {
                    callback.onDataResponse(0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ArrayList items = this.scheduleItems;
        switch (dataType) {
            case 0: {
                if (listener != null) {
                    HashMap result = PacketParser.parseAltMap0(data);
                    try {
                        listener.onRealData(1536, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1: {
                // A single unsigned byte is reported as the value. An empty frame is skipped
                // rather than read past its end.
                if (listener != null && data.length > 0) {
                    int infoLength = PacketParser.ecgVersion;
                    int heartRate = data[0] & 0xFF;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    StringUtils.putPairs(1537, result, "dataType", heartRate, "heartValue");
                    try {
                        listener.onRealData(1537, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 2: {
                if (listener != null && data.length > 0) {
                    int infoLength = PacketParser.ecgVersion;
                    int spo2 = data[0] & 0xFF;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    StringUtils.putPairs(1538, result, "dataType", spo2, "bloodOxygenValue");
                    try {
                        listener.onRealData(1538, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // The frame is parsed twice, once for each listener call, both under 1539.
            case 3: {
                if (listener != null) {
                    HashMap result = PacketParser.parseAltMap3(data);
                    try {
                        listener.onRealData(1539, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    HashMap result = PacketParser.parseAltMap3(data);
                    try {
                        listener.onRealEcg(1539, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 4: {
                if (listener != null) {
                    HashMap result = PacketParser.parseAltMap4(data);
                    try {
                        listener.onRealData(1540, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    HashMap result = PacketParser.parseAltMap4(data);
                    try {
                        listener.onRealEcg(1540, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 5: {
                int infoLength = PacketParser.ecgVersion;
                TaskHolder taskHolder = TaskHolder.getInstance();
                taskHolder.getClass();
                // Each three-byte group becomes one raw sample and one value from makeValue. The
                // loop also updates the beat lists in TaskHolder and the static SpeakConfig window
                // state, which carries over from frame to frame.
                byte[] packet = new byte[data.length];
                System.arraycopy(data, 0, packet, 0, data.length);

                ArrayList originalData = new ArrayList();
                ArrayList dataList = new ArrayList();

                // each sample is a signed 24-bit little-endian value
                int headerStart = 0;
                boolean hasNextSample = true;
                while (hasNextSample) {
                    // Sampling stops once fewer than three bytes remain, so trailing bytes are
                    // dropped. A 10-byte frame yields samples at offsets 0, 3 and 6, and its last
                    // byte is ignored.
                    hasNextSample = headerStart + 2 < packet.length;
                    if (!hasNextSample) {
                        break;
                    }

                    byte b0 = packet[headerStart];
                    byte b1 = packet[headerStart + 1];
                    byte b2 = packet[headerStart + 2];
                    int sign = SpeakConfig.retryCount;
                    int temp = (b0 & 0xFF) + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 16);
                    if ((b2 & 0x80) != 0) {
                        // Sign extension example: bytes {0x01, 0x00, 0x80} give 0x800001, and
                        // since the top bit is set the value becomes 0xFF800001, which is
                        // -8388607.
                        temp = 0xFF000000 | temp;
                    }
                    // Every raw sample is also appended to the static SpeakConfig.sessionList,
                    // which builds up across all frames.
                    SpeakConfig.sessionList.add(temp);

                    originalData.add(temp);
                    TaskHolder.getInstance().getClass();
                    int converted = AIData.a().makeValue(temp);
                    dataList.add(converted);

                    headerStart += 3;

                    AIData ecgCtx = AIData.a();
                    float rri = ecgCtx.getRri();
                    ecgCtx = AIData.a();
                    float hrv = ecgCtx.getHrv();
                    // A new beat is recorded only when rri is nonzero and either secondary is
                    // empty or rri differs from the value f_2.g returns for it. The rate is 60000
                    // / rri truncated: rri 800 gives 75, rri 750.5 gives 79. The rate goes to
                    // primary, rri to secondary, and both rri and hrv are passed to
                    // notifyRealValue.
                    if (rri != 0) {
                        ArrayList secondary = (ArrayList) taskHolder.secondary;
                        if (secondary.size() == 0
                                || rri != ((Float) f_2.g(1, secondary)).floatValue()) {
                            int bpm = (int) (60000 / rri);
                            ((ArrayList) taskHolder.primary).add(bpm);
                            secondary.add(rri);
                            ((VoiceprintTemplate) taskHolder.target).notifyRealValue(rri, 3);
                            ((VoiceprintTemplate) taskHolder.target).notifyRealValue(hrv, 4);
                        }
                    }
                }

                HashMap result = new HashMap();
                result.put("originalData", originalData);
                int sampleCount = SpeakConfig.retryCount;
                ArrayList returnData = new ArrayList();
                // Each value is clamped to ±SpeakConfig.timeoutMillis; with a limit of 1000, 1500
                // becomes 1000 and -1500 becomes -1000. Until messageQueue holds intervalMillis
                // entries, zeros are queued and returned instead. After that warm-up, the real
                // value is kept and the window's maximum (sentCount) and minimum (receivedCount)
                // are updated.
                for (int i = 0; i < dataList.size(); ++i) {
                    int value = ((Integer) dataList.get(i)).intValue();
                    if (value > SpeakConfig.timeoutMillis) {
                        value = SpeakConfig.timeoutMillis;
                    }

                    if (value < -SpeakConfig.timeoutMillis) {
                        value = -SpeakConfig.timeoutMillis;
                    }

                    ArrayList msgQueue = SpeakConfig.messageQueue;
                    if (msgQueue.size() < SpeakConfig.intervalMillis) {
                        msgQueue.add(0);
                        returnData.add(0);
                    } else {
                        msgQueue.add(value);
                        returnData.add(value);

                        // Because of the else-if, a value that raises the maximum is not also
                        // checked against the minimum.
                        if (value > SpeakConfig.sentCount) {
                            SpeakConfig.sentCount = value;
                        } else if (value < SpeakConfig.receivedCount) {
                            SpeakConfig.receivedCount = value;
                        }
                    }

                    SpeakConfig.retryCount += 1;
                    // The sample counter is static, so each 400-sample window spans frames; with
                    // 100 samples per frame, a window closes every fourth frame. At the close, a
                    // positive max − min range is stored in pendingMessages, and the bounds are
                    // reset to the opposite limits so the next window starts fresh.
                    if (SpeakConfig.retryCount % 400 == 0) {
                        int t1 = SpeakConfig.sentCount - SpeakConfig.receivedCount;
                        if (t1 > 0) {
                            SpeakConfig.pendingMessages.add(t1);
                        }

                        SpeakConfig.receivedCount = SpeakConfig.timeoutMillis;
                        SpeakConfig.sentCount = -SpeakConfig.timeoutMillis;
                    }
                }

                result.put("data", returnData);
                StringUtils.putPairsSwapped(result, "code", 0, 1541, "dataType");
                // Both sample lists are written out as newline-separated text only when a listener
                // is present. The same result map then goes to onRealData and onRealEcg.
                if (listener != null) {
                    List originalValues = (List) result.get("originalData");
                    List returnValues = (List) result.get("data");
                    b_2.logDebug("" + originalValues.toString());

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < originalValues.size(); ++i) {
                        sb.append((Integer) originalValues.get(i));
                        sb.append("\n");
                    }

                    StringBuilder sb2 = new StringBuilder();
                    for (int i = 0; i < returnValues.size(); ++i) {
                        sb2.append((Integer) returnValues.get(i));
                        sb2.append("\n");
                    }

                    SpeakFileWriter.writeFile("ecg_originalDatas.txt", sb.toString());
                    SpeakFileWriter.writeFile("ecg_datas.txt", sb2.toString());
                    try {
                        listener.onRealData(1541, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    try {
                        listener.onRealEcg(1541, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 6: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    result.put("dataType", 1542);
                    try {
                        listener.onRealData(1542, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 7: {
                if (listener != null && data.length > 0) {
                    int infoLength = PacketParser.ecgVersion;
                    int respRate = data[0] & 0xFF;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    StringUtils.putPairs(1543, result, "dataType", respRate, "respiratoryRateValue");
                    try {
                        listener.onRealData(1543, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 8: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    result.put("dataType", 1544);
                    try {
                        listener.onRealData(1544, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 9: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    result.put("code", 0);
                    result.put("dataType", 1545);
                    try {
                        listener.onRealData(1545, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // The fields are decoded only when the frame has at least 20 bytes. A shorter frame
            // still calls onRealData, with a null map. Steps take 3 little-endian bytes ({0x10,
            // 0x27, 0x00} → 10000), distance and kcal take 2 each, bytes 7–15 are single values,
            // 16–19 form a 4-byte value, and byte 20 is optional.
            case 10: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = null;
                    if (data.length >= 20) {
                        int step = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16);
                        int distance = (data[3] & 0xFF) + ((data[4] & 0xFF) << 8);
                        int kcal = (data[5] & 0xFF) + ((data[6] & 0xFF) << 8);
                        int heartRate = data[7] & 0xFF;
                        int systolic = data[8] & 0xFF;
                        int diastolic = data[9] & 0xFF;
                        int spo2 = data[10] & 0xFF;
                        int respRate = data[11] & 0xFF;
                        int tempInt = data[12] & 0xFF;
                        int tempFloat = data[13] & 0xFF;
                        int wearingState = data[14] & 0xFF;
                        int electricity = data[15] & 0xFF;
                        // With the top bit of byte 19 set, the shift by 24 makes this value
                        // negative.
                        int distance2 = (data[16] & 0xFF)
                                + ((data[17] & 0xFF) << 8)
                                + ((data[18] & 0xFF) << 16)
                                + ((data[19] & 0xFF) << 24);

                        result = new HashMap();
                        result.put("code", 0);
                        StringUtils.putPairs(1546, result, "dataType", step, "step");
                        StringUtils.putPairs(distance, result, "", kcal, "kcal");
                        StringUtils.putPairs(heartRate, result, "heartRate", systolic, "");
                        StringUtils.putPairs(diastolic, result, "", spo2, "");
                        StringUtils.putPairs(respRate, result, "respirationRate", tempInt, "tempInteger");
                        StringUtils.putPairs(tempFloat, result, "tempFloat", wearingState, "wearingState");
                        StringUtils.putPairs(electricity, result, "electricity", distance2, "");
                        if (data.length > 20) {
                            result.put("bloodSugar", data[20] & 0xFF);
                        }
                    }

                    try {
                        listener.onRealData(1546, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // A schedule entry needs at least 9 bytes and a non-null callback. It is appended to
            // scheduleItems and reported to no one here. The collected list is sent by
            // parseDataPacket case 20 on its closing frame.
            case 11: {
                if (data.length < 9 || callback == null) {
                    break;
                }
                int infoLength = PacketParser.ecgVersion;
                HashMap result = new HashMap();
                result.put("code", 0);
                result.put("dataType", 1547);
                if (data.length >= 9) {
                    result.put("scheduleIndex", data[0] & 0xFF);
                    result.put("scheduleEnable", data[1] & 0xFF);
                    result.put("incidentIndex", data[2] & 0xFF);
                    result.put("incidentEnable", data[3] & 0xFF);
                    // seconds since 2000-01-01, converted to local epoch milliseconds
                    int above2000s = ((data[4] & 0xFF)
                            + ((data[5] & 0xFF) << 8)
                            + ((data[6] & 0xFF) << 16)
                            + ((data[7] & 0xFF) << 24)) + 946684800;
                    // The seconds sum is computed as an int and only then widened by 1000L. A raw
                    // value above 1200798847, or one with the top bit set, therefore gives a
                    // negative time. The current default time zone offset is subtracted, so in a
                    // zone 8 hours ahead, 28800000 ms are taken off.
                    result.put("incidentTime", (above2000s * 1000L)
                            - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                    result.put("incidentID", data[8] & 0xFF);

                    if (data.length > 9) {
                        // Bytes after index 8 are decoded as UTF-8 into the name. If decoding
                        // throws, the entry keeps no incidentName key at all.
                        byte[] nameBytes = new byte[data.length - 9];
                        System.arraycopy(data, 9, nameBytes, 0, nameBytes.length);
                        try {
                            result.put("incidentName", new String(nameBytes, "utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        result.put("incidentName", "");
                    }
                }
                items.add(result);
                break;
            }
            // Needs at least 6 bytes and a callback, but the fields are read only from 7 bytes on.
            // A six-byte frame therefore appends an entry that holds just code and dataType. A
            // name is read only when the type byte is 1 and extra bytes follow; otherwise
            // incidentName is empty.
            case 12: {
                if (data.length < 6 || callback == null) {
                    break;
                }
                int infoLength = PacketParser.ecgVersion;
                HashMap result = new HashMap();
                result.put("code", 0);
                result.put("dataType", 1548);
                if (data.length >= 7) {
                    result.put("eventReminderIndex", data[0] & 0xFF);
                    result.put("eventReminderSwitch", data[1] & 0xFF);
                    result.put("eventReminderType", data[2] & 0xFF);
                    result.put("eventReminderHour", data[3] & 0xFF);
                    result.put("eventReminderMin", data[4] & 0xFF);
                    result.put("eventReminderRepeat", data[5] & 0xFF);
                    result.put("eventReminderInterval", data[6] & 0xFF);

                    if ((data[2] & 0xFF) == 1 && data.length > 7) {
                        byte[] nameBytes = new byte[data.length - 7];
                        System.arraycopy(data, 7, nameBytes, 0, nameBytes.length);
                        try {
                            result.put("incidentName", new String(nameBytes, "utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        result.put("incidentName", "");
                    }
                }
                items.add(result);
                break;
            }
            // The base fields need 21 bytes; with fewer, only dataType is sent. Optional fields
            // follow by total length: 26 or more adds a 4-byte value at offset 21, 30 or more adds
            // another 4 bytes after it, and 31 or more adds one byte at the current position. pos
            // advances after each optional read, so the later fields shift when earlier ones are
            // present.
            case 13: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    if (data.length >= 21) {
                        result.put("heartRate", data[0] & 0xFF);
                        result.put("", data[1] & 0xFF);
                        result.put("", data[2] & 0xFF);
                        result.put("", data[3] & 0xFF);
                        result.put("respirationRate", data[4] & 0xFF);
                        result.put("tempIntValue", data[5] & 0xFF);
                        result.put("tempFloatValue", data[6] & 0xFF);
                        TextTruncator.putCombined((data[7] & 0xFF) + ((data[8] & 0xFF) << 8),
                                (data[9] & 0xFF) << 16, result, "realSteps");
                        TextTruncator.putCombined(data[10] & 0xFF, (data[11] & 0xFF) << 8,
                                result, "realCalories");
                        TextTruncator.putCombined(data[12] & 0xFF, (data[13] & 0xFF) << 8,
                                result, "realDistance");
                        TextTruncator.putCombined((data[14] & 0xFF) + ((data[15] & 0xFF) << 8),
                                (data[16] & 0xFF) << 16, result, "sportsRealSteps");
                        TextTruncator.putCombined(data[17] & 0xFF, (data[18] & 0xFF) << 8,
                                result, "sportsRealCalories");
                        TextTruncator.putCombined(data[19] & 0xFF, (data[20] & 0xFF) << 8,
                                result, "sportsRealDistance");
                        int pos = 21;

                        if (data.length >= 26) {
                            TextTruncator.putCombined((data[pos] & 0xFF)
                                            + ((data[pos + 1] & 0xFF) << 8)
                                            + ((data[pos + 2] & 0xFF) << 16),
                                    (data[pos + 3] & 0xFF) << 24, result, "recordTime");
                            pos += 4;
                        }

                        if (data.length >= 30) {
                            TextTruncator.putCombined((data[pos] & 0xFF)
                                            + ((data[pos + 1] & 0xFF) << 8)
                                            + ((data[pos + 2] & 0xFF) << 16),
                                    (data[pos + 3] & 0xFF) << 24, result, "");
                            pos += 4;
                        }

                        if (data.length >= 31) {
                            result.put("maximalOxygenIntake", data[pos] & 0xFF);
                        }
                    }
                    result.put("dataType", 1549);
                    try {
                        listener.onRealData(1549, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Reads fixed 4-byte records, each a 16-bit little-endian pressure followed by a
            // 2-byte signal. The record count is length / 4, so a 10-byte frame gives 2 records
            // and its last 2 bytes are ignored. A frame under 4 bytes reports an empty list.
            case 14: {
                if (listener != null) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    ArrayList list = new ArrayList();
                    if (data.length >= 4) {
                        int count = data.length / 4;
                        int pos = 0;
                        for (int i = 0; i < count; ++i) {
                            HashMap map = new HashMap();
                            map.put("pressureValue", (data[pos] & 0xFF)
                                    + ((data[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            TextTruncator.putCombined(data[pos] & 0xFF, (data[pos + 1] & 0xFF) << 8,
                                    map, "signalValue");
                            pos += 2;
                            list.add(map);
                        }
                    }
                    result.put("data", list);
                    result.put("dataType", 1550);
                    try {
                        listener.onRealData(1550, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // The first byte selects the layout. Type 0 reads 12-byte triples in little-endian
            // order, and a 25-byte frame gives 2 triples at offsets 1 and 13. Types 1 and 2 read
            // 8-byte pairs in big-endian order. Any other type reports empty lists. "data"
            // interleaves the values in the order they arrive.
            case 15: {
                if (listener != null && data.length > 0) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    ArrayList list = new ArrayList();
                    ArrayList greenValues = new ArrayList();
                    ArrayList grayValues = new ArrayList();
                    ArrayList redValues = new ArrayList();
                    int bloodType = data[0] & 0xFF;
                    result.put("sampleType", bloodType);

                    if (bloodType == 0) {
                        int pos = 1;
                        while (pos + 11 < data.length) {
                            int green = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
                                    + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                            pos += 4;
                            int gray = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
                                    + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                            pos += 4;
                            int red = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
                                    + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                            pos += 4;
                            list.add(green);
                            greenValues.add(green);
                            list.add(gray);
                            grayValues.add(gray);
                            list.add(red);
                            redValues.add(red);
                        }
                    } else if (bloodType == 1) {
                        int pos = 1;
                        while (pos + 7 < data.length) {
                            int green = ((data[pos] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16)
                                    + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
                            pos += 4;
                            int gray = ((data[pos] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16)
                                    + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
                            pos += 4;
                            list.add(green);
                            greenValues.add(green);
                            list.add(gray);
                            grayValues.add(gray);
                        }
                    } else if (bloodType == 2) {
                        int pos = 1;
                        while (pos + 7 < data.length) {
                            int gray = ((data[pos] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16)
                                    + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
                            pos += 4;
                            int red = ((data[pos] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16)
                                    + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
                            pos += 4;
                            list.add(gray);
                            grayValues.add(gray);
                            list.add(red);
                            redValues.add(red);
                        }
                    }

                    result.put("green", greenValues);
                    result.put("", grayValues);
                    result.put("red", redValues);
                    result.put("data", list);
                    result.put("dataType", 1551);
                    try {
                        listener.onRealData(1551, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Needs at least 12 bytes. Ten single bytes form integer and fraction pairs, and bytes
            // 10–11 form a 16-bit little-endian value; for {0xE8, 0x03} that value is 1000.
            case 16: {
                if (listener != null && data.length >= 12) {
                    int infoLength = PacketParser.ecgVersion;
                    HashMap result = new HashMap();
                    int value1 = data[0] & 0xFF;
                    int value2 = data[1] & 0xFF;
                    int value3 = data[2] & 0xFF;
                    int value4 = data[3] & 0xFF;
                    int value5 = data[4] & 0xFF;
                    int value6 = data[5] & 0xFF;
                    int value7 = data[6] & 0xFF;
                    int value8 = data[7] & 0xFF;
                    int value9 = data[8] & 0xFF;
                    int value10 = data[9] & 0xFF;
                    int value11 = (data[10] & 0xFF) + ((data[11] & 0xFF) << 8);
                    StringUtils.putPairs(value1, result, "loadIndexInteger", value2, "loadIndexFloat");
                    StringUtils.putPairs(value3, result, "hrvInteger", value4, "hrvFloat");
                    StringUtils.putPairs(value5, result, "pressureInteger", value6, "pressureFloat");
                    StringUtils.putPairs(value7, result, "bodyInteger", value8, "bodyFloat");
                    StringUtils.putPairs(value9, result, "sympatheticInteger", value10, "sympatheticFloat");
                    StringUtils.putPairs(value11, result, "", 1552, "dataType");
                    try {
                        listener.onRealData(1552, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replies with a status taken from the first byte and, when at least two bytes exist, a map
     * holding the second byte and the current bean's command as dataType. Type 1 is parsed by
     * parseCase1. Every other type, whether listed or in default, gets the same reply. The queue
     * is always popped at the end, even when the callback is null.
     */
    public final void parseHealthPacket(int dataType, ResponseListener callback, byte[] data) {
        int code = 0;
        if (data.length > 0) {
            // The status byte is not masked, so 0x80 gives -128 and 0xFF gives -1. An empty frame
            // gives status 0.
            code = data[0];
        }

        HashMap result = null;
        if (data.length > 1) {
            result = new HashMap();
            // data[1] autoboxes to a Byte, not an Integer, and keeps its sign. Receivers must cast
            // to Byte: 0xFE arrives as -2.
            result.put("data", data[1]);
            SendBean sendBean = session.currentSendBean();
            if (sendBean != null) {
                result.put("dataType", sendBean.command);
            }
        }

        switch (dataType) {
            case 0:
                if (callback == null) {
                    break;
                }
                try {
                    callback.onDataResponse(code, 0, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (callback != null) {
                        callback.onDataResponse(code, 0, PacketParser.parseCase1(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 69:
            case 70:
            case 72:
                if (callback == null) {
                    break;
                }
                try {
                    callback.onDataResponse(code, 0, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                if (callback == null) {
                    break;
                }
                try {
                    callback.onDataResponse(code, 0, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        finishCommand();
    }

    /**
     * Pops the write queue through popQueue. Every reply path that completes a command calls this.
     * Paths that return without it leave the queue unpopped, so the exchange can continue with
     * later replies.
     */
    public final void finishCommand() {
        GattWriteQueue queue = (GattWriteQueue) session.recorder.writeQueue;
        queue.popQueue();
    }

    /**
     * Builds a frame for the command and payload with ChatServiceHelper.buildFrame, then writes it
     * on a new thread through ActionRunnable, so the caller does not block. Two quick calls start
     * two threads, and nothing here fixes the order in which their frames go out.
     */
    public final void sendPacket(int command, byte[] payload) {
        GattWriteQueue queue = (GattWriteQueue) session.recorder.writeQueue;
        queue.encoder.getClass();
        byte[] frame = ChatServiceHelper.buildFrame(command, payload);
        // The flag is cleared on the calling thread before the writer thread starts, so any check
        // made after this call sees the write as unfinished.
        queue.gattWriteFinished = false;
        new Thread(new ActionRunnable(queue, command, frame, 0)).start();
    }
}
