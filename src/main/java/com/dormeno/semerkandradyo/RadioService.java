/*
 * Plays the radio stream in a started service and keeps the screen, the widget and the
 * notification in step with it. A start with no action checks connectivity, builds a MediaPlayer
 * for one of three stream addresses chosen by the Global flags, and prepares it asynchronously.
 * Once prepared, it starts playback, listens for calls and headset unplugs, posts a sticky
 * RadioStatus(true), refreshes the widget and goes foreground. A STOP_SERVICE start, an unplug,
 * lost network or a stalled buffer leads to stopSelf, and stopMedia in onDestroy releases the
 * player and reverses those steps. When a stream ends or fails, onCompletion marks the next
 * address as tried and starts the service again.
 */
package com.dormeno.semerkandradyo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class RadioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer mediaPlayer;
    private NotificationManager notificationManager;
    private Notification notification;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Broadcast action sent by the notification's image view and matched by NotificationReceiver.
     */
    public static String NOTIFICATION_CLICK = "NOTIFICATION_CLICK";
    /**
     * Start-command action that makes onStartCommand call stopSelf instead of opening a stream.
     */
    public static String STOP_SERVICE = "stop_service";
    /**
     * Set by headsetReceiver: 1 keeps playing and 0 makes that receiver stop the service. It
     * starts at 1, so registering the receiver with no headset plugged in does not stop playback.
     */
    private int headsetSwitch = 1;
    private TelephonyManager telephonyManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Pauses during a ringing or active call and resumes when the line goes idle. It posts a
     * non-sticky RadioStatus so that an open MainActivity swaps its icon, and it leaves the sticky
     * status unchanged.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    playMedia();
                    EventBus.getDefault().post(new RadioStatus(true));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseMedia();
                    EventBus.getDefault().post(new RadioStatus(false));
                    break;
            }
        }
    };

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        private boolean headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);

                // Only a plug followed by an unplug stops playback. Registering while a headset is
                // in gives state 1, which sets connected and switch 1, and a later state 0 then
                // sets switch 0. Registering with no headset gives state 0 while not connected, so
                // nothing changes and the switch stays at 1.
                if (headsetConnected && state == 0) {
                    headsetConnected = false;
                    headsetSwitch = 0;
                } else if (!headsetConnected && state == 1) {
                    headsetConnected = true;
                    headsetSwitch = 1;
                }
            }

            switch (headsetSwitch) {
                case 0:
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        System.out.println("onPrepared()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service is driven only through startService and stopService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("LOG-->", "radio service started");

        // A start with no intent or no action means play. Any action other than STOP_SERVICE falls
        // through and does nothing.
        if (intent == null || intent.getAction() == null) {
            if (NetworkUtility.isOnline(getApplicationContext())) {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {

                    String radioStreamUrl;
                    // The Global flags pick the stream. With neither flag set it uses the .m3u8
                    // address, with only the second flag the .pls address, and with both flags the
                    // RTSP address; onCompletion sets the flags in that order.
                    if (Global.isSecondUrlTried && !Global.isThirdUrlTried) {
                        radioStreamUrl = "http://semerkandshoutcast.mediatriple.net:8004/listen.pls?sid=1";
                    } else if (Global.isSecondUrlTried && Global.isThirdUrlTried) {
                        radioStreamUrl = "rtsp://semerkandshoutcast.mediatriple.net:1935/semerkandradyolive/semerkandshoutcast.stream";
                    } else {
                        radioStreamUrl = "http://semerkandshoutcast.mediatriple.net:1935/semerkandradyolive/semerkandshoutcast.stream/Playlist.m3u8";
                    }

                    mediaPlayer.setDataSource(radioStreamUrl);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.i("LOG-->", e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.i("LOG-->", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("LOG-->", e.getMessage());
                }

                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);

                // The dialog is static and owned by MainActivity, and it is null once that
                // activity is destroyed, so each use here checks for null first.
                if (MainActivity.progressDialog != null) {
                    MainActivity.progressDialog.show();
                }

                // Preparation runs in the background, and nothing plays until the prepared
                // listener below fires.
                mediaPlayer.prepareAsync();

                // Replaces the OnPreparedListener set above, so this callback, not the service's
                // own onPrepared, handles the end of prepareAsync.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        System.out.println("onPrepared()");

                        mediaPlayer.start();

                        Bundle params = new Bundle();
                        params.putString("Radio", "Start");
                        mFirebaseAnalytics.logEvent("Action", params);

                        // When isThirdUrlTried is set, the dialog stays up here and is dismissed
                        // on MEDIA_INFO_BUFFERING_END or by onStreamError.
                        if (!Global.isThirdUrlTried) {
                            if (MainActivity.progressDialog != null) {
                                MainActivity.progressDialog.dismiss();
                            }
                        }

                        // START LISTENING FOR HEADPHONES AND PHONE STATE
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Call and headset monitoring begin only after playback starts, and
                        // stopMedia undoes both.
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

                        // SEND EVENT FOR LISTENING ACTIAVTY
                        EventBus.getDefault().removeAllStickyEvents();
                        // Clearing first leaves RadioStatus(true) as the only sticky event.
                        // MainActivity.getRadioStatus reads it whenever that activity rebuilds its
                        // layout.
                        EventBus.getDefault().postSticky(new RadioStatus(true));

                        updateWidget(true);

                        // INITIOLIZE NOTIFICATION BAR
                        initNotification();
                    }
                });
            } else {
                // When offline, the service warns the user, stops, and tells the system not to
                // restart it.
                Toast.makeText(getApplicationContext(), "İnternet bağlantınızı kontrol ediniz!", Toast.LENGTH_LONG).show();
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        } else if (intent.getAction().equals(STOP_SERVICE)) {
            Log.i("LOG", "STOP_SERVICE");
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Latest percentage from onBufferingUpdate, read by the delayed checks that it posts.
     */
    int bufferPercent;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        System.out.println("onBufferingUpdate() " + percent + " " + mediaPlayer.getAudioSessionId());
        // Each update schedules a check 5 seconds later, and that check reads bufferPercent as it
        // is then, not this call's percent. For example, if updates of 0 arrive at 0 s and 2 s and
        // nothing higher follows, the check at 5 s calls onStreamError and the service stops.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (bufferPercent == 0) {
                    System.out.println("postDelayed()");
                    onStreamError();
                }

            }
        }, 5000);
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        System.out.println("onCompletion()");

        // Runs on a normal end, or after onError returns false. The first time, it sets the second
        // flag, stops, and starts again with no action, so onStartCommand picks the .pls address;
        // the second time it moves to the RTSP address. Once both flags are set, a completion does
        // nothing more.
        if (!Global.isSecondUrlTried) {
            Global.isSecondUrlTried = true;
            stopSelf();

            Intent i = new Intent(getBaseContext(), RadioService.class);
            startService(i);
        } else if (Global.isSecondUrlTried && !Global.isThirdUrlTried) {
            Global.isThirdUrlTried = true;
            stopSelf();

            Intent i = new Intent(getBaseContext(), RadioService.class);
            startService(i);
        }
    }

    /**
     * Ends a stalled start: hides the dialog, tells the user, and stops the service so that
     * onDestroy releases the player.
     */
    private void onStreamError() {

        if (MainActivity.progressDialog != null) {
            MainActivity.progressDialog.dismiss();
        }

        Toast.makeText(getBaseContext(), "Yayın akışı alınamadı!", Toast.LENGTH_LONG).show();
        stopSelf();
    }

    /**
     * Only logs the codes. Returning false makes MediaPlayer call onCompletion, which moves on to
     * the next stream address.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        System.out.println("onError()");

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                System.out.println("MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                System.out.println("MEDIA_ERROR_SERVER_DIED");
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                System.out.println("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                System.out.println("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                System.out.println("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                System.out.println("MEDIA_ERROR_TIMED_OUT");
                break;
        }

        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        Log.i("onInfo", String.valueOf(what));

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                System.out.println("MEDIA_INFO_BUFFERING_START");

                // Buffering with no network stops the service instead of waiting.
                if (!NetworkUtility.isOnline(getApplicationContext()))
                    stopSelf();

                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                System.out.println("MEDIA_INFO_BUFFERING_END");

                // Buffering end is where the dialog closes for the RTSP address, because its
                // prepared callback leaves the dialog open.
                if (MainActivity.progressDialog != null) {
                    MainActivity.progressDialog.dismiss();
                }

                break;

        }
        return false;
    }

    /**
     * Builds an ongoing notification from a custom layout. Tapping its body reopens MainActivity,
     * and CLEAR_TOP with SINGLE_TOP reuse an existing instance. Tapping its image view broadcasts
     * NOTIFICATION_CLICK, which NotificationReceiver turns into STOP_SERVICE. startForeground
     * shows the notification and runs the service in the foreground.
     */
    private void initNotification() {

        Context context;
        Log.i("LOG", "initNotification");
        System.out.println("initNotification");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new Notification();

        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        notification.contentView = notificationView;

        // SET NOTIFICATION SMALL ICON
        notification.icon = R.drawable.notification_icon;

        // SET NOTIFICATION TICKER
        notification.tickerText = "Dormeno Radyo";

        // SET INDIVIDUALLY THE NOTIFICATION TIME
        notification.when = System.currentTimeMillis();

        // SET NOTIFICATION FLAG
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        context = getApplicationContext();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.contentIntent = contentIntent;

        Intent onClickIntent = new Intent(NOTIFICATION_CLICK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageView, pendingIntent);

        startForeground(1234, notification);
    }

    /**
     * Checks for a null player, because the call listener can fire before a player exists or after
     * it has been released.
     */
    public void playMedia() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pauseMedia() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Does its work only while a player exists, and nulls mediaPlayer afterwards, so a second call
     * does nothing.
     */
    public void stopMedia() {
        Log.i("LOG", "stopMedia()");

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered, which happens when the service stops before preparation finishes.
                unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException e) { }

            if (telephonyManager != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

            cancelNotification();

            // SEND EVENT FOR LISTENING ACTIAVTY
            EventBus.getDefault().removeAllStickyEvents();
            // The sticky RadioStatus(false) lets a MainActivity built later show the play icon.
            EventBus.getDefault().postSticky(new RadioStatus(false));

            updateWidget(false);

            Bundle params = new Bundle();
            params.putString("Radio", "Stop");
            mFirebaseAnalytics.logEvent("Action", params);
        }
    }

    public IBinder onUnBind(Intent arg0) {
        return null;
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onDestroy() {
        Log.i("LOG-->", "radio service stopped");
        // stopSelf and stopService both end here, so all cleanup lives in stopMedia.
        stopMedia();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("LOG", "onTaskRemoved");
        // Refreshes the widget icon when the app's task is removed.
        updateWidget(mediaPlayer.isPlaying());
    }

    /**
     * True shows the stop icon, false the play icon, and both hide the progress bar. The partial
     * update keeps each widget's click intent.
     */
    private void updateWidget(boolean status) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.radio_widget);

        if (status) {
            remoteViews.setImageViewResource(R.id.imageView, R.drawable.stop);

        } else {
            remoteViews.setImageViewResource(R.id.imageView, R.drawable.play);
        }
        remoteViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);

        // Applies the same views to every placed instance of RadioWidget.
        ComponentName thisWidget = new ComponentName(this, RadioWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    private void cancelNotification() {
        System.out.println("cancelNotification()");
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(NOTIFICATION_ID);
    }
}
