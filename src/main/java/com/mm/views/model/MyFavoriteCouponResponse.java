/*
 * Response that lists the ids of coupons reported as deleted, as DeletedOfferIds entries.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class MyFavoriteCouponResponse extends CommonResponse {
    public ArrayList<DeletedOfferIds> deletedCouponIds;
}
