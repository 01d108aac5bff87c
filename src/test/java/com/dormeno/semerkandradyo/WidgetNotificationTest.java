/*
 * Robolectric tests of the home screen widget and the service's foreground notification. The
 * widget shows play or stop by whether RadioService is among the running services the activity
 * manager reports. A tap on it either starts the service with an action-less intent and a visible
 * spinner, or sends a STOP_SERVICE start request. Offline, the start request is still sent but the
 * spinner stays hidden. The notification's picture sends the stop request and the rest of it opens
 * the main screen. A widget provider subscribes to RadioStatus on the event bus while its widget
 * exists and drops the subscription on deletion.
 */
package com.dormeno.semerkandradyo;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

import static com.dormeno.semerkandradyo.TestHost.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HomeScreen.class)
public class WidgetNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager, used to create widgets and to inspect the views each one
     * shows.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        TestHost.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * ServiceUtility.isServiceRunning reads the activity manager's running services, so a list
     * with one RadioService entry makes the app see the service as running.
     */
    private void setServiceRunning() {
        ActivityManager.RunningServiceInfo radio = new ActivityManager.RunningServiceInfo();
        radio.service = new ComponentName(app, RadioService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(radio));
    }

    /**
     * Taps a widget's picture, idles the looper so the click's intent is delivered and handled,
     * and returns the spinner so its visibility can be checked.
     */
    private View click(int widget) {
        View view = widgets.getViewFor(widget);
        view.findViewById(R.id.imageView).performClick();
        shadowMainLooper().idle();
        return view.findViewById(R.id.progressBar);
    }

    @Test
    public void notificationImageStopsServiceAndRestOpensMainScreen() throws Exception {
        // The service is started directly to get its foreground notification, whose content view
        // is inflated into a plain frame so its picture can be clicked.
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create().startCommand(0, 1);
        shadowMainLooper().idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageView).performClick();
        shadowMainLooper().idle();
        // The picture's click asks for the service again with STOP_SERVICE, and delivering that
        // intent as a second start command makes the service stop itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.STOP_SERVICE, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The notification's content intent starts MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateShowsWhetherServiceRuns() {
        // With no running service a new widget shows play; once the running list holds
        // RadioService, a newly created widget shows stop.
        int stopped = widgets.createWidget(RadioWidget.class, R.layout.radio_widget);
        assertEquals(R.drawable.play, picture(widgets.getViewFor(stopped).findViewById(R.id.imageView)));

        setServiceRunning();
        int running = widgets.createWidget(RadioWidget.class, R.layout.radio_widget);
        assertEquals(R.drawable.stop, picture(widgets.getViewFor(running).findViewById(R.id.imageView)));
    }

    @Test
    public void clickStopsRunningServiceOrStartsStoppedOneWithSpinner() {
        // Two widgets are created and only the first one is tapped.
        int widget = widgets.createWidgets(RadioWidget.class, R.layout.radio_widget, 2)[0];

        // While the service is stopped, a tap shows the spinner and asks for a start with no
        // action, and the picture stays at play.
        assertEquals(View.VISIBLE, click(widget).getVisibility());
        assertNull(shadowOf(app).getNextStartedService().getAction());
        assertEquals(R.drawable.play, picture(widgets.getViewFor(widget).findViewById(R.id.imageView)));

        setServiceRunning();
        // While the service is running, a tap hides the spinner and sends STOP_SERVICE instead.
        assertEquals(View.INVISIBLE, click(widget).getVisibility());
        assertEquals(RadioService.STOP_SERVICE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void clickWhileOfflineHidesSpinner() {
        int widget = widgets.createWidget(RadioWidget.class, R.layout.radio_widget);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // With no network the spinner stays hidden, yet a start request with no action is still
        // sent.
        assertEquals(View.INVISIBLE, click(widget).getVisibility());
        assertNull(shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void removalUnregistersWidget() {
        int widget = 1;
        // Binding an id to the provider and broadcasting an update for it must subscribe the
        // provider to RadioStatus on the default bus.
        widgets.bindAppWidgetId(widget, new ComponentName(app, RadioWidget.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, RadioWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        shadowMainLooper().idle();
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(RadioStatus.class));

        // Deleting that widget must drop the subscription, or the provider would keep getting
        // status events.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, RadioWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        shadowMainLooper().idle();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(RadioStatus.class));
    }
}
