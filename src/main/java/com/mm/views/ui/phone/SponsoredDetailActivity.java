/*
 * Shows the sponsored detail layout and finishes when the action bar home item is selected. It
 * swallows a first search press and a long menu press. The onResume and onPostCreate overrides
 * only call super.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;

public class SponsoredDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsored_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated search events are not consumed and pass on to super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ){
            // After finish() the item is still passed to super.onOptionsItemSelected and its
            // result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
