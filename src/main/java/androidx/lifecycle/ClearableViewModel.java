/*
 * Project view-model base (not part of androidx.lifecycle): the ViewModel the app's view models
 * extend and its factories create.
 */
package androidx.lifecycle;

public abstract class ClearableViewModel extends ViewModel {

    /** Clears the view model (its onCleared runs) when its store lets go of it. */
    public final void b() {
        clear();
    }
}
