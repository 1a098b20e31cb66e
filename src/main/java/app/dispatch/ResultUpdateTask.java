/*
 * Deferred result update run by TaskRunner task 0.
 */
package app.dispatch;

public interface ResultUpdateTask {
    void perform();
}
