/*
 * Map fragment that marks itself retained once its host activity exists, so configuration changes
 * reuse the same instance.
 */
package com.mm.views.ui;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }
}
