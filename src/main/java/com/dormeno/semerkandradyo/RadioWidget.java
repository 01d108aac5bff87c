/*
 * Runs a home-screen widget that shows a play or stop image, depending on whether RadioService is
 * running, and toggles that service when tapped. onUpdate builds each instance's views, sets the
 * image through updateWidget and wires the image to a broadcast back to this provider. onReceive
 * handles that broadcast by starting or stopping the service and showing or hiding the progress
 * bar. The provider registers with the default EventBus in onUpdate and unregisters in onDeleted,
 * and its RadioStatus handler only logs.
 */
package com.dormeno.semerkandradyo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implementation of App Widget functionality.
 */
public class RadioWidget extends AppWidgetProvider {
    /**
     * Rebuilt from the layout on every onUpdate pass and every tap, so no view state carries over
     * between calls.
     */
    private RemoteViews remoteViews;
    /**
     * After the loop this holds the last instance's id.
     */
    private int _appWidgetId;
    /**
     * onReceive compares the incoming action with this value to tell a widget tap from system
     * widget broadcasts.
     */
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("LOG", "onUpdate");

        // EventBus rejects registering the same subscriber twice, and onUpdate can run many times.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            _appWidgetId = appWidgetIds[i];

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.radio_widget);
            boolean isServiceRunning = ServiceUtility.isServiceRunning(context,RadioService.class);
            // Besides setting the image, updateWidget pushes a partial update to every instance
            // right away.
            updateWidget(context, remoteViews, isServiceRunning);

            Intent intent = new Intent(context,RadioWidget.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,_appWidgetId);
            intent.setAction(ACTION_WIDGET_RECEIVER);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all instances share one PendingIntent,
            // so its extra ends up holding the last id; the tap handler does not read that id.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageView, actionPendingIntent);

            // This full update replaces the instance's whole layout, including the click intent
            // set just above.
            appWidgetManager.updateAppWidget(_appWidgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LOG", "onReceive");
        final String action = intent.getAction();
        // Deletion is handled here and not passed to super, so onDeleted runs only through the
        // call below.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else {
            // A click on the widget's image toggles the radio service
            if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
                boolean isServiceRunning = ServiceUtility.isServiceRunning(context, RadioService.class);
                Log.i("LOG", "widget click");
                Log.i("LOG", "isServiceRunning: " + isServiceRunning);
                Intent intentStopService = new Intent(context, RadioService.class);
                intentStopService.setAction(RadioService.STOP_SERVICE);
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.radio_widget);


                // If the service is running it is sent STOP_SERVICE and the spinner is hidden;
                // otherwise a plain start is sent and the spinner shows while it starts.
                if (isServiceRunning) {
                    context.startService(intentStopService);
                    remoteViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
                } else {
                    context.startService(new Intent(context, RadioService.class));
                    remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
                }

                // When offline the spinner is hidden whatever the branch above chose.
                if (!NetworkUtility.isOnline(context)) {
                    remoteViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
                }

                ComponentName myWidget = new ComponentName(context, RadioWidget.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // A partial update applies these views to every instance of this provider and
                // keeps each one's icon and click intent.
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(myWidget), remoteViews);
            }
            // Lets the base class dispatch update, enabled and disabled broadcasts to their
            // callbacks.
            super.onReceive(context, intent);
        }
    }

    /**
     * Only logs the status and does not change any views.
     */
    @Subscribe
    public void onEvent(RadioStatus radioStatus) {
        Log.i("LOG","isPlaying "+radioStatus.isPlaying());
    }


    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        Log.i("LOG","onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        Log.i("LOG","onDisabled");
    }

    /**
     * isPlaying true shows the stop image, false the play image, on all instances at once.
     */
    public static void updateWidget(Context context,RemoteViews remoteViews,boolean isPlaying) {

        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.imageView, R.drawable.stop);
        } else {
            remoteViews.setImageViewResource(R.id.imageView, R.drawable.play);
        }

        ComponentName myWidget = new ComponentName(context, RadioWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(myWidget), remoteViews);
    }

    /**
     * Unregisters from EventBus on any deletion, even while other instances remain.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }

        super.onDeleted(context, appWidgetIds);
    }
}
