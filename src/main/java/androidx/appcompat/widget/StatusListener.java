/*
 * Project interface (not part of AppCompat): receives status reports, structured or as text.
 */
package androidx.appcompat.widget;

import com.pelverex.ai.service.StatusInfo;

public interface StatusListener {
    void onStatus(StatusInfo status);

    void onStatusText(String text);
}
