/*
 * Checks the registration screen: a known zip, registering again from a device that already has an
 * email, an unknown zip and an empty zip. register resets the app, types the zip and taps OK, then
 * returns at once. Tests that expect a server answer must wait for its result; the empty-zip test
 * asserts with no wait.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.mm.views.R;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.api.RequestManager;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static RegistrationActivity register(String zip) {
        TestSupport.setUp();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.EditTextZipCodeText)).setText(zip);
        // The click only starts registration; a known or unknown zip is answered later, which is
        // why those tests poll before asserting.
        activity.findViewById(R.id.ButtonRegistrationOk).performClick();
        return activity;
    }

    @Test
    public void aKnownZipRegistersStoresTheIssuedIdsAndMovesOn() {
        RegistrationActivity activity = register("10001");
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FavoriteSyncActivity.class.getName(), next.getComponent().getClassName());
        // Only non-null is checked for the secret id, while the home zip and the registration flag
        // are checked for exact values.
        assertNotNull(AppPreferences.getSecretId());
        assertEquals("10001", AppPreferences.getHomeZipCode());
        assertEquals(true, AppPreferences.isRegistrationDone());
    }

    @Test
    public void registeringAgainFromTheSameDeviceSavesTheProfilesEmail() throws Exception {
        TestSupport.setUp();
        // The device was registered before, with an email.
        AppPreferences.setUserDeviceId("device-registered-before");
        HashMap<String, String> before = new HashMap<>();
        before.put("zip", "10001");
        before.put("email", "ann.lee@example.com");
        // Registers this device directly through the service with zip and email, so the server
        // already holds an email for it before the screen registers.
        RequestManager.getInstance().getRegisterUserService(RuntimeEnvironment.getApplication()).registerUser(before).execute();

        register("10001");
        // Passing means the login id took the email from the earlier registration; the screen
        // itself never asked for one.
        TestSupport.waitFor(() -> "ann.lee@example.com".equals(AppPreferences.getLoginId()));
    }

    @Test
    public void anUnknownZipShowsTheServersMessageAndStays() {
        RegistrationActivity activity = register("99999");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast shows the server's own message, with the typed zip inside it.
        assertEquals("We could not find the ZIP code 99999. Please enter a valid ZIP code.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isRegistrationDone());
        // Null means the screen started nothing and stays where it is.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyZipIsRefusedWithTheAppsMessage() {
        RegistrationActivity activity = register("");

        // Asserted with no wait, so an empty zip is refused before any server call answers.
        assertEquals(activity.getString(R.string.enter_valid_Zip_code), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isRegistrationDone());
    }
}
