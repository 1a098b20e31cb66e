/*
 * Show callback shared by two dialogs, where kind selects both the action and the cast of target.
 * Kind 0 expects a MusicDialog and sets up its bottom sheet. Any other kind expects a
 * TakePicFragment and clears its cameraReady flag. A target of the wrong type for its kind fails
 * with a ClassCastException.
 */
package com.pelverex.ai.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.calibrate.TakePicFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelverex.ai.R;
import com.pelverex.ai.util.AppUtils;


public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Object target;
    public final int kind;

    public DialogShowListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                Dialog musicDialog = (Dialog) target;
                AppUtils.logRegionPicker("[RegionPickerDialog] onShow 回调触发");
                // The bottom sheet view is looked up once the dialog is shown. Each step is
                // logged, a null result skips the remaining steps, and exceptions are logged with
                // their stack rather than rethrown.
                try {
                    View bottomSheet = musicDialog.findViewById(R.id.design_bottom_sheet);
                    AppUtils.logRegionPicker("[RegionPickerDialog] design_bottom_sheet view=" + (bottomSheet != null ? "找到" : "NULL!"));
                    if (bottomSheet != null) {
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        AppUtils.logRegionPicker("[RegionPickerDialog] BottomSheetBehavior=" + (behavior != null ? "非空" : "NULL!"));
                        if (behavior != null) {
                            behavior.setPeekHeight(600);
                            behavior.setState(3);
                            AppUtils.logRegionPicker("[RegionPickerDialog] BottomSheetBehavior 设置完成: peekHeight=600, state=STATE_EXPANDED");
                        }
                    }
                    // This break is required. Without it, control would fall into default and cast
                    // the MusicDialog to TakePicFragment.
                    break;
                } catch (Exception e) {
                    AppUtils.logErrorWithStack("[RegionPickerDialog] onShow 回调中异常", e);
                    break;
                }
            default:
                ((TakePicFragment) target).cameraReady = false;
                break;
        }
    }
}
