/*
 * Project view model provider keys (ViewModelProvider.NewInstanceFactory in the project's form):
 * b is the creation-extras key under which a view model's key is passed.
 */
package androidx.lifecycle;

public final class S_2 {
    public static final Object b = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY;

    private S_2() {
    }
}
