/*
 * Home-screen widget provider that forwards every redraw request to the EchatWidgetUpdater
 * singleton and logs each lifecycle callback. The platform reaches onUpdate,
 * onAppWidgetOptionsChanged and onDeleted through the base onReceive. The custom UPDATE_APP_WIDGET
 * broadcast, sent by EchatAppWidgetService.updateWidget, also triggers a redraw of all widgets.
 */
package com.minotia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * 
 * Description: 以下描述中的group指workgroup
 * 
 */

public class EchatAppWidgetProvider extends AppWidgetProvider {

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		logDebug("onUpdate " + Arrays.toString(appWidgetIds));
		// Redraws only the widget ids the host asks for.
		widgetController().updateWidgetWithIds(context, appWidgetManager,
				appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		logDebug("onAppWidgetOptionsChanged " + appWidgetId);
		// A size or option change redraws every widget, not just appWidgetId.
		widgetController().updateWidget(context, appWidgetManager);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		logDebug("onDeleted " + Arrays.toString(appWidgetIds));
		// Deleted ids go to the updater so it can drop them; onDisabled and onEnabled below only
		// log.
		widgetController().onWidgetIdsUpdate(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		logDebug("onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		logDebug("onEnabled");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base call dispatches the standard widget actions to the callbacks above; the custom
		// action is checked afterwards.
		super.onReceive(context, intent);
		logDebug("intent.getAction " + intent.getAction());
		if ("com.minotia.widget.UPDATE_APP_WIDGET".equals(intent.getAction())) {
			widgetController().updateWidget(context,
					AppWidgetManager.getInstance(context));
		}
	}

	/*****************************************************************
	 * public & private methods
	 *****************************************************************************/
	private void logDebug(String log) {
		Log.d("EchatAppWidgetProvider", log);
	}

	/*****************************************************************
	 * variables
	 *****************************************************************************/
    // Taken when a broadcast arrives, as the host may create this receiver before the application.
    private EchatWidgetUpdater widgetController() {
		return EchatWidgetUpdater.getInstance();
	}
}
