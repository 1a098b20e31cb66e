/*
 * Project dialog builder (not part of appcompat): AlertDialog.Builder's work, creating an i_2.
 * a holds the parameters; b and a add the positive and negative buttons, c creates and shows.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

public class h {

    public final AlertController.AlertParams a;
    private final int theme;

    public h(Context context) {
        this(context, AlertDialog.resolveDialogTheme(context, 0));
    }

    public h(Context context, int themeResId) {
        a = new AlertController.AlertParams(new ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, themeResId)));
        theme = themeResId;
    }

    public h setTitle(CharSequence title) {
        a.mTitle = title;
        return this;
    }

    public h setMessage(CharSequence message) {
        a.mMessage = message;
        return this;
    }

    public h setView(View view) {
        a.mView = view;
        a.mViewLayoutResId = 0;
        a.mViewSpacingSpecified = false;
        return this;
    }

    public h setCancelable(boolean cancelable) {
        a.mCancelable = cancelable;
        return this;
    }

    /** 取消按钮（negative）。 */
    public h a(CharSequence text, DialogInterface.OnClickListener listener) {
        a.mNegativeButtonText = text;
        a.mNegativeButtonListener = listener;
        return this;
    }

    /** 确认按钮（positive）。 */
    public h b(CharSequence text, DialogInterface.OnClickListener listener) {
        a.mPositiveButtonText = text;
        a.mPositiveButtonListener = listener;
        return this;
    }

    public i_2 create() {
        i_2 dialog = new i_2(a.mContext, theme);
        a.apply(dialog.mAlert);
        dialog.setCancelable(a.mCancelable);
        if (a.mCancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(a.mOnCancelListener);
        dialog.setOnDismissListener(a.mOnDismissListener);
        if (a.mOnKeyListener != null) {
            dialog.setOnKeyListener(a.mOnKeyListener);
        }
        return dialog;
    }

    /** Creates the dialog and shows it. */
    public i_2 c() {
        i_2 dialog = create();
        dialog.show();
        return dialog;
    }
}
