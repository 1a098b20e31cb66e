/*
 * Project view-model initializer (lifecycle's ViewModelInitializer in the project's form): a is the
 * view-model class it creates.
 */
package W;

public final class d_2 {

    public final Class a;

    public d_2(Class modelClass) {
        a = modelClass;
    }
}
