/*
 * Runs the geofence-entry path end to end. A hand-made ENTER broadcast reaches
 * ReceiveTransitionsBroadcastReceiver, which starts TriggerLocationService. The test creates that
 * service itself, waits until the nearby-mall answer reflects the posted location, and then checks
 * for a follow-up alarm. Play services is replaced by PlayServicesShadows, whose fix is the
 * location every request gets.
 */
package com.mm.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.mm.views.service.TriggerLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.RequestManager;
import app.geofence.Geofence;
import app.geofence.LocationUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})
public class ReceiveTransitionsBroadcastReceiverTest {

    @Test
    public void enteringAStoreFencePostsTheLocationToTheStandIn() throws Exception {
        TestSupport.setUp();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerUser("10001");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUtils.setGpsPermissionFlag(true);
        // The user is in San Rafael, by the Marin Town Center, far from the home ZIP.
        Location fix = new Location("gps");
        // The fix has the same coordinates as the fence built below, so it lies at the fence's
        // centre.
        fix.setLatitude(38.0282);
        fix.setLongitude(-122.5302);
        PlayServicesShadows.fix = fix;

        // Play services reports an ENTER transition of one of the app's fences.
        Parcel fence = Parcel.obtain();
        ((Parcelable) new Geofence("0", 38.0282, -122.5302, 300f, -1L, 3).toGeofence()).writeToParcel(fence, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(fence.marshall());
        app.sendBroadcast(new Intent(app, ReceiveTransitionsBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
        // Delivers the pending broadcast; the receiver runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the test reads the
        // recorded intent and builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TriggerLocationService.class.getName(), started.getComponent().getClassName());
        // Only create() is driven here; onStartCommand is not called.
        Robolectric.buildService(TriggerLocationService.class, started).create();

        // The stand-in now measures from the posted point: the user's nearest mall is in Marin.
        TestSupport.waitFor(() -> "Marin Town Center".equals(nearestMall(app)));
        // One follow-up report is scheduled.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Unwraps the operation PendingIntent of the next scheduled alarm to its saved intent, so
        // the target receiver can be checked.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TriggerReScheduleBroadcastReceiver.class.getName(), alarm.getComponent().getClassName());
    }

    private static String nearestMall(Application app) {
        try {
            // Runs the call synchronously and takes the name of the first mall in the answer; any
            // exception becomes an AssertionError with that exception as its cause.
            return RequestManager.getInstance().getNearbyMallService(app).getNearbyMalls(new HashMap<>())
                    .execute().body().malls.get(0).name;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
