/*
 * Project bottom-sheet dialog (material's BottomSheetDialog in the project's form): i is the sheet
 * view, f its behavior, and m the edge-to-edge callback that pads the sheet under the status bar
 * (rebuilt from each new window insets).
 */
package X1;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class h extends AppCompatDialog {

    public BottomSheetBehavior f;
    public View i;
    public g m;

    public h(Context context, int theme) {
        super(context, theme);
    }
}
