/*
 * Hosts a web view fragment and decides how the back key leaves the screen, based on two boolean
 * intent extras read in onCreate. When the about flag is set, back stores a preference flag and
 * calls LauncherHelper.launchNextActivityAfterSplash before finishing. When the privacy policy
 * flag is set, back just finishes. Otherwise the fragment gets the first chance to consume back.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.core.AppPreferences;
import app.helper.LauncherHelper;
import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.CustomWebviewFragment;

public class CustomWebViewActivity extends BaseActivity {

    private final String tag = CustomWebViewActivity.class.getSimpleName();

    /**
     * Both flags default to false, so an intent without these extras falls back to the fragment's
     * own back handling.
     */
    private boolean showAbout = false;
    private boolean showPrivacyPolicy = false;

    private CustomWebviewFragment webviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webview);

        // This stays null if the layout holds no fragment under this id, which is why onKeyDown
        // checks it before use.
        webviewFragment  = ((CustomWebviewFragment)getSupportFragmentManager().findFragmentById(R.id
                .fragment_custom_webview_fragment));

        Intent i = getIntent();
        showAbout = i.getBooleanExtra("CustomWebviewFragment#splashCustomWebviewAbout", false );
        showPrivacyPolicy =  i.getBooleanExtra("CustomWebviewFragment#splashCustomWebviewPrivacyPolicy", false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The about case is tested first, so if both extras are true the privacy policy branch
            // is never reached. Neither branch returns, so after finish() the event still goes on
            // to super.onKeyDown.
            if ( showAbout  ){
                AppPreferences.getPreferences().edit().putBoolean("show_custom_webview_about_page", true).commit();
                LauncherHelper.launchNextActivityAfterSplash(this);
                finish();
            }
            else if ( showPrivacyPolicy ){
                finish();
            }
            else if( webviewFragment != null && webviewFragment.handleBackKey())
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
