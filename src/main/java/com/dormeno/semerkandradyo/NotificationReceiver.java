/*
 * Turns the notification's NOTIFICATION_CLICK broadcast into a STOP_SERVICE start command for
 * RadioService. The service's onStartCommand then calls stopSelf, so tapping the notification's
 * image stops playback.
 */
package com.dormeno.semerkandradyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(RadioService.NOTIFICATION_CLICK)) {

            Log.i("LOG-->", "NOTIFICATION_CLICK");

            Intent serviceIntent = new Intent(context, RadioService.class);
            serviceIntent.setAction(RadioService.STOP_SERVICE);
            context.startService(serviceIntent);
        }
    }
}
