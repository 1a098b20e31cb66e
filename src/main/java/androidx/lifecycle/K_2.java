/*
 * Project view-model initializer function (not part of androidx.lifecycle): a creates, from the
 * creation extras, the view model that keeps the saved-state handles by key.
 */
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class K_2 implements Function1<Object, ClearableViewModel> {

    public static final K_2 a = new K_2();

    private K_2() {
    }

    @Override
    public ClearableViewModel invoke(Object extras) {
        return new HandlesViewModel();
    }

    /** The saved-state handles of one owner. */
    public static final class HandlesViewModel extends ClearableViewModel {
        public final Map<String, SavedStateHandle> handles = new LinkedHashMap<>();
    }
}
