/*
 * Sends BOOT_COMPLETED to MyStartupIntentReceiver with fine location granted, the GPS flag and the
 * location-alert preference on, and follows the result through to geofencing. PlayServicesShadows
 * reports a set location and records geofence requests. The worker runs on a real single-thread
 * executor, and waitFor idles the main looper until results from that thread appear. The test ends
 * by checking that the unique work "LocationUpdateForService" finished as SUCCEEDED.
 */
package com.mm.views.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mm.views.PlayServicesShadows;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executors;

import app.core.AppPreferences;
import app.geofence.LocationUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})
public class MyStartupIntentReceiverTest {

    @Test
    public void afterBootWithLocationAlertsOnTheWorkerRegistersTheStandInsGeofences() {
        TestSupport.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // A real executor, unlike the no-op one in the providers test, so the worker body actually
        // runs off the main thread.
        TestSupport.startWorkManager(Executors.newSingleThreadExecutor());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUtils.setGpsPermissionFlag(true);
        AppPreferences.setLocationAlert(true);
        // geofenceRequests and the reported location are static on PlayServicesShadows, so they
        // are reset here to stop an earlier test's entries from satisfying the wait below.
        PlayServicesShadows.geofenceRequests.clear();
        // The location the shadowed location services hand to the worker.
        PlayServicesShadows.fix = new Location("gps");
        PlayServicesShadows.fix.setLatitude(40.7506);
        PlayServicesShadows.fix.setLongitude(-73.9972);

        new MyStartupIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Requests arrive from the worker thread, so the test waits for the first one and then
        // requires it to carry at least one geofence.
        TestSupport.waitFor(() -> !PlayServicesShadows.geofenceRequests.isEmpty());
        assertFalse(PlayServicesShadows.geofenceRequests.get(0).getGeofences().isEmpty());
        // isFinished is also true for FAILED and CANCELLED, so the next assert is what tells
        // success apart.
        TestSupport.waitFor(() -> workState(app).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, workState(app));
    }

    // Reads the state of the first entry under the unique name; any exception from the future or
    // the list is rethrown as AssertionError so the lambdas in waitFor can call it.
    private static WorkInfo.State workState(Application app) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("LocationUpdateForService").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
