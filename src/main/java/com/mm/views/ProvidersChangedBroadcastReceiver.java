package com.mm.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import app.core.AppLog;
import com.mm.views.common.Preferences;
import com.mm.views.location.LocationProviders;
import com.mm.views.service.LocationUpdateService;
import com.mm.views.util.UiApplication;

/**
 * Acts only when coarse location is granted and a provider is enabled; any other provider change
 * is ignored.
 */
public class ProvidersChangedBroadcastReceiver extends WakefulBroadcastReceiver {
    String logTag = "ProvidersChangedBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        LocationManager mLoc = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if ((ContextCompat.checkSelfPermission(UiApplication.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (LocationProviders.isProviderEnabled(context))) {
            AppLog.debug(logTag, "Provider enabled");
            Preferences.setLocationProviderEnabled(true);
            // Disabling a provider changes nothing here, so these values stay as they were until
            // the next enabled broadcast.
            UiApplication.locationUpdateState = 1;
            context.startService(new Intent(context,LocationUpdateService.class));
        }
    }
}
