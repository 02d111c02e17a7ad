/*
 * Gathers the string keys of configuration properties as constants, so callers compare against one
 * spelling. Each constant's value, not its name, is the key text, and several values differ from
 * their constant names.
 */
package com.mm.views.model;

public class AppPropertiesConstants {
    public static final String BRANDS_REFRESH_TIME_INTERVAL_ANDROID = "BRANDS_REFRESH_TIME_INTERVAL_ANDROID";
    public static final String SPONSORED_REFRESH_TIME_INTERVAL_ANDROID = "SPONSORED_REFRESH_TIME_INTERVAL_ANDROID";
    public static final String ADMOB_INTERSTITIAL_INTERVAL_ANDROID = "ADMOB_INTERSTITIAL_INTERVAL_ANDROID";
    public static final String DISPLAY_ADS_ON_WEBVIEW = "DISPLAY_ADS_ON_WEBVIEW";
    public static final String DISPLAY_ADMOB_INTERSTITIAL_ANDROID = "DISPLAY_ADMOB_INTERSTITIAL_ANDROID";
    public static final String DISPLAY_ADMOB_INTERSTITIAL_IN_STORES_LIST_ANDROID = "DISPLAY_ADMOB_INTERSTITIAL_IN_STORES_LIST_ANDROID";
    public static final String DISPLAY_ADMOB_INTERSTITIAL_IN_COUPON_LIST_ANDROID = "DISPLAY_ADMOB_INTERSTITIAL_IN_COUPON_LIST_ANDROID";
    /**
     * The name lacks the _ANDROID suffix that its value carries, so compare using the value.
     */
    public static final String GROCERY_STORES_URL = "GROCERY_STORES_URL_ANDROID";
    public static final String SEND_ANALYTICS = "SEND_ANALYTICS";
    /**
     * Likewise, the value ends in _ANDROID even though the name does not.
     */
    public static final String DISPLAY_AMAZON_INTERSTITIAL_ADS = "DISPLAY_AMAZON_INTERSTITIAL_ADS_ANDROID";

    /**
     * This constant and the next one also gain _ANDROID in their values only.
     */
    public static final String INTERSTITIAL_DISPLAY_INTERVAL = "INTERSTITIAL_DISPLAY_INTERVAL_ANDROID";
    public static final String DISPLAY_INTERSTITIAL_ADS = "DISPLAY_INTERSTITIAL_ADS_ANDROID";
    /**
     * In the value, the _ANDROID part sits before the FROMVER509 suffix, which is the reverse of
     * the name's order.
     */
    public static final String DISPLAY_INTERSTITIAL_ADS_FROMVER509 = "DISPLAY_INTERSTITIAL_ADS_ANDROID_FROMVER509";
    public static final String RETAILER_TAB_SWITCHING_INTERVAL = "RETAILER_TAB_SWITCHING_INTERVAL";
    /**
     * The value is GEOFENCE_RADIUS_ANDROID, without the GEOQPONS_ANDROID prefix that the name
     * carries, and the next constant follows the same pattern.
     */
    public static final String GEOQPONS_ANDROID_GEOFENCE_RADIUS = "GEOFENCE_RADIUS_ANDROID";
    public static final String GEOQPONS_ANDROID_GEOFENCE_RADIUS_WIFI_OFF = "GEOFENCE_RADIUS_ANDROID_WIFI_OFF";
    public static final String DISTANCE_IN_MILES = "DISTANCE_IN_MILES";
    /**
     * The value adds an _ANDROID suffix, and the INTERVEL spelling is part of the key, so it must
     * match exactly.
     */
    public static final String TRIGGER_GEOFENCE_INTERVEL = "TRIGGER_GEOFENCE_INTERVEL_ANDROID";
    public static final String DEALS_URL = "DEALS_URL";
    public static final String LOG_CRASHLYTICS_ANDROID = "LOG_CRASHLYTICS_ANDROID";
    public static final String DISPLAY_KIIP = "DISPLAY_KIIP";
    public static final String UNIVERSAL_DOWNLOAD_URL = "UNIVERSAL_DOWNLOAD_URL";
}
