/*
 * Puts a FullScreenCouponFragment into the content area and closes on Up; the fragment itself
 * reads COUPON_PATH from this activity's intent.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.MenuItem;

import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.FullScreenCouponFragment;

/**
 * Hosts FullScreenCouponFragment, which shows the image at the intent's COUPON_PATH.
 */
public class FullScreenCouponActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager restores the existing
        // fragment itself, so adding another one is skipped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FullScreenCouponFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes the screen; the item still goes on to the superclass afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
