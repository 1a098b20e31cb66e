/*
 * The signed-in session: its token is the stored user id (RelayHttp.getStoredToken), null while
 * no user is stored.
 */
package session;

import android.text.TextUtils;

import com.pelverex.ai.service.RelayHttp;

public final class DataHolder {
    public static final DataHolder instance = new DataHolder();

    public String getToken() {
        String token = RelayHttp.getStoredToken(null);
        return TextUtils.isEmpty(token) ? null : token;
    }
}
