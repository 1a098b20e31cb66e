/*
 * The "stop" action of an ongoing service notification: a NotificationCompat.Action with no icon
 * whose intent the builder's actions list hands to NotificationCompat.Builder.addAction.
 */
package notification;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

public class NotificationActionCompat extends NotificationCompat.Action {

    public NotificationActionCompat(PendingIntent stopIntent) {
        super(0, "停止", stopIntent);
    }
}
