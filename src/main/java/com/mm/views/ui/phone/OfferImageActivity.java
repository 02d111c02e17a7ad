/*
 * Shows an offer image layout and routes back presses to the OfferImageFragment found in it.
 * Selecting the action bar home item finishes the activity. Search and long menu presses are
 * swallowed.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.OfferImageFragment;

public class OfferImageActivity  extends BaseActivity {

    private OfferImageFragment offerImageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_image);
        // This is cached once here and stays null if the layout has no fragment under
        // fragment_offer_image.
        offerImageFragment = (OfferImageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_offer_image);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (offerImageFragment != null)
                offerImageFragment.handleBackKeyPress();
            // Back is consumed whether or not the fragment exists, so without the fragment the
            // back key does nothing and never reaches super.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ){
            // After finishing, the item is still passed to super.onOptionsItemSelected and its
            // result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
