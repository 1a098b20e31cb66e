/*
 * View-model initializer (lifecycle's ViewModelInitializer as the project has it):
 * modelClass is the view-model class it creates.
 */
package W;

public final class ViewModelInitializer {

    public final Class modelClass;

    public ViewModelInitializer(Class modelClass) {
        this.modelClass = modelClass;
    }
}
