/*
 * Receives push messages and token refreshes: every non-null message is handed to
 * NotificationHelper as an Intent together with its notification body, and each new token is
 * stored in AppPreferences and then registered through PushRegistrar.
 */
package com.mm.views;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.PushRegistrar;

import app.core.AppLog;
import app.core.AppPreferences;

import app.helper.NotificationHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    /**
     * The token is saved synchronously first; registration then runs on a new plain thread, so
     * onNewToken returns without waiting for it.
     */
    private void registerToken(final String token) {
        // store token
        AppPreferences.setGcmRegistrationId(token);
        new Thread() {
            @Override
            public void run() {
                PushRegistrar.register(getApplicationContext(), token);
            }
        }.start();

    }

    /**
     * Called when message is received.
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info("MyFirebaseMsgService", "onMessageReceived(): Push msg received");

        if (remoteMessage == null) {
            AppLog.debug("MyFirebaseMsgService", "Notification empty");
            return;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (remoteMessage.getData().size() > 0) {
            AppLog.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }
        // Check if message contains a notification payload.
        AppLog.debug("MyFirebaseMsgService", "Message Notification Body: " + (notification != null ? notification.getBody() : ""));
        // Data-only messages have no notification payload, so an empty string is passed as the
        // body.
        NotificationHelper.handleMessage(remoteMessage.toIntent(), getApplicationContext(), (notification != null ? notification.getBody() : ""));

    }


    /**
     * Called when the token is refreshed.
     */
    @Override
    public void onNewToken(String token) {

        AppLog.debug("MyFirebaseMsgService", "Refreshed token: " + token);
        registerToken(token);
    }

}
