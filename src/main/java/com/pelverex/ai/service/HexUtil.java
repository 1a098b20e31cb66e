/*
 * Shared helpers of the screens and services, all static:
 * - hex text and the 0xA5 command frames of the glasses/earphone protocol (little-endian: header
 *   0xA5, length, command, type 1 = request, sequence, data length, data, CRC-16 of all before it);
 * - the health screens' tongue photo: one JPEG per person, the camera intent that fills it, its
 *   scaling after capture;
 * - usage reports, friends, online users, messages and pushes on the app's servers;
 * - word translation, the AI reply classifier, crash records and the glasses' reply frames.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.HttpCallback;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the shared client, appContext and imageBuffer below are single
 * process-wide copies used by every caller.
 */
public final class HexUtil {
    private static final String TAG = "HexUtil";

    /** 在线用户、好友、消息与推送接口所在的服务器（与 /ws/user/online 同一主机）。 */
    public static final String API_BASE = "https://chat-server.example:8080";

    /** 功能使用记录的上报地址。 */
    public static final String USAGE_URL = AppConstants.appLogUrl + "usage";

    /**
     * Content type for each JSON body this class posts: the usage reports, the friend actions,
     * messages, pushes and the word lookup.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every request here, so they all share its connection pool and its limits:
     * 10 s to connect and 15 s per read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /** 四级词表，第一次读取 assets 后缓存在这里（元素为 VocabWord）。 */
    public static ArrayList cet4Words;

    /** 全局未捕获异常处理器只装一次。 */
    public static volatile boolean crashHandlerInstalled;

    /**
     * Set only by init, which stores the application context rather than the caller's, so no
     * activity is held by this static field.
     */
    private static volatile Context appContext;

    /** 通过 BLE 分包到达的图片，收齐 JPEG 结束标记后交出。 */
    private static final ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();

    /**
     * Blocks instances; the class is only a holder of static helpers.
     */
    private HexUtil() {
    }

    // ======================== 十六进制 ========================

    public static String toHex(byte[] data) {
        // A null array gives an empty string rather than an exception, so callers can log frames
        // without checking first.
        if (data == null) {
            return "";
        }
        // Each byte takes two hex digits plus one separating space, for example {0x0A, 0xFF}
        // becomes "0A FF" with no trailing space.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Same output as toHex.
     */
    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    /**
     * Same output as toHex.
     */
    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    // ======================== 命令包 ========================

    /** CRC-16（反射多项式 0xA001，初值 0xFFFF），表见 crc.SyncMetrics。 */
    public static short crc16(byte[] data) {
        // The 16-bit register is kept as two 8-bit halves, each starting at 0xFF.
        int low = 0xFF;
        int high = 0xFF;
        for (byte b : data) {
            // Each input byte is combined with the low half to pick a table row; the new low half
            // is the old high half mixed with lowTable, and the new high half comes from highTable
            // alone.
            int idx = (low ^ b) & 0xFF;
            low = high ^ crc.SyncMetrics.lowTable[idx];
            high = crc.SyncMetrics.highTable[idx];
        }
        // The high half goes in the upper byte; buildWithPayload then writes this short
        // little-endian, so the low half is sent first.
        return (short) ((high << 8) | low);
    }

    /**
     * Same value as crc16.
     */
    public static short checksum(byte[] data) {
        return crc16(data);
    }

    /**
     * Same value as crc16.
     */
    public static short calculateChecksum(byte[] data) {
        return crc16(data);
    }

    /** 0xA5 + 长度 + 命令码 + 类型(1=请求) + 序列号 + 数据长度 + 数据 + 校验和。 */
    public static byte[] buildWithPayload(int command, int sequence, byte[] payload) {
        // A null payload is treated the same as an empty one, giving a frame with data length 0.
        int dataLength = payload == null ? 0 : payload.length;
        // The fixed part is 11 bytes: header 1, length 2, command 2, type 1, sequence 1, data
        // length 2 and checksum 2.
        ByteBuffer buffer = ByteBuffer.allocate(11 + dataLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xA5);
        // The length field counts command, type, sequence, data length and data (2+1+1+2+n). For
        // example, a 1-byte payload gives 7 here and a 12-byte frame.
        buffer.putShort((short) (6 + dataLength));
        // Only the low 16 bits of command and the low 8 bits of sequence reach the frame, so
        // sequence 256 is sent as 0.
        buffer.putShort((short) command);
        buffer.put((byte) 1);
        buffer.put((byte) sequence);
        buffer.putShort((short) dataLength);
        if (dataLength > 0) {
            buffer.put(payload);
        }
        // The checksum covers every byte written so far, from the 0xA5 header through the data, so
        // it must be computed before the checksum itself is appended.
        byte[] head = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, head, 0, head.length);
        buffer.putShort(crc16(head));
        // The buffer was sized exactly, so after the checksum its backing array is the complete
        // frame.
        return buffer.array();
    }

