/*
 * Stand-in of the Google Mobile Ads SDK (not served here; ad services are not rebuilt): only the
 * members the app calls. It serves no ads of its own: every load reports "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    static final String DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Completes at once with no adapters; the SDK completes later, listing each adapter's
            // status.
            listener.onInitializationComplete(Collections::emptyMap);
        }
    }
}
