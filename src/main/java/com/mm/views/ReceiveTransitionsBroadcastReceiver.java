/*
 * Reacts to geofence transition broadcasts: an enter transition resets UiApplication.displayMode
 * to 0, clears the trigger-rescheduled flag and starts TriggerLocationService. Exit transitions
 * are only logged, and events with errors or other transition types do nothing.
 */
package com.mm.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.geofence.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mm.views.service.TriggerLocationService;
import com.mm.views.util.UiApplication;

import app.core.AppLog;
import app.core.AppPreferences;

public class ReceiveTransitionsBroadcastReceiver extends BroadcastReceiver {

    private String logTag = "ReceiveTransitionsBroadcastReceiver";

    Context context;

    public ReceiveTransitionsBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        this.context = context;
        AppLog.debug(logTag, "onReceive");

        // Extract the geofence transitions triggered by the request
        GeofencingEvent geofenceTransitionEvent = GeofencingEvent.fromIntent(intent);
        // GeofencingEvent.fromIntent can yield null for an intent without geofencing data; such
        // broadcasts are dropped.
        if (geofenceTransitionEvent == null) {
            return;
        }

        if (!geofenceTransitionEvent.hasError()) {
            AppLog.debug(logTag, "onReceive: Success in Geofence Receiver");
            int geofenceTransition = geofenceTransitionEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    AppLog.debug(logTag, "GEOFENCE_TRANSITION_ENTER");
                    UiApplication.displayMode = 0;

                    // The flag is cleared before the service starts, so the run launched by this
                    // entry begins with it false.
                    AppPreferences.setTriggerServiceRescheduled(false);
                    Intent mServiceIntent = new Intent(context, TriggerLocationService.class);

                    // From Android 8.0 a background app must use startForegroundService, and the
                    // started service then has to call startForeground within a few seconds; older
                    // versions use plain startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(mServiceIntent);
                    } else {
                        context.startService(mServiceIntent);
                    }


                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    AppLog.debug(logTag, "GEOFENCE_TRANSITION_EXIT");
                }
            }

        } else {
            AppLog.debug(logTag, "onReceive: Error in GeoFence Receiver");
        }

    }
}
