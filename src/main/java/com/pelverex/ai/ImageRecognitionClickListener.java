/*
 * Click handler for ImageRecognitionActivity whose integer action code, fixed at construction,
 * picks the behaviour: 0 starts recognition, 1 opens the album, and anything else closes the
 * screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class ImageRecognitionClickListener implements View.OnClickListener {
    public final int action;
    public final ImageRecognitionActivity activity;

    public ImageRecognitionClickListener(ImageRecognitionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ImageRecognitionActivity activity = this.activity; int zeroDefault = ImageRecognitionActivity.ZERO_DEFAULT; switch (action) {
            case 0: activity.startImageRecognition(); break;
            case 1: { Intent intent = new Intent(activity, AlbumActivity.class);
                // The "action" extra tells AlbumActivity to select an image for recognition; the
                // recognition screen stays on the back stack beneath it.
                intent.putExtra("action", "select_for_recognition");
                activity.startActivity(intent);
                break; }
            default: activity.finish(); break;
        }
    }
}
