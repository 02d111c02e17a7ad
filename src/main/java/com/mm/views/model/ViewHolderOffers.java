/*
 * Binds one offer row of a RecyclerView list from a database Cursor row and passes taps on the
 * row's icons to a ViewHolderOffersEventListener. populateView copies the current row's columns
 * into fields and sets the text, icons and visibility. The click listeners are registered once in
 * bindViews and read those fields at tap time, so each tap reports the row most recently
 * populated. setFavClickListener must be called before any icon is tapped, and setRowPosition
 * supplies the position handed to the listener. A favourite tap also stores an Offers snapshot
 * with the favourite flag flipped in FavoriteSyncHelper.offerCache, keyed by coupon id.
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

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

import app.helper.FavoriteSyncHelper;

/**
 * Its BaseViewHolder populateView overload has an empty body; rows are filled through
 * populateView(Cursor, Context) instead.
 */
public class ViewHolderOffers extends RecyclerView.ViewHolder implements BaseViewHolder{
    public ImageView mImageViewFavoriteIcon;
    public ImageView mImageViewActionMenu;
    private ViewHolderOffersEventListener mViewHolderEventListener;
    /**
     * Set by setRowPosition and passed as rowpos to every listener callback.
     */
    private int mPosition;

    // Offer data
    private long mCouponId;
    private long mStoreId;
    private String mCouponTitle;
    private String mCouponName;
    private String mCouponImageUrl;
    private String mCouponUrl;
    private String mCouponCode;
    private String mEndDate;
    private String mCouponFavoriteFlag;
    private String mStoreName;
    private String mCouponChooser;
    private String mCouponStoreCategory;
    /**
     * Overwritten from column 14 by populateView. The new-offer icon needs exactly "true" in any
     * case, while prepareCurrentCoupon counts any non-empty value other than "false" as new.
     */
    private String mCouponIsLatest = "false";

    /**
     * The cursor from the last populateView, handed unchanged to each callback; this class never
     * moves or closes it.
     */
    private Cursor mLocalCursor;
    public RelativeLayout mRelativeLayout_root_offer_list;

    // UI Properties
    private ImageView mImageViewNewCouponIcon;
    private TextView mTextViewCouponTitle;
    private TextView mTextViewCouponCodeText;
    private TextView mTextViewCouponCode;
    private TextView mTextViewExpiryDate;
    private TextView mTextViewStoreTitle;

    public ImageView mImageViewThumbUpButton;
    public ImageView mImageViewThumbDownButton;
    public TextView mTextViewLikeRate;
    public TextView mTextViewDislikeRate;

    private int mCouponLikes;
    private int mCouponDislikes;
    /**
     * Narrowed from int columns. Zero draws the disabled thumb icon and any other value the
     * enabled one, but prepareCurrentCoupon counts only exactly 1 as liked or disliked.
     */
    private byte mIsCouponLiked;
    private byte mIsCouponDisliked;
    private byte mCouponRedeemType;

    public ViewHolderOffers(View v) {
        super(v);
        bindViews(v);
    }

