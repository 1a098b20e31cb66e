/*
 * Project dialog type (not part of appcompat): an appcompat AlertDialog built by h. It lives in
 * this package so that h can fill its package-private AlertController.
 */
package androidx.appcompat.app;

import android.content.Context;

public class i_2 extends AlertDialog {

    public i_2(Context context, int themeResId) {
        super(context, themeResId);
    }
}
