/*
 * Acts on boot completion when fine location permission is granted and location alerts are
 * enabled. It sets the geofence re-register preference and displayMode, then starts one location
 * run: a unique WorkManager job on Android 12 and above, a foreground service on 8.0 to 11, and a
 * plain started service below 8.0.
 */
package com.mm.views.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mm.views.util.UiApplication;

import app.core.AppLog;
import app.core.AppPreferences;

public class MyStartupIntentReceiver extends BroadcastReceiver {
    private String tag = "MyStartupIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(tag, "onReceive()");
        // The action is matched case-insensitively; any other broadcast is ignored.
        if (intent.getAction().compareToIgnoreCase("android.intent.action.BOOT_COMPLETED") == 0) {
            // The permission is checked against UiApplication.instance rather than the received
            // context.
            if (ContextCompat.checkSelfPermission(UiApplication.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // request location update
                requestLocationUpdateForService(context);
            }
        }
    }

    private void requestLocationUpdateForService(Context context) {
        AppLog.debug(tag, "requestLocationUpdateForService()");
        if (AppPreferences.isLocationAlert()) {
            // Setting this makes the next location run fetch geofences whatever the distance
            // moved.
            AppPreferences.setGeofenceReRegister(true);
            UiApplication.displayMode = 1;
            Intent serviceIntent = new Intent(context, LocationUpdateService.class);
            // Android 12 restricts starting foreground services from the background, so from that
            // level the work goes through WorkManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AppLog.debug(tag, "OneTimeWorkRequest()");
                try {
                    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                            .addTag("LocationUpdateForService");
                    OneTimeWorkRequest myWorkRequest = builder.build();
                    // With KEEP, a pending or running job under this name is kept and the new
                    // request dropped, so repeated broadcasts don't stack runs.
                    WorkManager
                            .getInstance(context)
                            .enqueueUniqueWork("LocationUpdateForService", ExistingWorkPolicy.KEEP, myWorkRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppLog.debug(tag, "startForegroundService()");
                    // The started service must call startForeground soon after this, which its
                    // onCreate does on 8.0 and above.
                    context.startForegroundService(serviceIntent);
                } else {
                    AppLog.debug(tag, "startService()");
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
