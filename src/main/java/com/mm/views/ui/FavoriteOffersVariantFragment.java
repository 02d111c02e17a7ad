/*
 * Variant of FavoriteOffersFragment that reports fragment type 2; its onDestroy only defers to the
 * parent class.
 */
package com.mm.views.ui;

public class FavoriteOffersVariantFragment extends FavoriteOffersFragment {

	@Override
	protected byte getFragmentType() {
		return 2;
	}
	
	/*
	**==================================================================================
	** Callback Methods
	**==================================================================================
	*/
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
