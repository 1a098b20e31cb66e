/*
 * Fragment whose model is a ChannelManager built with 16 and whose view is the kysdk_ui_temp
 * layout. When BaseFragment.onCreateView calls bindViews, it reads the "base64Image" argument
 * saved by setArguments. A missing or empty value posts a scanning-failed BackgroundTask2 to the
 * activity's UI thread. Otherwise a new thread runs DispatchRunnable with code 11 and the string.
 */
package app.calibrate;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.callbacks.BackgroundTask2;
import app.log.DispatchRunnable;

import com.kangyun.camera.ui.activity.KangYunUI;
import com.melnovel.melnovel.AppResources;
import com.pelverex.ai.service.ChannelManager;

/**
 * Hands the "base64Image" argument to a background task, or reports a scan failure when it is missing.
 */
public class Base64PicFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only by setArguments; bindViews reads it without a null check, so arguments must be
     * supplied before the view is created.
     */
    public Bundle arguments;

    public View rootView;

    public KangYunUI cameraActivity;

    public FragmentActivity activity;

    public Base64PicFragment() {
        super();
    }

    @Override
    public final ChannelManager createModel() {
        getActivity();
        return new ChannelManager(16);
    }

    @Override
    public final int getLayoutId() {
        return AppResources.layout.kysdk_ui_temp;
    }

    @Override
    public final void bindViews(View view) {
        activity = getActivity();
        rootView = view;
        // The hosting activity must be a KangYunUI, or this cast throws.
        cameraActivity = (KangYunUI) getActivity();
        String base64String = arguments.getString("base64Image");
        if (base64String == null || base64String.isEmpty()) {
            KangYunUI ca = cameraActivity;
            String failedTitle = ca.getString(AppResources.string.kysdk_str_scanning_failed);
            String errorMessage = cameraActivity.getString(AppResources.string.kysdk_str_scanning_error);
            ca.runOnUiThread(new BackgroundTask2(0, ca, failedTitle, errorMessage));
        } else {
            // Each view creation starts its own thread, which keeps the image work off the UI
            // thread.
            new Thread(new DispatchRunnable(this, 11, base64String)).start();
        }
    }

    @Override
    public final void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        arguments = bundle;
    }

    @Override
    public final void onClick(View view) {

    }
}
