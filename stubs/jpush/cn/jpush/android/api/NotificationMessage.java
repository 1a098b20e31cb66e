/*
 * Stand-in for JPush's NotificationMessage (not served by any registry here): a push
 * notification, with the extras (JSON text) its sender attached.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
