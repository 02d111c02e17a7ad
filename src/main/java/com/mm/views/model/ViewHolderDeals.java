package com.mm.views.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

/**
 * Row holder for one deal, filled through populateView(Cursor, Context), which keeps the row's
 * values so the click callbacks report the bound data.
 */
public class ViewHolderDeals extends RecyclerView.ViewHolder implements BaseViewHolder {

	/**
	 * Callback listener to communicate with ViewHolderDeals.
	 */
	public static interface ViewHolderDealsEventListener {

		/**
		 * Called everytime when the whole row is clicked.
		 * 
		 * @param view pressed view
		 * @param position position of the row
		 * @param dealPageUrl deal page url of the row
		 */
		public abstract void onRowClicked(View view, int position, String dealPageUrl, String dealTitle);

		/**
		 * Called everytime when the share icon is clicked.
		 * 
		 * @param view pressed view
		 * @param position position of the row
		 * @param dealPageUrl deal page url of the row
		 */
		public abstract void onShareIconClicked(View view, int position, String dealPageUrl, String dealTitle,
				String dealImageUrl,
				String dealPrice,String originalPriceWithout
				);

	}

	/**
	 * Instance of the deal view click listener.
	 */
	private ViewHolderDealsEventListener mViewHolderEventListener = null;

	/**
	 * Holds instance of textview with deal title.
	 */
	private TextView mTextViewDealTitle;

	/**
	 * Holds instance of textview with original price.
	 */
	private TextView mTextViewStrikedThroughPrice;

	/**
	 * Holds instance of imageview with deal image.
	 */
	public ImageView mImageViewDealImage;

	/**
	 * Holds instance of textview with retailer name.
	 */
	public TextView mTextViewRetailerName;

	/**
	 * Holds instance of imageview with retailer logo.
	 */
	public ImageView mImageViewRetailerLogo;

	/**
	 * Holds instance of textview with discounted price.
	 */
	private TextView mTextViewPrice;

	/**
	 * Shows the percent-off label; hidden when the sale price or the discount is empty.
	 */
	private TextView mTextViewDiscount;

	/**
	 * Holds instance of progressbar of row's deal image.
	 */
	public ProgressBar mProgressBar_product_image_load;

	/**
	 * Holds instance of progressbar with retailer logo.
	 */
	public ProgressBar mProgressBar_retailer_image_load;

	/**
	 * Holds the position of the row.
	 */
	private int mPosition;

	/**
	 * Holds the retailer title.
	 */
	private String mRetailerName;

	/**
	 * Holds the deal page url.
	 */
	private String mBuyUrl;

	/**
	 * Holds the deal image url.
	 */
	private String mImageUrl;

	/**
	 * Holds the deal titile.
	 */
	private String mDealTitle;

	/**
	 * Holds the deal original price.
	 */
	private String mDealOriginalPrice;

	/**
	 * Holds the deal percentage discount.
	 */
	private String mDealDiscount;

	/**
	 * Holds the deal discounted price.
	 */
	private String mDealSalePrice;

	/**
	 * Only sets the starting visibility in populateView; the sale-price checks that follow decide
	 * the final state of both views.
	 */
	private boolean mIsFromSearchScreen = false;

	/**
	 * Constructor that creates new ViewHolderDeals with row's view as argument.
	 * 
	 * @param view
	 */
	
	
	public ViewHolderDeals(View view) {
		super(view);
		bindViews(view);

	}

