/*
 * Runnable that calls the wrapped callback's invoke once per run; both branches do the same thing,
 * so kind never changes behavior.
 */
package app.logging;

public final class CallbackRunner implements Runnable {

	public final int kind;
	public final Callback2 callback;

	public CallbackRunner(Callback2 callback, int i) {
		kind = i;
		this.callback = callback;
	}

	public final void run() {
		switch (kind){
			case 0 :
				callback.invoke();
				break;
			default:
				callback.invoke();
				break;
		}
	}
}
