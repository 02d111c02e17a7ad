/*
 * Looks up the views of a popular-store row once, in the constructor, and exposes them as public
 * fields. populateView is empty, so filling these views and attaching listeners rests with callers
 * writing to the fields.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

public class ViewHolderTopPopularStores extends RecyclerView.ViewHolder implements BaseViewHolder {

    public ImageView mImageViewFavoriteIcon;
    public ImageView mImageViewStoreLogo;
    public ImageView mImageViewNewCoupons;
    public TextView mTextViewStoreName, mTextViewCouponcount;
    public RelativeLayout mRelativeLayout_add_stores;

    public ViewHolderTopPopularStores(View convertView) {
        super(convertView);
        bindViews(convertView);
    }

    private void bindViews(View convertView) {

        mTextViewStoreName = (TextView) convertView.findViewById(R.id.TextView_storeName);
        mImageViewStoreLogo = (ImageView) convertView.findViewById(R.id.imageView_storeLogo);
        mImageViewFavoriteIcon = (ImageView) convertView.findViewById(R.id.imageView_favorite_icon);
        mImageViewNewCoupons = (ImageView) convertView.findViewById(R.id.ImageView_new_coupon_icon);
        mTextViewCouponcount = (TextView) convertView.findViewById(R.id.TextView_StoreCouponCount);
        mRelativeLayout_add_stores = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_add_stores);
    }

    /**
     * Intentionally does nothing: a call leaves every view as it was, including content from a
     * recycled row.
     */
    @Override
    public void populateView(Cursor cursor, View view, int position) {

    }
}
