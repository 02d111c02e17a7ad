package com.mm.views;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // RegistrationIntentService fetches and saves the updated token
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Refresh takes the normal registration path, including its retry scheduling when no token
        // comes back.
        startService(intent);
    }
}
