/*
 * Drives MyFirebaseMessagingService directly with hand-built RemoteMessages. It then inspects what
 * Robolectric's NotificationManager shadow recorded, the intent behind each notification, the
 * notification channels and AppPreferences. Each test gets fresh state from TestSupport.setUp and
 * a registered user. The service is created through Robolectric, so its onCreate has run.
 */
package com.mm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mm.views.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerUser("10001");
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void aFavouritesPushPostsANotificationThatOpensTheFavouritesTab() {
        Bundle data = new Bundle();
        // type is passed through to the opening intent and stored in preferences, and alert
        // becomes the notification's text.
        data.putString("type", "fav");
        data.putString("alert", "New offers at your favourite stores");
        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New offers at your favourite stores", shadowOf(posted.get(0)).getContentText());
        // getSavedIntent recovers the Intent the PendingIntent was built from, so its target and
        // extras can be checked.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isFromNotification", false));
        assertEquals("fav", open.getStringExtra("type"));
        assertEquals("fav", AppPreferences.getNotificationType());
    }

    @Test
    public void aSecondPushWithinASecondIsDropped() {
        Bundle first = new Bundle();
        first.putString("type", "nrby");
        first.putString("alert", "Deals near you");
        service.onMessageReceived(new RemoteMessage(first));
        // Copying the first bundle keeps the same type, so only the alert differs, and the second
        // message arrives straight after the first.
        Bundle second = new Bundle(first);
        second.putString("alert", "More deals near you");
        service.onMessageReceived(new RemoteMessage(second));

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification shown still carries the first alert, so the second message never
        // replaced it.
        assertEquals("Deals near you", shadowOf(shown).getContentText());
    }

    @Test
    public void aPushAfterTheSoundIsTurnedOffUsesASilentChannel() {
        Bundle data = new Bundle();
        data.putString("type", "fav");
        data.putString("alert", "New offers at your favourite stores");
        service.onMessageReceived(new RemoteMessage(data));
        AppPreferences.setNotificationSoundOn(false);
        // Resetting the stored timestamp to 0 lets the second message past the one-second rule
        // tested above; without the reset, the silent case would never be reached.
        AppPreferences.setTimestampNotificationGenerate(0);
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // A channel's sound cannot change once the channel exists, so a silent notification must
        // use a different channel from the first, sounding one.
        assertNull(manager.getNotificationChannel(shown.getChannelId()).getSound());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheStandIn() {
        // Registration finishes off the test thread, so the test polls the status flag before
        // reading the stored token.
        service.onNewToken("fcm-token-1");

        TestSupport.waitFor(AppPreferences::isGcmDeviceTokenStatus);
        assertEquals("fcm-token-1", AppPreferences.getPreferences().getString("gcm_registration_id", null));
    }
}
