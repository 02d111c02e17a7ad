/*
 * Runs the intro screen that decides how location access is set up before handing off to the next
 * screen. On a device with GPS the start button shows an Allow/Don't Allow dialog. Allow stores a
 * device id, sends a subscribe request and walks the chain requestLocationUpdate,
 * requestBackgroundLocation and the settings check to updateLocation; Don't Allow sends an
 * unsubscribe request and leaves. The later button leaves only once Play services report success;
 * otherwise a resolution dialog is posted, and onActivityResult offers a recheck. The dialogs
 * share the single alertDialog slot, which is dismissed on pause, and most paths end with
 * LauncherHelper.launchNextActivityAfterSplash followed by finish.
 */
package com.mm.views.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mm.views.R;
import com.mm.views.model.CommonResponse;
import com.mm.views.util.UiApplication;

import java.util.UUID;

import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.LauncherHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Intro screen that asks for location access before moving on to the next activity.
 */
public class IntroActivity extends BaseActivity {
    private static final String TAG = "IntroActivity";
    /**
     * Dialog id compared in showLocationPermissionDialog; only this id gives that dialog its
     * message and its Allow and Don't Allow buttons.
     */
    private static final int DIALOG_LOCATION_ACCESS_PERMISSION = 4;
    private TextView laterView;
    /**
     * Holds the latest dialog built by this class; each builder path replaces it, and
     * dismissDialog and launchNextActivity close it, while the background location and Play
     * services error dialogs are never stored here.
     */
    private AlertDialog alertDialog;
    private ActivityResultLauncher<String> postNotificationLauncher;
    /**
     * Request code given to both getErrorDialog calls; onActivityResult matches on it to show the
     * recheck dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Created in onCreate; registered in updateLocation and unregistered there through
     * removeLocationUpdate when register returns non-zero.
     */
    private LocationHandler locationUpdater;

    private Handler mHandler;
    /**
     * Kept so onDestroy can remove it from mHandler if it was posted but has not yet run.
     */
    private Runnable playServiceRunnable;

    private boolean playServicesResolved = false;

    /**
     * Only logs a grant; a denial changes no state here.
     */
    private static void onPostNotificationResult(Boolean isGranted) {
        if (isGranted) {
            AppLog.info(TAG, "onRequestPermissionsResult(): Post Notification granted");
        }
    }

