/*
 * Binds one store row of a RecyclerView from a cursor and turns taps on its favourite icon into a
 * listener call. populateView copies the row's columns into fields and into hidden TextViews
 * (store id, chooser type, favourite flag), and decides whether the coupon count, distance and
 * new-coupon icon are shown. The click handler later reads those same fields and hidden views
 * back, so it reports the row most recently bound, and setFavClickListener must have been called
 * before any tap. On a tap, getStore builds a NearbyMallStore snapshot with the favourite flag
 * toggled and loads its coupons through a CursorLoader query. The snapshot goes into the shared
 * FavoriteSyncHelper.storeCache before the listener is told.
 */
package com.mm.views.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

import java.util.ArrayList;

import app.core.AppLog;

import app.helper.FavoriteSyncHelper;

public class ViewHolderStores extends RecyclerView.ViewHolder implements BaseViewHolder {

    public ImageView mImageViewFavoriteIcon;
    public ImageView mImageViewStoreIcon;
    private ImageView mImageViewNewCouponIcon;
    public RelativeLayout mRootView_RelativeLayout_stores;
    private RelativeLayout mRelativeLayout_store_info_container;
    private TextView mTextViewRestaurantName;
    private TextView mTextViewRestaurantDistance;
    private TextView mTextViewStoreChooserType;
    private TextView mTextViewStoreId;
    private TextView mTextViewStoreFavouriteFlag;
    private TextView mTextViewCouponCount;
    private TextView mTextViewCouponTitle;

    private String mSponsoredDescription;
    private String mStoreAddress;
    public String mStoreCategory;
    private String mStoreCity;
    private double mStoreDistance;
    private double mStoreLat;
    private double mStoreLong;
    private String mStoreLogo;
    private String mStoreName;
    private String mStorePhone;
    private String mStoreState;
    private String mStoreUrl;
    private String mStoreZip;
    private String mType;
    private String mStoreWebOfferUrl;
    private String mStoreOfferTabs;
    private long mStoreId;
    private String mStoreChooser;
    /**
     * Holds the raw text of column 20. Only a case-insensitive "true" shows the new-coupon icon in
     * populateView, while getStore counts any non-empty value other than "false" as new. For
     * example, "yes" hides the icon but still marks the snapshot as new.
     */
    private String mStoreHasNewCouponsFlag = "false";
    private ViewHolderEventListener mViewHolderEventListener;
    /**
     * Adapter position from the last populateView, handed back unchanged in the favourite
     * callback.
     */
    private int mPosition;


    public ViewHolderStores(View convertView) {
        super(convertView);
        bindViews(convertView);
    }

