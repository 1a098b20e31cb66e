/*
 * Base for fragments that pair with a ChannelManager model. onCreate builds the model through the
 * subclass's createModel and gives the model a weak back-reference to the fragment. onCreateView
 * inflates the subclass's layout and passes the view to bindViews, and onDestroy drops the
 * back-reference. Subclasses supply createModel and getLayoutId and may override bindViews;
 * onCreateView is final, so this order stays fixed.
 */
package app.calibrate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelverex.ai.service.ChannelManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class BaseFragment<V, T extends ChannelManager> extends Fragment {
    public ChannelManager model;

    /**
     * Create the model instance.
     */
    public abstract ChannelManager createModel();

    /**
     * @return the layout resource id for this fragment
     */
    public abstract int getLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = createModel();
        // The owner link is weak so that the model does not keep a destroyed fragment alive.
        model.owner = new WeakReference<>(this);
    }

    @Override
    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        return view;
    }

    /**
     * Bind view components after inflation.
     */
    public void bindViews(View rootView) { }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model != null) {
            Reference<?> ref = (WeakReference<?>) model.owner;
            if (ref != null) {
                ref.clear();
                model.owner = null;
            }
        }
    }
}
