/*
 * Checks the banner path of InHouseCustomAds. With only a home ZIP saved and no location, it loads
 * a banner through the mediation callback, then inspects the HTML that the banner's WebView
 * received. The load finishes after loadBannerAd returns, so the callback stores the ad in an
 * array and the test waits for it with TestSupport.waitFor.
 */
package com.mm.views.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class InHouseCustomAdsTest {

    @Test
    public void theBannerForTheHomeZipComesFromTheStandIn() {
        TestSupport.setUp();
        // No location fix yet, so the banner is chosen by the home ZIP (New York).
        AppPreferences.setHomeZipCode("10001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback set the result that the test then reads.
        MediationBannerAd[] loaded = new MediationBannerAd[1];

        new InHouseCustomAds().loadBannerAd(new MediationBannerAdConfiguration(activity),
                new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                    @Override
                    public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                        loaded[0] = ad;
                        // Returning null gives the ad no banner callback, since the test needs
                        // none.
                        return null;
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        // Any failure becomes an assertion error carrying the ad error's message.
                        throw new AssertionError(adError.getMessage());
                    }
                });
        // If onSuccess never runs, the slot stays null and waitFor fails after ten seconds.
        TestSupport.waitFor(() -> loaded[0] != null);

        // The banner view must be a ViewGroup whose first child is the WebView, or the casts
        // throw.
        WebView banner = (WebView) ((ViewGroup) loaded[0].getView()).getChildAt(0);
        // Only the image path inside the loaded HTML is checked, not the rest of the markup.
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("/images/ad/banner-1.png"));
    }
}
