/*
 * Creates Handlers whose messages are asynchronous, which Android lets bypass synchronization
 * barriers, and picks the API by platform level; initializing the object also tries once to wrap
 * such a Handler for the main looper.
 */
package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object HandlerFactory {

    /**
     * Creates an asynchronous Handler for the given looper via reflection,
     * falling back to a plain Handler when no suitable constructor exists.
     *
     * @param looper
     * @return Handler
     */
    @JvmStatic
    fun createMainHandler(looper: Looper): Handler {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        } else {
            // Below API 28 the hidden (Looper, Callback, async) constructor is tried with async
            // true; only NoSuchMethodException falls back to a synchronous Handler, and other
            // reflection errors propagate.
            try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.java
                ).newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        }
    }

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Any failure here is swallowed and the built object is discarded.
        runCatching {
            createMainHandler(Looper.getMainLooper()).asCoroutineDispatcher()
        }.getOrNull()
    }
}
