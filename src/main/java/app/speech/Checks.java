/*
 * Assertions, trace sections, GL error checks and a few media helpers of the player code, plus the
 * SNTP clock offset that ChatHelper.initOnce loads once (LOAD_LOCK serialises loads, VALUE_LOCK
 * guards initialized and offset).
 */
package app.speech;

import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.GlUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class Checks {
    public static final Object LOAD_LOCK = new Object();
    public static final Object VALUE_LOCK = new Object();

    /** Set once offset holds a loaded value. */
    public static boolean initialized;

    /** Offset of NTP time from SystemClock.elapsedRealtime(), in milliseconds. */
    public static long offset;

    private static final String NTP_HOST = "time.android.com";
    private static final int NTP_PORT = 123;
    /**
     * Receive timeout: socket.receive throws SocketTimeoutException, an IOException, after 10 s
     * without a reply.
     */
    private static final int NTP_TIMEOUT_MS = 10_000;
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

    private Checks() {
    }

    // ---- assertions ----

    public static void checkArgument(boolean expression) {
        // Throws with no message; require is the variant that carries one.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the reference so the check can be used inline, as fromBundleList does.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkStateNotNull(T reference) {
        if (reference == null) {
            throw new IllegalStateException();
        }
        return reference;
    }

    // ---- GL ----

    /** Throws if the condition is false, with the message given. */
    public static void checkCondition(String message, boolean condition) throws GlUtil.GlException {
        if (!condition) {
            throw new GlUtil.GlException(message);
        }
    }

    /** Throws with every pending GL error, if there is any. */
    public static void checkGlError() throws GlUtil.GlException {
        StringBuilder messages = new StringBuilder();
        int error;
        // GL can hold several error flags at once; glGetError clears one per call, so the loop
        // drains them all until GL_NO_ERROR.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (messages.length() > 0) {
                messages.append('\n');
            }
            messages.append("glError: ").append(GLU.gluErrorString(error));
        }
        // Throws only if at least one error was read, with one "glError: <text>" line per error.
        if (messages.length() > 0) {
            throw new GlUtil.GlException(messages.toString());
        }
    }

    // ---- trace and log ----

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    // ---- media ----

    /** Content type (C.CONTENT_TYPE_*) from the path of the uri. */
    public static int inferTypeFromUri(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return C.CONTENT_TYPE_OTHER;
        }
        // Lowercasing with Locale.US keeps matching independent of the device locale, so ".M3U8"
        // still matches.
        String lower = path.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".mpd")) {
            return C.CONTENT_TYPE_DASH;
        }
        if (lower.endsWith(".m3u8")) {
            return C.CONTENT_TYPE_HLS;
        }
        if (lower.endsWith(".ism") || lower.endsWith(".isml") || lower.endsWith(".ism/manifest")
                || lower.endsWith(".isml/manifest")) {
            return C.CONTENT_TYPE_SS;
        }
        if ("rtsp".equals(uri.getScheme())) {
            return C.CONTENT_TYPE_RTSP;
        }
        return C.CONTENT_TYPE_OTHER;
    }

    /** Content type (C.CONTENT_TYPE_*) from a MIME type; null gives CONTENT_TYPE_OTHER. */
    public static int inferTypeFromMimeType(String mimeType) {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (mimeType == null) {
            return C.CONTENT_TYPE_OTHER;
        }
        // Matching is exact and case-sensitive: "application/X-MPEGURL" gives CONTENT_TYPE_OTHER.
        switch (mimeType) {
            case "application/dash+xml":
                return C.CONTENT_TYPE_DASH;
            case "application/x-mpegURL":
                return C.CONTENT_TYPE_HLS;
            case "application/vnd.ms-sstr+xml":
                return C.CONTENT_TYPE_SS;
            case "application/x-rtsp":
                return C.CONTENT_TYPE_RTSP;
            default:
                return C.CONTENT_TYPE_OTHER;
        }
    }

    /** Each bundle decoded with creator, in order, as an immutable list. */
    public static <T extends com.google.android.exoplayer2.Bundleable> com.google.common.collect.ImmutableList<T> fromBundleList(
            com.google.android.exoplayer2.Bundleable.Creator<T> creator, List<Bundle> bundles) {
        ArrayList<T> items = new ArrayList<>(bundles.size());
        for (Bundle bundle : bundles) {
            // A null bundle in the list throws NullPointerException before the creator sees it.
            items.add(creator.fromBundle(checkNotNull(bundle)));
        }
        // ImmutableList.copyOf throws NullPointerException if the creator returned null for any
        // bundle.
        return com.google.common.collect.ImmutableList.copyOf(items);
    }

    // ---- SNTP ----

    /**
     * Asks the NTP server for the time and returns its offset from elapsedRealtime() in ms,
     * corrected by half the round trip.
     */
    public static long load() throws IOException {
        InetAddress address = InetAddress.getByName(NTP_HOST);
        // Try-with-resources closes the socket on every path, including each IOException thrown
        // below.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(NTP_TIMEOUT_MS);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            // The wall clock is read only once; the response time is derived from elapsedRealtime
            // ticks, so a clock change during the exchange does not skew it.
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // The request time goes into the transmit field; the server echoes it in the originate
            // field read back at offset 24.
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            // The reply is received into the same 48-byte buffer, overwriting the request.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xFF;
            // Only server (4) and broadcast (5) replies are taken.
            if (mode != 4 && mode != 5) {
                throw new IOException("SNTP: untrusted mode " + mode);
            }
            // Stratum 0 carries no usable time, and values above 15 are outside the valid range.
            if (stratum == 0 || stratum > 15) {
                throw new IOException("SNTP: untrusted stratum " + stratum);
            }
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            if (transmitTime == 0) {
                throw new IOException("SNTP: zero transmitTime");
            }
            // Offset ((T2-T1)+(T3-T4))/2: with originate 1000, receive 1600, transmit 1602 and
            // response 1100, it is (600+502)/2 = 551, so ntpTime is 1651, the transmit time plus
            // half the 98 ms network round trip.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            long ntpTime = responseTime + clockOffset;
            // Adding elapsedRealtime() to this value later gives NTP time in ms.
            return ntpTime - responseTicks;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // An all-zero field is returned as 0, which the zero transmitTime check relies on.
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction counts 2^32 parts of a second, so 0x80000000 gives 500 ms; fraction*1000
        // stays well inside a long.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static long read32(byte[] buffer, int offset) {
        // The first byte is cast to long before the shift so seconds of 2^31 or more stay
        // positive; the other bytes fit in an int.
        return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        // Time 1500 ms gives seconds 1 + 2,208,988,800 (70 years and 17 leap days) and fraction
        // 500 * 2^32 / 1000 = 0x80000000.
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        // Fills bytes from last to first, so both the seconds word and the fraction word end up
        // big-endian.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xFF);
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) (fraction & 0xFF);
            fraction >>= 8;
        }
    }
}