    @SuppressWarnings("ResourceType")
    private void bindViews(View view) {

        mRelativeLayout_store_info_container = (RelativeLayout) view
                .findViewById(R.id.RelativeLayout_store_info_container);

        mRootView_RelativeLayout_stores = (RelativeLayout) view
                .findViewById(R.id.RootView_RelativeLayout_stores);
        mTextViewStoreId = (TextView) view.findViewById(R.id.TextView_hidden_store_id);
        mTextViewStoreChooserType = (TextView) view
                .findViewById(R.id.TextView_hidden_store_chooser_type);
        mTextViewRestaurantName = (TextView) view.findViewById(R.id.TextView_restaurantName);
        mTextViewRestaurantDistance = (TextView) view.findViewById(R.id.TextView_restaurantDistance);
        mTextViewStoreFavouriteFlag = (TextView) view
                .findViewById(R.id.TextView_hidden_store_favourite_flag);
        mImageViewFavoriteIcon = (ImageView) view.findViewById(R.id.ImageView_favoriteIcon);
        mTextViewCouponCount = (TextView) view.findViewById(R.id.TextView_coupon_count);
        mTextViewCouponTitle = (TextView) view.findViewById(R.id.TextView_coupon_title);
        mImageViewStoreIcon = (ImageView) view.findViewById(R.id.ImageView_store_logo);
        mImageViewNewCouponIcon = (ImageView) view.findViewById(R.id.ImageView_new_coupon_icon);

        mImageViewFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (view) {
                    // Reads the favourite state from the hidden TextView filled in populateView:
                    // only the text "1" counts as favourite, and any other text, including empty,
                    // counts as not favourite.
                    final boolean isFav = mTextViewStoreFavouriteFlag.getText().toString()
                            .equals("1");
                    // Creates the shared cache the first time any row's icon is tapped, so later
                    // taps from every row add to the same array.
                    if (FavoriteSyncHelper.storeCache == null) {
                        FavoriteSyncHelper.storeCache = new LongSparseArray();
                    }
                    AppLog.log("ViewHOlderStore", "Fav Icon clicked "
                            + mTextViewStoreId.getText().toString());
                    // The store snapshot is cached with the toggled favourite flag
                    NearbyMallStore store = getStore(view.getContext(), (byte) (!isFav ? 1 : 0),
                            TextUtils.isEmpty(mTextViewStoreId.getText().toString()) ? 0 : Long
                                    .parseLong(mTextViewStoreId.getText().toString()));
                    // Keys the snapshot by the store id shown in the hidden view, so a second tap
                    // on the same store replaces the earlier entry instead of adding one.
                    FavoriteSyncHelper.storeCache.put(
                            Integer.parseInt(mTextViewStoreId.getText().toString()), store);
                    String localInfo = null;
                    // localInfo is built only for the type "Local", matched case-insensitively;
                    // the five parts are joined with no separators. For every other type,
                    // including null, it stays null.
                    if (mType != null && mType.equalsIgnoreCase("Local")) {
                        localInfo = mStoreAddress + mStoreCity + mStoreState + mStoreZip + mStorePhone;
                    }
                    // isFav is passed as it was before the tap, while the cached snapshot holds
                    // the toggled flag; for example, a store showing "1" is cached with flag 0 but
                    // reported as isFav true.
                    mViewHolderEventListener.onFavouriteIconClicked(view, mPosition, mTextViewStoreId
                            .getText().toString(), Byte.parseByte(mTextViewStoreChooserType.getText()
                            .toString()), isFav, mStoreName, mType, localInfo);
                }
            }
        });
    }


    /**
     * Maps the cursor's current coupon row to an Offers object by fixed column positions; it reads
     * only that row and does not move the cursor.
     */
    private Offers getCoupon(Cursor entry) {
        Offers coupon = new Offers();

        coupon.couponCode = entry.getString(9);
        // The favourite flag column is stored as text and parsed to a byte, so it must be numeric.
        coupon.mCouponFavoriteFlag = Byte.parseByte(entry.getString(8));
        coupon.id = entry.getLong(2);
        coupon.imageurl = entry.getString(6);
        String hasNew = entry.getString(14);
        // newcoupon is true unless the column is null, empty or "false" in any case; for example,
        // "TRUE" and "1" both give true.
        coupon.newcoupon = !(TextUtils.isEmpty(hasNew) || hasNew
                .equalsIgnoreCase("false"));
        coupon.name = entry.getString(3);
        coupon.couponurl = entry.getString(13);
        coupon.enddate = entry.getString(10);
        coupon.mStoreId = entry.getLong(1);
        coupon.mStoreName = entry.getString(12);
        coupon.redeemType = (byte) entry.getInt(18);
        coupon.likes = entry.getInt(16);
        coupon.dislikes = entry.getInt(17);
        // liked and disliked are true only when their column holds exactly 1; any other number
        // gives false.
        coupon.disliked = entry.getInt(20) == 1 ? true
                : false;
        coupon.liked = entry.getInt(19) == 1 ? true
                : false;
        return coupon;
    }

    /**
     * Copies the state saved by the last populateView into a new NearbyMallStore; only the
     * favourite flag and id come from the arguments.
     */
    private NearbyMallStore getStore(Context context, byte isStoreFavourite, long storeId) {
        NearbyMallStore nearbyMallStore = new NearbyMallStore();
        nearbyMallStore.description = mSponsoredDescription;
        nearbyMallStore.streetAddress = mStoreAddress;
        nearbyMallStore.category = mStoreCategory;
        nearbyMallStore.city = mStoreCity;
        nearbyMallStore.distance = mStoreDistance;
        nearbyMallStore.mStoreFavoriteFlag = isStoreFavourite;
        nearbyMallStore.id = storeId;
        nearbyMallStore.lat = mStoreLat;
        nearbyMallStore.logo = mStoreLogo;
        nearbyMallStore.lon = mStoreLong;
        nearbyMallStore.name = mStoreName;
        nearbyMallStore.phone = mStorePhone;
        nearbyMallStore.state = mStoreState;
        nearbyMallStore.url = mStoreUrl;
        nearbyMallStore.zip = mStoreZip;
        nearbyMallStore.type = mType;
        nearbyMallStore.web_offer_url = mStoreWebOfferUrl;
        nearbyMallStore.mStoreOfferTabs = mStoreOfferTabs;
        nearbyMallStore.mStoreChooser = Byte.parseByte(mStoreChooser);
        nearbyMallStore.newcoupon = !(TextUtils.isEmpty(mStoreHasNewCouponsFlag) || mStoreHasNewCouponsFlag
                .equalsIgnoreCase("false"));

        ArrayList<Offers> coupons = null;
        // loadInBackground runs the query directly on the calling thread, here the click
        // handler's. It selects coupons by the mStoreId field, not the storeId argument, together
        // with the saved chooser text.
        android.database.Cursor cursorCoupon = new CursorLoader(context,
                com.mm.views.data.provider.DataProviderContract.CouponTable.COUPON_URI, null,
                "STORE_ID=?" +
                        " AND " + "COUPON_CHOOSER=?",
                new String[]{"" + mStoreId, mStoreChooser}, null).loadInBackground();

        // coupons stays null, not an empty list, when the cursor is null or has no rows.
        if (cursorCoupon != null && cursorCoupon.getCount() > 0) {
            coupons = new ArrayList<Offers>();
            // Rewinds to before the first row so that the moveToNext loop visits every row,
            // starting with the first.
            cursorCoupon.moveToPosition(-1);
            while (cursorCoupon.moveToNext()) {
                coupons.add(getCoupon(cursorCoupon));
            }
        }
        // Closes the cursor whether or not it had rows.
        if (cursorCoupon != null) {
            cursorCoupon.close();
        }
        nearbyMallStore.coupons = coupons;

        return nearbyMallStore;

    }

    @Override
    public void populateView(Cursor cursor, View view, int position) {
        mStoreName = cursor.getString(2);
        mRelativeLayout_store_info_container.setVisibility(View.VISIBLE);
        mPosition = position;
        mSponsoredDescription = cursor.getString(17);
        mStoreAddress = cursor.getString(3);
        mStoreCategory = cursor.getString(11);
        mStoreCity = cursor.getString(4);
        mStoreDistance = cursor.getDouble(10);
        mStoreLat = cursor.getDouble(8);
        mStoreLogo = cursor.getString(16);
        mStoreLong = cursor.getDouble(9);
        mStorePhone = cursor.getString(7);
        mStoreState = cursor.getString(5);
        mStoreUrl = cursor.getString(13);
        mStoreZip = cursor.getString(6);
        mType = cursor.getString(15);
        mStoreId = cursor.getLong(1);
        mStoreHasNewCouponsFlag = cursor.getString(20);

        mTextViewStoreId.setText("" + mStoreId);
        mTextViewStoreChooserType.setText(cursor.getString(14));
        mTextViewRestaurantName.setText(mStoreName);
        mTextViewStoreFavouriteFlag.setText(cursor.getString(12));
        mTextViewCouponTitle.setText(cursor.getString(19));
        mStoreOfferTabs = cursor.getString(22);
        mStoreWebOfferUrl = cursor.getString(21);

        mStoreChooser = cursor.getString(14);
        // The chooser column must be numeric text that fits in a byte (-128 to 127), or parsing
        // throws.
        final byte chooser = Byte.parseByte(mStoreChooser);
        // The coupon count is shown only when there is no web offer URL. Otherwise it is cleared
        // and set to GONE, so a recycled row does not keep the previous store's count.
        if (TextUtils.isEmpty(mStoreWebOfferUrl)) {
            mTextViewCouponCount.setText(cursor.getString(18));
            mTextViewCouponCount.setVisibility(View.VISIBLE);
        } else {
            mTextViewCouponCount.setText("");
            mTextViewCouponCount.setVisibility(View.GONE);
        }

        // Distance is hidden for chooser types 24, 26, 28, 29, 30, 31 and 6 through 19, and for a
        // distance of 0 or -1. For example, chooser 12 hides it, while chooser 20 with distance
        // 1.5 shows "1.5 mi".
        if (mTextViewStoreChooserType.getText().toString().equalsIgnoreCase("24")
                || mTextViewStoreChooserType.getText().toString().equalsIgnoreCase("28")
                || mTextViewStoreChooserType.getText().toString().equalsIgnoreCase("30")
                || mTextViewStoreChooserType.getText().toString().equalsIgnoreCase("29")
                || mTextViewStoreChooserType.getText().toString().equalsIgnoreCase("31")
                || (chooser >= 6 && chooser <= 19)
                || mTextViewStoreChooserType.getText().toString()
                .equalsIgnoreCase("26")
                || this.mStoreDistance == 0
                || this.mStoreDistance == -1) {
            mTextViewRestaurantDistance.setVisibility(View.GONE);
        } else {
            mTextViewRestaurantDistance.setVisibility(View.VISIBLE);
            mTextViewRestaurantDistance.setText(mStoreDistance + " mi");
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the row does not
        // shift between stores with and without new coupons.
        if ((mStoreHasNewCouponsFlag != null) && (mStoreHasNewCouponsFlag.equalsIgnoreCase("true"))) {
            mImageViewNewCouponIcon.setVisibility(View.VISIBLE);
        } else {
            mImageViewNewCouponIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the target of favourite-icon taps; it must be set before the first tap, because the
     * click handler calls it without a null check.
     */
    public void setFavClickListener(ViewHolderEventListener mViewHolderEventListener) {
        this.mViewHolderEventListener = mViewHolderEventListener;
    }
}
