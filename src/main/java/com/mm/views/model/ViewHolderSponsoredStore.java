/*
 * Fills one sponsored-store list row from a Cursor row and reports favourite taps to a
 * ViewHolderEventListener fixed at construction. It is a plain holder implementing BaseViewHolder,
 * not a RecyclerView.ViewHolder. populateView copies the columns into fields and also writes the
 * store id and chooser type into hidden TextViews. The favourite click handler reads those views
 * and fields back, so populateView must run before any tap. Each favourite tap stores a
 * NearbyMallStore snapshot with the flag flipped in FavoriteSyncHelper.storeCache, keyed by store
 * id.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.mm.views.R;

import app.helper.FavoriteSyncHelper;

public class ViewHolderSponsoredStore implements BaseViewHolder {
    public ImageView mImageViewFavoriteIcon;
    public ImageView mImageViewStoreIcon;
    private ViewHolderEventListener mViewHolderEventListener;
    /**
     * Set by setRowPosition and passed as the position in the favourite callback.
     */
    private int mPosition;

    // Store Data
    private String mStoreName;
    private long mStoreId;
    private String mStoreLogo;
    private String mSponsoredDescription;
    private String mStoreChooser;
    private String mStoreFavoriteFlag;
    private String mStoreAddress;
    private String mStoreCategory;
    private double mStoreDistance;
    private double mStoreLat;
    private double mStoreLong;
    private String mStorePhone;
    private String mStoreCity;
    private String mStoreState;
    private String mStoreZip;
    private String mStoreUrl;
    private String mType;
    private String mStoreWebOfferUrl;
    private String mStoreOfferTabs;

    // UI Properties
    private TextView mTextViewStoreId;
    private TextView mTextViewStoreChooserType;
    private TextView mTextViewStoreName;
    private TextView mTextViewStoreDistance;

    private TextView mTextViewCouponCount;
    private TextView mTextViewCouponTitle;


    /**
     * The listener is fixed here; this class has no setter for it.
     */
    public ViewHolderSponsoredStore(ViewHolderEventListener listener, View v ) {
        mViewHolderEventListener = listener;
        bindViews(v);
    }

    private void bindViews(View v) {
        mTextViewStoreId = (TextView) v.findViewById(R.id.TextView_hidden_store_id);
        mTextViewStoreChooserType = (TextView) v.findViewById(R.id.TextView_hidden_store_chooser_type);
        mTextViewStoreName = (TextView) v.findViewById(R.id.TextView_restaurantName);
        mTextViewStoreDistance = (TextView) v.findViewById(R.id.TextView_restaurantDistance);
        mImageViewFavoriteIcon = (ImageView) v.findViewById(R.id.ImageView_favoriteIcon);

        mTextViewCouponCount = (TextView) v.findViewById(R.id.TextView_coupon_count);
        mTextViewCouponTitle = (TextView) v.findViewById(R.id.TextView_coupon_title);
        mImageViewStoreIcon = (ImageView) v.findViewById(R.id.ImageView_store_logo);

        mImageViewFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                synchronized (view) {
                    // Only the exact string "1" counts as favourite, and the snapshot gets the
                    // opposite value.
                    boolean isAlreadyFavorite = mStoreFavoriteFlag.equals("1");

                    if (FavoriteSyncHelper.storeCache == null) {
                        FavoriteSyncHelper.storeCache = new LongSparseArray();
                    }

                    String id = mTextViewStoreId.getText().toString();
                    // Empty id text becomes 0 for the snapshot's id field.
                    long storeId = TextUtils.isEmpty(id)? 0: Long.parseLong(id);
                    NearbyMallStore store = getStore((byte)(!isAlreadyFavorite?1:0),storeId);
                    // The static cache is created lazily and shared; put replaces any earlier
                    // snapshot for the same store id.
                    FavoriteSyncHelper.storeCache.put(Long.parseLong(id),store);

                    String storeInfo = null;
                    // Only stores of type "Local", in any case, get storeInfo: address, city,
                    // state, zip and phone joined with no separators. All other types pass null.
                    if (mType != null && mType.equalsIgnoreCase("Local")) {
                        storeInfo = mStoreAddress + mStoreCity + mStoreState + mStoreZip + mStorePhone;
                    }
                    // The chooser text is parsed to a byte, so "25" gives 25; text outside -128 to
                    // 127 or non-numeric makes Byte.parseByte throw.
                    mViewHolderEventListener.onFavouriteIconClicked(view,
                            mPosition,
                            mTextViewStoreId.getText().toString(),
                            Byte.parseByte(mTextViewStoreChooserType.getText().toString()), isAlreadyFavorite, mStoreName, mType, storeInfo);
                }
            }
        });
    }

    /**
     * Builds a new NearbyMallStore from the fields of the last populateView, with the given
     * favourite flag and id.
     */
    private NearbyMallStore getStore(byte isStoreFavoriteFlag,long storeId) {
        NearbyMallStore store = new NearbyMallStore();
        store.description = mSponsoredDescription;
        store.streetAddress = mStoreAddress;
        store.category = mStoreCategory;
        store.city = mStoreCity;
        store.distance = mStoreDistance;
        store.mStoreFavoriteFlag = isStoreFavoriteFlag;
        store.id = storeId;
        store.lat = mStoreLat;
        store.logo = mStoreLogo;
        store.lon = mStoreLong;
        store.name = mStoreName;
        store.phone = mStorePhone;
        store.state = mStoreState;
        store.url = mStoreUrl;
        store.zip = mStoreZip;
        store.type = mType;
        store.web_offer_url = mStoreWebOfferUrl;
        store.mStoreOfferTabs = mStoreOfferTabs;
        store.mStoreChooser =  Byte.parseByte(mStoreChooser);
        return store;
    }

    /**
     * Reads fixed column indexes: 1 id, 2 name, 3 to 7 address, city, state, zip, phone, 8 to 10
     * lat, lon, distance, 11 category, 12 favourite flag, 13 URL, 14 chooser, 15 type, 16 logo, 17
     * description, 18 coupon count, 19 coupon title, 21 web offer URL, 22 offer tabs.
     */
    @Override
    public void populateView(Cursor c, View v, int position) {
        // Assigning the local cursor value to the local data attributes of the ViewHolder so as to use in
        // the Onclick Listeners for future use
        mSponsoredDescription = c.getString(17);
        mStoreAddress = c.getString(3);
        mStoreCategory = c.getString(11);
        mStoreCity = c.getString(4);
        mStoreDistance = c.getDouble(10);
        mStoreLat = c.getDouble(8);
        mStoreLogo = c.getString(16);
        mStoreLong = c.getDouble(9);
        mStoreName = c.getString(2);
        mStorePhone = c.getString(7);
        mStoreState = c.getString(5);
        mStoreUrl = c.getString(13);
        mStoreZip = c.getString(6);
        mType = c.getString(15);
        mStoreId = c.getLong(1);
        mStoreFavoriteFlag = c.getString(12);
        mStoreChooser = c.getString(14);

        // Setting the store data values to their appropriate TextViews
        mTextViewStoreId.setText(mStoreId + "");
        mTextViewStoreChooserType.setText(c.getString(14));
        mTextViewStoreName.setText(mStoreName);

        mTextViewCouponTitle.setText(c.getString(19));
        mStoreWebOfferUrl = c.getString(21);
        mStoreOfferTabs  = c.getString(22);

        // Stores of type "rewards" never show a coupon count; other types show column 18 only when
        // the web offer URL is empty.
        if(mType.equalsIgnoreCase("rewards"))
        {
            mTextViewCouponCount.setText("");
            mTextViewCouponCount.setVisibility(View.GONE);
        }else{
            if (TextUtils.isEmpty(mStoreWebOfferUrl)){
                mTextViewCouponCount.setText(c.getString(18));
                mTextViewCouponCount.setVisibility(View.VISIBLE);
            }else {
                mTextViewCouponCount.setText("");
                mTextViewCouponCount.setVisibility(View.GONE);
            }
        }


        // 0 and -1.0 both mean the distance is unknown
        if (mStoreDistance != 0 && mStoreDistance != -1.0) {
            // Uses Java's default double text, so 2.5 shows as "2.5 mi" and 3 as "3.0 mi".
            mTextViewStoreDistance.setText(mStoreDistance + " mi");
            mTextViewStoreDistance.setVisibility(View.VISIBLE);
        } else {
            mTextViewStoreDistance.setVisibility(View.GONE);
        }

    }

    /**
     * Only pos is stored.
     */
    public void setRowPosition(int pos, int posSpinner) {
        mPosition = pos;
    }

}
