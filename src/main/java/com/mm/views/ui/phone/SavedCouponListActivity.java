/*
 * Shows the SavedCouponsListFragment declared in the layout and asks it to load its banner ad each
 * time the screen resumes, with no network check at this level. The search key and a long press of
 * the menu key are swallowed, and finishing plays a slide transition.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.SavedCouponsListFragment;

public class SavedCouponListActivity extends BaseActivity{
	
	private SavedCouponsListFragment couponsListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_coupon_list);
		
		// The fragment comes from the inflated layout by id and may be null, which refreshList
		// guards against.
		couponsListFragment = (SavedCouponsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_saved_coupon_list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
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

	private void refreshList() {
		// The null check keeps a missing fragment from crashing onResume.
		if(couponsListFragment != null){
			couponsListFragment.loadBannerAd();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.translate_slide_left_in,R.anim.translate_slide_right_out);
	}

}
