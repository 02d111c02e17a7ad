/*
 * Shared store record used by the store-list responses in this package. It holds identity,
 * address, contact details, imagery, coordinates and distance, plus optional offer tabs and
 * coupons.
 */
package com.mm.views.model;

import java.util.ArrayList;

/**
 * Common store model class.
 *
 */
public class NearbyMallStore {

    public byte mStoreFavoriteFlag;

    public long id;

    public String type;

    public String category;

    public String name;

    public String tagLine;

    public String streetAddress;

    public String city;

    public String state;

    public String zip;

    public String phone;

    public String description;

    public String logo;

    public boolean newcoupon;

    public String webImageUrl;

    public String web_offer_url;

    public double lat;

    public double lon;

    public double distance;

    public int count;

    public String url;

    /**
     * addtabs holds OfferTabInfo entries and coupons holds Offers, which are the same types that
     * OfferListResponse carries.
     */
    public ArrayList<OfferTabInfo> addtabs;

    public String mStoreSectionTitle;

    public String mStoreOfferTabs;

    public ArrayList<Offers> coupons;

    public byte mStoreChooser;

}
