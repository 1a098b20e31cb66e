/*
 * A deferred appcompat action; TaskRunner task 15 runs it through runAction.
 */
package androidx.appcompat.app;

public abstract class DeferredAction {
    public abstract void run();

    public static void runAction(DeferredAction action) {
        action.run();
    }
}
