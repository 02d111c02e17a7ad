/*
 * Shows the search result layout and passes activity results to the fragment under
 * fragment_search_result before the default handling. It restarts that fragment when the activity
 * receives a new intent. A first search press and a long menu press are swallowed.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.SearchResultFragment;

public class SearchResultActivity extends BaseActivity {

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The fragment is looked up on each call, so a result that arrives with no fragment still
        // reaches super.onActivityResult.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_search_result);

        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs when a new intent reaches the existing activity instead of a new instance
        // being created. The fragment is fetched from the layout and asked to relaunch.
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_search_result);
        searchResultFragment.relaunchFragment();
    }
}
