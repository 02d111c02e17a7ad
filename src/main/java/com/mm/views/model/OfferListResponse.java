/*
 * Response that carries Offers coupons and OfferTabInfo tabs with the common status fields.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class OfferListResponse  extends CommonResponse {
	public ArrayList<Offers> coupons;

    public ArrayList<OfferTabInfo> addtabs;
}
