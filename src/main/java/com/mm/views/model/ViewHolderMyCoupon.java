/*
 * Holds the views of one coupon row in a RecyclerView and fills them from a Cursor. The
 * constructor looks up every child view once through bindViews. populateView(Cursor, Context) then
 * copies cursor columns 2 to 5 into fields, sets the texts, and shows or hides the expiry and code
 * views depending on whether those values are empty. The interface method populateView(Cursor,
 * View, int) does nothing, so rows are only filled through the Context overload.
 */
package com.mm.views.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

/**
 * Viewholder class for each row of MyCoupons fragemnt.
 */
public class ViewHolderMyCoupon extends RecyclerView.ViewHolder implements BaseViewHolder {

	/**
	 * Holds textview for coupon title.
	 */
	private TextView mTextViewCouponTitle;

	/**
	 * Holds textview for coupon code.
	 */
	private TextView mTextViewCouponCode;

	/**
	 * Holds textview for coupon code text.
	 */
	private TextView mTextViewCouponCodeText;

	/**
	 * Holds textview for expiry date.
	 */
	private TextView mTextViewExpiryDate;

	/**
	 * Holds textview for Store title.
	 */
	private TextView mTextViewStoreTitle;

	/**
	 * Holds imageview for delete coupon button.
	 */
	public ImageView mImageViewDeleteCoupon;

	/**
	 * All fields.
	 */
	private String mCouponTitle;
	/**
	 * Overwritten on every populateView call: column 2 gives the title, 3 the store name, 4 the
	 * expiry and 5 the code.
	 */
	private String mCouponCode;
	private String mCouponExpiryDate;
	private String mCouponStoreName;

	/**
	 * Holds instance of coupon row's root layout.
	 */
	public RelativeLayout mRelativeLayout_row_my_coupon;

	/**
	 * Constructor.
	 * 
	 * @param itemView for this class.
	 */
	public ViewHolderMyCoupon(View itemView) {
		super(itemView);
		// The views must be bound here, because populateView uses them without null checks.
		bindViews(itemView);
	}

	/**
	 * Binds views from passed view.
	 * 
	 * @param view
	 */
	private void bindViews(final View view) {
		mTextViewCouponTitle = (TextView) view.findViewById(R.id.textView_coupon_title);
		mTextViewCouponCode = (TextView) view.findViewById(R.id.textView_coupon_code);
		mTextViewCouponCodeText = (TextView) view.findViewById(R.id.textView_coupon_code_text);
		mTextViewExpiryDate = (TextView) view.findViewById(R.id.textView_expiry_date);
		mTextViewStoreTitle = (TextView) view.findViewById(R.id.textView_store_title);

		mImageViewDeleteCoupon = (ImageView) view.findViewById(R.id.imageView_delete_coupon);
		mRelativeLayout_row_my_coupon = (RelativeLayout) view.findViewById(R.id.relativeLayout_row_my_coupon);
	}

	/**
	 * 
	 * @param mytext
	 * @return modified String of italic format
	 */
	public static CharSequence setTextStyleItalic(CharSequence mytext) {

		StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
		SpannableString spannableString = new SpannableString(mytext);
		// The span runs from index 0 to the full length, so every character of the text becomes
		// italic.
		spannableString.setSpan(styleSpan, 0, mytext.length(), 0);
		return spannableString;
	}

	/**
	 * Left empty; rows are filled through populateView(Cursor, Context).
	 */
	@Override
	public void populateView(Cursor cursor, View view, int position) {

	}

	public void populateView(Cursor cursor, Context context) {

		mCouponTitle = cursor.getString(2);
		mCouponCode = cursor.getString(5);
		mCouponExpiryDate = cursor.getString(4);
		mCouponStoreName = cursor.getString(3);

		mTextViewCouponTitle.setText(mCouponTitle);
		mTextViewStoreTitle.setText(mCouponStoreName);
		// TextUtils.isEmpty treats null and "" alike, so either one hides the expiry line.
		// Visibility is set in both branches because a reused holder keeps the state of its
		// previous row.
		if (!TextUtils.isEmpty(mCouponExpiryDate)) {
			mTextViewExpiryDate.setVisibility(View.VISIBLE);
			mTextViewExpiryDate.setText(setTextStyleItalic("Expires on " + mCouponExpiryDate + " "));
		} else {
			mTextViewExpiryDate.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mCouponCode)) {
			mTextViewCouponCodeText.setVisibility(View.VISIBLE);
			mTextViewCouponCode.setVisibility(View.VISIBLE);
			// mTextViewCouponCode gets the italic label string and mTextViewCouponCodeText gets
			// the actual code, which is the reverse of what the names suggest.
			mTextViewCouponCode.setText(setTextStyleItalic(context.getResources().getString(R.string.coupon_code_text)));
			mTextViewCouponCodeText.setText(mCouponCode);

			// The code is drawn at 25 sp in bold; nothing resets this in the else branch, where
			// the view is hidden.
			mTextViewCouponCodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			mTextViewCouponCodeText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

		} else {
			// Both views are hidden together, so the label never shows without a code.
			mTextViewCouponCodeText.setVisibility(View.GONE);
			mTextViewCouponCode.setVisibility(View.GONE);
		}
	}
}