    /**
     * Same frame as buildWithPayload.
     */
    public static byte[] buildPayloadRequest(int command, int sequence, byte[] payload) {
        return buildWithPayload(command, sequence, payload);
    }

    /**
     * A frame with no data: 11 bytes, length field 6, data length 0.
     */
    public static byte[] buildSimpleCommand(int command, int sequence) {
        return buildWithPayload(command, sequence, null);
    }

    /**
     * Same frame as buildSimpleCommand.
     */
    public static byte[] buildSimpleRequest(int command, int sequence) {
        return buildWithPayload(command, sequence, null);
    }

    /**
     * Same frame as buildSimpleCommand.
     */
    public static byte[] buildCommand(int command, int sequence) {
        return buildWithPayload(command, sequence, null);
    }

    /**
     * Same frame as buildSimpleCommand.
     */
    public static byte[] buildPacket(int command, int sequence) {
        return buildWithPayload(command, sequence, null);
    }

    /** 开始获取文件(0x0C01)：数据为文件句柄。 */
    public static byte[] buildFetchCommand(byte fileHandle, int sequence) {
        // The data is the single handle byte, so the frame is 12 bytes long.
        return buildWithPayload(0x0C01, sequence, new byte[]{fileHandle});
    }

    /**
     * Same frame as buildFetchCommand.
     */
    public static byte[] buildFileRequest(byte fileHandle, int sequence) {
        return buildFetchCommand(fileHandle, sequence);
    }

    /** 设备控制(0x0D01)：数据为操作码（8 为拍照）。 */
    public static byte[] buildCameraCommand(int sequence, int operation) {
        // The operation is cast to one byte, so only its low 8 bits are sent.
        return buildWithPayload(0x0D01, sequence, new byte[]{(byte) operation});
    }

    /** 设备控制(0x0D01) 的录像操作码：开始、停止。 */
    public static final int OP_RECORD_START = 9;
    public static final int OP_RECORD_STOP = 10;

    /** 录像开始/停止（设备控制 0x0D01）。 */
    public static byte[] buildRecordCommand(int sequence, boolean start) {
        // Sends operation 9 when start is true and 10 when it is false, through the same 0x0D01
        // frame as buildCameraCommand.
        return buildCameraCommand(sequence, start ? OP_RECORD_START : OP_RECORD_STOP);
    }

    // ======================== 设备数据帧 ========================

