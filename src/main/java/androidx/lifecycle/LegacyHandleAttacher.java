/*
 * Project saved-state controller (LegacySavedStateHandleController in the project's form).
 */
package androidx.lifecycle;

import androidx.savedstate.SavedStateRegistry;

public final class LegacyHandleAttacher {

    private LegacyHandleAttacher() {
    }

    /** Attaches the view model's saved-state handle to the registry for the lifecycle, if it has one. */
    public static void attachHandleIfNeeded(ClearableViewModel viewModel, SavedStateRegistry registry, Lifecycle lifecycle) {
        LegacySavedStateHandleController.attachHandleIfNeeded(viewModel, registry, lifecycle);
    }
}
