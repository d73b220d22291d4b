/*
 * Provides a home-screen widget. Every update installs the same view: a button that opens
 * MainActivity through a launcher-style main intent. onUpdate delegates to updateAppWidget and
 * swallows any exception it throws, so a failed update is ignored.
 */
package com.melbenor.pingutoss;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try{
		updateAppWidget(context,appWidgetManager,appWidgetIds);
		}catch(Exception o){
			
		}
		
	}
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Build the widget update
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
				
		Intent i = new  Intent(Intent.ACTION_MAIN);
        i.setClass(context, MainActivity.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER);  
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent targetIntent =PendingIntent.getActivity(context, 0, i, 0x00010000);
        updateViews.setOnClickPendingIntent(R.id.widgetBtn, targetIntent);
		 // Push update for this widget to home screen
		int N = appWidgetIds.length;
		// Each ID gets the identical view; an empty ID array pushes nothing.
		for ( int index = 0 ;index < N ;index++){
			int appWidgetId = appWidgetIds[index];
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
		
	}
	
}