    /**
     * 眼镜的一帧回包/事件：0xA5 + 长度 + 命令码 + 类型(2=响应, 3=设备上报) + 序列号 + 数据长度 + 数据 + 校验和
     * （文件数据分包没有校验和）。校验和不符的帧丢弃；其余按命令码交给回调（DeviceEventDispatcher 的各个眼镜回调）。
     */
    public static void dispatchFrames(byte[] frame, BleDeviceCallback callback) {
        // 11 bytes is the smallest checked frame (9 header bytes, no data, 2 checksum bytes).
        // Shorter input and input without the 0xA5 header are dropped without a log.
        if (frame == null || frame.length < 11 || (frame[0] & 0xFF) != 0xA5) {
            return;
        }
        // Fields are little-endian: data length is in bytes 7–8, command in bytes 3–4, type in
        // byte 5 and sequence in byte 6.
        int dataLength = (frame[7] & 0xFF) | ((frame[8] & 0xFF) << 8);
        int command = (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8);
        // 文件数据分包(0x0C02/0x0C03，类型3)不带校验和
        boolean unchecked = frame[5] == 3 && (command == 0x0C02 || command == 0x0C03);
        // The frame must hold 9 header bytes, the data and, when checked, 2 checksum bytes. For
        // example, 4 data bytes need 15 bytes, or 13 for an unchecked file packet; bytes past that
        // are ignored.
        if (9 + dataLength + (unchecked ? 0 : 2) > frame.length) {
            Log.w(TAG, "帧长度不足: " + toHex(frame));
            return;
        }
        byte[] head = new byte[9 + dataLength];
        System.arraycopy(frame, 0, head, 0, head.length);
        // The received checksum is read little-endian and cast to short so that it compares equal
        // to crc16's signed result.
        if (!unchecked && (short) ((frame[head.length] & 0xFF) | ((frame[head.length + 1] & 0xFF) << 8)) != crc16(head)) {
            Log.w(TAG, "校验和错误: " + toHex(frame));
            return;
        }
        int sequence = frame[6] & 0xFF;
        byte[] data = new byte[dataLength];
        System.arraycopy(frame, 9, data, 0, dataLength);
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The whole data block is also decoded as trimmed UTF-8 text; only the text-carrying
        // commands below use it.
        String text = new String(data, StandardCharsets.UTF_8).trim();
        // Every case except 0x090C calls DeviceCallback methods, so the callback passed in is cast
        // to that type.
        DeviceCallback device = (DeviceCallback) callback;
        switch (command) {
            case 0x0001: device.onInfo(text); break;
            case 0x0002: device.showStatus(text); break;
            case 0x0003: device.onTextSpoken(text); break;
            case 0x0006: device.showToast(text); break;
            case 0x0101:
                // Missing battery bytes are filled with 0. For example, 2 data bytes give the
                // fields (2, data[0], data[1], 0).
                device.addListener(new BatteryStatus(dataLength, dataLength > 0 ? data[0] : 0,
                        dataLength > 1 ? data[1] : 0, dataLength > 2 ? data[2] : 0));
                break;
            // 眼镜上报(类型3)的 AI 语音对话事件；对 App 所发 0x0805 的响应不是事件
            case 0x0805: if (frame[5] == 3 && dataLength > 0) device.setConnectionState(data[0]); break;
            case 0x0901: device.clearResults(); break;
            case 0x0902: device.onDisconnected2(); break;
            case 0x0906: {
                TaggedValue result = new TaggedValue();
                result.flag = dataLength > 0 ? data[0] : 0;
                // The first byte is the flag and the rest is UTF-8 text. With one byte or none,
                // the text is empty.
                result.text = dataLength > 1 ? new String(data, 1, dataLength - 1, StandardCharsets.UTF_8).trim() : "";
                device.onResult(result);
                break;
            }
            case 0x0908: device.onUserInput(text); break;
            case 0x090A: device.onStart(); break;
            // This one command goes to the BleDeviceCallback interface itself rather than the
            // DeviceCallback cast.
            case 0x090C: callback.onStatus(text); break;
            case 0x090D: device.onApPassword(text); break;
            case 0x0909: device.onDiskCapacityApi(text); break;
            case 0x090E: device.onLatestApi(text); break;
            case 0x0905:
            // Both commands report progress as an unsigned little-endian 16-bit value, and are
            // skipped when fewer than 2 data bytes arrive.
            case 0x0916: if (dataLength >= 2) device.onProgress(in.getShort() & 0xFFFF); break;
            case 0x0A03: device.setConfig(new audio.AudioPacket(data, sequence, 20)); break;
            case 0x0C01:
                // Reads two unsigned 16-bit values and an unsigned 32-bit value (widened to long
                // so the top bit is kept), and needs at least 8 bytes.
                if (dataLength >= 8) device.onTimestamp(in.getShort() & 0xFFFF, in.getShort() & 0xFFFF, in.getInt() & 0xFFFFFFFFL);
                break;
            case 0x0C02:
                if (dataLength >= 4) {
                    // The first 4 bytes are the total count and this packet's index, both unsigned
                    // 16-bit. Everything after them is the file piece, which may be empty.
                    int total = in.getShort() & 0xFFFF;
                    int index = in.getShort() & 0xFFFF;
                    byte[] piece = new byte[dataLength - 4];
                    in.get(piece);
                    device.onDataReceived(total, index, piece);
                }
                break;
            case 0x0C03: device.onRetry(); break;
            case 0x0F01: {
                ArrayList<DeviceEvent> events = new ArrayList<>();
                // 每项：类型 u8、事件号 u8、名称长度 u8、名称(UTF-8)
                while (in.remaining() >= 3) {
                    DeviceEvent event = new DeviceEvent();
                    event.type = in.get() & 0xFF;
                    event.eventId = in.get() & 0xFF;
                    // The name length is capped at the bytes left, so a cut-off last item keeps a
                    // shorter name instead of throwing. For example, bytes 01 05 02 68 69 give
                    // type 1, event 5 and name "hi".
                    byte[] label = new byte[Math.min(in.get() & 0xFF, in.remaining())];
                    in.get(label);
                    event.label = new String(label, StandardCharsets.UTF_8);
                    events.add(event);
                }
                device.setModel(new wakeup.WakeupResult(events.size(), events));
                break;
            }
            default:
                Log.d(TAG, "未处理的眼镜命令: 0x" + Integer.toHexString(command) + " " + toHex(frame));
        }
    }

