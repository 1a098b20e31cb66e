/*
 * Stand-in for JPush's JPushMessage (not served by any registry here): the answer to an alias
 * request, its error code (0 on success) and the alias.
 */
package cn.jpush.android.api;

public class JPushMessage {
    private int errorCode;
    private String alias;

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }
}
