/*
 * Fetches an instance ID token for AppState.senderId on the IntentService worker thread, saves it
 * to Preferences and passes it to TokenRegistry. An empty token or a thrown exception schedules a
 * retry through a GcmReRegisterBroadcastReceiver alarm, which starts this service again. The delay
 * grows with the shared AppState.retryCount until maxRetries is reached, after which no further
 * alarm is set until the count is reset, as the boot receiver does before a fresh registration.
 */
package com.mm.views;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.mm.views.common.AppState;
import com.mm.views.common.Preferences;

public class RegistrationIntentService extends IntentService {

    /**
     * Caps the shared count at 5, so at most five retry alarms are set, with delays of 2, 4, 6, 8
     * and 10 seconds.
     */
    private final byte maxRetries = 5;
    private final int retryDelayMillis = 2000;

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(AppState.senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i("RegIntentService", "GCM Registration Token: " + token);

            // Assuming that the token will be null when Google server is NOT accessible.
            //(Both Play Services and Network Connectivity is on)
            if (TextUtils.isEmpty(token)) {
                // Retry later with a growing delay
                if(AppState.retryCount < maxRetries) {
                    AppState.retryCount += 1;
                    // Example: on the third retry retryCount is 3, so the alarm fires 3 × 2000 =
                    // 6000 ms from now.
                    long triggerTimeMillis = (System.currentTimeMillis() + AppState.retryCount * retryDelayMillis);
                    GcmReRegisterBroadcastReceiver gcmReReg = new GcmReRegisterBroadcastReceiver();
                    // Cancelling first leaves at most one pending retry alarm.
                    gcmReReg.cancelAlarm(this);
                    gcmReReg.scheduleAlarm(this, triggerTimeMillis);
                }

            } else {
                saveToken(token);
            }
        } catch (Exception e) {
            // Any thrown failure, including from getToken, is logged and retried like an empty token.
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            if(AppState.retryCount < maxRetries) {
                AppState.retryCount += 1;
                GcmReRegisterBroadcastReceiver gcmReReg = new GcmReRegisterBroadcastReceiver();
                gcmReReg.cancelAlarm(this);
                gcmReReg.scheduleAlarm(this, System.currentTimeMillis() + AppState.retryCount * retryDelayMillis);
            }
        }
    }

    private void saveToken(String token) {
        Preferences.setGcmRegistrationId(token);
        TokenRegistry.register(this, token);
    }
}
