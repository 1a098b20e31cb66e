/*
 * RTSP message helpers for the request sender: serializeRequest gives the lines of a request (the
 * request line, each header, a blank line and the body), getAuthorizationHeader the Authorization
 * value a 401 response asked for (Basic, or Digest with an MD5 response).
 */
package app.rtsp;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.ParserException;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import y1.RtspClient;
import y1.RtspHeaders;
import y1.RtspMessageUtil;
import y1.RtspRequest;

public final class RtspMessages {

    private RtspMessages() {
    }

    /** The lines of a request, ending with the blank line and the body. */
    public static ImmutableList<String> serializeRequest(RtspRequest request) {
        ImmutableList.Builder<String> lines = new ImmutableList.Builder<>();
        lines.add(RtspClient.methodName(request.method) + " " + request.uri + " RTSP/1.0");
        RtspHeaders headers = request.headers;
        if (headers != null) {
            for (String name : headers.values.keySet()) {
                for (String value : headers.values.get(name)) {
                    lines.add(name + ": " + value);
                }
            }
        }
        lines.add("");
        lines.add(request.body == null ? "" : request.body);
        return lines.build();
    }

    /** The Authorization header value for the request, as the server's authentication info asks. */
    public static String getAuthorizationHeader(RtspMessageUtil.AuthInfo authInfo, RtspMessageUtil.UserInfo userInfo, Uri uri, int method) throws ParserException {
        if (authInfo.authenticationMechanism == 1) {
            String credentials = userInfo.username + ":" + userInfo.password;
            return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        if (authInfo.authenticationMechanism != 2) {
            throw ParserException.createForManifestWithUnsupportedFeature(null, null);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String methodName = RtspClient.methodName(method);
            String ha1 = hex(md5.digest((userInfo.username + ":" + authInfo.realm + ":" + userInfo.password).getBytes(StandardCharsets.UTF_8)));
            String ha2 = hex(md5.digest((methodName + ":" + uri).getBytes(StandardCharsets.UTF_8)));
            String response = hex(md5.digest((ha1 + ":" + authInfo.nonce + ":" + ha2).getBytes(StandardCharsets.UTF_8)));
            String header = "Digest username=\"" + userInfo.username + "\", realm=\"" + authInfo.realm + "\", nonce=\""
                    + authInfo.nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
            return authInfo.opaque.isEmpty() ? header : header + ", opaque=\"" + authInfo.opaque + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw ParserException.createForManifestWithUnsupportedFeature(null, e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
