/*
 * Bottom-sheet dialog: bottomSheet is the sheet view, behavior its behavior, and edgeToEdgeCallback
 * the callback that pads the sheet under the status bar (rebuilt from each new window insets).
 */
package X1;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetDialog extends AppCompatDialog {

    public BottomSheetBehavior behavior;
    public View bottomSheet;
    public EdgeToEdgeCallback edgeToEdgeCallback;

    public SheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
