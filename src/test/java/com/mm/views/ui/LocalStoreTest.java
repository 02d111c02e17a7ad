/*
 * Tests the Local tab of HomeActivity: the order of stores under the local header, the response to
 * an unknown ZIP entered in SetLocationActivity, and retrying a pending favourite when another
 * heart is tapped. openLocal resets state, registers user 10001, selects TAB_LOCAL and waits for
 * the header row. It also sets the home and localHeader fields that the tests and nextSetLocation
 * use, so it must run first in every test.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.SetLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private HomeActivity home;
    private String localHeader;

    private Fragment openLocal() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_LOCAL);
        Fragment local = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Section headers appear among the row strings with a "# " prefix.
        localHeader = "# " + home.getString(R.string.list_section_header_local);
        TestSupport.waitFor(() -> local.getView() != null && StoreListRows.rows(local).contains(localHeader));
        return local;
    }

    @Test
    public void localTabListsTheStoresAroundTheUsersZipNearestFirst() throws Exception {
        List<String> rows = StoreListRows.rows(openLocal());

        // Only the rows from the local header to the end are compared, so sections above it do not
        // affect the result.
        assertEquals(Arrays.asList(localHeader, "Hudson Grocery Co-op", "Chelsea Corner Deli", "Midtown Dry Cleaners",
                "Tribeca Nail Studio", "Exchange Place Pizza"), rows.subList(rows.indexOf(localHeader), rows.size()));
    }

    @Test
    public void anUnknownZipShowsTheStandInsMessageAndOpensSetLocationAgain() throws Exception {
        Fragment local = openLocal();
        // Selecting the location menu item makes the fragment start SetLocationActivity for a
        // result. Other for-result requests may be queued first, which is why nextSetLocation
        // filters them.
        local.onOptionsItemSelected(new RoboMenuItem(R.id.menu_location));
        Intent asked = nextSetLocation();

        SetLocationActivity setLocation = Robolectric.buildActivity(SetLocationActivity.class, asked).setup().get();
        ((EditText) setLocation.findViewById(R.id.EditTextUserEnteredLocation)).setText("99999");
        setLocation.findViewById(R.id.ButtonUseThisLocation).performClick();
        // Robolectric does not deliver activity results by itself, so the result code and intent
        // are passed back to home explicitly.
        shadowOf(home).receiveResult(asked, shadowOf(setLocation).getResultCode(), shadowOf(setLocation).getResultIntent());

        // A second SetLocationActivity request shows that the screen was reopened after the
        // unknown ZIP, and the toast text is checked once it has appeared.
        TestSupport.waitFor(() -> nextSetLocation() != null);
        assertEquals("We could not find the ZIP code 99999. Please enter a valid ZIP code.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHeartAlsoSendsAFavouriteThatAnEarlierTapFailedToSend() throws Exception {
        Fragment local = openLocal();
        // An earlier tap on Chelsea Corner Deli's heart failed, so its id is still pending.
        AppPreferences.setSelectedFavStores("201,");
        int grocery = StoreListRows.rows(local).indexOf("Hudson Grocery Co-op");
        ViewHolderStores row = (ViewHolderStores) StoreListRows.holder(StoreListRows.list(local), grocery);

        row.mImageViewFavoriteIcon.performClick();
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());
        // The tap on Hudson Grocery Co-op must send its own id (209 in the expected list) together
        // with the pending 201, after which the pending list is empty.
        assertEquals(Arrays.asList(201L, 209L), StoreListSupport.favouritesOnTheStandIn());
    }

    /** The next SetLocationActivity started for a result, skipping other requests (permissions). */
    private Intent nextSetLocation() {
        // Each call drains the recorded for-result starts, consuming the ones it skips. It returns
        // null once the queue is empty.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null
                    && SetLocationActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        return null;
    }
}
