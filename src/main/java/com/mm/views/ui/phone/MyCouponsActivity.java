/*
 * Puts a MyCouponsFragment into the content area, closes on Up and keeps the search key from doing
 * anything here.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.MyCouponsFragment;

/**
 * Hosts MyCouponsFragment, which reads its KEY_* extras from this activity's intent.
 */
public class MyCouponsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, when the fragment manager has already restored the fragment
        // and a new one would replace it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyCouponsFragment()).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first press of the search key so no search starts from this screen. Repeats
        // of a held key, with a count above 0, still go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes the screen and returns to whatever launched it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
