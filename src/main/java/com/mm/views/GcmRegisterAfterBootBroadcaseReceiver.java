package com.mm.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mm.views.common.AppLog;
import com.mm.views.common.AppState;
import com.mm.views.common.Preferences;
import com.mm.views.util.NetworkUtils;

/**
 * Re-registers with GCM after boot, but only on devices that already hold a stored registration
 * id.
 */
public class GcmRegisterAfterBootBroadcaseReceiver extends BroadcastReceiver {

    private final String logTag = "GcmRegisterAfterBootBroadcaseReceiver";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug(logTag, "onReceive()");

        this.context = context.getApplicationContext();

        if(TextUtils.isEmpty(Preferences.getGcmRegistrationId())) {
            // The device was never registered with GCM before. So don't perform registration
             return;
        }

        // Offline or without Play Services nothing is cleared, so the stored id survives and the
        // next boot tries again.
        if(!NetworkUtils.isOffline()) {
            // Check device for Play Services APK
            if (checkPlayServices()) {
                // Start IntentService to register with GCM
                // Reset the retry count
                AppState.retryCount = 0;
                // Reset the reg id from Preferences before starting fresh registration.
                Preferences.setGcmRegistrationId("");
                Preferences.setGcmRegisteredOnServer(false);
                // Until saveToken stores the new token the id stays empty, so a later boot skips
                // re-registration if this attempt never gets a token.
                startRegistration();
            }
        }
    }

    private void startRegistration() {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    /**
     * Checks that Google Play Services is available on the device.
     */
    private boolean checkPlayServices() {
        AppLog.debug(logTag, "checkPlayServices()");

        // Any result other than SUCCESS skips registration without prompting the user.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }
}
