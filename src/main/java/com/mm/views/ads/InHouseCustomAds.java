/*
 * Serves in-house banner ads through the Google Mobile Ads mediation Adapter API. loadBannerAd
 * picks a request by home zip code or by saved coordinates and sends it asynchronously; on a
 * usable reply, showHtmlBanner wraps the returned HTML in a WebView inside a ViewSwitcher and
 * hands that view to the stored load callback. Every network or response failure reports an
 * AdError with code 0 to the same callback instead. The activity and callback fields are set per
 * load and read later from the response path.
 */
package com.mm.views.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.mm.views.model.CustomAdsResponse;

import java.util.List;

import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.UIUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InHouseCustomAds extends Adapter {

    /**
     * Set by each loadBannerAd and read by both the Retrofit callback and showHtmlBanner, so a
     * later load replaces the target of an earlier pending reply.
     */
    private MediationAdLoadCallback loadCallback;
    private Activity activity;

    @Override
    public VersionInfo getSDKVersionInfo() {
        Log.e("InHouseCustomAds", "getSDKVersionInfo()");
        return null;
    }

    @Override
    public VersionInfo getVersionInfo() {
        Log.e("InHouseCustomAds", "getVersionInfo()");
        return null;
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {
        Log.e("InHouseCustomAds", "initialize()");
    }

    @Override
    public void loadBannerAd(final MediationBannerAdConfiguration mediationBannerAdConfiguration,
                             final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        Log.e("InHouseCustomAds", "loadBannerAd()");
        Context context = mediationBannerAdConfiguration.getContext();
        // The mediation context must be an Activity: the cast throws otherwise, and showHtmlBanner
        // builds its views with this activity.
        activity = (Activity) context;

        this.loadCallback = callback;
        Location mLocation = LocationUtils.getSavedLocation(context, true);
        LocationHandler locationHandler = new LocationHandler();
        RequestManager.CustomAdsService customAdsService = RequestManager.getInstance().getCustomAdsService(context);
        Call<CustomAdsResponse> call;
        // Falls back to the home zip code when there is no saved fix, when either coordinate is
        // exactly 0.0, or when LocationHandler judges the last fix old; for example, a saved fix
        // at 0.0, 12.5 goes by zip. Otherwise the coordinates are sent as decimal strings.
        if ((mLocation == null || mLocation.getLatitude() == 0.0 || mLocation.getLongitude() == 0.0 ||
                locationHandler.isLastFixOld(context))) {
            call = customAdsService.getBannerAdsByZip(AppPreferences.getHomeZipCode()
            );
        } else {
            call = customAdsService.getBannerAdsByLocation(
                    String.valueOf(mLocation.getLatitude()),
                    String.valueOf(mLocation.getLongitude()));
        }
        call.enqueue(new Callback<CustomAdsResponse>() {
            @Override
            public void onFailure(Call<CustomAdsResponse> call, Throwable t) {
                AppLog.debug("InHouseCustomAds", "requestBannerAd: onFailure");
                // The custom ads service is reset on both outcomes before the load callback is
                // told.
                RequestManager.getInstance().resetCustomAdsService();
                loadCallback.onFailure(new AdError(0, "requestBannerAd: onFailure response", "InHouseCustomAds"));

            }

            @Override
            public void onResponse(Call<CustomAdsResponse> call, Response<CustomAdsResponse> response) {
                RequestManager.getInstance().resetCustomAdsService();
                AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse");
                if (response.isSuccessful()) {
                    AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response success");
                    CustomAdsResponse customAdsResponse = response.body();
                    // Only an HTTP success whose body has status 200 and no error counts as a
                    // load; the payload is then treated as an HTML document.
                    if (customAdsResponse.status == 200) {
                        AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response success : status OK");
                        if (customAdsResponse.error == null) {
                            AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response success : status OK: success");
                            showHtmlBanner(customAdsResponse.payload);
                        } else {
                            AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response success : status OK: failure");
                            loadCallback.onFailure(new AdError(0, "requestBannerAd: onResponse: response success : status OK: failure", "InHouseCustomAds"));

                        }
                    } else {
                        AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response success : status Error");
                        loadCallback.onFailure(new AdError(0, "requestBannerAd: onResponse: response success : status Error", "InHouseCustomAds"));
                    }
                } else {
                    AppLog.debug("InHouseCustomAds", "requestBannerAd: onResponse: response failure");
                    loadCallback.onFailure(new AdError(0, "requestBannerAd: onResponse: response failure ", "InHouseCustomAds"));

                }
            }
        });
    }

    private void showHtmlBanner(String htmlContent) {
        try {
            AppLog.debug("InHouseCustomAds", "got xad bottom ads successfully");

            final WebView wv = new WebView(activity);
            wv.getSettings().setJavaScriptEnabled(true);

            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Converts 50 dp to pixels for the banner height. At density 2.0 that is 100 px, and
            // the int cast drops any fraction, so 131.25 px at density 2.625 becomes 131.
            float heightInDp = TypedValue.applyDimension(TypedValue.
                    COMPLEX_UNIT_DIP, 50, displayMetrics);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) heightInDp);
            wv.setLayoutParams(layoutParams);

            // A null base URL loads the HTML as a standalone page; JavaScript was enabled above so
            // scripts in the ad can run.
            wv.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

            if (UIUtils.needsSoftwareLayer()) {
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            final ViewSwitcher switcher = new ViewSwitcher(activity);
            switcher.addView(wv);

            // MediationBannerAd has a single getView method, so the lambda supplies it and returns
            // this switcher each time the SDK asks for the view.
            loadCallback.onSuccess((MediationBannerAd) () -> toView(switcher));

        } catch (Exception e) {
            // Any exception while building the view is reported as a load failure rather than
            // thrown.
            AppLog.debug("InHouseCustomAds", "xad bottom ads failed");
            loadCallback.onFailure(new AdError(0, "xad bottom ads failed", "InHouseCustomAds"));
        }
    }

    private static View toView(ViewSwitcher viewSwitcher) {
        return viewSwitcher;
    }
}
