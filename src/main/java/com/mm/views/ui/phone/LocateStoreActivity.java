/*
 * Shows the store locator layout and forwards activity results to the fragment under
 * fragment_locate_store. It also handles hardware keys: search and long menu presses are
 * swallowed, and a first back press finishes the activity.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;

public class LocateStoreActivity extends BaseActivity {

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The fragment is looked up on each result rather than cached, so if it is missing the
        // result is handled only by super.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_locate_store);

        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_store);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // There is no return here, so after finish() the event also reaches super.onKeyDown.
            finish();            

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
