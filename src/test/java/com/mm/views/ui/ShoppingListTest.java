/*
 * Drives the shopping-list screens end to end against a running server. Each test first calls
 * TestSupport.setUp, then builds activities with Robolectric, clicks their views and dialogs, and
 * waits with TestSupport.waitFor for the asynchronous work each step starts. The first test adds a
 * list with two items, shares it as text and syncs it. The second adds a list while the server is
 * unreachable and checks that the next visit uploads it. The third checks that removing a photo in
 * a cancelled edit leaves another item's photo file in place. Three helpers find a bound row by
 * name, count a group's rows in the content provider, and read the server's copy of the lists.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract.ItemListTable;
import com.mm.views.ui.phone.ListGroupActivity;
import com.mm.views.ui.phone.ListItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

    @Test
    public void aListWithTwoItemsIsSavedSharedAsTextAndSynced() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // The lists screen first fetches the user's lists (none yet) from the server.
        ActivityController<ListGroupActivity> groups = Robolectric.buildActivity(ListGroupActivity.class).setup();
        ListGroupActivity groupScreen = groups.get();
        // The screen's first sync must finish before a list is added, so that later changes come
        // only from this test's own steps.
        TestSupport.waitFor(AppPreferences::isSynced);

        ((AutoCompleteTextView) groupScreen.findViewById(R.id.AutoCompleteTextView_enter_group_name)).setText("Weekend");
        // Adding the list opens a dialog; its positive button starts the items screen for the new
        // list.
        groupScreen.findViewById(R.id.Button_add_item).performClick();
        // The new list is offered for items at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the click's follow-up run, so the started
        // intent has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        Intent toItems = shadowOf(groupScreen).getNextStartedActivity();
        assertEquals(ListItemActivity.class.getName(), toItems.getComponent().getClassName());
        assertEquals("Weekend", toItems.getStringExtra("groupName"));
        // The screen is paused and stopped but not destroyed, so the same controller can bring it
        // back later.
        groups.pause().stop();

        ActivityController<ListItemActivity> items = Robolectric.buildActivity(ListItemActivity.class, toItems).setup();
        ListItemActivity itemScreen = items.get();
        AutoCompleteTextView itemName = itemScreen.findViewById(R.id.AutoCompleteTextView_enter_group_name);
        for (String name : new String[]{"Milk", "Bread"}) {
            itemName.setText(name);
            // The same field is reused for each item; the DONE editor action submits what the
            // field holds, once for "Milk" and once for "Bread".
            itemName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // The id comes from the intent that opened this screen; -1 if it is missing, which would
        // match no row.
        int groupId = toItems.getIntExtra("groupId", -1);
        // Counts rows in the content provider rather than on screen, so the wait ends once both
        // inserts are stored.
        TestSupport.waitFor(() -> itemCount(itemScreen, groupId) == 2);
        assertTrue(AppPreferences.hasPendingChanges());

        // Shared as text, once the list has loaded its entries.
        TestSupport.waitFor(() -> {
            // The share item is clicked again on every poll until an activity is started, because
            // sharing only works after the list's entries have loaded.
            shadowOf(itemScreen).clickMenuItem(R.id.menu_share_list);
            return shadowOf(itemScreen).peekNextStartedActivity() != null;
        });
        // The started intent carries the send intent inside EXTRA_INTENT, in the way a chooser
        // does, so the inner intent is the one checked.
        Intent share = shadowOf(itemScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The full text is the assertion message, so a failure shows what was actually shared; the
        // list name comes first and each entry is laid out as a name line followed by an indented
        // quantity line.
        assertTrue(text, text.startsWith("Weekend") && text.contains("Name: Milk\n    Qty: 1") && text.contains("Name: Bread"));
        items.pause().stop().destroy();

        // Back on the lists screen, the sync sends the list to the server.
        groups.restart().start().resume();
        // The sync is started from the menu, and the test then polls the server until the second
        // item appears in its copy.
        shadowOf(groupScreen).clickMenuItem(R.id.menu_sync);
        TestSupport.waitFor(() -> standInLists().contains("Bread"));
        String held = standInLists();
        assertTrue(held, held.contains("\"name\":\"Weekend\"") && held.contains("\"name\":\"Milk\""));
        // The pending flag clears only after the upload has finished, so this is checked last.
        TestSupport.waitFor(() -> !AppPreferences.hasPendingChanges());
    }

    @Test
    public void aListAddedWhileOfflineIsUploadedOnTheNextVisit() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        ActivityController<ListGroupActivity> groups = Robolectric.buildActivity(ListGroupActivity.class).setup();
        ListGroupActivity groupScreen = groups.get();
        TestSupport.waitFor(AppPreferences::isSynced);

        // Offline: the list is added and the sync fails.
        String server = System.getProperty(AppConfig.HOSTS_PROPERTY);
        // The hosts property is pointed at a port that cannot be reached, so every request made
        // inside the try block fails.
        System.setProperty(AppConfig.HOSTS_PROPERTY, "http://127.0.0.1:1");
        try {
            ((AutoCompleteTextView) groupScreen.findViewById(R.id.AutoCompleteTextView_enter_group_name)).setText("Offline");
            groupScreen.findViewById(R.id.Button_add_item).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(groupScreen).clickMenuItem(R.id.menu_sync);
            String offline = groupScreen.getString(R.string.network_connection_error);
            // The wait ends when the latest toast shows the app's network error string, proof that
            // the sync was tried and failed.
            TestSupport.waitFor(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server address is restored even if a step fails, so later requests in this test
            // and in other tests reach the server.
            System.setProperty(AppConfig.HOSTS_PROPERTY, server);
        }
        // The failed sync leaves the change marked as still pending.
        assertTrue(AppPreferences.hasPendingChanges());

        // Back online, the next visit uploads the list rather than replacing it with the server's.
        groups.pause().resume();
        // The pause and resume that precede this start a new visit, and the poll passes only if
        // the list added offline has reached the server.
        TestSupport.waitFor(() -> standInLists().contains("\"name\":\"Offline\""));
    }

    @Test
    public void aPhotoRemovalInACancelledEditLeavesTheNextItemsPhoto() throws Exception {
        TestSupport.setUp();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A list of two items with photos.
        File cheese = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cheese.png");
        assertTrue(cheese.createNewFile());
        for (String name : new String[]{"Apples", "Cheese"}) {
            ContentValues item = new ContentValues();
            item.put("ITEM_NAME", name);
            // Group 7 matches the groupId extra passed to the items screen below, so both rows
            // belong to the list it shows.
            item.put("GROUP_ID", 7);
            item.put("ITEM_QUANTITY", 1);
            item.put("IS_ITEM_BOUGHT", 0);
            // Each path is built in the files directory from the lowercase name, so "Cheese"
            // points at the cheese.png created above and "Apples" at apples.png.
            item.put("ITEM_IMAGE_PATH", new File(cheese.getParent(), name.toLowerCase() + ".png").getPath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(ItemListTable.ITEM_LIST_URI, item);
        }
        ActivityController<ListItemActivity> items = Robolectric.buildActivity(ListItemActivity.class, new Intent()
                .putExtra("groupId", 7).putExtra("groupName", "Picnic").putExtra("listItemCount", 2)).setup();
        ListItemActivity itemScreen = items.get();
        RecyclerView list = itemScreen.findViewById(R.id.RecyclerView_shopping_item_list);
        // Waits until the last row is bound, which means both rows can be clicked.
        TestSupport.waitFor(() -> row(list, "Cheese") != null);

        // Apples: the photo is removed, then the edit is cancelled.
        row(list, "Apples").performClick();
        // The edit dialog is kept in a variable because the photo option and confirmation dialogs
        // replace it as the latest dialog.
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.ImageView_Added_Photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the queued main-thread work lets the confirmed removal finish before the edit is
        // cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.custom_dialog_button_negative).performClick();

        // Cheese is opened and saved unchanged: its photo stays.
        row(list, "Cheese").performClick();
        // Saving Cheese without changes must leave its file; if the removal from the cancelled
        // Apples edit carried over, this save would delete cheese.png.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cheese.exists());
        items.pause().stop().destroy();
    }

    /**
     * Only the rows the RecyclerView has attached are scanned; it returns the row's clickable
     * layout and not the name view, or null when no attached row shows the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView itemName = list.getChildAt(i).findViewById(R.id.TextView_ListItem_Name);
            if (itemName != null && name.equals(itemName.getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.RelativeLayout_shopping_item);
            }
        }
        return null;
    }

    private static int itemCount(ListItemActivity activity, int groupId) {
        // The group id is placed straight into the selection, and the try-with-resources block
        // closes the cursor after counting.
        try (Cursor c = activity.getContentResolver().query(ItemListTable.ITEM_LIST_URI, null,
                "GROUP_ID = " + groupId, null, null)) {
            return c.getCount();
        }
    }

    /** The user's shopping lists as the stand-in holds them (JSON). */
    private static String standInLists() {
        // Reads the server's copy of the lists using the secret id stored in the preferences.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.resolveUrl(
                    "https://www.app-backend.example/coupons-n/rest/shoppinglist")).openConnection();
            // The request is authenticated only by the secretId header, so registerUser must have
            // run first.
            connection.setRequestProperty("secretId", AppPreferences.getSecretId());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure is rethrown as an unchecked AssertionError, so lambdas given to waitFor
            // can call this without a throws clause.
            throw new AssertionError(e);
        }
    }
}
