/*
 * Receives the outcome of the background location request: a grant asks the activity for the
 * location settings check and passes its result to LocationPermissionCallback, while a denial
 * leaves for the next screen and finishes the activity.
 */
package com.mm.views.ui;

import app.core.AppLog;
import app.helper.LauncherHelper;

/**
 * Callback for the background location permission request made through BaseActivity#requestPermissions.
 */
class BackgroundLocationListener implements BaseActivity.PermissionCallback {
    final IntroActivity activity;

    BackgroundLocationListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted() {
        AppLog.info("IntroActivity", "Background location granted by user.");

        activity.requestLocationSettings(new LocationPermissionCallback(this), 100);
    }

    @Override
    public void onPermissionDenied() {
        AppLog.info("IntroActivity", "Background location denied by user.");
        LauncherHelper.launchNextActivityAfterSplash(activity);
        activity.finish();
    }
}