	/**
	 * Binds views form passed view (mostly of the row)
	 * 
	 * @param view of the row.
	 */
	private void bindViews(View view) {
		mImageViewDealImage = (ImageView) view.findViewById(R.id.ImageView_product_image);
		mTextViewDealTitle = (TextView) view.findViewById(R.id.TextView_product_title);
		mTextViewStrikedThroughPrice = (TextView) view.findViewById(R.id.TextView_original_price);
		mTextViewDiscount = (TextView) view.findViewById(R.id.TextView_discount);
		mTextViewRetailerName = (TextView) view.findViewById(R.id.TextView_retailer_name);
		mImageViewRetailerLogo = (ImageView) view.findViewById(R.id.ImageView_retailer_logo);
		mTextViewPrice = (TextView) view.findViewById(R.id.TextView_price);
		mProgressBar_product_image_load = (ProgressBar) view.findViewById(R.id.ProgressBar_product_image_load);
		mProgressBar_retailer_image_load = (ProgressBar) view.findViewById(R.id.ProgressBar_retailer_image_load);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The listener is optional; clicks before setEventListener are ignored.
				if (mViewHolderEventListener != null) {
					// Fields are read at click time, so the values come from the latest
					// populateView call.
					mPosition = getAdapterPosition();
					mViewHolderEventListener.onRowClicked(view, mPosition, mBuyUrl,mDealTitle);
				}
			}
		});
		view.findViewById(R.id.ImageViewShareIcon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (mViewHolderEventListener != null) {
					// Sale price is passed before the original price, matching the parameter order
					// of onShareIconClicked.
					mPosition = getAdapterPosition();
					mViewHolderEventListener.onShareIconClicked(view, mPosition, mBuyUrl, mDealTitle, mImageUrl,mDealSalePrice,mDealOriginalPrice);
				}
			}
		});
	}

	@Override
	public void populateView(Cursor cursor, View view, int position) {

	}

	/**
	 * Sets instance of ViewHolderDealsEventListener to communicate with this view.
	 * 
	 * @param viewHolderDealsEventListener the callback
	 */
	public void setEventListener(ViewHolderDealsEventListener viewHolderDealsEventListener) {
		this.mViewHolderEventListener = viewHolderDealsEventListener;
	}

	/**
	 * Sets boolean value to control visibility of some views as per the screen where this view is used.
	 * 
	 * @param isFromSearchScreen if this view is used in search screen
	 */
	public void setIsFromSearchScreen(boolean isFromSearchScreen) {
		this.mIsFromSearchScreen = isFromSearchScreen;
	}

	/**
	 * Popoulate view with the values from cursor.
	 * 
	 * @param cursor with values for the view
	 * @param context for the corresponding view
	 */
	public void populateView(Cursor cursor, Context context) {
		// Both views are reset on every bind because holders are recycled between rows.
		if (mIsFromSearchScreen) {
			mTextViewStrikedThroughPrice.setVisibility(View.GONE);
			mTextViewDiscount.setVisibility(View.GONE);
		} else {
			mTextViewStrikedThroughPrice.setVisibility(View.VISIBLE);
			mTextViewDiscount.setVisibility(View.VISIBLE);
		}
		// Fixed column indexes of the cursor: 2 image, 3 title, 4 original price, 5 buy url, 9
		// sale price, 10 discount, 11 retailer. Changing the query's column order breaks this
		// mapping.
		mBuyUrl = cursor.getString(5);
		mDealTitle = cursor.getString(3);
		mImageUrl = cursor.getString(2);
		mDealOriginalPrice = cursor.getString(4);
		mDealSalePrice = cursor.getString(9);
		mDealDiscount = cursor.getString(10);
		mRetailerName = cursor.getString(11);

		// An empty or null name clears the text, so a recycled row never shows the previous
		// retailer.
		if (!TextUtils.isEmpty(mRetailerName)) {
			mTextViewRetailerName.setText(mRetailerName);
		} else {
			mTextViewRetailerName.setText(null);
		}

		mTextViewDealTitle.setText(mDealTitle);
		// set discounted price
		if (TextUtils.isEmpty(mDealSalePrice)) {

			// Without a sale price the original price becomes the main price; a null price shows
			// as empty text.
			mTextViewPrice.setText(TextUtils.isEmpty(mDealOriginalPrice) ? "" : mDealOriginalPrice);
			mTextViewStrikedThroughPrice.setVisibility(View.GONE);
			mTextViewDiscount.setVisibility(View.GONE);
		} else {

			mTextViewPrice.setText(mDealSalePrice);
			mTextViewStrikedThroughPrice.setText(mDealOriginalPrice);
			// OR-ing keeps the other paint flags; the strike-through flag is never cleared here,
			// so it stays on for recycled holders.
			mTextViewStrikedThroughPrice.setPaintFlags(mTextViewStrikedThroughPrice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			mTextViewStrikedThroughPrice.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mDealDiscount)) {
				// Example: discount "25" shows as "25" followed by the percentage_off string.
				mTextViewDiscount.setText(mDealDiscount + context.getString(R.string.percentage_off));
				mTextViewDiscount.setVisibility(View.VISIBLE);
			} else {
				mTextViewDiscount.setVisibility(View.GONE);
			}

		}

	}

}
