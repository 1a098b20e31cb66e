/*
 * Stand-in for the RTSP module's RtspMessageUtil (ExoPlayer's RTSP module is not served here): the
 * RTSP message grammar: the request line (method, URI) and status line (code, reason) patterns, the
 * line separator, method names and codes, and the Public, Session and WWW-Authenticate headers and
 * user info of a URI.
 */
package y1;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;
import com.google.common.collect.ImmutableList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspMessageUtil {

    public static final Pattern REQUEST_LINE_PATTERN = Pattern.compile("([A-Z_]+) (.*) RTSP/1\\.0");
    public static final Pattern STATUS_LINE_PATTERN = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)");
    public static final String CRLF = "\r\n";

    private static final Pattern SESSION_HEADER_PATTERN = Pattern.compile("([\\w$\\-_.+]+)(?:;\\s?timeout=(\\d+))?");
    private static final Pattern BASIC_AUTH_PATTERN = Pattern.compile("Basic realm=\"([^\"\\x00-\\x1f\\x7f]+)\"");
    private static final Pattern DIGEST_AUTH_PATTERN = Pattern.compile(
            "Digest realm=\"([^\"\\x00-\\x1f\\x7f]+)\",\\s?(?:domain=\"(.+)\",\\s?)?nonce=\"([^\"\\x00-\\x1f\\x7f]+)\""
                    + "(?:,\\s?opaque=\"([^\"\\x00-\\x1f\\x7f]+)\")?");
    private static final long DEFAULT_SESSION_TIMEOUT_MS = 60_000;

    private RtspMessageUtil() {
    }

    /** The name of a method code (2 DESCRIBE, 4 OPTIONS ...). */
    public static String toMethodString(int method) {
        return RtspClient.methodName(method);
    }

    /** The code of a method name. */
    public static int parseMethodString(String method) {
        for (int code = 1; code <= 12; code++) {
            if (RtspClient.methodName(code).equals(method)) {
                return code;
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** The method codes a Public header lists; none for a missing header. */
    public static ImmutableList<Integer> parsePublicHeader(String publicHeader) {
        ImmutableList.Builder<Integer> builder = new ImmutableList.Builder<>();
        if (publicHeader != null && !publicHeader.isEmpty()) {
            for (String method : publicHeader.split(",\\s?")) {
                builder.add(parseMethodString(method));
            }
        }
        return builder.build();
    }

    /** A Session header: the session id and its timeout. */
    public static O3.RtspSessionHeader parseSessionHeader(String headerValue) throws ParserException {
        Matcher matcher = SESSION_HEADER_PATTERN.matcher(headerValue);
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest(headerValue, null);
        }
        String sessionId = matcher.group(1);
        long timeoutMs = DEFAULT_SESSION_TIMEOUT_MS;
        String timeoutString = matcher.group(2);
        if (timeoutString != null) {
            try {
                timeoutMs = Integer.parseInt(timeoutString) * 1000L;
            } catch (NumberFormatException e) {
                throw ParserException.createForMalformedManifest(headerValue, e);
            }
        }
        return new O3.RtspSessionHeader(sessionId, timeoutMs);
    }

    /** The user name and password in a URI's user info, or null when there are none. */
    public static UserInfo parseUserInfo(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || !userInfo.contains(":")) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return new UserInfo(userInfo.substring(0, colon), userInfo.substring(colon + 1));
    }

    /** A WWW-Authenticate header: Basic or Digest, with its realm, nonce and opaque value. */
    public static AuthInfo parseWwwAuthenticateHeader(String headerValue) throws ParserException {
        Matcher matcher = DIGEST_AUTH_PATTERN.matcher(headerValue);
        if (matcher.find()) {
            String opaque = matcher.group(4);
            return new AuthInfo(2, matcher.group(1), matcher.group(3), opaque == null ? "" : opaque);
        }
        matcher = BASIC_AUTH_PATTERN.matcher(headerValue);
        if (matcher.matches()) {
            return new AuthInfo(1, matcher.group(1), "", "");
        }
        throw ParserException.createForMalformedManifest("Invalid WWW-Authenticate header " + headerValue, null);
    }

    /** The URI without its user info. */
    public static Uri removeUserInfo(Uri uri) {
        if (uri.getUserInfo() == null) {
            return uri;
        }
        String authority = uri.getEncodedAuthority();
        authority = authority.substring(authority.indexOf('@') + 1);
        return uri.buildUpon().encodedAuthority(authority).build();
    }

    /** The user name and password of an RTSP URI. */
    public static final class UserInfo {

        public final String username;
        public final String password;

        public UserInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /** What a 401 response asks for: the mechanism (1 Basic, 2 Digest), its realm, nonce and opaque. */
    public static final class AuthInfo {

        public final int authenticationMechanism;
        public final String realm;
        public final String nonce;
        public final String opaque;

        public AuthInfo(int mechanism, String realm, String nonce, String opaque) {
            this.authenticationMechanism = mechanism;
            this.realm = realm;
            this.nonce = nonce;
            this.opaque = opaque;
        }
    }
}
