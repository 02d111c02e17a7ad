/*
 * Drives HomeActivity for a user registered at ZIP 10001 with the local BackendServer. Before each
 * test, setUp resets preferences and registers that user. openHome launches with IsLogin set,
 * content() reads the fragment in content_frame, and tapDrawerItem fires a navigation menu id and
 * idles the main looper so the resulting fragment change commits. The tests cover drawer and tab
 * routing, the help page served by the backend, the back key, fetching app properties, screens
 * opened from notifications, location-alert consent, and the return to Home after a long time in
 * the background.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.UserRegistrationResponse;
import com.mm.views.ui.phone.CustomWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppPreferences;
import app.helper.AppForegroundMonitor;
import app.helper.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Set by each test before content() or tapDrawerItem is called; both helpers read it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Makes a real registration request to the backend and saves the returned secretId, uid
        // and ZIP, so every test starts with a registered user.
        TestSupport.registerUser("10001");
    }


    private HomeActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("IsLogin", true);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        return home;
    }

    private Fragment content() {
        // Null until a fragment has been committed into content_frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tapDrawerItem(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // performIdentifierAction returns false if the id is not an item of this menu, so a
        // missing drawer entry fails here rather than later.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        // Idling commits the fragment transaction the item's handler posted, so content() sees the
        // new screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void locationAlertsAllowedFromUpdateLocationJustBeforeLeavingAreStillStored() {
        // Home is built only after the device is made to report GPS hardware.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        tapDrawerItem(R.id.nav_update_location);

        // Taps Allow in the location prompt, runs the looper only until the GPS flag flips, and
        // then finishes and destroys Home before the server's reply is handled.
        TestSupport.allowLocationThenLeave(controller);

        // waitFor keeps idling the main looper, so the reply can still be handled after Home is
        // gone; the test passes once the alert preference is stored.
        TestSupport.waitFor(AppPreferences::isLocationAlert);
    }

    @Test
    public void opensOnBrandsTabAndEachDrawerItemOpensItsScreen() {
        openHome();
        // Home's first screen is Brands, and the static isBrandsTab flag agrees with it.
        assertTrue(content() instanceof BrandsStoreFragment);
        assertTrue(AppConfig.isBrandsTab);
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals(10, nav.getMenu().size());

        // Each row pairs a drawer id with the fragment class expected after tapping it. Rows run
        // in order, so each tap starts from the screen the previous row left. nav_my_alert and
        // nav_more both land on MoreTabFragment, and nav_retailer brings Brands back last.
        Object[][] items = {
                {R.id.nav_mall, NearbyMallsFragment.class},
                {R.id.nav_deals, CustomWebviewFragment.class},
                {R.id.nav_nearby_store, NearbyStoreFragment.class},
                {R.id.nav_local, LocalStoreFragment.class},
                {R.id.nav_fav_store_offers, FavoriteTabFragment.class},
                {R.id.nav_my_alert, MoreTabFragment.class},
                {R.id.nav_more, MoreTabFragment.class},
                {R.id.nav_help, CustomWebviewFragment.class},
                {R.id.nav_retailer, BrandsStoreFragment.class},
        };
        for (Object[] item : items) {
            tapDrawerItem((Integer) item[0]);
            // The menu id's resource name is the failure message, so a mismatch names the drawer
            // item.
            assertEquals(home.getResources().getResourceEntryName((Integer) item[0]),
                    item[1], content().getClass());
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Every tap must also close the drawer, or it would still be open after the last row.
        assertFalse(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));

        // The bottom tabs lead to the same screens.
        home.getTabHost().setCurrentTabByTag(HomeActivity.TAB_LOCAL);
        // Picking the bottom tab tagged TAB_LOCAL must swap the content and set the static
        // isLocalTab flag.
        assertTrue(content() instanceof LocalStoreFragment);
        assertTrue(AppConfig.isLocalTab);
    }

    @Test
    public void helpShowsTheAboutPageOfTheStandIn() throws Exception {
        openHome();
        tapDrawerItem(R.id.nav_help);

        // The cast relies on help opening a CustomWebviewFragment, as the routing test requires.
        CustomWebviewFragment help = (CustomWebviewFragment) content();
        WebView webView = help.getView().findViewById(R.id.WebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // resolveUrl rewrites the content host to the configured one, and the next line checks
        // that the result starts with the BackendServer address set by setUp.
        assertEquals(AppConfig.resolveUrl("https://content.example/resources/html/about.html"), url);
        assertTrue(url.startsWith(System.getProperty(AppConfig.HOSTS_PROPERTY)));

        // A real HTTP request to that URL proves the backend serves the page: status 200 and a
        // body that contains an html tag.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }

    @Test
    public void backLeavesOtherTabsForBrandsThenAsksToExit() {
        openHome();
        tapDrawerItem(R.id.nav_more);
        assertTrue(content() instanceof MoreTabFragment);

        // The first back on a tab other than Brands returns to Brands without showing any dialog.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(content() instanceof BrandsStoreFragment);
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog may be null, or an earlier dialog that is no longer showing; either
        // counts as no exit prompt.
        assertTrue(before == null || !before.isShowing());

        // A second back, now on Brands, shows the exit AlertDialog; its positive button finishes
        // Home once the looper idles.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(exit);
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void expiredAppPropertiesAreFetchedAndReadBack() {
        // With the fresh preferences from setUp, the app properties count as expired before Home
        // opens.
        assertTrue(AppPreferences.isAppPropertyExpired());
        openHome();
        // Home fetches the properties in the background; this waits until they are stored and no
        // longer expired.
        TestSupport.waitFor(() -> !AppPreferences.isAppPropertyExpired());

        String deals = AppProperties.getProperty("DEALS_URL", home);
        // The stored DEALS_URL is rooted at the configured host, so the deals page also comes from
        // the backend.
        assertEquals(System.getProperty(AppConfig.HOSTS_PROPERTY) + "/resources/html/deals.html", deals);

        // The Deals tab then loads the stored page.
        tapDrawerItem(R.id.nav_deals);
        WebView webView = content().getView().findViewById(R.id.WebView);
        // The Deals tab loads exactly the stored URL and not a built-in default.
        assertEquals(deals, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkAndFavouriteNotificationsOpenTheirScreensAndClearTheStoredPush() throws Exception {
        // A link push, to a user who allowed notifications, opens Brands, which opens the stored
        // page and then forgets it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The type and URL are stored as a received push would leave them for Home to act on.
        AppPreferences.setNotificationType("link");
        AppPreferences.setNotificationUrl("https://content.example/sale.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("isFromNotification", true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        // Brands opens the page in its own activity; nextStartedActivity waits up to ten seconds
        // for that start.
        Intent page = TestSupport.nextStartedActivity(home);
        assertEquals(CustomWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://content.example/sale.html", page.getStringExtra("CustomWebviewFragment#web_url"));
        // The stored URL is cleared once the page opens, so it is not opened again.
        assertEquals(null, AppPreferences.getNotificationUrl());

        // A favourites push tapped with Home open.
        AppPreferences.setNotificationType("fav");
        // The same intent is delivered again to the running Home; only the stored type has
        // changed, to "fav".
        controller.newIntent(intent);
        assertTrue(content() instanceof FavoriteTabFragment);
        // The stored type is cleared once the favourites screen is shown.
        assertEquals(null, AppPreferences.getNotificationType());
    }

    @Test
    public void longBackgroundReturnsToBrandsAndRetriesFailedFavourites() throws Exception {
        // Clears the static AppForegroundMonitor instance so that no monitor left by an earlier
        // test carries its state into this one.
        Field monitor = AppForegroundMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("IsLogin", true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        tapDrawerItem(R.id.nav_more);

        // Stopping Home puts the app in the background before the timestamp is backdated.
        controller.pause().stop();
        // Nine hours away: longer than RETAILER_TAB_SWITCHING_INTERVAL (8 h by default).
        AppPreferences.setTimeStampAppBg(System.currentTimeMillis() - 9 * 3600000L);
        // Id 101 is left pending as a favourite that failed to send, so resuming must retry it.
        AppPreferences.setSelectedFavStores("[101]");
        // On resume Home sees the long gap and starts itself again with the Brands tab requested.
        controller.start().resume();

        // getNextStartedActivity does not wait, so the relaunch must already have been started
        // during resume.
        Intent relaunch = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.TAB_BRANDS, relaunch.getStringExtra(HomeActivity.SET_CURRENT_TAB_KEY));
        // Handing the relaunch to the running Home is what switches its content back to Brands.
        controller.newIntent(relaunch);
        assertTrue(content() instanceof BrandsStoreFragment);

        // The pending list empties once the retry for 101 has succeeded.
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());
        // Reads the favourites back from the backend to confirm that 101 was really stored there.
        MyFavoriteStoreResponse favourites = RequestManager.getInstance().getFavoriteStoreService(home)
                .getFavoriteStores("").execute().body();
        assertEquals(101L, favourites.myFavoriteStores.get(0).id);
    }
}