    private void bindViews(View v) {
        mTextViewCouponTitle = (TextView) v.findViewById(R.id.TextViewCouponTitle);
        mTextViewCouponCode = (TextView) v.findViewById(R.id.TextViewCouponCode);
        mTextViewCouponCodeText = (TextView) v.findViewById(R.id.TextViewCouponCodeText);
        mTextViewExpiryDate = (TextView) v.findViewById(R.id.TextViewExpiryDate);
        mImageViewNewCouponIcon = (ImageView) v.findViewById(R.id.ImageViewNewOfferIcon);
        mImageViewFavoriteIcon = (ImageView) v.findViewById(R.id.ImageViewFavCouponIcon);
        mImageViewActionMenu = (ImageView) v.findViewById(R.id.ImageViewActionMenu);
        mTextViewStoreTitle = (TextView) v.findViewById(R.id.TextViewStoreTitle);
        mImageViewThumbUpButton = (ImageView) v.findViewById(R.id.ImageView_Thumb_Up);
        mImageViewThumbDownButton = (ImageView) v.findViewById(R.id.ImageView_Thumb_down);
        mTextViewLikeRate = (TextView) v.findViewById(R.id.TextView_like_rate);
        mTextViewDislikeRate = (TextView) v.findViewById(R.id.TextView_dislike_rate);

        mImageViewFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    // Only the exact string "1" counts as favourite; populateView must have run
                    // first so the flag is set.
                    boolean isAlreadyFavorite = mCouponFavoriteFlag.equals("1");

                    // The static cache is created lazily on the first favourite tap of any row and
                    // is shared by all holders.
                    if (FavoriteSyncHelper.offerCache == null) {
                        // caches the Offers object by coupon id
                        FavoriteSyncHelper.offerCache = new LongSparseArray();
                    }

                    // The snapshot carries the state after the tap: a current "1" becomes 0,
                    // anything else becomes 1. The listener still receives isAlreadyFavorite, the
                    // state before the tap.
                    Offers offerObj = prepareCurrentCoupon((byte)(!isAlreadyFavorite ? 1:0));
                    // put replaces any earlier snapshot for the same coupon id, so repeated taps
                    // leave only the latest one.
                    FavoriteSyncHelper.offerCache.put(mCouponId,offerObj);

                    mViewHolderEventListener.onFavouriteIconClicked(mLocalCursor, v, mPosition, mCouponId, isAlreadyFavorite, mStoreId, mCouponTitle, mStoreName);
                }
            }
        });

        mImageViewActionMenu.setOnClickListener(new View.OnClickListener() {	// Open Action Menu for Coupon
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    boolean isAlreadyFavorite = mCouponFavoriteFlag.equals("1");
                    // mCouponName and mCouponTitle both come from column 3, so the menu receives
                    // the same text the row shows as title.
                    mViewHolderEventListener.onActionMenuClicked(mLocalCursor, v, mPosition, mCouponId, isAlreadyFavorite, mStoreId, mCouponName, mStoreName, mCouponUrl, mCouponImageUrl, mCouponCode, mCouponIsLatest, mCouponStoreCategory, mEndDate);
                }
            }
        });

        mImageViewThumbUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    // Passes the current like state, not the toggled one; the listener decides the
                    // new state.
                    mViewHolderEventListener.onThumbUpIconClicked(mLocalCursor, v, mPosition, mCouponId, mIsCouponLiked);
                }
            }
        });

        mImageViewThumbDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    mViewHolderEventListener.onThumbDownIconClicked(mLocalCursor, v, mPosition, mCouponId, mIsCouponDisliked);
                }
            }
        });

        // Tapping the like count fires the same callback as the thumb-up icon, and the dislike
        // count below mirrors thumb-down.
        mTextViewLikeRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    mViewHolderEventListener.onThumbUpIconClicked(mLocalCursor, v, mPosition, mCouponId, mIsCouponLiked);
                }
            }
        });

        mTextViewDislikeRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                synchronized (v) {
                    mViewHolderEventListener.onThumbDownIconClicked(mLocalCursor, v, mPosition, mCouponId, mIsCouponDisliked);
                }
            }
        });
        // Public so the adapter can reach the row's root layout; it has no listener here.
        mRelativeLayout_root_offer_list = (RelativeLayout) v.findViewById(R.id.RelativeLayout_root_offer_list);
    }

    /**
     * Parses a decimal string and returns it unchanged below 1000. Otherwise it truncates to whole
     * hundreds and shows thousands with one decimal: "1549" gives hundreds 15, thousands 1, totalK
     * 1.5, so "1.5 K"; "999" gives thousands 0 and stays "999". Non-numeric input makes parseInt
     * throw NumberFormatException.
     */
    private String checkThousandValue(String value) {
        String total;
        int count = Integer.parseInt(value);
        int hundreds = (count / 100);
        int thousands = (hundreds / 10);
        if (thousands != 0) {
            // For 10000, hundreds is 100, which gives "10.0 K" because float concatenation always
            // keeps a decimal digit.
            float totalK = (float) hundreds / 10;
            total = totalK + " K";
        } else {
            return value;
        }

        return total;
    }

    /**
     * This one listener serves all six click handlers, not just the favourite icon.
     */
    public void setFavClickListener(ViewHolderOffersEventListener l) {
        mViewHolderEventListener = l;
    }

    /**
     * Only pos is stored.
     */
    public void setRowPosition(int pos, int posSpinner) {
        mPosition = pos;
    }

    @Override
    public void populateView(Cursor c, View v, int position) {

    }

    /**
     * Reads fixed column indexes from a cursor already positioned on the row: 1 store id, 2 coupon
     * id, 3 title, 6 image URL, 8 favourite flag, 9 code, 10 end date, 11 chooser, 12 store name,
     * 13 coupon URL, 14 latest flag, 15 category, 16 to 20 likes, dislikes, redeem type, liked,
     * disliked. A different query layout silently maps the wrong data.
     */
    public void populateView(Cursor c, Context mContext) {

        mLocalCursor = c;

        // Saving all Offer related data in local variables for the View Listener for the onClickListerner methods above
        mCouponId = c.getLong(2);
        mStoreId = c.getLong(1);
        mCouponIsLatest = c.getString(14);
        mCouponFavoriteFlag = c.getString(8);
        mCouponTitle = c.getString(3);
        mTextViewCouponTitle.setText(mCouponTitle);
        mCouponName = c.getString(3);
        mCouponImageUrl = c.getString(6);
        mCouponUrl = c.getString(13);
        mCouponCode = c.getString(9);
        mEndDate = c.getString(10);
        mStoreName = c.getString(12);
        mCouponChooser = c.getString(11);
        mCouponStoreCategory = c.getString(15);

        mCouponLikes = c.getInt(16);
        mCouponDislikes = c.getInt(17);
        mIsCouponLiked = (byte) c.getInt(19);
        mIsCouponDisliked = (byte) c.getInt(20);

        // Kept only for the Offers snapshot built on a favourite tap.
        mCouponRedeemType = (byte) c.getInt(18);

        // View Population
        if (mCouponIsLatest.equalsIgnoreCase("true")) {
            mImageViewNewCouponIcon.setVisibility(View.VISIBLE);
        } else {
            mImageViewNewCouponIcon.setVisibility(View.GONE);
        }

        // Set Expiry Date
        if (!TextUtils.isEmpty(mEndDate)) {
            mTextViewExpiryDate.setVisibility(View.VISIBLE);
            if (mEndDate.equalsIgnoreCase("For Limited Time")) {
                mTextViewExpiryDate.setText(setTextStyleItalic(mEndDate + " "));
            }
            else if (mEndDate.equalsIgnoreCase("OnGoing")) {
                mTextViewExpiryDate.setText(setTextStyleItalic(mEndDate + " "));
            }
            else {
                mTextViewExpiryDate.setText(setTextStyleItalic("Expires on " + mEndDate + " "));
            }
        } else {
            mTextViewExpiryDate.setVisibility(View.GONE);
        }

        // mTextViewCouponCode gets the italic label from R.string.coupon_code_text, and
        // mTextViewCouponCodeText gets the code itself, shown at 25sp bold.
        if (!TextUtils.isEmpty(mCouponCode)) {
            mTextViewCouponCodeText.setVisibility(View.VISIBLE);
            mTextViewCouponCode.setVisibility(View.VISIBLE);
            mTextViewCouponCode.setText(setTextStyleItalic(mContext.getResources().getString(R.string.coupon_code_text)));
            mTextViewCouponCodeText.setText(mCouponCode);
            mTextViewCouponCodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            mTextViewCouponCodeText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        } else {
            mTextViewCouponCodeText.setVisibility(View.GONE);
            mTextViewCouponCode.setVisibility(View.GONE);
        }

        // Set Store Name
        if (mCouponChooser.equalsIgnoreCase("25")) {
            mTextViewStoreTitle.setText(mStoreName);
            mTextViewStoreTitle.setVisibility(View.VISIBLE);
            mTextViewCouponTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL),Typeface.NORMAL);
        } else {
            mTextViewStoreTitle.setVisibility(View.GONE);
        }

        // A coupon id of -1 hides all four rating views. INVISIBLE rather than GONE keeps their
        // space, so row layout does not shift.
        if (mCouponId != -1) {
            mImageViewThumbUpButton.setVisibility(View.VISIBLE);
            mImageViewThumbDownButton.setVisibility(View.VISIBLE);

            // A zero count hides the number but leaves the thumb icon visible and clickable.
            if (mCouponLikes != 0) {
                mTextViewLikeRate.setVisibility(View.VISIBLE);
                mTextViewLikeRate.setText(checkThousandValue(mCouponLikes + ""));
            } else {
                mTextViewLikeRate.setVisibility(View.INVISIBLE);
            }

            if (mCouponDislikes != 0) {
                mTextViewDislikeRate.setVisibility(View.VISIBLE);
                mTextViewDislikeRate.setText(checkThousandValue(mCouponDislikes + ""));
            } else {
                mTextViewDislikeRate.setVisibility(View.INVISIBLE);
            }

            if (mIsCouponLiked == 0) {
                mImageViewThumbUpButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.coupon_like_disable));
            } else {
                mImageViewThumbUpButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.coupon_like_enable));
            }

            if (mIsCouponDisliked == 0) {
                mImageViewThumbDownButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.coupon_dislike_disable));
            } else {
                mImageViewThumbDownButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.coupon_dislike_enable));
            }
        } else {
            mImageViewThumbUpButton.setVisibility(View.INVISIBLE);
            mImageViewThumbDownButton.setVisibility(View.INVISIBLE);
            mTextViewLikeRate.setVisibility(View.INVISIBLE);
            mTextViewDislikeRate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a new Offers from the fields of the last populateView; the caller supplies the
     * favourite byte because it differs from the stored flag.
     */
    private Offers prepareCurrentCoupon(byte fav) {
        Offers coupon = new Offers();
        coupon.id = mCouponId;
        coupon.name = mCouponName;
        coupon.imageurl = mCouponImageUrl;
        coupon.couponurl = mCouponUrl;
        coupon.couponCode = mCouponCode;
        coupon.enddate = mEndDate;
        coupon.mCouponFavoriteFlag = fav;
        coupon.mStoreName = mStoreName;
        coupon.mStoreId = mStoreId;
        // Null or empty gives false; "TRUE" or any other value besides "false" in any case gives
        // true.
        coupon.newcoupon = !TextUtils.isEmpty(mCouponIsLatest) && !mCouponIsLatest.equalsIgnoreCase("false");
        coupon.mStoreCategory = mCouponStoreCategory;
        coupon.redeemType = mCouponRedeemType;
        coupon.likes = mCouponLikes;
        coupon.dislikes = mCouponDislikes;
        // Only exactly 1 becomes true here, although populateView draws the enabled icon for any
        // non-zero value.
        coupon.disliked =  mIsCouponDisliked == 1;
        coupon.liked = mIsCouponLiked == 1;
        return coupon;
    }

    /**
     * Returns a new SpannableString with one italic StyleSpan covering the whole text, from index
     * 0 to its length.
     */
    public static CharSequence setTextStyleItalic(CharSequence text) {
        final StyleSpan styleSpanItalic = new StyleSpan(Typeface.ITALIC);
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(styleSpanItalic, 0, text.length(), 0);

        return spanString;
    }

    /**
     * rowpos is the value from setRowPosition, and genFavorite is the favourite state before the
     * tap. like and dislike are the current stored bytes widened to int.
     */
    public interface ViewHolderOffersEventListener {
        void onFavouriteIconClicked(Cursor c, View v, int rowpos, long couponId, boolean genFavorite, long storeId, String couponName, String storeName);
        void onActionMenuClicked(Cursor c, View v, int rowpos, long couponId, boolean genFavorite, long storeId, String getCouponName, String getStoreName, String getCouponUrl, String getCouponImageUrl, String getCouponCode, String getCouponIsLatest, String getStoreCategory, String getEndDate);
        void onThumbUpIconClicked(Cursor c, View v, int rowpos, long couponId, int like);
        void onThumbDownIconClicked(Cursor c, View v, int rowpos, long couponId, int dislike);
    }
}
