/*
 * Shows the offers layout and hands both activity results and back presses to the cached
 * OffersFragment. The menu key opens the options menu on both key down and key up instead of using
 * the default handling. A first search press is swallowed.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.OffersFragment;

public class OffersActivity extends BaseActivity {
    private OffersFragment offersFragment;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the fragment and not to super.onActivityResult, so when the fragment is
        // null nothing receives them.
        if (offersFragment != null)
          offersFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        offersFragment = (OffersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_offers);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (offersFragment != null)
                offersFragment.handleBackKey();
            // Back is always consumed here, so whether the screen closes depends on what the
            // fragment's handleBackKey does.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
