/*
 * Walks the intro screen's two exits to RegistrationActivity, with Play Services shadows supplying
 * availability and a fixed location. The allow path needs the GPS feature and both fine and
 * background location permissions granted before the activity is built. It then confirms a
 * platform AlertDialog followed by an AppCompat one. Both paths must leave a device id stored.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.mm.views.PlayServicesShadows;
import com.mm.views.R;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.geofence.LocationUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})
public class IntroTest {

    /** The next screen started, past the permission requests. */
    private static Intent nextOf(IntroActivity intro) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals. Intents with no component are skipped, and polling goes on until an
        // explicit screen is started.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent started = shadowOf(intro).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void letsStartWithLocationAllowedRegistersLocationAndGoesToRegistration() {
        TestSupport.setUp();
        // The fix is a static field, so it must be set before the activity is built. The latitude
        // 40.75 is read back below with a tolerance of 0.001.
        PlayServicesShadows.fix = new Location("gps");
        PlayServicesShadows.fix.setLatitude(40.75);
        PlayServicesShadows.fix.setLongitude(-73.99);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        intro.findViewById(R.id.TextView_lets_start).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog is an AppCompat one that appears asynchronously, so the test waits for
        // that type before clicking it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(RegistrationActivity.class.getName(), nextOf(intro).getComponent().getClassName());
        assertNotNull(AppPreferences.getUserDeviceId());
        assertTrue(LocationUtils.getGpsPermissionFlag());
        // The saved location is stored asynchronously, after the screen change.
        TestSupport.waitFor(() -> LocationUtils.getSavedLocation(intro, true) != null);
        assertEquals(40.75, LocationUtils.getSavedLocation(intro, true).getLatitude(), 0.001);
    }

    @Test
    public void laterGoesToRegistration() {
        TestSupport.setUp();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        intro.findViewById(R.id.TextView_later).performClick();

        assertEquals(RegistrationActivity.class.getName(), nextOf(intro).getComponent().getClassName());
        assertNotNull(AppPreferences.getUserDeviceId());
    }
}
