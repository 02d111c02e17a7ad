/*
 * Tests LocationUpdateService with Play services replaced by PlayServicesShadows. Its static fix
 * supplies the current location, and its geofenceRequests list records what the service registers.
 * setUp grants fine location, sets the GPS flag and places the fix at one point. Each test then
 * creates the service and waits either on that list or on the service stopping itself. The first
 * test compares the registered fences with a geofence request for the same coordinates sent
 * directly to the backend server.
 */
package com.mm.views.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.mm.views.PlayServicesShadows;
import com.mm.views.TestSupport;
import com.mm.views.model.GeofenceLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.api.RequestManager;
import app.core.AppPreferences;
import app.geofence.LocationUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})
public class LocationUpdateServiceTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // The user allowed location in the intro.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUtils.setGpsPermissionFlag(true);
        // The list and the fix are static, so they are reset here; otherwise one test's requests
        // would leak into the next.
        PlayServicesShadows.geofenceRequests.clear();
        PlayServicesShadows.fix = new Location("gps");
        PlayServicesShadows.fix.setLatitude(40.7506);
        PlayServicesShadows.fix.setLongitude(-73.9972);
    }

    @Test
    public void aNewFixIsSavedAndTheStandInsStoreLocationsBecomeGeofences() throws Exception {
        Robolectric.buildService(LocationUpdateService.class, new Intent(app, LocationUpdateService.class)).create();
        // The service finishes after create() returns, so the first recorded geofence request
        // marks the end of its work.
        TestSupport.waitFor(() -> !PlayServicesShadows.geofenceRequests.isEmpty());

        // Element 0 of getSavedCoordinates(true, app) is compared with the fix's latitude. The
        // tolerance of 1e-9 absorbs double rounding.
        assertEquals(40.7506, LocationUtils.getSavedCoordinates(true, app)[0], 1e-9);
        assertEquals("40.7506", AppPreferences.getGeofenceLatitude());
        // The server is asked directly, with the fix's coordinates and "20", so the expected list
        // is what the service should have turned into fences.
        List<GeofenceLocation> expected = RequestManager.getInstance().getLocationService(app)
                .getGeofences("40.7506", "-73.9972", "20").execute().body().locations;
        List<Geofence> fences = PlayServicesShadows.geofenceRequests.get(0).getGeofences();
        assertFalse(expected.isEmpty());
        // Matching sizes and a first fence at the first location's lat and lon mean the order must
        // follow the server's list.
        assertEquals(expected.size(), fences.size());
        assertEquals(expected.get(0).lat, fences.get(0).getLatitude(), 1e-9);
        assertEquals(expected.get(0).lon, fences.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void aFixWithinTenMilesOfTheLastFencesAsksForNoNewOnes() {
        // The saved centre is about 0.0094° of latitude and 0.0072° of longitude from the fix.
        // That is roughly 0.65 and 0.38 miles, under a mile in all and well inside ten, so no new
        // fences should be fetched.
        AppPreferences.setGeofenceLatitude("40.76");
        AppPreferences.setGeofenceLongitude("-73.99");
        LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class,
                new Intent(app, LocationUpdateService.class)).create().get();
        // No geofence request is made in this case, so stopping itself is the only sign that the
        // service has finished.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The saved latitude keeps "40.76" instead of taking the fix's value, and nothing was
        // registered.
        assertEquals("40.76", AppPreferences.getGeofenceLatitude());
        assertTrue(PlayServicesShadows.geofenceRequests.isEmpty());
    }
}
