/*
 * Builds the main-thread coroutine dispatcher once, on first use of the object, from a main-looper
 * Handler made in asynchronous mode. createHandler picks between a plain handler, a reflective
 * call to the static async factory on API 28 and later, and a reflective constructor on older
 * versions. Any exception during this setup leaves the dispatcher null.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherLoader {
    val mainDispatcher: MainDispatcher? = runCatching {
        HandlerContext(createHandler(
            looper = Looper.getMainLooper(),
            async = true,
        ))
    }.getOrNull()

    fun createHandler(
        looper: Looper,
        async: Boolean,
    ): Handler {
        if (!async) {
            return Handler(looper)
        }

        // Reflection failures here propagate to the caller; for mainDispatcher the runCatching
        // above turns them into null.
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }

        // Older platforms: fall back to the hidden async constructor, or a plain handler if it is missing
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (_: NoSuchMethodException) {
            return Handler(looper)
        }

        return constructor.newInstance(looper, null, true)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
