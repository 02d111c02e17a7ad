/*
 * Wraps a lazily created Firebase Analytics instance so events can be logged from anywhere in the
 * app. Install referral URIs are reduced to a source name, saved to preferences, and logged as a
 * content selection event tagged with the current user profile.
 */
package app.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mm.views.util.UiApplication;

import app.core.AppLog;
import app.core.AppPreferences;

public abstract class AnalyticsHelper {

    private static FirebaseAnalytics analytics;

    /**
     * Creates the instance on first use; initAnalytics can also be called early to set it.
     */
    public static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) initAnalytics(context);
        return analytics;
    }

    private static Bundle buildEventBundle(String itemId, String contentType) {
        Bundle bundle = new Bundle();
        // ITEM_ID carries the user tag, or the literal "empty" when no profile id is stored, while
        // the itemId argument goes into ITEM_CATEGORY.
        String userId = "empty";
        if (!TextUtils.isEmpty(AppPreferences.getUserProfileId())) {
            userId = "User_id:_" + AppPreferences.getUserProfileId();
        }
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, userId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        return bundle;
    }

    private static void saveReferrer(Uri referrerUri) {
        if (referrerUri == null) return;
        AppLog.trace("GoogleAnalyticsHelper", "saveReferrerInfoFromUri()");

        if (referrerUri.getQueryParameter("utm_source") != null) {
            AppPreferences.setAnalyticsUtmSource(referrerUri.getQueryParameter("utm_source"));
        } else if (referrerUri.getAuthority() != null) {
            AppPreferences.setAnalyticsReferrerId(referrerUri.getAuthority());
        }
    }

    public static void trackInstallReferral(Uri referrerUri) {
        if (referrerUri == null) return;
        saveReferrer(referrerUri);
        String referrer = null;
        // The utm_source query parameter wins over the authority; a URI with neither, or with an
        // empty source, logs nothing. For a query carrying utm_source=newsletter the logged item
        // name is newsletter.
        if (referrerUri.getQueryParameter("utm_source") != null) {
            referrer = referrerUri.getQueryParameter("utm_source");
        } else if (referrerUri.getAuthority() != null) {
            referrer = referrerUri.getAuthority();
        }

        if (!TextUtils.isEmpty(referrer)) {
            Bundle bundle = buildEventBundle("install_referral", "install_referral");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, referrer);
            getAnalytics(UiApplication.instance).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public static void logEvent(String name, Bundle params) {
        getAnalytics(UiApplication.instance).logEvent(name, params);
    }

    /**
     * Replaces any cached instance with the one for this context.
     */
    public static void initAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }
}
