/*
 * Keeps one SpeechEngine per locale, created on demand and reused by later speak calls, and shares
 * one listener among them. getInstance hands out a single lazily created manager.
 */
package app.tts

import android.content.Context
import android.util.Log

class SpeechManager {

  private val engines : MutableList<SpeechEngine> = mutableListOf()

  fun isAnySpeaking(): Boolean {
    return engines.any {it.isSpeaking() }
  }

  fun isReady(locale: String): Boolean {
    // Return true if no engine exists for the locale (not yet checked),
    // or if an engine exists and is ready. Only false if explicitly set to false.
    return engines.firstOrNull {it.locale == locale}?.ready ?: true
  }

  private var listener: SpeechListener? = null

  fun setListener(value: SpeechListener?) {
    engines.forEach { it.listener = value }
    listener = value
  }

  fun release() {
    shutdownAll()
  }

  fun shutdownAll() {
    // Clearing the list means the next speak builds fresh engines, since shut-down ones are not
    // reused.
    engines.forEach { it.shutdown() }
    engines.clear()
  }

  fun stopSpeaking() {
    stopAll()
  }

  fun speak(context: Context, text: String, locale: String) {
    Log.v("robinenginetts:", "robinenginetts: speak: locale: $locale. text: $text")
    // Stopping every engine first means a new request cuts off speech in any locale, not just this
    // one.
    stopAll()

    // A new engine receives the current listener before joining the list, so later setListener
    // calls reach it too.
    val engine = engines.firstOrNull{ it.locale == locale } ?: SpeechEngine(locale, context = context).also {
      it.listener = listener
      engines.add(it)
    }

    engine.speak(text, listener)
  }

  fun stopAll() {
    engines.forEach { it.stopSpeaking() }
  }

  companion object {
    private var instance: SpeechManager? = null

    fun getInstance(): SpeechManager {
      if (instance == null) {
        setInstance(SpeechManager())
      }
      return instance!!
    }

    private fun setInstance(manager: SpeechManager?) {
      instance = manager
    }
  }
}
