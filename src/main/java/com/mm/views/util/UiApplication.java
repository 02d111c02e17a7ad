/*
 * Sets up the process-wide state for the app. When created, it publishes itself in the static
 * instance field and initializes two separate Universal Image Loader singletons, ImageLoader and
 * CachedImageLoader, each with its own unlimited disk cache directory. It then starts Mobile Ads
 * initialization. Several static fields (ad, display mode, property maps, a LongSparseArray) are
 * plain mutable globals that other code reads and writes directly.
 */
package com.mm.views.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.LongSparseArray;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.helper.CachedImageLoader;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;

public class UiApplication extends MultiDexApplication {

    public static UiApplication instance;
    public static InterstitialAd interstitialAd;
    /**
     * Starts at 1 for each process; nothing here changes it.
     */
    public static int displayMode = 1;
    public static int locationUpdateState;

    public static String advertisingId;

    /**
     * Raw, unsynchronized maps shared by the whole process; concurrent writers must coordinate
     * themselves.
     */
    public static HashMap storedProperties = new HashMap();
    public static HashMap defaultProperties = new HashMap();

    /**
     * Null until setSharedCache is called; getSharedCache returns whatever was last set.
     */
    private static LongSparseArray sharedCache;

    /** The profile of the user signed in with an outside account (Google), for this run. */
    private com.mm.views.model.UserProfile userProfile;

    public void setUserProfile(com.mm.views.model.UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public static LongSparseArray getSharedCache() {
        return sharedCache;
    }

    public static void setSharedCache(LongSparseArray sharedCache) {
        UiApplication.sharedCache = sharedCache;
    }

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Other code reading instance before this line runs sees null.
        instance = this;
        app.core.AppLog.version = "8.0.9";
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Application.onCreate runs before any activity or service is created, so both loaders are
        // ready when RemoveStoredImageService asks CachedImageLoader for its caches.
        initImageLoaders(this);
        // The completion callback is empty, so nothing waits on or reacts to the ads finishing
        // initialization.
        MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void initImageLoaders(Context context) {

        // Two distinct directories keep the two loaders from reading or evicting each other's
        // files.
        File cacheDirOne = StorageUtils.getOwnCacheDirectory(context, "Android/data/com.mm.views/cacheOne");
        File cacheDirTwo = StorageUtils.getOwnCacheDirectory(context, "Android/data/com.mm.views/cacheTwo");

        // Three worker threads at priority 7, MD5-hashed file names, and only one decoded size per
        // image URI kept in the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(7).diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCache(new UnlimitedDiskCache(cacheDirOne))
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory().build();

        ImageLoader.getInstance().init(config);

        // The second configuration matches the first except for its disk cache directory,
        // cacheDirTwo.
        config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(7).diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCache(new UnlimitedDiskCache(cacheDirTwo))
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory().build();

        CachedImageLoader.getInstance().init(config);
    }
}