    /** BLE 图片分包：从 FFD8 开始收，收到 FFD9 时把整张 JPEG 交给 onImage。 */
    public static void handleImageData(byte[] data, Consumer<byte[]> onImage) {
        // Empty or null chunks are ignored without touching the buffered image.
        if (data == null || data.length == 0) {
            return;
        }
        byte[] image = null;
        // The lock keeps each chunk's append and the reset atomic across threads; onImage is
        // called only after the lock is released.
        synchronized (imageBuffer) {
            int start = 0;
            // While no image is in progress, bytes before FF D8 are thrown away; a chunk with no
            // FF D8 at all is dropped entirely.
            if (imageBuffer.size() == 0) {
                start = indexOf(data, (byte) 0xFF, (byte) 0xD8, 0);
                if (start < 0) {
                    return;
                }
            }
            // On a fresh image the search starts after the FF D8 marker itself; on a continuing
            // image it starts at byte 0 of the chunk. An FF D9 split across two chunks is not
            // matched.
            int end = indexOf(data, (byte) 0xFF, (byte) 0xD9, start + (imageBuffer.size() == 0 ? 2 : 0));
            if (end < 0) {
                imageBuffer.write(data, start, data.length - start);
            } else {
                // end + 2 keeps the FF D9 marker in the image; any bytes after it in this chunk
                // are discarded.
                imageBuffer.write(data, start, end + 2 - start);
                image = imageBuffer.toByteArray();
                // Reset so the next chunk starts looking for a new FF D8.
                imageBuffer.reset();
            }
        }
        if (image != null) {
            Log.d(TAG, "收到完整图片: " + image.length + " 字节");
            onImage.accept(image);
        }
    }

    /**
     * Finds the first index of the two-byte pair at or after from, or -1. A negative from is
     * treated as 0, and the last byte is never checked alone.
     */
    private static int indexOf(byte[] data, byte first, byte second, int from) {
        for (int i = Math.max(0, from); i + 1 < data.length; i++) {
            if (data[i] == first && data[i + 1] == second) {
                return i;
            }
        }
        return -1;
    }

    // ======================== 舌苔照片 ========================

