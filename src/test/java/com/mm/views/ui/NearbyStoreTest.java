/*
 * Drives the Nearby tab of HomeActivity and SetLocationActivity against the local BackendServer,
 * with StoreListSupport.registerUser("10001") run after setUp. openNearbyTab picks Nearby in the
 * drawer, moves the clock past the tab's 300 ms fetch delay and waits for rows. names reads the
 * row names through StoreListSupport. setLocation fills in SetLocationActivity and passes its
 * result back to Home with receiveResult. The tests cover store order, a new ZIP and radius, an
 * unknown ZIP, favourite hearts including a pending retry, radius-bar edge cases, and location
 * alerts still stored after Home is left.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.ui.phone.SetLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.api.RequestManager;
import app.core.AppPreferences;
import app.helper.StringHelper;

@RunWith(RobolectricTestRunner.class)
public class NearbyStoreTest {

    /** The stand-in's brand stores within 15 miles of ZIP 10001, nearest first. */
    private static final List<String> NEAR_10001 = Arrays.asList("Cedar & Thread Apparel", "Bean Street Coffee",
            "Summit Sports Supply", "Fieldstep Footwear", "Circuit Point Electronics", "Harbor Lane Books",
            "Maple & Oak Home");

    @Test
    public void nearbyTabListsTheStandInsStoresNearestFirstForTheHomeZip() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");

        HomeActivity home = openNearbyTab();

        // List equality checks both which stores are shown and their nearest-first order.
        assertEquals(NEAR_10001, names(home));
    }

    @Test
    public void aZipAndRadiusChosenOnSetLocationAreWhatNearbyAsksFor() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        HomeActivity home = openNearbyTab();

        // Within 2 miles of 94903 the stand-in has two brand stores.
        setLocation(home, "94903", 1);

        // The fetch for the new ZIP and radius runs after Home receives the result, so the test
        // waits until the list is exactly these two stores in this order.
        TestSupport.waitFor(() -> names(home).equals(Arrays.asList("Circuit Point Electronics", "Summit Sports Supply")));
    }

    @Test
    public void anUnknownZipShowsTheStandInsMessageAndOpensSetLocationAgain() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        HomeActivity home = openNearbyTab();

        setLocation(home, "99999", 14);

        // The toast text is the message the backend returns for an unknown ZIP, not a message
        // built into the app.
        TestSupport.waitFor(() -> "We could not find the ZIP code 99999. Please enter a valid ZIP code."
                .equals(ShadowToast.getTextOfLatestToast()));
        // setLocation already used up the first Set location request, so a non-null request here
        // is a new start made after the error.
        assertNotNull(nextSetLocationRequest(home));
    }

    @Test
    public void tappingAStoresHeartMakesTheStandInHoldItAsFavourite() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        HomeActivity home = openNearbyTab();

        RecyclerView list = nearby(home).getView().findViewById(R.id.RecyclerView_brands_list);
        // Row 0 is the list's title; row 1 is the nearest store.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ImageView_favoriteIcon).performClick();
        // A tapped store's id stays in the pending favourites until its request succeeds, so an
        // empty list means the heart was sent.
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        // The backend's favourites list, read directly, proves that exactly the nearest store, row
        // 1, was stored.
        MyFavoriteStoreResponse favorites = RequestManager.getInstance()
                .getFavoriteStoreService(home).getFavoriteStores("").execute().body();
        assertEquals(1, favorites.myFavoriteStores.size());
        assertEquals("Cedar & Thread Apparel", favorites.myFavoriteStores.get(0).name);
    }

    @Test
    public void theHeartAlsoSendsAFavouriteThatAnEarlierTapFailedToSend() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        HomeActivity home = openNearbyTab();
        // An earlier tap on Bean Street Coffee's heart failed, so its id is still pending.
        AppPreferences.setSelectedFavStores("107,");

        RecyclerView list = nearby(home).getView().findViewById(R.id.RecyclerView_brands_list);
        // Tapping row 1 sends the new favourite and also the pending id 107.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ImageView_favoriteIcon).performClick();
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        MyFavoriteStoreResponse favorites = RequestManager.getInstance()
                .getFavoriteStoreService(home).getFavoriteStores("").execute().body();
        // Both stores are now held; the asserts expect the earlier pending 107 before the newly
        // tapped store.
        assertEquals(2, favorites.myFavoriteStores.size());
        assertEquals("Bean Street Coffee", favorites.myFavoriteStores.get(0).name);
        assertEquals("Cedar & Thread Apparel", favorites.myFavoriteStores.get(1).name);
    }

    @Test
    public void releasingTheRadiusBarWithoutDraggingKeepsTheRadius() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        SetLocationActivity setLocation = Robolectric.buildActivity(SetLocationActivity.class).setup().get();

        SeekBar radius = setLocation.findViewById(R.id.SeekBarDistance);
        shadowOf(radius).getOnSeekBarChangeListener().onStartTrackingTouch(radius);
        // Starting and stopping the touch with no progress change must leave the radius as it was.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);

        // 15 is the radius the default list uses (15 miles), so an untouched bar keeps it.
        assertEquals(15, StringHelper.searchRadius);
    }

    @Test
    public void aRadiusChosenBeforeTheAppWentToTheBackgroundIsStillReportedAsChanged() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        ActivityController<SetLocationActivity> controller = Robolectric.buildActivity(SetLocationActivity.class).setup();
        SetLocationActivity setLocation = controller.get();
        SeekBar radius = setLocation.findViewById(R.id.SeekBarDistance);
        radius.setProgress(4);
        // Stopping the touch after setProgress(4) is what records the new radius as chosen.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);

        // A full trip to the background and back; the chosen radius must survive it.
        controller.pause().stop().restart().start().resume();
        setLocation.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Back returns the result, and radius_change must still be true after the restart.
        assertTrue(shadowOf(setLocation).getResultIntent().getBooleanExtra("radius_change", false));
    }

    @Test
    public void locationAlertsAllowedJustBeforeLeavingAreStillStored() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The item is selected straight through the listener, without the drawer view, and then
        // the 300 ms tab delay is run off.
        controller.get().onNavigationItemSelected(new RoboMenuItem(R.id.nav_nearby_store));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Same Allow-then-leave step as the update-location test in HomeActivityTest, here
        // starting from Nearby.
        TestSupport.allowLocationThenLeave(controller);

        TestSupport.waitFor(AppPreferences::isLocationAlert);
    }

    /** The user picks Nearby in the navigation drawer. */
    private static HomeActivity openNearbyTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Selects Nearby the same way the drawer's listener would be called.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_nearby_store));
        // The tab starts its fetch 300 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Rows appear only after the fetch answers, so this waits for at least one.
        TestSupport.waitFor(() -> !names(home).isEmpty());
        return home;
    }

    /** The user taps the location icon, types a ZIP, drags the radius bar and uses that location. */
    private static void setLocation(HomeActivity home, String zip, int radiusProgress) {
        // The location icon sits in the action bar's custom view, not in the menu.
        home.getSupportActionBar().getCustomView().findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon).performClick();
        // The request Home started for a result, passed on to SetLocationActivity so it sees what
        // Home sent.
        Intent request = nextSetLocationRequest(home);

        SetLocationActivity setLocation = Robolectric.buildActivity(SetLocationActivity.class, request).setup().get();
        ((EditText) setLocation.findViewById(R.id.EditTextUserEnteredLocation)).setText(zip);
        SeekBar radius = setLocation.findViewById(R.id.SeekBarDistance);
        radius.setProgress(radiusProgress);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        setLocation.findViewById(R.id.ButtonUseThisLocation).performClick();
        // Finishing shows that the button accepted the input and set a result.
        assertTrue(setLocation.isFinishing());

        // Delivers SetLocation's result code and data to Home's onActivityResult, as the system
        // would after SetLocation closes.
        shadowOf(home).receiveResult(request, shadowOf(setLocation).getResultCode(), shadowOf(setLocation).getResultIntent());
    }

    /** The next screen started for a result that is Set location, or null. */
    private static Intent nextSetLocationRequest(HomeActivity home) {
        // Each call removes one entry from the queue, so this consumes every started-for-result
        // intent up to the match and drops any that do not match.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            // Implicit intents have no component, so the check on null comes first.
            if (started.intent.getComponent() != null
                    && SetLocationActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started.intent;
            }
        }
        // Null once the queue is empty with no Set location request in it.
        return null;
    }

    private static NearbyStoreFragment nearby(HomeActivity home) {
        // Searches all of Home's fragments, because Nearby is not looked up by its container here.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NearbyStoreFragment) {
                return (NearbyStoreFragment) fragment;
            }
        }
        // Null when Nearby has not been added, for example before the tab is opened.
        return null;
    }

    private static List<String> names(HomeActivity home) {
        NearbyStoreFragment nearby = nearby(home);
        // Passes a null view when Nearby is missing and leaves that case to storeNames.
        return StoreListSupport.storeNames(nearby == null ? null : nearby.getView(), R.id.RecyclerView_brands_list);
    }
}
