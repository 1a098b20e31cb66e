/*
 * Bottom sheet of the music screens (creation detail, rename, share, review).
 */
package dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MusicDialog extends BottomSheetDialog {
    public MusicDialog(Context context) {
        super(context);
    }

    public MusicDialog(Context context, int theme) {
        super(context, theme);
    }
}
