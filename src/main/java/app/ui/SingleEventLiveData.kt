/*
 * Delivers each set value at most once: setting it marks it pending, and the first observer
 * wrapper that finds the flag set clears it and forwards the value. With several observers, only
 * one gets each value.
 */
package app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

class SingleEventLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasObservers()) {
            Logger.warn("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner, Observer {
            // compareAndSet checks and clears the flag in one atomic step, so two wrappers can't
            // both pass.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        })
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
