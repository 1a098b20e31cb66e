/*
 * Project view-model factory (not part of androidx.lifecycle): create makes the view model of a
 * class.
 */
package androidx.lifecycle;

public interface ViewModelCreator {

    /** Creates a view model of modelClass. */
    default ClearableViewModel create(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    /** Creates a view model of modelClass with the creation extras; by default as create(Class) does. */
    default ClearableViewModel create(Class modelClass, W.CreationExtras extras) {
        return create(modelClass);
    }
}
