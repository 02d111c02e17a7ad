/*
 * Schedules and handles a wake-up alarm that restarts token registration. scheduleAlarm sets an
 * alarm for a broadcast aimed at this class, and when it fires onReceive starts
 * RegistrationIntentService. cancelAlarm builds the same intent with request code 0, so its
 * PendingIntent matches the one scheduleAlarm set and clears that alarm.
 */
package com.mm.views;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mm.views.common.AppLog;

public class GcmReRegisterBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = "GcmReRegisterBroadcastReceiver";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug(logTag, "onReceive()");

        // Kept in the field because startRegistration reads it, so it must be set before that
        // call.
        this.context = context;

        startRegistration();
    }

    public void scheduleAlarm(Context context, long triggerTimeMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, GcmReRegisterBroadcastReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        /*
            If there is already an alarm for this intent, the new alarm will replace
            the old one (you don't have to call cancel() first).
         */
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, alarmIntent);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, GcmReRegisterBroadcastReceiver.class);
        // Same target class, request code and flags as in scheduleAlarm, which is what lets cancel
        // find the pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void startRegistration() {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }
}
