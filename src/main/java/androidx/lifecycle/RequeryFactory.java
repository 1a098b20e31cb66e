/*
 * Project requery factory (ViewModelProvider.OnRequeryFactory's saved-state factory in the
 * project's form): a factory that, when a stored view model is handed out again, reattaches its
 * saved-state handle to the registry savedStateRegistry for the lifecycle (either may be null).
 */
package androidx.lifecycle;

import androidx.savedstate.SavedStateRegistry;

public abstract class RequeryFactory implements ViewModelCreator {
    public Lifecycle lifecycle;
    public SavedStateRegistry savedStateRegistry;
}
