/*
 * Shows the top popular stores layout and lets its TopPopularStoresFragment decide how the screen
 * closes when back is pressed. A first search press and a long menu press are swallowed in
 * onKeyDown.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.TopPopularStoresFragment;

public class TopPopularStoresActivity extends BaseActivity {

    /**
     * This field is package-private and set once in onCreate from the layout. It is null if the
     * layout holds no fragment with that id.
     */
    TopPopularStoresFragment topPopularStoresFragment;

    /**
     * super.onBackPressed is not called, so the activity closes only if closeScreen does so. With
     * no fragment, back has no effect.
     */
    @Override public void onBackPressed() {
        if (topPopularStoresFragment != null) {
            topPopularStoresFragment.closeScreen();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_popular_stores);
        topPopularStoresFragment = (TopPopularStoresFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_popular_stores);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
