/*
 * Project fragment transaction (not part of androidx.fragment): g replaces the fragment in a
 * container, d commits (allowing state loss when asked).
 */
package androidx.fragment.app;

public final class a_2 {

    private final FragmentTransaction transaction;

    public a_2(FragmentManager fragmentManager) {
        transaction = fragmentManager.beginTransaction();
    }

    public a_2 g(Fragment fragment, int containerViewId) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int d(boolean allowStateLoss) {
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
