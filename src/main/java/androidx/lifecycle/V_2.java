/*
 * Project view model store (ViewModelStore in the project's form): the view models of one owner by
 * key (a).
 */
package androidx.lifecycle;

import java.util.HashMap;

public class V_2 {
    public final HashMap<String, ClearableViewModel> a = new HashMap<>();
}
