/*
 * Shows the SaveCouponsManageFragment declared in the layout and, on every resume, asks it to load
 * its ad banner when a network connection is available. The search key and a long press of the
 * menu key are swallowed, and closing the screen plays a slide transition.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.SaveCouponsManageFragment;
import app.helper.NetworkUtils;

public class SaveCouponsManageActivity extends BaseActivity{

	private SaveCouponsManageFragment couponsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_coupons_manage);
		// The fragment is looked up by id in the inflated layout; it is null if the layout lacks
		// that id, which refreshIfOnline checks for.
		couponsFragment = (SaveCouponsManageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_save_coupon_manage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshIfOnline();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void refreshIfOnline() {

		// The banner is skipped offline; it is tried again on the next resume.
		if (NetworkUtils.isNetworkAvailable(this) && couponsFragment != null) {
			couponsFragment.loadAdBanner();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.translate_slide_left_in,R.anim.translate_slide_right_out);
	}

}
