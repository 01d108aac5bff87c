/*
 * Tells whether a service class is running by scanning the services that the activity manager
 * reports and comparing each one's component class name with the class's name.
 */
package com.dormeno.semerkandradyo;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtility {

    /**
     * True when the given service class is among the running services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the manager will report, so a cap
        // doesn't hide a match.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
