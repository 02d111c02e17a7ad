/*
 * Shows the set-location layout and, on a first back press, asks the cached SetLocationFragment to
 * finish with its result. A first search press and a long menu press are swallowed, and other keys
 * go to the default handling.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.SetLocationFragment;

public class SetLocationActivity extends BaseActivity {

    private SetLocationFragment setLocationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);
        setLocationFragment = (SetLocationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_location);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // This branch does not return, so the back event then continues to super.onKeyDown. A
            // repeated back event skips the fragment call.
            if (setLocationFragment != null)
                setLocationFragment.finishWithResult();

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
