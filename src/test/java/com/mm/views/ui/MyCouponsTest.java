/*
 * Drives the screen for adding the user's own coupons and favourite stores, MyCouponsActivity,
 * together with the screens it starts. The main test goes from the home favourites tab through the
 * empty My coupon list into the add screen, fills in store, title, expiry date and a gallery
 * picture passed through RotateAndCropImage and CropImage, saves, and then checks the coupon both
 * in the backend's JSON list and in the favourites list after the home screen comes back.
 * Robolectric does not pass results between activities that are built separately, so each result
 * code and Intent is handed back by hand with receiveResult, innermost screen first. The other
 * tests check that a coupon without a title is refused and that adding a store also sends a
 * favourite id still pending from an earlier failed tap.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.MyCouponsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

import app.core.AppConfig;
import app.core.AppPreferences;
import app.helper.UIUtils;
import eu.janmuller.android.simplecropimage.CropImage;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest {

    @Test
    public void aCouponSavedWithStoreDateAndPictureIsListedUnderMyCouponAndPosted() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        home.selectTab(HomeActivity.TAB_FAVOURITE_STORES);
        // The favourites tab inflates its content after selectTab returns, so the button is looked
        // up only once it exists.
        TestSupport.waitFor(() -> home.findViewById(R.id.button_my_coupon) != null);
        home.findViewById(R.id.button_my_coupon).performClick();
        // The empty My coupon list opens the add screen by itself, for a coupon only.
        Intent[] started = new Intent[1];
        // Started Intents are drained until one carries KEY_SHOW_ADD_COUPON_ONLY; any other
        // started screen is consumed and skipped. The one-element array lets the lambda keep the
        // match.
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && next.getBooleanExtra(MyCouponsFragment.KEY_SHOW_ADD_COUPON_ONLY, false)) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent addIntent = started[0];
        assertEquals(MyCouponsActivity.class.getName(), addIntent.getComponent().getClassName());
        // Home is paused and stopped while the add screen is in front, so the later restart makes
        // it reload its lists as after a real return.
        homeController.pause().stop();

        ActivityController<MyCouponsActivity> addController = Robolectric.buildActivity(MyCouponsActivity.class, addIntent).setup();
        MyCouponsActivity add = addController.get();
        ((TextView) add.findViewById(R.id.autoCompleteTextView_coupon_store_name)).setText("Harbor Lane Books");
        ((EditText) add.findViewById(R.id.editText_coupon_name)).setText("Two paperbacks for $10");
        add.findViewById(R.id.textView_coupon_expiry_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 10);
        // The expiry is ten days from now, so it is always in the future; Calendar.MONTH is
        // zero-based, which is also what DatePickerDialog.updateDate expects.
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        // The picture: from the gallery, through the rotate-and-crop screen and its crop step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UIUtils.getReadImagesPermission());
        // The gallery button starts RotateAndCropImage for a result, and that screen in turn asks
        // the gallery for a picture; the gallery's answer is a file Uri to a PNG created by
        // photo().
        add.findViewById(R.id.button_photo_galary).performClick();
        ShadowActivity.IntentForResult toRotate = shadowOf(add).getNextStartedActivityForResult();
        RotateAndCropImage rotate = Robolectric.buildActivity(RotateAndCropImage.class, toRotate.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(rotate).getNextStartedActivityForResult();
        shadowOf(rotate).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(add))));
        rotate.findViewById(R.id.crop).performClick();
        ShadowActivity.IntentForResult toCrop = shadowOf(rotate).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), toCrop.intent.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
        // The crop screen is walked by child position: child 1 of the screen root's child 1 is
        // tapped. This follows CropImage's view order and breaks if that order changes.
        ViewGroup cropScreen = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) cropScreen.getChildAt(1)).getChildAt(1).performClick();
        // Results go back innermost first: crop to rotate, then rotate's save, then rotate's
        // result to the add screen.
        shadowOf(rotate).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        rotate.findViewById(R.id.save).performClick();
        shadowOf(add).receiveResult(toRotate.intent, shadowOf(rotate).getResultCode(), shadowOf(rotate).getResultIntent());

        add.findViewById(R.id.button_add_my_coupon).performClick();
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.msg_successfully_added_my_coupon),
                ((TextView) added.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the success dialog finishes the add screen; idling the looper lets the finish
        // run before isFinishing is checked.
        added.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isFinishing());

        // The upload finishes asynchronously, so the test polls the backend list until the title
        // appears.
        TestSupport.waitFor(() -> standInCoupons().contains("Two paperbacks for $10"));
        String posted = standInCoupons();
        // The JSON must name the store and hold an image path under /uploads/, which shows the
        // picture was sent with the coupon; the whole body becomes the failure message.
        assertTrue(posted, posted.contains("\"store_name\":\"Harbor Lane Books\"") && posted.contains("\"image\":\"/uploads/"));

        homeController.restart().start().resume();
        // After home resumes, the My coupon favourites list is polled until it has exactly one
        // row, then that row's store column is compared.
        TestSupport.waitFor(() -> FavoritesTest.column(FavoritesTest.list(home, "FavoriteMyCouponFragment",
                R.id.RecyclerView_fav_offers_list), "MY_COUPON_NAME").size() == 1);
        assertEquals(Arrays.asList("Harbor Lane Books"), FavoritesTest.column(FavoritesTest.list(home,
                "FavoriteMyCouponFragment", R.id.RecyclerView_fav_offers_list), "MY_COUPON_STORE_NAME"));
    }

    @Test
    public void aCouponWithoutTitleIsRefusedWithTheAppsMessage() throws Exception {
        TestSupport.setUp();
        // No user is registered and the screen gets no Intent, so the title check runs before any
        // server work.
        MyCouponsActivity add = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.autoCompleteTextView_coupon_store_name)).setText("Harbor Lane Books");

        add.findViewById(R.id.button_add_my_coupon).performClick();

        assertEquals(add.getString(R.string.msg_enter_coupon_title), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the local MyCouponTable must stay empty, so a refused coupon is never
        // stored.
        assertEquals(0, add.getContentResolver().query(com.mm.views.data.provider.DataProviderContract.MyCouponTable.MY_COUPON_URI,
                null, null, null, null).getCount());
    }

    @Test
    public void addingAFavouriteStoreAlsoSendsOneThatAnEarlierTapFailedToSend() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        MyCouponsActivity add = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
        AutoCompleteTextView storeName = add.findViewById(R.id.autoCompleteTextView_store_name);
        // The store field's adapter is set only once suggestions are loaded; adding a store before
        // that could not resolve the name.
        TestSupport.waitFor(() -> storeName.getAdapter() != null);
        // An earlier tap on Bean Street Coffee's heart failed, so its id is still pending.
        AppPreferences.setSelectedFavStores("107,");

        // Adding this store must send the pending id first, then the new store's id; the pending
        // list being empty marks both as sent, giving the order 107 then 104.
        storeName.setText("Harbor Lane Books");
        add.findViewById(R.id.button_add_store).performClick();
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        assertEquals(Arrays.asList(107L, 104L), StoreListSupport.favouritesOnTheStandIn());
    }

    /** A 600x300 photo in the app's files, as a gallery would hand it over. */
    private static File photo(Activity activity) throws Exception {
        // Writes a blank 600x300 PNG with desktop ImageIO, which runs because the test executes on
        // the JVM.
        File file = new File(activity.getFilesDir(), "gallery-photo.png");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The user's coupons as the stand-in holds them (JSON). */
    private static String standInCoupons() {
        try {
            // A plain GET of the user's coupon list, authenticated with the secretId header from
            // AppPreferences; any failure is rethrown as an AssertionError carrying the cause.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.resolveUrl(
                    "https://www.app-backend.example/coupons-n/rest/coupons/user/list")).openConnection();
            connection.setRequestProperty("secretId", AppPreferences.getSecretId());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
