/*
 * Robolectric tests of the radio service as the user drives it. Each test taps the main screen's
 * button and runs the service that the app asked to start. It then checks the media player, the
 * sticky RadioStatus on the event bus, the button and widget pictures, toasts, the progress dialog
 * and the last logged analytics event. The tests cover play and stop, going offline, falling back
 * through three stream URLs on completion, a stalled buffer, buffering info, phone calls, headset
 * unplugging and task removal. The HomeScreen shadow applies partial widget updates on top of the
 * views already shown.
 */
package com.dormeno.semerkandradyo;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.dormeno.semerkandradyo.TestHost.FIRST_STREAM;
import static com.dormeno.semerkandradyo.TestHost.SECOND_STREAM;
import static com.dormeno.semerkandradyo.TestHost.THIRD_STREAM;
import static com.dormeno.semerkandradyo.TestHost.lastAnalyticsEvent;
import static com.dormeno.semerkandradyo.TestHost.picture;
import static com.dormeno.semerkandradyo.TestHost.player;
import static com.dormeno.semerkandradyo.TestHost.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HomeScreen.class)
public class RadioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the widget made in setUp, whose picture must follow the playing state.
     */
    private int widget;
    /**
     * The play/stop button of the main screen built in setUp.
     */
    private ImageButton button;

    @Before
    public void setUp() {
        TestHost.reset();
        // The widget and the main screen both exist before any test taps play, so each of them can
        // take the service's first status.
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RadioWidget.class, R.layout.radio_widget);
        button = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button);
    }

    /**
     * The tap only asks the system to start the service; runStartedService then creates and starts
     * it and idles the main looper so its posted work runs.
     */
    private ServiceController<RadioService> play() {
        button.performClick();
        return runStartedService();
    }

    private int widgetPicture() {
        return picture(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.imageView));
    }

    /**
     * Expects a RadioStatus to have been posted already, so it is only called after the service
     * has run.
     */
    private boolean isPlaying() {
        return EventBus.getDefault().getStickyEvent(RadioStatus.class).isPlaying();
    }

    private void goOffline() {
        // A null active network makes NetworkUtility.isOnline return false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void playStartsFirstStreamAndShowsPlaying() {
        RadioService service = play().get();

        // With the fallback flags cleared in setUp, FIRST_STREAM is the URL the first start plays.
        assertEquals(toDataSource(FIRST_STREAM), shadowOf(player(service)).getDataSource());
        assertTrue(player(service).isPlaying());
        // The progress dialog is the latest dialog and is already closed, because FIRST_STREAM was
        // added with a preparation delay of 0.
        assertSame(MainActivity.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(MainActivity.progressDialog.isShowing());
        assertTrue(isPlaying());
        assertEquals(R.drawable.stop, picture(button));
        assertEquals(R.drawable.stop, widgetPicture());
        // The service must run in the foreground under notification id 1234.
        assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
        // Events are logged as the name followed by key=value pairs, so this reads as event Action
        // with Radio set to Start.
        assertEquals("Action Radio=Start", lastAnalyticsEvent());

        // Tapping the widget's picture while playing must ask for the service again; idling the
        // looper first lets the click's pending work run.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.imageView).performClick();
        shadowMainLooper().idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopReleasesPlayerAndShowsStopped() {
        ServiceController<RadioService> service = play();
        MediaPlayer player = player(service.get());

        // The second tap asks to stop the service, and destroying it as the system would must
        // release the player into the END state.
        button.performClick();
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(isPlaying());
        assertEquals(R.drawable.play, picture(button));
        assertEquals(R.drawable.play, widgetPicture());
        assertEquals("Action Radio=Stop", lastAnalyticsEvent());
    }

    @Test
    public void playWhileOfflineWarnsAndStops() {
        goOffline();

        RadioService service = play().get();

        assertEquals("İnternet bağlantınızı kontrol ediniz!", ShadowToast.getTextOfLatestToast());
        // Offline, the service stops itself before it makes a player, so its mediaPlayer field
        // stays null.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(player(service));
    }

    @Test
    public void completionsFallBackToSecondThenThirdStream() {
        // Each completion stops the current service and starts the next URL in turn: first, then
        // second, then third. After the third completes, no further start is asked for.
        RadioService first = play().get();
        shadowOf(player(first)).invokeCompletionListener();
        assertTrue(shadowOf(first).isStoppedBySelf());

        RadioService second = runStartedService().get();
        assertEquals(toDataSource(SECOND_STREAM), shadowOf(player(second)).getDataSource());
        shadowOf(player(second)).invokeCompletionListener();

        RadioService third = runStartedService().get();
        assertEquals(toDataSource(THIRD_STREAM), shadowOf(player(third)).getDataSource());
        shadowOf(player(third)).invokeCompletionListener();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void streamStillAtZeroFiveSecondsAfterAnUpdateIsDropped() {
        // A preparation delay of -1 keeps FIRST_STREAM connecting, so the dialog stays open and
        // only the buffering updates decide the outcome.
        TestHost.addStream(FIRST_STREAM, -1);
        RadioService service = play().get();
        assertTrue(MainActivity.progressDialog.isShowing());
        // The listener is read from the player's private field so the test can call it directly
        // with chosen percentages.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player(service), "mOnBufferingUpdateListener");

        // Updates of 0 and then 20 show progress, so the service is still running 5 seconds later.
        listener.onBufferingUpdate(player(service), 0);
        listener.onBufferingUpdate(player(service), 20);
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A later update of 0 followed by 5 seconds without change must make the service give up:
        // it shows the stream error toast, closes the dialog and stops itself.
        listener.onBufferingUpdate(player(service), 0);
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals("Yayın akışı alınamadı!", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.progressDialog.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bufferingEndClosesDialogAndBufferingStartOfflineStops() {
        TestHost.addStream(FIRST_STREAM, -1);
        RadioService service = play().get();
        ShadowMediaPlayer player = shadowOf(player(service));

        // Buffering start while online only waits, and buffering end closes the dialog; the same
        // start with no network stops the service.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertFalse(shadowOf(service).isStoppedBySelf());
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(MainActivity.progressDialog.isShowing());

        goOffline();
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callPausesAndIdleResumes() {
        RadioService service = play().get();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        // A ringing call pauses the player and puts the button back to play; a return to idle
        // resumes playback and shows stop again.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player(service).isPlaying());
        assertEquals(R.drawable.play, picture(button));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player(service).isPlaying());
        assertEquals(R.drawable.stop, picture(button));
    }

    @Test
    public void unplugAfterPlugInStops() {
        RadioService service = play().get();

        // An unplug with no earlier plug-in must not stop the service.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowMainLooper().idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Only an unplug that follows a plug-in stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowMainLooper().idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void taskRemovedShowsPlayerStateOnWidget() {
        RadioService service = play().get();
        // Playback is paused by a ringing call while the service keeps running, so removing the
        // task must give the widget the play picture, following the player and not the service.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);

        service.onTaskRemoved(new Intent());

        assertEquals(R.drawable.play, widgetPicture());
    }
}
