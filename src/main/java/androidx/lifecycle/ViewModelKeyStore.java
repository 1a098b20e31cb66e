/*
 * Project view model store (ViewModelStore in the project's form): the view models of one owner by
 * key.
 */
package androidx.lifecycle;

import java.util.HashMap;

public class ViewModelKeyStore {
    public final HashMap<String, ClearableViewModel> viewModels = new HashMap<>();
}
