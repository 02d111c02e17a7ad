/*
 * Interstitial ad response holding payload, payload URL, image URL and title strings over the
 * common status.
 */
package com.mm.views.model;

public class InterstitialAdsResponse extends CommonResponse {
    public String payload;

    public String payload_url;

    public String image_url;

    public String title;
}
