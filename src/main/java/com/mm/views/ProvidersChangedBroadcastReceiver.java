/*
 * Reacts to a location-provider change broadcast. Only when coarse location permission is granted
 * and location is on does it record the provider as enabled, set UiApplication.locationUpdateState
 * to 1 and start location updates in the way the running Android version allows. If either check
 * fails, nothing is changed and no earlier state is reset.
 */
package com.mm.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationUtils;
import com.mm.views.service.LocationUpdateService;
import com.mm.views.service.LocationUpdateWorker;
import com.mm.views.util.UiApplication;

public class ProvidersChangedBroadcastReceiver extends BroadcastReceiver {
    String logTag = "ProvidersChangedBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Permission is checked against the application instance rather than the receiving
        // context; both conditions must hold.
        if ((ContextCompat.checkSelfPermission(UiApplication.instance, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (LocationUtils.isLocationEnabled(context))) {
            AppLog.debug(logTag, "Provider enabled");
            AppPreferences.setLocationProviderEnabled(true);
            UiApplication.locationUpdateState = 1;
            // The app may be in the background here. From Android 12 a foreground service
            // cannot be started then, so the location worker runs instead, as after boot; from
            // Android 8.0 a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A unique work name with KEEP drops the new request while work of that name is
                // still pending or running, so repeated broadcasts do not stack workers.
                WorkManager.getInstance(context).enqueueUniqueWork("LocationUpdateForService", ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(LocationUpdateWorker.class).addTag("LocationUpdateForService").build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context,LocationUpdateService.class));
            } else {
                context.startService(new Intent(context,LocationUpdateService.class));
            }
        }
    }
}
