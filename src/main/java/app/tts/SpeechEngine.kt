/*
 * Wraps one TextToSpeech engine for a single locale and speaks through it. The engine is built on
 * the first speak call. Its init callback posts applyLanguage to the main looper, which sets the
 * language, attaches the utterance listener, decides ready and then speaks the text kept in
 * lastText. Once ready is true, speak goes straight to speakNow, which replaces any queued speech.
 */
package app.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import logging.Logger
import java.util.Locale
import java.util.UUID

class SpeechEngine(
  val locale: String,
  private val title: String = "",
  private var initStatus: Int = -1,
  ready: Boolean? = null,
  private val context: Context,
  host: SpeechHost? = null,
  var listener: SpeechListener? = null,
) {
  interface SpeechHost {

  }

  /**
   * Null until the language check decides. True lets speak play at once. False makes every later
   * speak only report onReadyState(false), since nothing resets it.
   */
  var ready: Boolean? = ready
    private set

  /**
   * Engines are equal when their locale strings match, whatever their state; hashCode uses the
   * same field.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other?.javaClass != SpeechEngine::class.java) {
      return false
    }
    other as SpeechEngine
    if (locale != other.locale) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    return locale.hashCode()
  }

  var lastText: String = ""
    private set

  fun isSpeaking(): Boolean {
    return tts?.isSpeaking == true
  }

  private var tts : TextToSpeech? = null

  private var initPending = false

  fun shutdown(): Unit? {
    return tts?.shutdown()
  }

  fun speak(text: String, callback: SpeechListener?) {
    Logger.log("tts: speak.0")
    this.lastText = text

    if (ready == false) {
      callback?.onReadyState(false, locale)
      return
    }
    // With an engine already built, a null ready and no init in flight (as after
    // LANG_MISSING_DATA) reruns the language check, which speaks lastText if the language is now
    // available.
    tts?.let {
      if (ready == true) {
        Logger.log("tts: speak1: from Speak()")
        speakNow(text)
      } else if (!initPending) {
        applyLanguage()
      }
      return
    }

    // The engine is created lazily on the first speak. The text, kept as lastText, is spoken once
    // the language is confirmed.
    initPending = true
    tts = TextToSpeech(context, object  : TextToSpeech.OnInitListener {
      override fun onInit(status: Int) {
        this@SpeechEngine.onInit(status)
      }
    })
  }

  private fun addUtteranceListener() {
    Logger.log("tts: addUtteranceProgressListener")
    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String) {
        Log.v("robinenginetts:", "robinenginetts:onStart: $utteranceId ${listener == null} text:$lastText")
        listener?.onUtteranceStart(utteranceId)
      }

      override fun onDone(utteranceId: String) {
        Log.v("robinenginetts:", "robinenginetts:onDone: $utteranceId ${listener == null} text:$lastText")
        listener?.onUtteranceDone(utteranceId)
      }

      override fun onError(utteranceId: String) {
        Log.v("robinenginetts:", "robinenginetts:onError: $utteranceId ${listener == null}. text:$lastText")
        listener?.onError(utteranceId)
      }

      override fun onError(utteranceId: String, errorCode: Int) {
        Log.v("robinenginetts:", "robinenginetts:onError: $utteranceId : $errorCode ${listener == null}. text:$lastText")
        listener?.onUtteranceError(utteranceId, errorCode)
      }
    })
  }

  private fun onInit(status: Int) {
    this.initStatus = status
    if (status == TextToSpeech.SUCCESS) {
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
        applyLanguage()
      }, 50L)
    } else {
      // A failed init ends setup for good: ready turns false and the listener receives the raw
      // status code.
      initPending = false
      ready = false
      listener?.onInitStatus(status, locale)
    }
  }

  private fun applyLanguage() {
    initPending = false
    // The locale setting reads like "en-US" or "en_US"; the engine is asked for its language part
    val language = Locale(locale.split('-', '_')[0])
    // Example: locale "pt-BR" becomes Locale("pt"). Only an exact LANG_AVAILABLE leads to
    // setLanguage. Any other availability code becomes the result directly and, except for missing
    // data, sets ready false.
    val availability = tts?.isLanguageAvailable(language)
    var result: Int? = availability
    if (availability == TextToSpeech.LANG_AVAILABLE) {
      result = tts?.setLanguage(language)
    }
    addUtteranceListener()
    // result is null only when tts is null, and then neither ready nor the listener changes.
    result?.let {
      initStatus = it
      when (it) {
        // Missing data leaves the ready state unchanged
        TextToSpeech.LANG_MISSING_DATA -> {
        }
        TextToSpeech.LANG_AVAILABLE -> {
          ready = true
          Logger.log("tts: speak1: from LANG_AVAILABLE")
          speakNow(lastText)
        }
        else -> {
          ready = false
        }
      }
      listener?.onInitStatus(it, locale)
    }
  }

  private fun speakNow(s: String) {
    Logger.log("robinenginetts:: speak1: $s")
    listener?.onStart("")
    // QUEUE_FLUSH below drops anything queued or playing; this random id is what the progress
    // callbacks receive.
    val utteranceId = java.util.UUID.randomUUID().toString()
      tts?.speak(s, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
  }

  fun stopSpeaking(): Int? {
    return tts?.stop()
  }
}
