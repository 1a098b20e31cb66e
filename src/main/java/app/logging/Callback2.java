/*
 * Callback with no arguments or result, run by CallbackRunner.
 */
package app.logging;

public interface Callback2 {
	void invoke();
}