    /**
     * Sends the subscribe or unsubscribe request without waiting, and updates preferences only
     * when the HTTP call succeeds, the body status is 200 and error is null. For example,
     * isSubscribed true with status 200 and no error sets the GPS flag and the location alert to
     * true, while status 500 with the same flag leaves both unchanged and only logs.
     */
    private void callSetLocationAlert(final boolean isSubscribed) {
        Callback<CommonResponse> mResponseCallback = new Callback<CommonResponse>() {

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                // The response can arrive after the screen has finished (Don't Allow leaves at
                // once); it touches only preferences and the request manager, so it runs then too.
                AppLog.info(TAG, "callSetLocationAletWS: onResponse");
                // Runs for every response, successful or not, and in onFailure as well.
                RequestManager.getInstance().resetUserService();
                if (response.isSuccessful()) {
                    AppLog.info(TAG, "callSetLocationAletWS: onResponse: response success");
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.status == 200) {
                        AppLog.info(TAG, "callSetLocationAletWS: onResponse: response success : status OK");
                        if (commonResponse.error == null) {
                            AppLog.info(TAG,
                                    "callSetLocationAletWS: onResponse: response success : status OK: success");
                            if (isSubscribed) {
                                AppLog.info(TAG, "Inside success:callSetLocationAletWS:subscribe");
                                // Guarded so the flag is written only while it is still false; it
                                // ends up true either way.
                                if (!LocationUtils.getGpsPermissionFlag()) {
                                    LocationUtils.setGpsPermissionFlag(true);
                                }
                                AppPreferences.setLocationAlert(true);
                            }
                            else {
                                AppLog.info(TAG, "Inside success:callSetLocationAletWS:un subscribe");
                                AppPreferences.setLocationAlert(false);
                            }
                        }
                        else {
                            AppLog.info(TAG,
                                    "callSetLocationAletWS: onResponse: response success : status OK: failure");
                        }
                    }
                    else {
                        AppLog.info(TAG, "callSetLocationAletWS: onResponse: response success : status Error");
                    }
                }
                else {
                    AppLog.info(TAG, "callSetLocationAletWS: onResponse: response failure");
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                AppLog.info(TAG, "callSetLocationAletWS: onFailure");
                RequestManager.getInstance().resetUserService();
            }
        };
        // enqueue returns at once, so both callers go on to their next step without waiting for
        // the reply.
        RequestManager.getInstance().getRegisterUserService(this).subscribeLocationAlerts(isSubscribed)
                .enqueue(mResponseCallback);
    }

    /**
     * Checks gps and update the location
     */
    private void checkGpsAndRequestLocation() {
        // Without GPS only a toast is shown: there is no permission request and no navigation, and
        // the activity stays open.
        if (!UIUtils.hasGps(this)) {
            ToastHelper.showToastWithGravity(R.string.toast_gps_feature_not_supported, this, Gravity.BOTTOM);
        }
        else {
            requestLocationUpdate();
        }
    }

    /**
     * Dismiss Alert Dialog
     */
    private void dismissDialog() {
        // Null before any dialog is built; the isShowing check skips dialogs that are already
        // closed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Initialize Device Unique Id.
     */
    private void initDeviceUniqueId() {
        // An id already stored is never replaced, so this writes at most once. advertisingId is used
        // when non-empty, otherwise a random UUID.
        if (AppPreferences.getUserDeviceId() == null) {
            if (!TextUtils.isEmpty(UiApplication.advertisingId)) {
                AppLog.debug(TAG, "initDeviceUniqueId(): deviceId  is google ads id");
                AppPreferences.setUserDeviceId(UiApplication.advertisingId);
            }
            else {
                AppLog.debug(TAG, "initDeviceUniqueId(): deviceId  is GUID");
                AppPreferences.setUserDeviceId(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * Called if Android 13 or later on App launch
     */
    private void requestPostNotificationPermission() {
        // Runs from onCreate, before the activity is started, which registerForActivityResult
        // requires; when the permission is already granted, nothing is registered or launched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            postNotificationLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    IntroActivity::onPostNotificationResult
            );
            postNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Allow on the background location dialog: the button arguments are ignored, and the request
     * goes through BaseActivity#requestPermissions with BackgroundLocationListener receiving the
     * outcome.
     */
    private void onBackgroundLocationAllowed(DialogInterface dialogInterface, int which) {

        requestPermissions(R.string.background_msg_title, R.string.background_msg,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new BackgroundLocationListener(this));
    }

    /**
     * Don't Allow on that dialog skips the background permission and the location settings step,
     * so updateLocation never runs on this path.
     */
    private void onBackgroundLocationDenied(DialogInterface dialogInterface, int which) {
        LauncherHelper.launchNextActivityAfterSplash(this);
        finish();
    }


    /**
     * Launches the next activity based on the pre-conditions.
     */
    private void launchNextActivity() {
        // Shared exit for the later button and for the recheck after a Play services result; both
        // call it only once checkPlayServicesOrPrompt has returned true.
        AppLog.info(TAG, "launchNextActivity()");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Ensures a device id exists before the next screen, as the GPS-less, Allow and Don't
        // Allow paths also do.
        initDeviceUniqueId();
        LauncherHelper.launchNextActivityAfterSplash(this);
        finish();
    }

    /**
     * Unregister if location updater is requested.
     */
    private void removeLocationUpdate() {
        AppLog.info(TAG, "removeLocationUpdate()");
        // Reached only after register returned a non-zero status.
        locationUpdater.unregister();
    }

    /**
     * Gets device location
     */
    private void requestLocationUpdate() {
        AppLog.info(TAG, "requestLocationUpdate()");
        // Asks for fine location through BaseActivity; a grant continues to
        // requestBackgroundLocation, and a denial leaves for the next screen without touching
        // location updates.
        requestPermissions(R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionCallback() {

                    @Override
                    public void onPermissionGranted() {
                        AppLog.info(TAG, "requestLocationUpdate() : Location granted by user.");
                        requestBackgroundLocation();
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.info(TAG, "requestLocationUpdate() : Location denied by user.");
                        LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
                        IntroActivity.this.finish();
                    }
                });
    }


    // Request background location only on Android Q and later
    private void requestBackgroundLocation() {
        // From Q the background permission is separate, so an explanation dialog comes first; it
        // is not cancelable, so back cannot dismiss it and the user must choose a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.background_msg_title)
                .setMessage(R.string.background_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_allow, this::onBackgroundLocationAllowed)
                .setNegativeButton(R.string.btn_dont_allow, this::onBackgroundLocationDenied)
                .show();
        }
        else {
            // Below Q there is no separate background permission, so the settings check runs
            // straight away with the same outcome rule as LocationPermissionCallback.
            requestLocationSettings(new LocationResultListener() {
                @Override
                public void onResult(boolean locationUpdates) {
                    // Allowed updates, or location already on, lead to updateLocation; otherwise
                    // the screen is left without location updates.
                    if (locationUpdates || LocationUtils.isLocationEnabled(IntroActivity.this)) {
                        updateLocation();
                    }
                    else {
                        LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
                        IntroActivity.this.finish();
                    }
                }
            }, 100);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Any other status returns false, so
     * callers stay on this screen; a user-resolvable status with a live activity also posts the
     * Play services error dialog, while other statuses are only logged.
     */
    private boolean checkPlayServicesOrPrompt(final Activity activity) {
        AppLog.info(TAG, "checkPlayServices()");
        // Checks with the application context, not the passed activity, which is used only for the
        // finishing guard.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UiApplication.instance);

        // If Google Play Services is installed on the device, it may need to be updated
        if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                if (activity != null && !activity.isFinishing()) {
                    // Posted rather than shown at once, and rechecks isFinishing when it runs,
                    // since the activity may finish between posting and running.
                    playServiceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            // The dialog is tied to PLAY_SERVICES_RESOLUTION_REQUEST, so the
                            // result of its resolution arrives in onActivityResult; cancelling it
                            // opens the update-needed dialog below instead.
                            Dialog googleApiDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                                    IntroActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST, status,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            AppLog.info(TAG, "checkPlayServices(): Cancel clicked");
                                            if (isFinishing()) {
                                                return;
                                            }
                                            final Resources res = getResources();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    IntroActivity.this);

                                            builder.setCancelable(false);
                                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialogParam,
                                                        int keyCode, KeyEvent event) {
                                                    // Swallows only the first press of the search key;
                                                    // other keys fall through to the dialog's default
                                                    // handling.
                                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });
                                            builder.setTitle(res.getString(R.string.app_name));
                                            builder.setMessage("geoQpons " + res
                                                    .getString(R.string.play_service_update_needed));

                                            builder.setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                            // Ends the activity without launching the next
                                                            // screen, the only exit in this class that does so.
                                                            IntroActivity.this.finish();
                                                        }
                                                    });
                                            // Replaces any stored dialog so that only one sits in
                                            // alertDialog.
                                            if (alertDialog != null)
                                                alertDialog.dismiss();
                                            alertDialog = builder.create();
                                            alertDialog.setCanceledOnTouchOutside(false);
                                            alertDialog.show();
                                        }
                                    });
                            googleApiDialog.setCanceledOnTouchOutside(false);
                            googleApiDialog.show();
                        }
                    };
                    // mHandler runs on the thread that created it in onCreate, so the dialog is
                    // built on the main thread after the current click handling returns.
                    mHandler.post(playServiceRunnable);
                }
            }
            else {
                AppLog.info(TAG, "checkPlayServices(): This device is not support GooglePlayService.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(final int REQUEST_CODE, final int RESULT_CODE, final Intent DATA) {
        super.onActivityResult(REQUEST_CODE, RESULT_CODE, DATA);

        // A result for PLAY_SERVICES_RESOLUTION_REQUEST shows this dialog and also sets
        // playServicesResolved below. RESULT_CODE is not looked at.
        if (REQUEST_CODE == PLAY_SERVICES_RESOLUTION_REQUEST) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogParam, int keyCode, KeyEvent event) {
                    // Same search key rule as the other dialogs in this class.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                        return true;
                    }
                    return false;
                }
            });

            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.google_play_service_updated_proceed_now);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Re-checks. If Play services are still unavailable, checkPlayServicesOrPrompt posts
                    // its dialog again instead of moving on.
                    if (checkPlayServicesOrPrompt(IntroActivity.this)) {
                        launchNextActivity();
                    }
                }
            });

            // Same single-slot replacement as in checkPlayServicesOrPrompt.
            if (alertDialog != null)
                alertDialog.dismiss();
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
        if (REQUEST_CODE == PLAY_SERVICES_RESOLUTION_REQUEST) {
            playServicesResolved = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        AppLog.debug(TAG, "onCreate()");
        // Both are created before any click listener is set, so every later path that posts or
        // registers finds them non-null.
        mHandler = new Handler();
        locationUpdater = new LocationHandler();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppLog.debug(TAG, "onCreate(): Push permission: OS 13+");
            requestPostNotificationPermission();
        }

        findViewById(R.id.TextView_lets_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With GPS the permission dialog decides the path; without it, the device id is
                // stored and the screen is left with no location step.
                if (UIUtils.hasGps(IntroActivity.this)) {
                    showLocationPermissionDialog(DIALOG_LOCATION_ACCESS_PERMISSION);
                }
                else {
                    initDeviceUniqueId();
                    LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
                    IntroActivity.this.finish();
                }
            }
        });

        laterView = (TextView) findViewById(R.id.TextView_later);

        laterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves only once Play services are available; otherwise the screen stays and
                // checkPlayServicesOrPrompt handles any prompt.
                if (checkPlayServicesOrPrompt(IntroActivity.this)) {
                    launchNextActivity();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "onDestroy()");

        // The runnable exists only after a resolvable Play services failure; removing it stops a
        // dialog from being built after destroy.
        if (mHandler != null && playServiceRunnable != null)
            mHandler.removeCallbacks(playServiceRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first search key press and a long press of menu; everything else goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Closes only the dialog held in alertDialog before pausing; dialogs not stored there stay
        // open.
        dismissDialog();
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume()");
    }

    /**
     * Builds the dialog for the given id; any id other than DIALOG_LOCATION_ACCESS_PERMISSION gets
     * neither a message nor buttons.
     */
    private void showLocationPermissionDialog(int mDialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogParam, int keyCode, KeyEvent event) {
                // Same search key rule as the other dialogs in this class.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                    return true;
                }
                return false;
            }
        });
        if (mDialogId == DIALOG_LOCATION_ACCESS_PERMISSION) {
            builder.setMessage(R.string.dialog_location_access_permission_message);
            // Not cancelable, so back cannot dismiss it and one of the two buttons must be chosen.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    initDeviceUniqueId();
                    // Sets the GPS flag locally before the server replies; the callback for a
                    // successful subscribe sets it again only if it was false.
                    LocationUtils.setGpsPermissionFlag(true);
                    // The request is queued before the permission chain starts, so its reply can
                    // arrive at any point in that chain.
                    callSetLocationAlert(true);
                    checkGpsAndRequestLocation();
                }
            });
            builder.setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    initDeviceUniqueId();
                    callSetLocationAlert(false);
                    // Leaves without waiting for callSetLocationAlert, whose callback still runs.
                    LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
                    IntroActivity.this.finish();
                }
            });
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Status 0 from register counts as success; any other value is treated as a Play services
     * status code. Whatever the status, the method ends by launching the next activity and
     * finishing.
     */
    final void updateLocation() {
        AppLog.info(TAG, "updateLocation()");
        // The status from register decides the branch; 0 goes straight to the launch below.
        int status = locationUpdater.register(UiApplication.instance, 1, true,
                false);
        if (status != 0) {
            AppLog.debug(TAG, "Location update() : Provider Disabled");
            // For a user-resolvable status the Play services dialog is shown; its cancel listener
            // also launches the next screen and finishes.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, PLAY_SERVICES_RESOLUTION_REQUEST, status,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                AppLog.info(TAG, "GooglePlay Dialog Cancel clicked");
                                LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
                                IntroActivity.this.finish();
                                playServicesResolved = false;
                            }
                        }).show();
            }
            else {
                AppLog.info(TAG, "This device is not supported. GooglePlayServices");
            }
            // Unregisters for every non-zero status, resolvable or not.
            removeLocationUpdate();
        }
        LauncherHelper.launchNextActivityAfterSplash(IntroActivity.this);
        IntroActivity.this.finish();
    }
}
