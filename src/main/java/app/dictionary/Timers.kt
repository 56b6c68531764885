/*
 * Logs elapsed wall-clock milliseconds for named timers at verbose level, keeping start times in
 * one shared map. start records a time, toggle starts or ends a timer, and end only logs.
 */
package app.dictionary

import android.util.Log

abstract class Timers {

    companion object Timer {

        var timers: MutableMap<String, Long> = mutableMapOf()

        /**
         * Leaves the entry in place, so the same start can be ended again.
         */
        fun end(name: String) {
            val time = timers[name]
            // An unknown name counts from zero, logging the current epoch milliseconds.
            Log.v("devTimer", "devTimer: $name: ended. ${System.currentTimeMillis().minus(time ?: 0)}")

        }

        // Starts the named timer, or logs its elapsed time and removes it if already running.
        fun toggle(name: String) {
            if (timers.containsKey(name)){
                val time = timers[name]
                Log.v("devTimer", "devTimer: $name: ended. ${System.currentTimeMillis().minus(time ?: 0)}")
                timers.remove(name)
            } else {
                timers[name] = System.currentTimeMillis()
                Log.v("devTimer", "devTimer: $name: started.")
            }
        }

        /**
         * Overwrites any running timer of the same name.
         */
        fun start(name: String) {
            timers[name] = System.currentTimeMillis()
            Log.v("devTimer", "devTimer: $name: stared...")
        }
    }
}
