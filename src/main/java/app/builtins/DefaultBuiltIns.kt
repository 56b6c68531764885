/*
 * Supplies built-ins backed by a lock-based storage manager, with one shared default instance.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager

class DefaultBuiltIns @JvmOverloads constructor(
    createBuiltInsModule: Boolean = true
) : KotlinBuiltIns(LockBasedStorageManager("DefaultBuiltIns")) {
    init {
        // With false, no built-ins module is created here.
        if (createBuiltInsModule) {
            this.createBuiltInsModule(false)
        }
    }

    companion object {
       /**
        * Created when the companion initializes, with its module.
        */
       val Default: DefaultBuiltIns = DefaultBuiltIns()
    }
}
