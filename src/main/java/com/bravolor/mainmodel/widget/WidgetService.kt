/*
 * Supplies the collection views of the widget: each request gets a new WidgetListFactory built
 * from the app context and the request intent.
 */
package com.bravolor.mainmodel.widget

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.WidgetListFactory

class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetListFactory(applicationContext, intent)
    }
}
