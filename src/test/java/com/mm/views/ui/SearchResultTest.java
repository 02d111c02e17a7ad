/*
 * Drives the search screen through the helper dialog that opens with it: a store-name search, a
 * business search by category and name, and a typed shortcut that mails the app log. The business
 * search never shows results in the app; the test fetches the built web URL itself and checks the
 * page. The shortcut test needs no registration.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.SearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.core.AppConfig;
import app.core.AppLog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

    @Test
    public void searchingByAStoreNameFindsThatStore() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class).setup().get();

        // The search helper dialog opens with the screen.
        Dialog helper = ShadowDialog.getLatestDialog();
        ((EditText) helper.findViewById(R.id.edittext_search_coupons)).setText("harbor lane");
        helper.findViewById(R.id.button_search_coupons_go).performClick();

        View content = search.findViewById(android.R.id.content);
        // storeNames is polled until results arrive, then read again for the exact list.
        TestSupport.waitFor(() -> !StoreListSupport.storeNames(content, R.id.RecyclerView_search_list).isEmpty());
        assertEquals(Collections.singletonList("Harbor Lane Books"),
                StoreListSupport.storeNames(content, R.id.RecyclerView_search_list));
    }

    @Test
    public void aBusinessSearchOpensTheStandInsBusinessPageForTheHomeZip() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class).setup().get();

        Dialog helper = ShadowDialog.getLatestDialog();
        // The categories come from the stand-in, after the app's "All": the fourth is Health & Beauty.
        helper.findViewById(R.id.Button_Select_Catagory).performClick();
        // Waits for the category list dialog to be showing; once it is, it is the latest dialog
        // and the helper stays reachable only through the local variable.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Item 3 is the fourth entry in the list.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        ((EditText) helper.findViewById(R.id.EditText_Search_Business_Name)).setText("nail");
        helper.findViewById(R.id.Button_Search_Business).performClick();

        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("CustomWebviewFragment#web_url");
        // Only the start of the URL is checked, because more parameters follow the trailing "&".
        assertTrue(url.startsWith(
                System.getProperty(AppConfig.HOSTS_PROPERTY) + "/coupons-n/rest/find/business?zipCode=10001&searchString=nail&"));
        // Fetched as the web view sends it, with any space escaped.
        try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page text is passed as the assertion message, so a failure shows what came back.
            assertTrue(html, html.contains("1 result(s)") && html.contains("Tribeca Nail Studio"));
        }
    }

    @Test
    public void typingTheLogShortcutMailsTheAppLogInsteadOfSearching() throws Exception {
        TestSupport.setUp();
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class).setup().get();

        Dialog helper = ShadowDialog.getLatestDialog();
        ((EditText) helper.findViewById(R.id.edittext_search_coupons)).setText("pppppp");
        helper.findViewById(R.id.button_search_coupons_go).performClick();

        // The chooser is not used here; the mail intent itself is started with ACTION_SENDTO.
        Intent mail = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("logs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must be exactly the current log contents.
        assertEquals(AppLog.getLogContents(), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
