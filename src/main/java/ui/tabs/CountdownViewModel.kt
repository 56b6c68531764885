/*
 * Runs at most one countdown at a time. The inner Ticker pushes the remaining milliseconds into
 * remaining about once a second, then sets finished to true when time runs out. Any running timer
 * is cancelled when the view model is cleared.
 */
package ui.tabs

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CountdownViewModel : ViewModel() {

    private var timer: CountDownTimer? = null
    private val remainingData = MutableLiveData<Long>()
    val remaining: LiveData<Long>
        get() = remainingData
    val finished = MutableLiveData(false)

    fun start(millis: Long) {
        // While a countdown is running, start does nothing; call cancel first to restart it with a
        // new duration.
        if(timer != null) return
        timer = Ticker(millis, this).also {
            it.start()
        }
    }

    override fun onCleared() {
        super.onCleared()
        timer?.cancel()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
    }

    /**
     * The 1000 ms interval means onTick reports roughly once per second, for example 5000 ms gives
     * ticks near 5000, 4000, 3000 and so on.
     */
    private class Ticker(millis: Long, val viewModel: CountdownViewModel) : CountDownTimer(millis, 1000) {
        override fun onFinish() {
            // Clearing the timer first lets start begin a new countdown once this one has
            // finished.
            viewModel.cancel()
            viewModel.finished.value = true
        }
        override fun onTick(millisUntilFinished: Long) {
            viewModel.remainingData.value = millisUntilFinished
        }


    }

    companion object
}
