/*
 * Speaks text sent in start intents through a SpeechManager while running as a foreground service,
 * and stops itself once no new command has arrived for more than two minutes. onCreate builds the
 * engine, registers this service as its listener and creates a main-thread handler, so it must run
 * before any command. Each onStartCommand records the activity time, passes EXTRA_TEXT and
 * EXTRA_LOCALE to the engine, schedules an idle check and shows the notification. Of the listener
 * callbacks, only language readiness and init results do anything: they show a toast. onDestroy
 * stops and then shuts down the engine.
 */
package com.bravolor.mainmodel.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import app.dictionary.LocaleUtils
import app.resources.ColorRes
import app.resources.StringIds
import app.tts.SpeechListener
import app.tts.SpeechManager
import java.util.Locale

class SpeechService : Service(), SpeechListener {

    private var speechEngine: SpeechManager? = null
    private var handler: Handler? = null
    /**
     * Reset by every start command; the idle check measures elapsed time from here, so each new
     * command pushes the stop further back.
     */
    private var lastActivityTime = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        speechEngine = SpeechManager()
        speechEngine?.setListener(this)
        handler = Handler(Looper.getMainLooper())
    }

    override fun onDestroy() {
        speechEngine?.stopAll()
        speechEngine?.shutdownAll()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onReadyState(isInstalled: Boolean, language: String?) {
        if (!isInstalled) {
            // Keeps only the part before the first hyphen, e.g. "en-US" gives "en", and names that
            // language in the app's locale for the toast.
            val lang = language?.split("-")?.get(0)
            val dLang: String? = Locale(lang).getDisplayLanguage(LocaleUtils.getLocale(applicationContext))
            val languageName: String? = dLang ?: language
            val msg = applicationContext.resources.getString(StringIds.tts_language_unavailable, languageName)
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fires the toast for any result below LANG_AVAILABLE, which includes missing language data
     * and unsupported languages.
     */
    override fun onInitStatus(result: Int, language: String?) {
        // Results below LANG_AVAILABLE show the unavailable message; country or variant matches do
        // not.
        if (result < TextToSpeech.LANG_AVAILABLE) {
            val lang = language?.split("-")
            val dLang: String? = Locale(lang?.get(0)).getDisplayLanguage(LocaleUtils.getLocale(applicationContext))
            val languageName: String? = dLang ?: language
            Toast.makeText(applicationContext, applicationContext.resources.getString(StringIds.tts_language_unavailable, languageName), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onError(message: String?) {
    }

    override fun onUtteranceDone(text: String?) = Unit
    override fun onStart(text: String?) = Unit
    override fun onRangeStart(text: String?, start: Int) = Unit
    override fun onUtteranceStop(text: String?) = Unit

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastActivityTime = System.currentTimeMillis()

        // Missing extras become empty strings, and speak is still called with them.
        val text = intent?.getStringExtra("EXTRA_TEXT") ?: ""
        val locale = intent?.getStringExtra("EXTRA_LOCALE") ?: ""
        speechEngine?.speak(applicationContext, text, locale)

        // Stop the service once it has been idle for more than two minutes
        handler?.postDelayed({
            onIdleTimeout()
        }, 122_000L)

        showForegroundNotification()

        return START_NOT_STICKY
    }


    /**
     * Every command posts its own check 122 s later, and only a check that finds more than 120 s
     * since the last command stops the service. E.g. with commands at 0 s and 60 s, the check at
     * 122 s sees 62 s and does nothing, and the check at 182 s sees 122 s and stops.
     */
    private fun onIdleTimeout() {
        val elapsed = System.currentTimeMillis() - lastActivityTime

        if (elapsed > 120_000L) {
            stopSelf()
        }
    }

    private fun showForegroundNotification() {
        // Notification channels exist only from API 26, so older versions pass an empty channel
        // id.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(
                "tts_service",
                getString(StringIds.create_set_dialog_tts)
            )
        } else {
            ""
        }

        val notification: Notification = NotificationCompat.Builder(
            applicationContext, channelId
        )
            .setOngoing(true)
            .setSmallIcon(ColorRes.iconNotification)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentTitle(getString(StringIds.create_set_dialog_tts))
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // From Android 14 a foreground service must give a service type, here media playback;
        // reusing id 101 keeps a single notification across commands.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(101, notification)
        } else {
            startForeground(
                101,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // Minimum importance keeps the required foreground notification as quiet as possible.
        val importance = NotificationManager.IMPORTANCE_MIN
        val channel = NotificationChannel(
            channelId,
            channelName, importance
        )
        channel.setLightColor(Color.BLUE)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)

        val manager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every command; the same channel id is returned each time, so the builder always
        // uses that one channel.
        manager.createNotificationChannel(channel)
        return channelId
    }

    companion object
}
