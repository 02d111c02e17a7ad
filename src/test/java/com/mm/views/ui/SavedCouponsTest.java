/*
 * Walks a saved coupon through its whole life: the empty list, adding one on the manage screen,
 * seeing it listed, opening it read-only and deleting it there. Both screens use the same
 * SaveCouponsManageActivity, started by intents that the list screen builds. The list screen is
 * kept in one controller, so it can be paused and resumed as if the user came back to it.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.SaveCouponsManageActivity;
import com.mm.views.ui.phone.SavedCouponListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedCouponsTest {

    @Test
    public void aCouponSavedOnTheManageScreenIsListed() {
        TestSupport.setUp();
        // The controller is kept so the list can be paused and resumed later with the same
        // activity and views.
        ActivityController<SavedCouponListActivity> controller = Robolectric.buildActivity(SavedCouponListActivity.class).setup();
        SavedCouponListActivity list = controller.get();
        // The empty-list toast marks that the first load has finished.
        TestSupport.waitFor(() -> "You have not added any coupons yet.".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(list).clickMenuItem(R.id.menu_add_list);
        Intent toAdd = shadowOf(list).getNextStartedActivity();
        // The add screen is picked by MIME type, and this type string must match exactly.
        assertEquals("vnd.android.cursor.dir/vnd.geoqpons.savecouponsmanageactivity", toAdd.getType());
        SaveCouponsManageActivity add = Robolectric.buildActivity(SaveCouponsManageActivity.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.EditText_enter_product_name)).setText("Olive oil");
        ((EditText) add.findViewById(R.id.EditText_enter_coupon_value)).setText("$2 off");
        add.findViewById(R.id.Button_OK_Action).performClick();
        assertEquals("Coupon saved.", ShadowToast.getTextOfLatestToast());

        // Pausing then resuming acts as returning to the list; its count is then polled, since the
        // reload may finish later.
        controller.pause().resume();   // back on the list
        ListView rows = list.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
        // getView with a null convertView builds a new row view for position 0, so its title can
        // be read without a layout pass.
        TextView row = rows.getAdapter().getView(0, null, rows).findViewById(R.id.TextView_list_header_title);
        assertEquals("Olive oil", row.getText().toString());

        // Its row opens it read-only, where OK deletes it.
        rows.performItemClick(row, 0, 0);
        SaveCouponsManageActivity show = Robolectric.buildActivity(SaveCouponsManageActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // In read-only mode the value shows as a hint with the "Coupon value: " prefix, not as
        // text in the field.
        assertEquals("Coupon value: $2 off", ((EditText) show.findViewById(R.id.EditText_enter_coupon_value)).getHint().toString());
        show.findViewById(R.id.Button_OK_Action).performClick();
        assertEquals("Coupon deleted.", ShadowToast.getTextOfLatestToast());
        // A second pause and resume reloads the list, which should now be empty.
        controller.pause().resume();
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 0);
    }
}
