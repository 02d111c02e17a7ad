/*
 * Checks that SplashActivity, launched by a VIEW intent carrying a link, records referral data in
 * AppPreferences. When a utm_source query parameter is present it is stored. Otherwise the link's
 * host is stored as the referrer id and the utm source is left empty.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class InstallReferralTest {

    /**
     * setClass targets SplashActivity explicitly while keeping the VIEW action and the data URI
     * that the launch handling reads.
     */
    private static void launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    @Test
    public void launchWithReferralLinkStoresItsUtmSource() {
        TestSupport.setUp();
        launch("https://app.example/install?utm_source=newsletter&utm_medium=email");

        assertEquals("newsletter", AppPreferences.getAnalyticsUtmSource());
    }

    @Test
    public void referralWithoutUtmSourceStoresTheReferringHost() {
        TestSupport.setUp();
        launch("https://partner.example/welcome");

        assertEquals("partner.example", AppPreferences.getAnalyticsReferrerId());
        assertEquals("", AppPreferences.getAnalyticsUtmSource());
    }
}
