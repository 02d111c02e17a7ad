package com.mm.views.util;

import a2.b_2;

import android.content.Context;

import androidx.appcompat.app.e_2;
import androidx.collection.d_2;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.helper.CachedImageLoader;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import e2.c_2;

import java.io.File;
import java.util.HashMap;

import m2.f_2;

public class UiApplication extends MultiDexApplication {

    public static UiApplication instance;
    public static InterstitialAd interstitialAd;
    public static int displayMode = 1;

    public static String appLabel;

    public static HashMap cachedImages = new HashMap();
    public static HashMap cachedThumbs = new HashMap();

    private static d_2 sharedCache;

    public static d_2 getSharedCache() {
        return sharedCache;
    }

    public static void setSharedCache(d_2 sharedCache) {
        UiApplication.sharedCache = sharedCache;
    }

    @Override
    public void attachBaseContext(Context base) {
        // Secondary dex files are installed before the base context is attached, so their classes
        // load before any other startup code runs.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance stays null until onCreate runs.
        instance = this;
        app.core.AppLog.version = "8.0.9";
        e_2.G(true);
        // Image loaders are configured before ads start. RemoveStoredImageService reads the caches
        // of CachedImageLoader, so that loader must be configured before the service runs.
        initImageLoaders(this);
        MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void initImageLoaders(Context context) {

        // Each loader gets its own directory so their disk caches never share files. The two
        // configs differ only in that directory.
        File cacheDirOne = f_2.f(context, "Android/data/com.mm.views/cacheOne");
        File cacheDirTwo = f_2.f(context, "Android/data/com.mm.views/cacheTwo");

        com.nostra13.universalimageloader.core.d_2 config = new com.nostra13.universalimageloader.core.d_2.b_2(context)
                .z(7).x(new c_2()).v(new b_2(cacheDirOne))
                .y(3)
                .u().t();

        // The first config goes to the library-wide singleton and the second to CachedImageLoader.
        com.nostra13.universalimageloader.core.c_2.j().l(config);

        config = new com.nostra13.universalimageloader.core.d_2.b_2(context)
                .z(7).x(new c_2()).v(new b_2(cacheDirTwo))
                .y(3)
                .u().t();

        CachedImageLoader.getInstance().l(config);
    }
}
