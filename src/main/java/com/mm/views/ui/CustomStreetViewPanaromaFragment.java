/*
 * Street View panorama fragment that enables retained instance after its activity is created, so
 * configuration changes keep the same fragment instance.
 */
package com.mm.views.ui;

import android.os.Bundle;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

public class CustomStreetViewPanaromaFragment extends SupportStreetViewPanoramaFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }
}
