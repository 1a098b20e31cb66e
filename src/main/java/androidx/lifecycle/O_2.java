/*
 * Project requery factory (ViewModelProvider.OnRequeryFactory's saved-state factory in the
 * project's form): a factory that, when a stored view model is handed out again, reattaches its
 * saved-state handle to the registry e for the lifecycle d (either may be null).
 */
package androidx.lifecycle;

import androidx.savedstate.SavedStateRegistry;

public abstract class O_2 implements ViewModelCreator {
    public Lifecycle d;
    public SavedStateRegistry e;
}
