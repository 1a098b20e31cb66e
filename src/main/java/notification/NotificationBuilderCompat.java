/*
 * Builds a notification from fields the caller sets directly: title, text, small icon (on
 * notification.icon), priority, ongoing flag, content intent and actions. Texts are limited to
 * 5120 characters, as NotificationCompat does.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationBuilderCompat {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    /** Actions to add (NotificationCompat.Action instances). */
    public final ArrayList actions = new ArrayList();
    /** Holds the small icon (notification.icon) and the flags. */
    public final Notification notification = new Notification();

    public NotificationBuilderCompat(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }

    public NotificationBuilderCompat setOngoing() {
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return this;
    }

    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notification.icon)
                .setPriority(priority)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setWhen(notification.when)
                .setContentIntent(contentIntent);
        for (Object action : actions) {
            if (action instanceof NotificationCompat.Action) {
                builder.addAction((NotificationCompat.Action) action);
            }
        }
        return builder.build();
    }
}
