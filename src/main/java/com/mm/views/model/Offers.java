/*
 * One coupon offer with its id, name, image, end date, redeem type, code, like and dislike counts
 * and state, flags and priority.
 */
package com.mm.views.model;

public class Offers {

	public long id;

	public String name;

	public String imageurl;

	public String enddate;

	public int redeemType;

	public String couponurl;

    public String couponCode;

	public int likes;

	public int dislikes;

	public boolean liked;

	public boolean disliked;

    public boolean newcoupon;

    public String vendor;

    public boolean latest;

    public boolean instore;

    public boolean online;
    
    public int priority;

    /**
     * The offer also carries a favourite flag byte and its store's id, name and category.
     */
    public byte mCouponFavoriteFlag;

    public long mStoreId;

    public String mStoreName;

    public String mStoreCategory;
}
