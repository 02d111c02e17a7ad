package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mm.views.R;

import app.core.AppLog;

/**
 * Loads the banner of a screen: an AdView for the mediation unit (which reaches the in-house
 * ads through the mediation adapters), reporting back to the screen.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    /** Banner callbacks of a fragment. */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }

    /** Banner callback of an activity. */
    public interface IAdListener {
        void onAdLoaded();
    }

    public AdView loadAd(Activity activity, final AdListener listener) {
        return load(activity, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                listener.onAdFailedToLoad(error.getCode());
            }
        });
    }

    public AdView loadBannerAd(Activity activity, final IAdListener listener) {
        return load(activity, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }
        });
    }

    private AdView load(Activity activity, com.google.android.gms.ads.AdListener listener) {
        if (activity == null) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.banner_ads_mediation_key));
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AppLog.debug(TAG, "onAdFailedToLoad(): " + error);
                listener.onAdFailedToLoad(error);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }
}
