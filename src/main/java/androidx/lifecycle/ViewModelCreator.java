/*
 * Project view-model factory (not part of androidx.lifecycle): h creates the view model of a class.
 */
package androidx.lifecycle;

public interface ViewModelCreator {

    /** Creates a view model of modelClass. */
    default ClearableViewModel h(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    /** Creates a view model of modelClass with the creation extras; by default as h does. */
    default ClearableViewModel l(Class modelClass, W.CreationExtras extras) {
        return h(modelClass);
    }
}
