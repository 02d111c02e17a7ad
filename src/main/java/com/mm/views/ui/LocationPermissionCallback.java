/*
 * Decides what follows the location settings check on the background location path, reaching the
 * activity through the BackgroundLocationListener it was built with.
 */
package com.mm.views.ui;

import app.geofence.LocationUtils;
import app.helper.LauncherHelper;

class LocationPermissionCallback implements BaseActivity.LocationResultListener {
    final BackgroundLocationListener backgroundLocationListener;

    LocationPermissionCallback(BackgroundLocationListener backgroundLocationListener) {

        this.backgroundLocationListener = backgroundLocationListener;
    }

    @Override
    public void onResult(boolean locationUpdates) {
        // Allowed updates, or location already enabled, lead to updateLocation; otherwise the
        // screen is left without it.
        if (locationUpdates || LocationUtils.isLocationEnabled(backgroundLocationListener.activity)) {
            backgroundLocationListener.activity.updateLocation();
        }
        else {
            LauncherHelper.launchNextActivityAfterSplash(backgroundLocationListener.activity);
            backgroundLocationListener.activity.finish();
        }
    }
}
