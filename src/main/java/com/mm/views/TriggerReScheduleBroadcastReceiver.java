/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts back to this receiver; when it
 * fires, onReceive starts TriggerLocationService, as a foreground service from Android 8.0.
 */
package com.mm.views;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mm.views.service.TriggerLocationService;

import app.core.AppLog;

public class TriggerReScheduleBroadcastReceiver extends BroadcastReceiver {

    private final String tag = "TriggerReScheduleBroadcastReceiver";

    public void cancelAlarm(final Context context) {
        AppLog.debug(tag, "CancelAlarm");
        // The PendingIntent built here matches the one from setAlarm (same component, request code
        // 0), which is what lets AlarmManager find the alarm and cancel it.
        Intent intent = new Intent(context, TriggerReScheduleBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    
    /**
     * This method is used to set alarm to reschedule trigger service
     *
     * @param context app context
     * @param timeInMillis time in millis
     */
    public void setAlarm(final Context context, final long timeInMillis) {

        AppLog.debug(tag, "SetAlarm");

        final Intent intent = new Intent(context, TriggerReScheduleBroadcastReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // timeInMillis is wall-clock epoch time in milliseconds, and RTC_WAKEUP wakes the device.
        // Because the PendingIntent is the same on every call, a new alarm replaces the previous
        // one, and from Android 4.4 set() may deliver late so alarms can be batched.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        AppLog.debug(tag, "onReceive()");

        Intent mServiceIntent = new Intent(context, TriggerLocationService.class);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(mServiceIntent);
        } else {
            context.startService(mServiceIntent);
        }

    }
}
