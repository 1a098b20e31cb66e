/*
 * Project view-model initializer function (not part of androidx.lifecycle): INSTANCE creates, from
 * the creation extras, the view model that keeps the saved-state handles by key.
 */
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class HandlesViewModelInitializer implements Function1<Object, ClearableViewModel> {

    public static final HandlesViewModelInitializer INSTANCE = new HandlesViewModelInitializer();

    private HandlesViewModelInitializer() {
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
