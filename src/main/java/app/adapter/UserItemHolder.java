/*
 * Caches an online-user row's four views for reuse in getView.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

public final class UserItemHolder {
    public TextView userId;
    public TextView statusText;
    public View statusIndicator;
    public TextView actionButton;
}
