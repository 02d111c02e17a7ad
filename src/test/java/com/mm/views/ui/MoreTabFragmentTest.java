/*
 * Drives the More tab of HomeActivity under Robolectric and checks that each control's effect
 * reaches AppPreferences, the backend profile, the screen or a started Intent. setUp registers
 * user 10001, builds the activity, picks the More drawer item and idles the main looper, then
 * keeps the content_frame fragment's view in `more` for the tests to tap. Most of the work behind
 * a tap finishes off the test thread, so each test polls with TestSupport.waitFor until the stored
 * value changes before it asserts. The helper profile() reads the profile back from the backend,
 * and enterHomeZip fills and confirms the home ZIP dialog.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.mm.views.PlayServicesShadows;
import com.mm.views.R;
import com.mm.views.ReceiveTransitionsBroadcastReceiver;
import com.mm.views.TestSupport;
import com.mm.views.model.UserProfileResponse;
import com.mm.views.ui.phone.CustomWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MoreTabFragmentTest {

    /**
     * Rebuilt for every test, so no test sees screen state left by another.
     */
    private HomeActivity home;
    private View more;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // The user is registered with home ZIP 10001 before the activity is built;
        // unknownHomeZipIsNotStored later expects exactly this ZIP to survive a rejected change.
        TestSupport.registerUser("10001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The drawer action only queues the fragment transaction, so without the idle() below
        // findFragmentById would return null and `more` could not be read.
        nav.getMenu().performIdentifierAction(R.id.nav_more, 0);
        idle();
        more = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Runs everything queued on the paused main looper, such as fragment commits and posted
     * callbacks, before the test goes on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weekdayAlertTimeIsSentAsTheSchedule() {
        // The weekday alert is switched on and its flag confirmed as stored before the time is
        // picked, so the time change is made with the schedule already on.
        more.findViewById(R.id.Button_WeekdaysStatus).performClick();
        TestSupport.waitFor(() -> AppPreferences.getPreferences().getBoolean("prevWeekdayAlert", false));

        more.findViewById(R.id.Button_WeekdayTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker gets 9:05 and is confirmed; the hour default of 18 in the wait below differs
        // from 9, so the wait passes only once the new hour is really written.
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> AppPreferences.getPreferences().getInt("prevweekdayhour", 18) == 9);

        // The minute default 0 differs from the expected 5 for the same reason, and the weekend
        // flag check below uses default true so that only a stored false passes.
        assertEquals(5, AppPreferences.getPreferences().getInt("prevweekdayminute", 0));
        // The button shows the time in 12-hour form with a two-digit minute: hour 9, minute 5
        // becomes "9:05 AM".
        assertEquals("9:05 AM", ((Button) more.findViewById(R.id.Button_WeekdayTime)).getText().toString());
        // The weekend schedule stays off.
        assertEquals(false, AppPreferences.getPreferences().getBoolean("prevWeekendAlert", true));
    }

    @Test
    public void weekendDealsAlertIsStoredByTheStandIn() throws Exception {
        ToggleButton toggle = more.findViewById(R.id.ToggleButton_weekend_deals_alert);
        // On until turned off; each tap sends the opposite of the stored flag.
        assertTrue(toggle.isChecked());
        // First tap: the flag goes off locally, and profile() then confirms the backend's
        // weekendAlert is false too.
        toggle.performClick();
        TestSupport.waitFor(() -> !AppPreferences.isWeekendDealsAlertsOn());
        assertFalse(profile().weekendAlert);

        // Second tap restores the on state in the preferences, on the button and on the backend.
        toggle.performClick();
        TestSupport.waitFor(AppPreferences::isWeekendDealsAlertsOn);
        assertTrue(toggle.isChecked());
        assertTrue(profile().weekendAlert);
    }

    @Test
    @Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})
    public void locationAlertsTurnedOffRemoveTheAppsGeofences() {
        // With all three location permissions and the GPS feature granted, the first tap can
        // switch location alerts on.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // removedGeofences is static and outlives a test, so it is emptied before this test's
        // taps; otherwise the wait below could pass on removals from an earlier run.
        PlayServicesShadows.removedGeofences.clear();
        ToggleButton toggle = more.findViewById(R.id.toggleButton_location_alert);
        toggle.performClick();
        TestSupport.waitFor(AppPreferences::isLocationAlert);

        // The second tap switches alerts off; the test waits until at least one geofence removal
        // is recorded.
        toggle.performClick();
        TestSupport.waitFor(() -> !PlayServicesShadows.removedGeofences.isEmpty());
        assertFalse(AppPreferences.isLocationAlert());
        // The removed geofences' PendingIntent targets ReceiveTransitionsBroadcastReceiver, which
        // shows that the app's own transition geofences were the ones removed.
        assertEquals(ReceiveTransitionsBroadcastReceiver.class.getName(),
                shadowOf(PlayServicesShadows.removedGeofences.get(0)).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Runs the profile request synchronously on the test thread and returns its parsed body.
     */
    private UserProfileResponse profile() throws Exception {
        return RequestManager.getInstance().getRegisterUserService(home).getUserProfile().execute().body();
    }

    /**
     * Tapping the home ZIP row opens the ZIP dialog; the text is typed into it and the dialog's
     * own positive button confirms it.
     */
    private void enterHomeZip(String zip) {
        more.findViewById(R.id.relative_home_zipcode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_homeZipcode)).setText(zip);
        dialog.findViewById(R.id.custom_dialog_button_positive).performClick();
    }

    @Test
    public void homeZipIsChangedOnTheServerAndShown() {
        enterHomeZip("10019");
        // The shown value and the success toast are checked only after the new ZIP is stored.
        TestSupport.waitFor(() -> "10019".equals(AppPreferences.getPreferences().getString("homeZipCode", "")));

        assertEquals("10019", ((TextView) more.findViewById(R.id.textView_home_zipcode_value)).getText().toString());
        assertEquals(home.getString(R.string.toast_profile_updated_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownHomeZipIsNotStored() {
        // For this ZIP no preference changes, so the end of the request is detected instead: the
        // looper is idled and the test waits until the latest dialog is a ProgressDialog that is
        // no longer showing.
        enterHomeZip("99999");
        idle();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());

        // Both the stored and the shown ZIP keep the value registered in setUp.
        assertEquals("10001", AppPreferences.getPreferences().getString("homeZipCode", ""));
        assertEquals("10001", ((TextView) more.findViewById(R.id.textView_home_zipcode_value)).getText().toString());
    }

    @Test
    public void feedbackMailsSupportAndAboutOpensTheWebPage() {
        // The feedback mail is a SENDTO mailto Intent addressed to the android_support string,
        // with a body containing the device id followed by " / ".
        more.findViewById(R.id.textView_send_us_your_comments).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(home.getString(R.string.android_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AppPreferences.getUserDeviceId() + " / "));

        // Sharing goes through a chooser, so only the chooser action is checked.
        more.findViewById(R.id.textView_share_your_geoqpons_experiences).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // About starts CustomWebViewActivity; that screen is then built from the same Intent to
        // check that its WebView loads the about page URL as AppConfig.resolveUrl maps it.
        more.findViewById(R.id.textView_about_geoqpons).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), about.getComponent().getClassName());

        CustomWebViewActivity page = Robolectric.buildActivity(CustomWebViewActivity.class, about).setup().get();
        WebView webView = page.findViewById(R.id.WebView);
        assertEquals(AppConfig.resolveUrl("https://app-resources.example/resources/html/about.html"),
                shadowOf(webView).getLastLoadedUrl());
    }
}
