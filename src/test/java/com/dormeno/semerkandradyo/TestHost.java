package com.dormeno.semerkandradyo;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * What the tests share: the app's static state set back, the streams made known to the player,
 * the system's part in running a started service, and the home screen's part of the widget manager.
 */
final class TestHost {

    static final String FIRST_STREAM = "http://semerkandshoutcast.mediatriple.net:1935/semerkandradyolive/semerkandshoutcast.stream/Playlist.m3u8";
    static final String SECOND_STREAM = "http://semerkandshoutcast.mediatriple.net:8004/listen.pls?sid=1";
    static final String THIRD_STREAM = "rtsp://semerkandshoutcast.mediatriple.net:1935/semerkandradyolive/semerkandshoutcast.stream";

    static void reset() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Global.isSecondUrlTried = false;
        Global.isThirdUrlTried = false;
        MainActivity.progressDialog = null;
        // A home screen replaces all of a widget's views on a full update.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setAlwaysRecreateViewsDuringUpdate(true);
        for (String stream : new String[]{FIRST_STREAM, SECOND_STREAM, THIRD_STREAM}) {
            addStream(stream, 0);
        }
    }

    /** A preparation delay of -1 is a stream that never finishes connecting. */
    static void addStream(String url, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, preparationDelay));
    }

    /** Runs the service that the app last asked to start, as the system would. */
    static ServiceController<RadioService> runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
        shadowMainLooper().idle();
        return service;
    }

    static MediaPlayer player(RadioService service) {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    static int picture(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    static String lastAnalyticsEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return events.get(events.size() - 1).msg;
    }

    /** The home screen applies a partial update on top of each widget's views, if it has any. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                if (getViewFor(appWidgetId) == null) {
                    updateAppWidget(appWidgetId, views);
                } else {
                    views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
                }
            }
        }
    }
}
