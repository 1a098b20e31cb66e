/*
 * Edge-to-edge sheet callback of a SheetDialog: while the sheet is drawn under the status bar it
 * pads the sheet's top by the part of the top inset it covers. setWindow binds the dialog's
 * window.
 */
package X1;

import android.view.View;
import android.view.Window;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import K.WindowInsetsHolder;

public final class EdgeToEdgeCallback extends BottomSheetBehavior.BottomSheetCallback {

    public final View a;
    public final WindowInsetsHolder b;
    public Window c;
    private final int initialPaddingTop;

    public EdgeToEdgeCallback(View bottomSheet, WindowInsetsHolder insets) {
        a = bottomSheet;
        b = insets;
        initialPaddingTop = bottomSheet.getPaddingTop();
    }

    /** Binds the window the sheet is shown in (null when it is detached). */
    public void setWindow(Window window) {
        c = window;
        if (window != null) {
            setPaddingForPosition(a);
        }
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        setPaddingForPosition(bottomSheet);
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        setPaddingForPosition(bottomSheet);
    }

    private void setPaddingForPosition(View bottomSheet) {
        int insetTop = b.systemWindowInsetTop();
        if (bottomSheet.getTop() < insetTop) {
            bottomSheet.setPadding(bottomSheet.getPaddingLeft(), initialPaddingTop + insetTop - bottomSheet.getTop(),
                    bottomSheet.getPaddingRight(), bottomSheet.getPaddingBottom());
        } else if (bottomSheet.getTop() != 0) {
            bottomSheet.setPadding(bottomSheet.getPaddingLeft(), initialPaddingTop, bottomSheet.getPaddingRight(),
                    bottomSheet.getPaddingBottom());
        }
    }
}
