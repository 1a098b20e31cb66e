package notification;

public class NotificationBuilderCompat {
}
