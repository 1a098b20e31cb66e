/*
 * Told by a Loadable that it wants to continue loading.
 */
package source;

public interface LoadCallback {
    void onContinueLoading(Loadable loadable);
}
