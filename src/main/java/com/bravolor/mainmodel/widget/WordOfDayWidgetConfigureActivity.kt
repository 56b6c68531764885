/*
 * Configures one widget instance chosen by the id in the launch intent: it loads that widget's
 * stored settings into the form, lets the user pick type, app-name visibility, text size and a
 * background, and on save writes them to WidgetPrefs, redraws the widget and returns RESULT_OK.
 * The result is set to canceled first, so leaving in any other way aborts placement. The flag
 * "widget_new_created" tells a new widget from one already saved: it picks the button label and
 * whether the stored background is loaded, and saving sets it to false.
 */
package com.bravolor.mainmodel.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.binding.ConfigureWidgetBinding
import com.bravolor.mainmodel.extension.ColorHorizontalScrollView
import app.content.DrawableHelper
import logging.Logger
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.StringIds
import app.widget.WidgetPrefs

class WordOfDayWidgetConfigureActivity : Activity() {
    companion object {
        val defaultColor = ColorRes.defaultWidgetColor

        /**
         * The colour a widget gets before it has been configured: no background at all.
         */
        fun determineTransparentColor(): Int = Color.TRANSPARENT
    }

    private lateinit var binding: ConfigureWidgetBinding
    /**
     * Stays invalid when the intent carries no widget id, and then onCreate finishes at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * 1 means color holds a colour value, 2 means it holds a drawable resource id.
     */
    private var colorType: Int = 2
    /**
     * Read as a colour or as a resource id according to colorType.
     */
    private var color: Int = defaultColor
    /**
     * Size code: 0 small, 1 medium, 2 large.
     */
    private var textSize: Int = 1

    private val clickListener = View.OnClickListener { onSaveClicked(it) }

    private fun onSaveClicked(v: View) {
        // No checked radio button falls back to type 2.
        val widgetType = when (binding.typeGroup.checkedRadioButtonId) {
            IdRes.idRadioType1 -> 1
            IdRes.idRadioType2 -> 2
            IdRes.idRadioType3 -> 3
            IdRes.idRadioType4 -> 4
            else -> 2
        }

        // No checked chip falls back to medium (1).
        textSize = when (binding.textSizeGroup.checkedChipId) {
            IdRes.idChipSmall -> 0
            IdRes.idChipMedium -> 1
            IdRes.idChipLarge -> 2
            else -> 1
        }

        WidgetPrefs.putValue(this, appWidgetId, "widget_type", widgetType)
        WidgetPrefs.putValue(this, appWidgetId, "widget_show_app_name", binding.showAppNameCheck.isChecked)
        WidgetPrefs.putValue(this, appWidgetId, "widget_color_type", colorType)
        WidgetPrefs.putValue(this, appWidgetId, "widget_color", color)
        // Marks the widget as configured, so the next opening loads the stored type, size and
        // background instead of choosing a new one.
        WidgetPrefs.putValue(this, appWidgetId, "widget_new_created", false)
        WidgetPrefs.putValue(this, appWidgetId, "widget_text_size", textSize)
  
        
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Drawn here because the host does not send an update for a widget placed through a
        // configuration activity.
        WordOfDayWidgetUtils.updateAppWidget(this, appWidgetManager, appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Returning the widget id with RESULT_OK confirms the placement.
        setResult(RESULT_OK, resultValue)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        binding = ConfigureWidgetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.saveButton.setOnClickListener(clickListener)

        // Each choice in the scroll sets the preview and the pair stored on save: a ColorResponse
        // gives colorType 1 and the colour, a DrawableResponse gives colorType 2 and its resource
        // id.
        binding.colorScroll.onChangeListener = { position, response ->
            Logger.log("onChangeListener $position : $response")
            if (response is ColorHorizontalScrollView.ChangeResponse.ColorResponse)
                binding.preview.setBackgroundColor(response.color)
            else if (response is ColorHorizontalScrollView.ChangeResponse.DrawableResponse) {
                binding.preview.background = DrawableHelper.getDrawable(this, response.resId)
             }

            val (type, value) =
                when (response) {
                    is ColorHorizontalScrollView.ChangeResponse.ColorResponse ->
                        1 to response.color
                    is ColorHorizontalScrollView.ChangeResponse.DrawableResponse ->
                        2 to response.resId
                }

            colorType = type
            color = value
            when (colorType) {
                1 -> binding.preview.setBackgroundColor(color)
                2 -> binding.preview.background = DrawableHelper.getDrawable(
                    this,
                    color
                )
            }
        }

        // Find the widget id from the intent.
        intent.extras?.let {
            // A missing extra leaves the id invalid.
            appWidgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // RESULT_CANCELED was set first, so the host drops the placement.
            finish()
            return
        }

        // Read once the widget id is known, so the prefs of this widget are looked up.
        val widgetIsCreated = WidgetPrefs.getValue(
            this,
            appWidgetId,
            "widget_new_created",
            true) as Boolean
        if (widgetIsCreated)
            // Selecting -1 picks a random drawable from the scroll for a new widget.
            binding.colorScroll.select(-1)

        // A new widget reads type 2; a stored value outside 1 to 4 checks no radio button here.
        val mCurrentType = WidgetPrefs.getValue(this, appWidgetId, "widget_type", 2) as Int
        when (mCurrentType) {
            1 ->  binding.radioType1 .isChecked = true
            2 ->  binding.radioType2 .isChecked = true
            3 ->  binding.radioType3 .isChecked = true
            4 ->  binding.radioType4 .isChecked = true
        }

        val mCurrentAppNameVisibility = WidgetPrefs.getValue(this, appWidgetId, "widget_show_app_name", true) as Boolean
        binding.showAppNameCheck.isChecked = mCurrentAppNameVisibility

        // A missing or unknown size code shows medium.
        val mCurrentTextSize = WidgetPrefs.getValue(this, appWidgetId, "widget_text_size", 1) as Int
        when (mCurrentTextSize) {
            0 ->  binding.textSizeGroup.check(IdRes.idChipSmall)
            1 ->  binding.textSizeGroup.check(IdRes.idChipMedium)
            2 ->  binding.textSizeGroup.check(IdRes.idChipLarge)
            else -> binding.textSizeGroup.check(IdRes.idChipMedium)
        }

        // True until the first save, so a new widget gets the create label and a saved one the
        // update label.
        val isNewCreated = WidgetPrefs.getValue(this, appWidgetId, "widget_new_created", true) as Boolean
        binding.saveButton.text = if (isNewCreated) getString(StringIds.createWidget) else getString(StringIds.updateWidget)
 
        Logger.log("selectedColor: $color")
        // Only a saved widget gets its stored background back; otherwise colorType and color keep
        // their start values, 2 and defaultColor, or whatever the scroll listener set.
        if (!(WidgetPrefs.getValue(this, appWidgetId, "widget_new_created", true) as Boolean)) {
            colorType = WidgetPrefs.getValue(this, appWidgetId, "widget_color_type", 2) as Int
            color = WidgetPrefs.getValue(this, appWidgetId, "widget_color", defaultColor) as Int
        }

        Logger.log("selectedColor: $color")
        // With colorType 2 the value is used as a drawable resource id, not as a colour.
        when (colorType) {
            1 -> binding.preview.setBackgroundColor(color)
            2 -> binding.preview.background = DrawableHelper.getDrawable(this, color)
        }
    }
}
