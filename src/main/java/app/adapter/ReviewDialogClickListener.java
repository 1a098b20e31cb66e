/*
 * Click handler on a HistoryAdapter with two actions. Action 0 opens a MusicDialog in the review
 * activity: two rows get ReviewPhotoClickListener with modes 0 and 1, and a third dismisses the
 * dialog. Any other action clears the header uri on the activity's imageAdapter and refreshes that
 * adapter. Both do nothing when the adapter's connectionStates is null.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.pelverex.ai.DialogDismissClickListener2;
import com.pelverex.ai.R;
import com.pelverex.ai.ReviewCallback;
import com.pelverex.ai.ReviewPhotoClickListener;
import com.pelverex.ai.WriteReviewActivity;

import dialog.MusicDialog;

public final class ReviewDialogClickListener implements View.OnClickListener {
    public final int action;
    public final HistoryAdapter owner;

    public ReviewDialogClickListener(HistoryAdapter owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        HistoryAdapter adapter = owner;

        if (action == 0) {
            // connectionStates must hold a ReviewCallback or null, since it is cast before the
            // null check.
            ReviewCallback callback = (ReviewCallback) adapter.connectionStates;
            if (callback != null) {
                String[] permissions = WriteReviewActivity.PERMISSIONS;
                WriteReviewActivity context = callback.activity;
                MusicDialog sheet = new MusicDialog(context);
                View view = View.inflate(context, R.layout.login_dialog_height_safe_bg, null);
                sheet.setContentView(view);
                TextView cam = (TextView) view.findViewById(R.id.activity_chat_delete_menu);
                TextView gal = (TextView) view.findViewById(R.id.activity_music_bottom_layout);
                TextView cancel = (TextView) view.findViewById(R.id.activity_main_bar1);

                cam.setOnClickListener(new ReviewPhotoClickListener(context, sheet, 0));
                gal.setOnClickListener(new ReviewPhotoClickListener(context, sheet, 1));
                cancel.setOnClickListener(new DialogDismissClickListener2(sheet, 3));
                sheet.show();
            }
        } else {
            ReviewCallback callback = (ReviewCallback) adapter.connectionStates;
            if (callback != null) {
                // The adapter that gets cleared is taken from the activity, not from owner, so the
                // activity's imageAdapter field has to be set.
                HistoryAdapter selectAdapter = callback.activity.imageAdapter;
                selectAdapter.headerUri = null;
                selectAdapter.notifyDataSetChanged();
            }
        }
    }
}
