/*
 * Project continuation type (kotlinx.coroutines' CancellableContinuation in the project's form):
 * the suspended call a callback resumes with its result.
 */
package kotlinx.coroutines;

import kotlin.coroutines.Continuation;

public interface c_2 extends Continuation<Object> {
}
