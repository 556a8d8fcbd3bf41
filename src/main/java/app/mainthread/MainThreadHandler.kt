package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Dispatcher bound to the main looper, or null if it could not be created.
     */
    @JvmField
    val mainDispatcher: HandlerDispatcher? = try {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
    } catch (e: Throwable) {
        // Any failure leaves mainDispatcher null instead of failing object initialisation.
        null
    }

    /**
     * Creates a [Handler] for [looper], asynchronous where the platform allows it.
     */
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // The async flag is honoured only from JELLY_BEAN on; below that, or when async is false,
        // a plain handler is returned.
        if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Static factory on API 28 and above, called reflectively with a null receiver.
                return Handler::class.java.getDeclaredMethod(
                    "createAsync", Looper::class.java
                )(null, looper) as Handler
            }
            // Constructor taking an async flag, looked up by reflection
            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                // The trailing true marks posted messages as asynchronous.
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // No such constructor: fall back to a plain handler.
            }
        }

        return Handler(looper)
    }
}
