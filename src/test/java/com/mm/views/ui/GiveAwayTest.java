/*
 * Drives the giveaway flow end to end under Robolectric. A sponsored tile on the brands list opens
 * the reward screen, registration hands off to the invitees screen, and picking contacts produces
 * a mail intent and a count of draw entries. Each test starts from TestSupport.setUp, and most
 * register user 10001 before building any activity. Screens are never chained automatically: each
 * test takes the intent the previous screen started and builds the next activity from it by hand.
 * Asynchronous loading is awaited with TestSupport.waitFor on visible text, not with fixed delays.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.GiveAwayActivity;
import com.mm.views.ui.phone.GiveAwayInviteesActivity;
import com.mm.views.ui.phone.GiveAwayUserRegActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GiveAwayTest {

    /** The device's address book: three contacts with an e-mail address. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true reports that the provider loaded, which Robolectric.setupContentProvider
         * needs before it can register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever columns the caller asks for, so each row's two values fill
            // the first two requested columns under any names. MatrixCursor.addRow throws if the
            // projection does not have exactly two columns. Selection, arguments and sort order
            // are ignored, so every query returns the same three contacts in this order; the
            // invitee test relies on Ann Lee being at position 0 and Cy Fox at position 2.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann Lee", "ann.lee@example.com"});
            cursor.addRow(new Object[]{"Bob Ray", "bob.ray@example.com"});
            cursor.addRow(new Object[]{"Cy Fox", "cy.fox@example.com"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are no-ops that report nothing inserted or changed; the tests only read contacts.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Tolerates a null view so that waitFor predicates can poll a view that is not inflated yet
     * without throwing.
     */
    private static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    /**
     * Looks up the sponsored container inside the holder at adapter position 0 of the brands list.
     * findViewById can return null while the list is still loading, so callers check for null
     * before using the result.
     */
    private static ViewGroup sponsoredTiles(Fragment brands) {
        return StoreListRows.holder(StoreListRows.list(brands), 0).itemView.findViewById(R.id.LinearLayout_sponsored_container);
    }

    /**
     * Builds the reward screen directly with title and reward id 109 extras. It returns only after
     * the reward's title text has loaded, so callers can read the screen straight away.
     */
    private static GiveAwayActivity openGiveAway() {
        Intent intent = new Intent().putExtra("GiveAwayActivity#TITLE", "Weekly Giveaway")
                .putExtra("GiveAwayActivity#REWARD_ID", "109");
        GiveAwayActivity giveAway = Robolectric.buildActivity(GiveAwayActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), GiveAwayActivity.class)).setup().get();
        TestSupport.waitFor(() -> "Win a new tablet".equals(text(giveAway.findViewById(R.id.TextView_title_text2))));
        return giveAway;
    }

    @Test
    public void theRewardsStoreOpensTheGiveAwayWithTheStandInsReward() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment brands = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The "# All Stores" header row appearing means the brands list has been filled, so its
        // first row, which holds the tiles, can be looked up.
        TestSupport.waitFor(() -> StoreListRows.rows(brands).contains("# All Stores"));

        // The give-away is the last of the sponsored tiles at the top of the brands list.
        TestSupport.waitFor(() -> sponsoredTiles(brands) != null && sponsoredTiles(brands).getChildCount() > 0);
        ViewGroup tiles = sponsoredTiles(brands);
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();

        // The click only records the intent it started. The activity is built from that recorded
        // intent, so its extras are exactly the ones the tile supplied.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GiveAwayActivity.class.getName(), intent.getComponent().getClassName());
        GiveAwayActivity giveAway = Robolectric.buildActivity(GiveAwayActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "Win a new tablet".equals(text(giveAway.findViewById(R.id.TextView_title_text2))));
        ListView winners = giveAway.findViewById(R.id.list);
        // getItemAtPosition counts header views as well, which is why the count check on the next
        // line subtracts them to get three winners.
        assertEquals("Maria G., San Rafael CA", winners.getItemAtPosition(1));
        assertEquals(3, winners.getCount() - winners.getHeaderViewsCount());
        // A user who has not entered the giveaway sees the register label.
        assertEquals(giveAway.getString(R.string.label_give_away_register),
                ((Button) giveAway.findViewById(R.id.button_subscribe)).getText().toString());
    }

    @Test
    public void registeringAndInvitingTwoFriendsGivesTwoEntries() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        GiveAwayActivity giveAway = openGiveAway();
        giveAway.findViewById(R.id.button_subscribe).performClick();
        Intent toRegistration = shadowOf(giveAway).getNextStartedActivity();

        GiveAwayUserRegActivity registration = Robolectric.buildActivity(GiveAwayUserRegActivity.class, toRegistration).setup().get();
        ((EditText) registration.findViewById(R.id.EditText_name)).setText("Sam Shopper");
        ((EditText) registration.findViewById(R.id.EditText_email)).setText("sam.shopper@example.com");
        // Submitting both finishes the registration screen and starts the invitees screen. Waiting
        // for isFinishing ensures the started intent has been recorded before it is read.
        registration.findViewById(R.id.button_subscribe).performClick();
        TestSupport.waitFor(registration::isFinishing);
        Intent toInvitees = shadowOf(registration).getNextStartedActivity();
        assertEquals(GiveAwayInviteesActivity.class.getName(), toInvitees.getComponent().getClassName());

        // Back on the reward, the stand-in knows the user: the button now invites friends.
        GiveAwayActivity again = openGiveAway();
        Button subscribe = again.findViewById(R.id.button_subscribe);
        TestSupport.waitFor(() -> subscribe.getText().toString().equals(again.getString(R.string.label_invite_friends)));

        // The provider must be registered under the contacts authority, and READ_CONTACTS granted,
        // before the invitees screen is built. Its contact query then returns AddressBook's rows
        // rather than failing or asking for permission.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<GiveAwayInviteesActivity> invitees = Robolectric.buildActivity(GiveAwayInviteesActivity.class, toInvitees).setup();
        invitees.get().findViewById(R.id.button_invite_entries).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Ticking items 0 and 2 selects Ann Lee and Cy Fox in the provider's fixed order, so the
        // mail intent below must address exactly those two, in that order.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(invitees.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ann.lee@example.com", "cy.fox@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        invitees.pause().resume();   // back from the mail app
        TextView entries = invitees.get().findViewById(R.id.textView_invitee_entries);
        // The entries text is read after resume and must count the two invited contacts.
        TestSupport.waitFor(() -> "You have 2 entries in the draw.".equals(entries.getText().toString()));
    }

    @Test
    public void theDrawCountdownGoesOnWhileTheInviteesScreenIsAway() throws Exception {
        TestSupport.setUp();
        // The draw deadline is two days ahead (2 × 86,400,000 ms) in the MM-dd-yyyy HH:mm zz
        // pattern with the US locale. The extras below are the ones the invitees screen reads.
        String draw = new SimpleDateFormat("MM-dd-yyyy HH:mm zz", Locale.US)
                .format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiveAwayInviteesActivity.class)
                .putExtra("GiveAwayInviteesActivity#DRAW_TIME", draw)
                .putExtra("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN", true);
        ActivityController<GiveAwayInviteesActivity> invitees = Robolectric.buildActivity(GiveAwayInviteesActivity.class, intent).setup();
        TextView left = invitees.get().findViewById(R.id.textView_drawtime);
        // Idling lets the first countdown text render before the baseline is read.
        shadowOf(Looper.getMainLooper()).idle();
        String before = text(left);

        // Away for a second and a half: the time left is less on return, not the full time again.
        invitees.pause();
        // Thread.sleep spends real time rather than advancing the looper, so any difference after
        // resume comes from the system clock having moved on.
        Thread.sleep(1500);
        invitees.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(before, text(left));
    }

    @Test
    public void aRewardTheStandInDoesNotKnowShowsItsMessage() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        // Reward id 999 is sent with no title extra. The test waits for the app's custom dialog
        // whose message names that id.
        Robolectric.buildActivity(GiveAwayActivity.class, new Intent(RuntimeEnvironment.getApplication(), GiveAwayActivity.class)
                .putExtra("GiveAwayActivity#REWARD_ID", "999")).setup();
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            return dialog != null && "No such giveaway: 999".equals(text(dialog.findViewById(R.id.custom_dialog_textView_message)));
        });
    }
}
