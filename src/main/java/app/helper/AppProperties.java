/*
 * Serves named app settings as strings, preferring values saved in shared preferences and falling
 * back to built-in defaults. Both sets live in maps held on UiApplication and are filled on a
 * getProperty call that finds them empty. Saved values are stored as a count plus indexed name and
 * value entries, which loadFromPreferences reads back in order. Numeric and flag settings are kept
 * as strings, so callers must parse them.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mm.views.util.UiApplication;

import app.core.AppLog;
import app.core.AppPreferences;

public abstract class AppProperties {

    /**
     * This key has no entry in the defaults, so only a saved value can be returned for it.
     */
    public static final String SITE_URL_PROPERTIES_KEY = "SITE_URL";

    /**
     * The fallbacks below are copied into the default map under fixed keys by populateDefaults;
     * flags default to "NO" and numbers are decimal strings.
     */
    private static String displayKiip = "NO";

    private static String displayAdsOnWebview = "NO";

    private static String sendAnalytics = "NO";

    private static String distanceInMiles = "1";

    private static String geofenceRadiusAndroid = "300";

    private static String retailerTabSwitchingInterval = "8";

    private static String logCrashlyticsAndroid = "NO";

    private static String geofenceRadiusAndroidWifiOff = "700";

    private static String displayInterstitialAdsAndroid = "NO";

    private static String interstitialDisplayIntervalAndroid = "720";

    private static String triggerGeofenceIntervalAndroid = "5";

    private static String sponsoredRefreshTimeIntervalAndroid = "120";

    private static String brandsRefreshTimeIntervalAndroid = "120";

    private static String universalDownloadUrl = "https://www.sample-maker.example/coupons-n/rest/couponurl/html?cid=8404872&uid=1&ref=reward";

    private static String displayInterstitialAdsAndroidFromVer509 = "NO";
    private static String displayAmazonInterstitialAdsAndroid = "NO";

    private static String groceryStoresUrlAndroid = "https://coupons.redplum.com/RedPlumWidget/Offers_Narrow_Local_National.aspx?HostName=SampleMaker&amp;DefaultZipCode=";

    private static String displayAdmobInterstitialAndroid = "NO";

    private static String displayAdmobInterstitialInStoresListAndroid = "NO";

    private static String displayAdmobInterstitialInCouponListAndroid = "NO";

    private static String admobInterstitialIntervalAndroid = "40";

    public static String getProperty(String key, Context context) {
        // Each map is refilled whenever it is found empty; once filled, later calls read only
        // memory.
        if (UiApplication.storedProperties.size() == 0) {
            //Fetch from shared preference
            loadFromPreferences();
        }
        if (UiApplication.defaultProperties.size() == 0) {
            //add default values
            populateDefaults();
        }

        // A saved value that is null or an empty string counts as unset, so the default is
        // returned instead; for example a saved empty DISTANCE_IN_MILES yields "1".
        if (TextUtils.isEmpty((CharSequence) UiApplication.storedProperties.get(key))) {
            return (String) UiApplication.defaultProperties.get(key);
        }
        return (String) UiApplication.storedProperties.get(key);
    }

    private static void populateDefaults() {
        // Cleared first so a refill leaves exactly the entries listed here. Keys are matched
        // exactly, including case, against the names callers pass to getProperty.
        UiApplication.defaultProperties.clear();
        UiApplication.defaultProperties.put("DISPLAY_KIIP", displayKiip);
        UiApplication.defaultProperties.put("DISPLAY_ADS_ON_WEBVIEW", displayAdsOnWebview);
        UiApplication.defaultProperties.put("SEND_ANALYTICS", sendAnalytics);
        UiApplication.defaultProperties.put("DISTANCE_IN_MILES", distanceInMiles);
        UiApplication.defaultProperties.put("GEOFENCE_RADIUS_ANDROID", geofenceRadiusAndroid);
        UiApplication.defaultProperties.put("RETAILER_TAB_SWITCHING_INTERVAL", retailerTabSwitchingInterval);
        UiApplication.defaultProperties.put("LOG_CRASHLYTICS_ANDROID", logCrashlyticsAndroid);
        UiApplication.defaultProperties.put("GEOFENCE_RADIUS_ANDROID_WIFI_OFF", geofenceRadiusAndroidWifiOff);
        UiApplication.defaultProperties.put("DISPLAY_INTERSTITIAL_ADS_ANDROID", displayInterstitialAdsAndroid);
        UiApplication.defaultProperties.put("INTERSTITIAL_DISPLAY_INTERVAL_ANDROID", interstitialDisplayIntervalAndroid);
        UiApplication.defaultProperties.put("TRIGGER_GEOFENCE_INTERVEL_ANDROID", triggerGeofenceIntervalAndroid);
        UiApplication.defaultProperties.put("SPONSORED_REFRESH_TIME_INTERVAL_ANDROID", sponsoredRefreshTimeIntervalAndroid);
        UiApplication.defaultProperties.put("BRANDS_REFRESH_TIME_INTERVAL_ANDROID", brandsRefreshTimeIntervalAndroid);
        UiApplication.defaultProperties.put("UNIVERSAL_DOWNLOAD_URL", universalDownloadUrl);
        UiApplication.defaultProperties.put("DISPLAY_INTERSTITIAL_ADS_ANDROID_FROMVER509", displayInterstitialAdsAndroidFromVer509);
        UiApplication.defaultProperties.put("DISPLAY_AMAZON_INTERSTITIAL_ADS_ANDROID", displayAmazonInterstitialAdsAndroid);
        UiApplication.defaultProperties.put("GROCERY_STORES_URL_ANDROID", groceryStoresUrlAndroid);
        UiApplication.defaultProperties.put("DISPLAY_ADMOB_INTERSTITIAL_ANDROID", displayAdmobInterstitialAndroid);
        UiApplication.defaultProperties.put("DISPLAY_ADMOB_INTERSTITIAL_IN_STORES_LIST_ANDROID", displayAdmobInterstitialInStoresListAndroid);
        UiApplication.defaultProperties.put("DISPLAY_ADMOB_INTERSTITIAL_IN_COUPON_LIST_ANDROID", displayAdmobInterstitialInCouponListAndroid);
        UiApplication.defaultProperties.put("ADMOB_INTERSTITIAL_INTERVAL_ANDROID", admobInterstitialIntervalAndroid);
        // DEALS_URL has its default inline rather than in a field.
        UiApplication.defaultProperties.put("DEALS_URL", "https://www.sample-deals.example");
    }

    private static void loadFromPreferences() {
        // Cleared first so entries from an earlier load do not survive a reload.
        UiApplication.storedProperties.clear();

        SharedPreferences sharedPreferences = AppPreferences.getPreferences();
        // Entries are stored as app_property_count plus pairs app_property_nameN and
        // app_property_valueN for N from 0 to count minus one; with a count of 2 the keys read are
        // name0, value0, name1, value1. A missing count means zero, so nothing is loaded.
        int userPreferenceCount = sharedPreferences.getInt("app_property_count", 0);

        AppLog.debug("APP PROPERTIES", "App properties : " + userPreferenceCount);
        String name;
        String value;
        for (int index = 0; index < userPreferenceCount; index++) {
            name = sharedPreferences.getString("app_property_name" + index, null);
            AppLog.debug("APP PROPERTIES", "property name =" + name);
            // Slots without a name are skipped; a missing value is still stored as null, which
            // getProperty treats as unset.
            if (name != null) {
                value = sharedPreferences
                        .getString("app_property_value" + index, null);
                AppLog.debug("APP PROPERTIES", "property value =" + value);
                UiApplication.storedProperties.put(name, value);
            }
        }
    }
}
