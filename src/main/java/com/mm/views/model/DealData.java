/*
 * One deal held as strings: id, title, price, purchase link, provider, retailer name and image
 * URLs.
 */
package com.mm.views.model;

public class DealData {
    public String id;
    public String title;
    public String price;
    public String buyUrl;
    public String provider;
    public String retailerLogo;
    public String imageUrl;
    public String retailerName;
}
