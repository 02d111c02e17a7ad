/*
 * Loads in-house interstitial ads for Google Mobile Ads mediation and shows them in
 * CustomWebViewActivity. loadInterstitialAd chooses a zip-code or coordinate request. Its Retrofit
 * callback either reports an AdError with code 0, or stores the returned HTML or URL with its
 * title in fields and reports a MediationInterstitialAd. That ad's showAd later reads those fields
 * and starts the activity from the Activity saved at load time, so a load must succeed before a
 * show has anything to display.
 */
package com.mm.views.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.mm.views.model.InterstitialAdsResponse;
import com.mm.views.ui.phone.CustomWebViewActivity;

import java.util.List;

import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InHouseInterstitialAds extends Adapter {

    /**
     * Holds the Activity from the last load; showAd starts the web view activity from it rather
     * than from the context it is given.
     */
    private Context context = null;
    /**
     * A load fills at most one of payload and payloadUrl; showAd checks payload first.
     */
    private String payload = null;
    private String payloadUrl = null;
    private String title = null;
    private MediationAdLoadCallback loadCallback;

    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {

    }

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                   final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        AppLog.debug("InHouseInterstitialAds", "requestInterstitialAd()");
        Context context = mediationInterstitialAdConfiguration.getContext();
        // The cast requires an Activity. Launching from it lets startActivity work without
        // FLAG_ACTIVITY_NEW_TASK, which a non-Activity context would need.
        this.context = (Activity)context;
        this.loadCallback = callback;
        // Index 0 holds the latitude and index 1 the longitude; they are only sent when the last
        // fix is recent.
        double []coordinates=LocationUtils.getSavedCoordinates(true,context);
        String latitude=String.valueOf(coordinates[0]);
        String longitude=String.valueOf(coordinates[1]);
        Call<InterstitialAdsResponse> call;
        boolean isLastFixOld = LocationHandler.isLastFixOld(context);
        RequestManager.InterstitialAdsService interstitialAdsService = RequestManager.getInstance().
                getInterstitialAdsService(context);
        // With an old fix the request goes by zip code: the user-entered zip when it was just
        // used, otherwise the home zip. No check for zero coordinates is made here.
        if (isLastFixOld) {
            if (AppPreferences.isUserZipJustUsed()) {
                call = interstitialAdsService.getInterstitialAdsByZip(AppPreferences.getUserEnteredZipCode());
            } else {
                call = interstitialAdsService.getInterstitialAdsByZip(AppPreferences.getHomeZipCode());
            }
        } else {
            call = interstitialAdsService.getInterstitialAdsByLocation(latitude, longitude);
        }

        call.enqueue(new Callback<InterstitialAdsResponse>() {
            @Override
            public void onFailure(Call<InterstitialAdsResponse> call, Throwable t) {
                AppLog.debug("InHouseInterstitialAds", "Inside failure");
                // The interstitial service is reset on both outcomes before the load callback is
                // told.
                RequestManager.getInstance().resetInterstitialAdsService();
                loadCallback.onFailure(new AdError(0, "Inside failure: ERROR_CODE_NETWORK_ERROR", "InHouseInterstitialAds"));
            }

            @Override
            public void onResponse(Call<InterstitialAdsResponse> call,
                                   Response<InterstitialAdsResponse> response) {
                RequestManager.getInstance().resetInterstitialAdsService();
                if (response.isSuccessful()) {
                    AppLog.debug("InHouseInterstitialAds", "Inside success");
                    InterstitialAdsResponse interstitialAdsResponse = response.body();
                    // An HTTP success still fails the load unless the body status is 200 and error
                    // is null.
                    if (interstitialAdsResponse.status == 200) {
                        if (interstitialAdsResponse.error != null) {
                            AppLog.debug("InHouseInterstitialAds", "Inside success: response : Ok : failure");
                            loadCallback.onFailure(new AdError(0, "Inside success: response : Ok : failure: ERROR_CODE_NETWORK_ERROR", "InHouseInterstitialAds"));
                        } else {
                            AppLog.debug("InHouseInterstitialAds", "Inside success: response : Ok : success");

                            // An HTML payload takes precedence over payload_url when both are
                            // present. Success is reported either way, and showAd launches only
                            // when one of the fields is non-empty.
                            if (!TextUtils.isEmpty(interstitialAdsResponse.payload)){
                                payload = interstitialAdsResponse.payload;
                                title = interstitialAdsResponse.title;
                            }else if (!TextUtils.isEmpty(interstitialAdsResponse.payload_url)){
                                payloadUrl = interstitialAdsResponse.payload_url;
                                title = interstitialAdsResponse.title;
                            }

                            loadCallback.onSuccess(new MediationInterstitialAd() {
                                @Override
                                public void showAd(Context context) {
                                    AppLog.debug("InHouseInterstitialAds", "showInterstitial");

                                    // HTML is passed under the html_data extra and a URL under
                                    // web_url; both launches carry the title and set RemoveAds to
                                    // true.
                                    if (!TextUtils.isEmpty(payload)){
                                        Intent intetialAdIntent = new Intent(InHouseInterstitialAds.this.context, CustomWebViewActivity.class);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#title", title);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#html_data", payload);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#RemoveAds", true);
                                        InHouseInterstitialAds.this.context.startActivity(intetialAdIntent);
                                    }else if (!TextUtils.isEmpty(payloadUrl)){
                                        Intent intetialAdIntent = new Intent(InHouseInterstitialAds.this.context, CustomWebViewActivity.class);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#title", title);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#web_url", payloadUrl);
                                        intetialAdIntent.putExtra("CustomWebviewFragment#RemoveAds", true);
                                        InHouseInterstitialAds.this.context.startActivity(intetialAdIntent);
                                    }

                                }
                            });

                        }
                    } else {
                        AppLog.debug("InHouseInterstitialAds", "Inside success: failure");
                        String statusText = interstitialAdsResponse.error != null ? interstitialAdsResponse.error.msg : null;
                        loadCallback.onFailure(new AdError(0, "Inside success: failure: ERROR_CODE_NETWORK_ERROR", "InHouseInterstitialAds"));
                    }
                } else {
                    AppLog.debug("InHouseInterstitialAds", "Inside Success: failure");
                    // ErrorParser turns the failed response into a message that is only logged;
                    // the load callback gets a fixed message.
                    AppLog.debug("InHouseInterstitialAds", ErrorParser.parse(response, context).getMessage());
                    loadCallback.onFailure(new AdError(0, "Inside Success: failure: ERROR_CODE_NETWORK_ERROR", "InHouseInterstitialAds"));
                }
            }
        });
    }
}
