package com.mm.views.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

/**
 * Row holder for one mall, filled through the BaseViewHolder populateView(Cursor, View, int).
 */
public class ViewHolderMallItem extends RecyclerView.ViewHolder implements BaseViewHolder {

	/**
	 * Holds instance of mall's name.
	 */
	private TextView mTextView_MallName;

	/**
	 * Holds instance of mall's address.
	 */
	private TextView mTextView_MallAddress;

	/**
	 * Holds instance of mall's city and state.
	 */
	private TextView mTextView_MallCityState;

	/**
	 * Holds instance of mall's distance from user's current location.
	 */
	private TextView mTextView_MallDistance;

	/**
	 * Holds instance of row's root layout.
	 */
	public RelativeLayout mRoot_layout_mall_row;

	/**
	 * Constructor that creates new viewholder with a particular view.
	 * 
	 * @param view to be used for the particular viewholder object
	 */
	public ViewHolderMallItem(final View view) {
		super(view);
		bindViews(view);
	}

	/**
	 * Binds views from the passed hierarchy.
	 * 
	 * @param view containing the views to be binded
	 */
	private void bindViews(final View view) {
		mTextView_MallName = (TextView) view.findViewById(R.id.TextView_mallName);
		mTextView_MallAddress = (TextView) view.findViewById(R.id.TextView_mallAddress);
		mTextView_MallCityState = (TextView) view.findViewById(R.id.TextView_cityState);
		mTextView_MallDistance = (TextView) view.findViewById(R.id.TextView_distance);
		mRoot_layout_mall_row = (RelativeLayout) view.findViewById(R.id.root_layout_mall_row);
	}

	@Override
	public void populateView(Cursor cursor, View view, int position) {
		// Fixed cursor columns: 2 name, 8 address, 3 to 5 city, state and zip, 9 distance.
		mTextView_MallName.setText(cursor.getString(2));
		mTextView_MallAddress.setText(cursor.getString(8));
		String city = cursor.getString(3);
		String state = cursor.getString(4);
		String zip = cursor.getString(5);
		// A null part is printed as "null"; city "A", state "B", zip "1" gives "A, B, 1".
		mTextView_MallCityState.setText(city + ", "+ state + ", " + zip);

		String distance = cursor.getString(9);
		if (!TextUtils.isEmpty(distance)) {
			StringBuilder text = new StringBuilder();
			text.append(distance);
			// No space is inserted, so distance "2.5" shows as "2.5miles".
			text.append("miles");
			mTextView_MallDistance.setText(text);
			mTextView_MallDistance.setVisibility(View.VISIBLE);
		} else {
			// Hidden when the distance is null or empty.
			mTextView_MallDistance.setVisibility(View.GONE);
		}
	}
}
