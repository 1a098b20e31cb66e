/*
 * Switches AlbumActivity between its idle and importing screen states. The constructor that takes
 * a boolean selects mode 0, which is idle, and the one-argument constructor selects mode 1, which
 * is importing. Every view is null-checked, so missing views are skipped. Only the idle branch
 * restarts BLE sync.
 */
package app.audio.ui;

import android.view.View;

import com.pelverex.ai.AlbumActivity;
import com.pelverex.ai.R;

public final class AlbumStateRunnable implements Runnable {
    public final int mode;
    public final AlbumActivity activity;

    /**
     * The boolean is neither stored nor read; only which constructor is called decides the mode.
     */
    public AlbumStateRunnable(final AlbumActivity activity, final boolean b) {
        this.mode = 0;
        this.activity = activity;
    }

    public AlbumStateRunnable(final AlbumActivity activity) {
        this.mode = 1;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                this.activity.importing = false;
                this.activity.setKeepScreenOn(false);
                this.activity.errorMessage = null;
                if (this.activity.errorView != null) {
                    this.activity.errorView.setVisibility(View.GONE);
                }
                if (this.activity.statusView != null) {
                    this.activity.statusView.setVisibility(View.GONE);
                }
                if (this.activity.loadingBar != null) {
                    this.activity.loadingBar.setVisibility(View.GONE);
                }
                if (this.activity.hintButton != null) {
                    this.activity.hintButton.setVisibility(View.GONE);
                }
                // pendingCount drives the hint, the container and the import button together. For
                // example, a count of 5 shows the hint with that count, shows the container and
                // enables the button at full opacity. A count of 0 hides both views and greys the
                // button out at 0.4 alpha.
                if (this.activity.emptyHintView != null) {
                    if (this.activity.pendingCount > 0) {
                        this.activity.emptyHintView.setVisibility(View.VISIBLE);
                        this.activity.emptyHintView.setText(this.activity.pendingCount + "\u9879\u7167\u7247\u3001\u89c6\u9891\u548c\u5f55\u97f3\u53ef\u5bfc\u5165\u624b\u673a");
                    }
                    else {
                        this.activity.emptyHintView.setVisibility(View.GONE);
                    }
                }
                if (this.activity.containerView != null) {
                    this.activity.containerView.setVisibility(this.activity.pendingCount > 0 ? View.VISIBLE : View.GONE);
                }
                if (this.activity.importButton != null) {
                    this.activity.importButton.setEnabled(this.activity.pendingCount > 0);
                    this.activity.importButton.setAlpha(this.activity.pendingCount > 0 ? 1.0f : 0.4f);
                }
                // Sync restarts only after the idle layout has been applied; the importing branch
                // never starts it.
                this.activity.startBleSync();
                return;
            }
            default: {
                // Keeping the screen on holds the display awake for the whole import. It is
                // cleared again only by mode 0 here or by mode 0 of AlbumImportRunnable.
                this.activity.importing = true;
                this.activity.setKeepScreenOn(true);
                this.activity.errorMessage = null;
                if (this.activity.containerView != null) {
                    this.activity.containerView.setVisibility(View.VISIBLE);
                }
                if (this.activity.emptyHintView != null) {
                    this.activity.emptyHintView.setVisibility(View.GONE);
                }
                // errorView doubles as the progress notice here: it is made visible with fixed
                // text and a blue color instead of showing an error.
                if (this.activity.errorView != null) {
                    this.activity.errorView.setVisibility(View.VISIBLE);
                    this.activity.errorView.setText("\u5bfc\u5165\u4e2d\uff0c\u8bf7\u522b\u79bb\u5f00\u5e94\u7528");
                    this.activity.errorView.setTextColor(this.activity.getColor(R.color.blue));
                }
                if (this.activity.statusView != null) {
                    this.activity.statusView.setVisibility(View.GONE);
                }
                if (this.activity.loadingBar != null) {
                    this.activity.loadingBar.setVisibility(View.VISIBLE);
                    this.activity.loadingBar.setIndeterminate(true);
                }
                // The import button is disabled so that a second import cannot start while this
                // one runs.
                if (this.activity.importButton != null) {
                    this.activity.importButton.setEnabled(false);
                    this.activity.importButton.setAlpha(0.4f);
                }
                if (this.activity.hintButton != null) {
                    this.activity.hintButton.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }
}
