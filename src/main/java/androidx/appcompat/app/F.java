/*
 * A deferred appcompat action; TaskRunner task 15 runs it through a(F).
 */
package androidx.appcompat.app;

public abstract class F {
    public abstract void b();

    public static void a(F action) {
        action.b();
    }
}
