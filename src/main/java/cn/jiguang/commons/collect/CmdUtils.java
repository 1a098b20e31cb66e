/*
 * Decodes a response Bundle whose RESPONSE_BODY bytes hold an 8-byte sequence number, a 2-byte
 * length and that many UTF-8 bytes of JSON.
 */
package cn.jiguang.commons.collect;

import android.os.Bundle;

import androidx.recyclerview.widget.TextHelpers;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class CmdUtils {
    private static long lastSeq;
    private static long seqStep = 1;

    /**
     * Stores the sequence number in lastSeq as a side effect. A missing array, a short buffer or
     * bad JSON returns null. The length is a signed short, so a body over 32767 bytes yields a
     * negative size and also returns null.
     */
    public static JSONObject parseBundleToJson(Bundle bundle) {
        try {
            ByteBuffer wrap = ByteBuffer.wrap(bundle.getByteArray("RESPONSE_BODY"));
            lastSeq = wrap.getLong();
            byte[] bArr = new byte[wrap.getShort()];
            wrap.get(bArr);
            String content = new String(bArr, "UTF-8");
            Logger2.logDebug("JCmdUtils", "parseBundle2Json content: " + content);
            return new JSONObject(content);
        } catch (Throwable th) {
            TextHelpers.y("JCmdUtils", new StringBuilder("parseBundle2Json exception:"), th);
            return null;
        }
    }
}