    public static File getPhotoFile(Context context, String personId) {
        // App-specific external storage is preferred; when it returns null (for example, no
        // external storage available), the same subfolder under internal files is used.
        File dir = context.getExternalFilesDir("tongue");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "tongue");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // One fixed name per person, so each new capture overwrites that person's previous photo.
        return new File(dir, "tongue_" + personId + ".jpg");
    }

    /**
     * Same file as getPhotoFile.
     */
    public static File getCaptureFile(Context context, String personId) {
        return getPhotoFile(context, personId);
    }

    /**
     * Same file as getPhotoFile.
     */
    public static File getTongueImageFile(Context context, String personId) {
        return getPhotoFile(context, personId);
    }

    /**
     * Same file as getPhotoFile.
     */
    public static File getTonguePhotoFile(Context context, String personId) {
        return getPhotoFile(context, personId);
    }

    /**
     * A null id returns false before any path is built.
     */
    public static boolean hasTonguePhoto(Context context, String personId) {
        if (personId == null) {
            return false;
        }
        File file = getPhotoFile(context, personId);
        // A zero-length file counts as having no photo.
        return file.exists() && file.length() > 0;
    }

    /**
     * Same result as hasTonguePhoto.
     */
    public static boolean hasTongueImage(Context context, String personId) {
        return hasTonguePhoto(context, personId);
    }

    /**
     * Same result as hasTonguePhoto.
     */
    public static boolean hasTongueRecord(Context context, String personId) {
        return hasTonguePhoto(context, personId);
    }

    public static void deleteTongueImage(Context context, String personId) {
        File file = getPhotoFile(context, personId);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "删除舌苔照片失败: " + file.getAbsolutePath());
        }
    }

    /** 舌苔拍照页（TongueCameraActivity）：拍好后返回照片路径。 */
    public static Intent createCameraIntent(Context context, String personId) {
        // Opens the in-app camera screen with the person id as an extra.
        return new Intent(context, com.pelverex.ai.TongueCameraActivity.class).putExtra(com.pelverex.ai.TongueCameraActivity.EXTRA_PERSON_ID, personId);
    }

    /** 系统相机拍照，照片写入此人的舌苔照片文件。 */
    public static Intent createSystemCameraIntent(Context context, String personId) {
        File file = getPhotoFile(context, personId);
        // FileProvider throws IllegalArgumentException if no provider with this authority is
        // declared or its paths do not cover the tongue folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the external camera app write the full-size photo to the content
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Same intent as createCameraIntent (the in-app screen, not the system camera).
     */
    public static Intent createCaptureIntent(Context context, String personId) {
        return createCameraIntent(context, personId);
    }

    /**
     * Same intent as createCameraIntent.
     */
    public static Intent buildCaptureIntent(Context context, String personId) {
        return createCameraIntent(context, personId);
    }

    /**
     * Same intent as createCameraIntent.
     */
    public static Intent createImageCaptureIntent(Context context, String personId) {
        return createCameraIntent(context, personId);
    }

    /**
     * Same intent as createCameraIntent.
     */
    public static Intent createTongueCameraIntent(Context context, String personId) {
        return createCameraIntent(context, personId);
    }

    /** 拍照后：按 EXIF 方向转正，长边缩到 1600 像素以内，JPEG 85 写回原文件。 */
    public static void processPhoto(Context context, String personId) {
        File file = getPhotoFile(context, personId);
        // Quietly does nothing if the capture produced no file or an empty one.
        if (!file.exists() || file.length() == 0) {
            return;
        }
        try {
            // The bounds pass reads only the dimensions, so the full-size image is never loaded
            // into memory.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sample = 1;
            // The sample size doubles until the long side fits. For example, 4000x3000 tries 4000,
            // then 2000, then 1000, giving a sample of 4 and a 1000x750 bitmap. If the bounds read
            // fails, the size is -1 and the sample stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Undecodable data leaves the file unchanged.
            if (bitmap == null) {
                return;
            }
            // Orientation must be read before the file is overwritten below; the rewritten file
            // keeps the rotation in its pixels.
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are applied; flipped or transposed orientations give 0
            // and are left as they are.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source bitmap is recycled as soon as the rotated copy exists, to limit peak
                // memory.
                bitmap.recycle();
                bitmap = rotated;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            bitmap.recycle();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "处理舌苔照片失败", e);
        }
    }

    /**
     * Same work as processPhoto.
     */
    public static void processCapturedPhoto(Context context, String personId) {
        processPhoto(context, personId);
    }

    /**
     * Same work as processPhoto.
     */
    public static void processTonguePhoto(Context context, String personId) {
        processPhoto(context, personId);
    }

    /** 处理照片后通知媒体库。 */
    public static void refreshMediaStore(Context context, String personId) {
        // The photo is processed again here, so each call re-encodes the JPEG before the media
        // scan.
        processPhoto(context, personId);
        File file = getPhotoFile(context, personId);
        // A null callback means the scan runs without reporting back.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    // ======================== 功能使用上报 ========================

    /** 异步上报一次功能使用：用户 itsid、设备/模块名、操作名。 */
    public static void reportEvent(String itsid, String module, String action) {
        // With no user id (for example, nobody logged in) nothing is sent.
        if (itsid == null || itsid.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("itsid", itsid);
            body.put("module", module);
            body.put("action", action);
            // The event time is the client clock in milliseconds since the epoch.
            body.put("time", System.currentTimeMillis());
            Request request = new Request.Builder().url(USAGE_URL)
                    .post(RequestBody.create(body.toString(), JSON)).build();
            // enqueue runs the request on the client's own threads, so this method returns at once
            // and may be called from the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w("HttpClientUtil", "用户操作记录失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d("HttpClientUtil", "用户操作记录: " + module + "/" + action + " -> " + response.code());
                    // The response is closed to release the connection, since its body is never
                    // read.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Catches JSON or request-building errors so reporting never throws to the caller.
            Log.w("HttpClientUtil", "用户操作记录失败: " + e.getMessage());
        }
    }

    /**
     * Same report as reportEvent.
     */
    public static void reportAction(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    /**
     * Same report as reportEvent.
     */
    public static void reportFeatureUsage(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    /**
     * Same report as reportEvent.
     */
    public static void recordFeatureUsage(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    /**
     * Same report as reportEvent.
     */
    public static void reportFunctionUse(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    /**
     * Same report as reportEvent.
     */
    public static void trackEvent(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    /**
     * Same report as reportEvent.
     */
    public static void a0(String itsid, String module, String action) {
        reportEvent(itsid, module, action);
    }

    // ======================== HTTP ========================

    /** API_BASE + path 的 GET，带给定请求头；失败或非 2xx 返回 null。 */
    public static String getWithHeaders(String path, Map<String, String> headers) {
        // A path starting with "http" is used as a full URL; any other is appended to API_BASE.
        Request.Builder builder = new Request.Builder().url(path.startsWith("http") ? path : API_BASE + path);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        // The call blocks, so it must run off the main thread, which Android forbids for network
        // calls.
        return execute(builder.build());
    }

    /**
     * Unlike getWithHeaders, the path is always appended to API_BASE. The token header is added
     * only when given.
     */
    private static String postJson(String path, JSONObject body, String deviceToken) {
        Request.Builder builder = new Request.Builder().url(API_BASE + path)
                .post(RequestBody.create(body.toString(), JSON));
        if (deviceToken != null) {
            builder.header("X-Device-Token", deviceToken);
        }
        return execute(builder.build());
    }

    private static String execute(Request request) {
        // try-with-resources closes the response on every path, including early returns.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so that error bodies appear in the log.
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                Log.w("HttpClientUtil", request.url().encodedPath() + " 返回 " + response.code() + ": " + text);
                // A non-2xx status and an IOException both give null, so callers cannot tell them
                // apart.
                return null;
            }
            return text;
        } catch (IOException e) {
            Log.w("HttpClientUtil", request.url().encodedPath() + " 请求失败: " + e.getMessage());
            return null;
        }
    }

    /** 响应为 {"code":0|200,...} 或 {"success":true,...} 时算成功。 */
    private static boolean isOk(String response) {
        // Null (a failed request) is never OK.
        if (response == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response);
            // A "success" key decides alone, even when "code" is present.
            if (json.has("success")) {
                return json.optBoolean("success");
            }
            // A missing code counts as 200. For example, {"msg":"x"} is OK, {"code":500} is not,
            // and a body that is not a JSON object is not.
            int code = json.optInt("code", 200);
            return code == 0 || code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** 响应里的 data 数组（或 data.list / data.records）；取不到时为 null。 */
    private static JSONArray dataArray(String response) {
        // Null means the request or the server reported failure.
        if (!isOk(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.optJSONArray("data");
            if (array == null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    array = data.optJSONArray("list");
                    if (array == null) {
                        array = data.optJSONArray("records");
                    }
                }
            }
            // A successful response with no array (for example, "data":{}) gives an empty array,
            // so callers can tell "no items" from null.
            return array != null ? array : new JSONArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JSONObject.NULL becomes a Java null; nested objects and arrays stay as JSONObject and
     * JSONArray values.
     */
    private static Map<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    // ======================== 在线用户 ========================

    /** 在线用户列表的一页（每页 50 个），元素为 Map（userId、deviceToken、online ...）。 */
    public static List<Map<String, Object>> getOnlineUsers(int page, String deviceToken) {
        HashMap<String, String> headers = new HashMap<>();
        if (deviceToken != null) {
            headers.put("X-Device-Token", deviceToken);
        }
        // Pages are fixed at 50 items; the page number is passed through as given, and
        // fetchOnlineUsers starts at 1.
        JSONArray array = dataArray(getWithHeaders("/api/online/list?page=" + page + "&size=50", headers));
        ArrayList<Map<String, Object>> users = new ArrayList<>();
        // Any failure gives an empty list, which looks the same as a page with no users.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    users.add(toMap(item));
                }
            }
        }
        return users;
    }

    /** 全部在线用户（逐页取到不满一页为止）。 */
    public static ArrayList<Map<String, Object>> fetchOnlineUsers(String deviceToken) {
        ArrayList<Map<String, Object>> all = new ArrayList<>();
        // At most 20 pages, so at most 1000 users. For example, 120 users come back as pages of
        // 50, 50 and 20, and the short third page ends the loop.
        for (int page = 1; page <= 20; page++) {
            List<Map<String, Object>> users = getOnlineUsers(page, deviceToken);
            all.addAll(users);
            // A failed page returns empty, which also ends the loop and keeps the pages already
            // collected.
            if (users.size() < 50) {
                break;
            }
        }
        return all;
    }

    // ======================== 好友 ========================

    private static ArrayList<com.pelverex.ai.model.Friend> friendList(String path, String itsid) {
        // The user id is URL-encoded as a query parameter; no extra headers are sent.
        JSONArray array = dataArray(getWithHeaders(path + "?itsid=" + Uri.encode(itsid), null));
        // null is passed through so callers can tell a failure from an empty list.
        if (array == null) {
            return null;
        }
        ArrayList<com.pelverex.ai.model.Friend> friends = new ArrayList<>();
        // Gson maps each JSON item's fields onto Friend by name; non-object entries are skipped.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                friends.add(gson.fromJson(item.toString(), com.pelverex.ai.model.Friend.class));
            }
        }
        return friends;
    }

    /** 好友列表；网络或服务器出错时为 null。 */
    public static ArrayList<com.pelverex.ai.model.Friend> getFriends(String itsid) {
        // Returns an empty list when the request succeeds with no friends.
        return friendList("/api/friend/list", itsid);
    }

    /**
     * Same result as getFriends.
     */
    public static ArrayList<com.pelverex.ai.model.Friend> loadFriends(String itsid) {
        return getFriends(itsid);
    }

    /** 待处理的好友申请；出错时为 null。 */
    public static ArrayList<com.pelverex.ai.model.Friend> getFriendRequests(String itsid) {
        // Same null-versus-empty rule as getFriends.
        return friendList("/api/friend/requests", itsid);
    }

    /**
     * Same result as getFriendRequests.
     */
    public static ArrayList<com.pelverex.ai.model.Friend> loadFriendRequests(String itsid) {
        return getFriendRequests(itsid);
    }

    /**
     * Same result as getFriendRequests.
     */
    public static ArrayList<com.pelverex.ai.model.Friend> fetchFriendRequests(String itsid) {
        return getFriendRequests(itsid);
    }

    /**
     * Every friend action sends the same body of itsid and friend, without a device token, and
     * returns the isOk result.
     */
    private static boolean friendAction(String path, String itsid, String friend) {
        try {
            JSONObject body = new JSONObject();
            body.put("itsid", itsid);
            body.put("friend", friend);
            // A network failure gives a null response, which isOk turns into false.
            return isOk(postJson(path, body, null));
        } catch (Exception e) {
            Log.e("FriendList", path + " 失败", e);
            return false;
        }
    }

    /**
     * Sends a request to the other user.
     */
    public static boolean sendFriendRequest(String itsid, String friend) {
        return friendAction("/api/friend/request", itsid, friend);
    }

    /**
     * Same request as sendFriendRequest.
     */
    public static boolean sendFriendApplication(String itsid, String friend) {
        return sendFriendRequest(itsid, friend);
    }

    /** 不经对方同意直接加为好友。 */
    public static boolean addFriendDirect(String itsid, String friend) {
        // Uses the add endpoint directly rather than the request endpoint.
        return friendAction("/api/friend/add", itsid, friend);
    }

    /**
     * Accepts a request from friend, posted to the accept endpoint.
     */
    public static boolean acceptFriendRequest(String itsid, String friend) {
        return friendAction("/api/friend/accept", itsid, friend);
    }

    /**
     * Rejects a request from friend, posted to the reject endpoint.
     */
    public static boolean rejectFriendRequest(String itsid, String friend) {
        return friendAction("/api/friend/reject", itsid, friend);
    }

    // ======================== 消息与推送 ========================

    /** 给某个用户发一条消息，data 随消息附带。 */
    public static boolean sendMessage(String deviceToken, String targetUserId, String content, Map<String, Object> data) {
        // The body holds the target, the content and the data map; the sender is identified only
        // by the device token header.
        try {
            JSONObject body = new JSONObject();
            body.put("targetUserId", targetUserId);
            body.put("content", content);
            // A null map is sent as an empty object, so "data" is always present. Map values are
            // converted by the JSONObject constructor.
            body.put("data", data != null ? new JSONObject(data) : new JSONObject());
            return isOk(postJson("/api/message/send", body, deviceToken));
        } catch (Exception e) {
            Log.e("MessageManager", "发送消息失败", e);
            return false;
        }
    }

    /** 推送给目标用户（离线时由推送通道送达）。 */
    public static boolean sendPush(String deviceToken, String targetUserId, String content, Map<String, Object> data) {
        // Same body and header as sendMessage; only the endpoint differs.
        try {
            JSONObject body = new JSONObject();
            body.put("targetUserId", targetUserId);
            body.put("content", content);
            body.put("data", data != null ? new JSONObject(data) : new JSONObject());
            return isOk(postJson("/api/push/send", body, deviceToken));
        } catch (Exception e) {
            Log.e("MessageManager", "推送失败", e);
            return false;
        }
    }

    // ======================== 翻译 ========================

    /** 查词：把单词从 from 译成 to（语言名），返回简短译文。网络线程里调用。 */
    public static String lookupWord(String word, String from, String to) throws Exception {
        // Builds a chat-completions request; the model name comes from remote config, with a
        // built-in fallback.
        JSONObject payload = new JSONObject();
        payload.put("model", RemoteAiConfig.getConfig("ark_text_model", "doubao-seed-2-0-mini-260428"));
        // A low temperature keeps the short dictionary answers consistent between calls.
        payload.put("temperature", 0.2);
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system").put("content",
                "你是词典。只输出译文和最常用的释义，不超过30个字，不要解释。"));
        messages.put(new JSONObject().put("role", "user").put("content",
                "把下面的词从" + from + "翻译成" + to + "：" + word));
        payload.put("messages", messages);
        // Blocking call: it throws on a transport error, a non-2xx status or an empty choices
        // list, and never returns null.
        Request request = new Request.Builder()
                .url(RemoteAiConfig.getArkBaseUrl() + "/api/v3/chat/completions")
                .header("Authorization", "Bearer YOUR_ARK_API_KEY")
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("翻译服务返回 " + response.code());
            }
            JSONArray choices = new JSONObject(text).optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                throw new IOException("翻译结果为空");
            }
            // The text is taken from choices[0].message.content. A missing message object throws a
            // JSONException, which reaches the caller.
            return choices.getJSONObject(0).getJSONObject("message").optString("content", "").trim();
        }
    }

    /** 后台查词，结果交给 callback.onText，失败交给 onPartialText。 */
    public static void translate(String word, String from, String to, HttpCallback callback) {
        // Each call starts its own thread, and both outcomes are posted to the main looper, so
        // callback code runs on the UI thread.
        new Thread(() -> {
            String result;
            try {
                result = lookupWord(word, from, to);
            } catch (Exception e) {
                android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
                // The error text may be null when the exception has no message.
                main.post(() -> callback.onPartialText(e.getMessage()));
                return;
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onText(result));
        }, "WordTranslate").start();
    }

    /**
     * Same work as translate.
     */
    public static void submitTranslation(String word, String from, String to, HttpCallback callback) {
        translate(word, from, to, callback);
    }

    // ======================== AI 回复分类 ========================

    /**
     * HTTP 码与响应体 → 文本、失败原因（成功为 null）、可否重试。响应体是 JSON 时取
     * data/content/answer/result/message 中第一个非空文本，code 字段非 0/200 算业务失败。
     */
    public static ParsedResponse classifyResponse(int code, String body) {
        // Rate limiting (429) and server errors are the only failures marked retryable, apart from
        // empty replies.
        if (code == 429 || code >= 500) {
            return new ParsedResponse("", AiFailureReason.SERVER_BUSY, true);
        }
        // Any other status outside 2xx, such as 404 or 302, is final and not retried.
        if (code < 200 || code >= 300) {
            return new ParsedResponse("", AiFailureReason.INVALID, false);
        }
        String text = body == null ? "" : body.trim();
        // A 2xx with a blank body is treated as a passing glitch and marked retryable.
        if (text.isEmpty()) {
            return new ParsedResponse("", AiFailureReason.EMPTY, true);
        }
        // Only bodies starting with "{" are parsed; a JSON array or plain text goes straight to
        // the final line as the reply text.
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                if (json.has("code")) {
                    int bizCode = json.optInt("code", 0);
                    // The business code is checked only when present; 0 and 200 both mean success.
                    if (bizCode != 0 && bizCode != 200) {
                        return new ParsedResponse("", AiFailureReason.BIZ, false);
                    }
                }
                // Keys are tried in this order, and only non-blank string values count. For
                // example, {"data":{"x":1},"answer":"hi"} skips data and returns "hi".
                for (String key : new String[]{"data", "content", "answer", "result", "message"}) {
                    Object value = json.opt(key);
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        return new ParsedResponse(((String) value).trim(), null, false);
                    }
                }
                // A valid object with no usable text is retryable, the same as an empty body.
                return new ParsedResponse("", AiFailureReason.EMPTY, true);
            } catch (Exception e) {
                // Malformed JSON is final, because retrying the same reply would not help.
                return new ParsedResponse("", AiFailureReason.INVALID, false);
            }
        }
        return new ParsedResponse(text, null, false);
    }

    // ======================== 启动、登录、崩溃 ========================

    /** 进程启动时调用：记下应用上下文，把上次留下的崩溃记录写进日志。 */
    public static void init(Context context) {
        // Must run before anything reads appContext; storing the application context keeps no
        // activity alive.
        appContext = context.getApplicationContext();
        // Crash files are only counted and logged here; they are kept on disk.
        File[] crashes = crashDir(appContext).listFiles();
        if (crashes != null && crashes.length > 0) {
            Log.w(TAG, "上次运行留下 " + crashes.length + " 条崩溃记录: " + crashDir(appContext).getAbsolutePath());
        }
    }

    /**
     * Creates the folder on first use, so callers can list or write into it at once.
     */
    private static File crashDir(Context context) {
        File dir = new File(context.getFilesDir(), "crash");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 把崩溃的线程、设备与堆栈写入 files/crash/crash_时间.txt，最多保留 10 条。 */
    public static void recordCrash(Context context, Thread thread, Throwable throwable) {
        try {
            File dir = crashDir(context);
            // The file name has one-second resolution, so two crashes in the same second write to
            // the same file.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            String text = "time=" + time + "\nthread=" + (thread != null ? thread.getName() : "?")
                    + "\ndevice=" + Build.MANUFACTURER + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT
                    + "\n\n" + stack;
            try (FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + time + ".txt"))) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // After writing, only the newest 10 files by modification time are kept. For example,
            // with 12 files the 2 oldest are deleted.
            File[] files = dir.listFiles();
            if (files != null && files.length > 10) {
                java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i < files.length - 10; i++) {
                    files[i].delete();
                }
            }
        } catch (Throwable ignored) {
            // 记录崩溃本身不能再抛出
        }
        // Logged even if writing the file failed.
        Log.e(TAG, "未捕获异常", throwable);
    }

    /** 登录后：刷新好友申请红点，上报一次登录。 */
    public static void onUserLoggedIn(Context context) {
        // The saved user id may be absent, in which case reportEvent sends nothing.
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        String itsid = prefs.getString(AppConstants.savedElementIdKey, null);
        BadgeManager.refreshFriendRequestBadge(true);
        reportEvent(itsid, "账号", "登录");
    }

    /**
     * Same work as onUserLoggedIn: refreshes the badge and reports a login each time it is called.
     */
    public static void refreshState(Context context) {
        onUserLoggedIn(context);
    }
}
