/*
 * A pending piece of work a screen keeps so that it can drop it when it closes.
 */
package tasks;

public interface CancelableTask {
    void cancel();
}
