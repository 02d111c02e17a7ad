/*
 * Base class for app activities. It combines runtime permission requests (with a fallback to the
 * settings screen), location-settings checks through Play Services, banner and interstitial ads,
 * and a push-registration check on every resume. Permission and location requests keep their
 * parameters and callbacks in fields. That lets the asynchronous results in
 * onRequestPermissionsResult and onActivityResult, and a return from the settings screen in
 * onResume, complete them. A static currentActivity, set in onCreate and onResume, is the activity
 * that interstitial callbacks and the sponsor toast act on. The loaded interstitial lives in the
 * static UiApplication.interstitialAd and is reloaded when the app returns to the foreground or an
 * ad is dismissed.
 */
package com.mm.views.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.mm.views.R;
import com.mm.views.util.UiApplication;

import java.util.ArrayList;

import app.core.AppLog;
import app.core.AppPreferences;

import app.helper.AnalyticsHelper;
import app.helper.AppForegroundMonitor;
import app.helper.AppProperties;
import app.helper.BannerViews;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import app.push.PushRegistrar;

import ads.AdManager;

import retrofit2.Call;

/**
 * Subclasses receive ad callbacks through AdManager.IAdListener; the onAdLoaded here does nothing,
 * so a subclass can override it.
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends AppCompatActivity implements AdManager.IAdListener {

	private final String logTag = "BaseActivity";


	/**
	 * Request code that routes results to the handling branch in onRequestPermissionsResult; any
	 * other code goes to super.
	 */
	private final int permissionRequestCode = 100;
	private int permissionRationaleRes;
	private int permissionTrackingId;
	private String[] requestedPermissions;
	private PermissionCallback permissionCallback;
	/**
	 * Set when the rationale dialog sends the user to the app settings screen. onResume then
	 * repeats the stored request once and clears the flag.
	 */
	private boolean settingsOpened;

	private int locationPriority;
	private LocationResultListener locationCallback;
	/**
	 * Passed to startResolutionForResult and matched in onActivityResult to pick out the location
	 * dialog's answer.
	 */
	private final int locationRequestCode = 199;

	protected AdView bannerAd;
	/**
	 * Raw list that cancelPendingCalls treats as Retrofit calls.
	 */
	protected ArrayList pendingCalls = new ArrayList(1);
	private AdManager adManager;
	/**
	 * Static so that ad callbacks, which outlive a single activity, act on whichever activity was
	 * last created or resumed.
	 */
	private static BaseActivity currentActivity;
	private AppForegroundMonitor.ForegroundListener appStateListener;
	private static boolean isCheckingRegistration;

	/**
	 * Returns at once on Amazon devices, or when there is no device id or secret id. When the
	 * installed version code differs from the stored one, it clears the stored registration id and
	 * token status. Only a non-empty id whose token status is false is sent to the server, and
	 * that happens on a new thread. An empty id is only logged here.
	 */
	private void checkDeviceRegistrationWithFCM() {
		if (UIUtils.isAmazonDevice() || AppPreferences.getUserDeviceId() == null
				|| TextUtils.isEmpty(AppPreferences.getSecretId())) {
			return;
		}
		AppLog.debug(logTag, "checkDeviceRegistrationWithFCM()");

		if (!isCheckingRegistration && !UIUtils.isAmazonDevice()) {
			isCheckingRegistration = true;
			AppLog.debug(logTag, "checkDeviceRegistrationWithFCM(): start");
			if (checkPlayServices() == false) {
				AppLog.debug(logTag, "checkDeviceRegistrationWithFCM(): No valid Google Play Services APK found.");
			} else {
				//check if our app version has changed, so tokens needs to be re-registered
				String registrationId = AppPreferences.getGcmRegistrationId();
				try {
					// If the package lookup fails, the stored registration id is kept unchanged.
					PackageInfo appPackageInfo = UiApplication.instance.getPackageManager().getPackageInfo("com.mm.views", 0);
					int cur_ver_code = appPackageInfo.versionCode;
					int pre_app_ver_code = AppPreferences.getAppVerCode();
					if (cur_ver_code != pre_app_ver_code) {
						registrationId = "";
						AppPreferences.setGcmRegistrationId(registrationId);
						AppPreferences.setGcmDeviceTokenStatus(false);
						AppLog.info(logTag, "checkDeviceRegistrationWithFCM(): Reset push reg id as app updated.");
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (TextUtils.isEmpty(registrationId)) {
					AppLog.info(logTag, "checkDeviceRegistrationWithFCM(): go for Fresh push reg");
				} else {
					if (!AppPreferences.isGcmDeviceTokenStatus()) {
						AppLog.info(logTag, "checkDeviceRegistrationWithFCM(): send regId to our server");

						final String regIdToSend = registrationId;

						// PushRegistrar.register runs on its own thread, so it never blocks
						// onResume.
						new Thread() {
							@Override
							public void run() {
								PushRegistrar.register(UiApplication.instance, regIdToSend);
							}
						}.start();
					} else {
						AppLog.debug(logTag, "checkDeviceRegistrationWithFCM(): Push already registered");
					}
				}
			}
		}
		isCheckingRegistration = false;
	}

    /**
     * Returns true only for ConnectionResult.SUCCESS; any exception counts as unavailable.
     */
    private boolean checkPlayServices() {
		boolean isPlayServiceAvailable = false;
        AppLog.debug(logTag, "checkPlayServices()");
		try {
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UiApplication.instance);
			if (resultCode == ConnectionResult.SUCCESS) {
				isPlayServiceAvailable = true;
			}
		} catch (Exception e) {
		}

		return isPlayServiceAvailable;
	}


	/**
	 * Outcome of requestPermissions. It is delivered at once when nothing is requested or
	 * everything is already granted. Otherwise it comes after the system prompt, the rationale
	 * dialog's No button, or the retry after returning from settings.
	 */
	public static interface PermissionCallback {


		public void onPermissionGranted();

		public void onPermissionDenied();
	}

	/**
	 * Receives true when location settings already satisfy the request or the user accepts the
	 * resolution dialog, and false when they cannot be changed or the user cancels.
	 */
	public static interface LocationResultListener {
		public void onResult(boolean successful);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		AppLog.debug(logTag, "onRequestPermissionsResult()");

		switch (requestCode) {
			case permissionRequestCode: {
				if (permissionCallback == null) {
					return;
				}
				// Empty result arrays, as happens when the request is interrupted, count as a
				// denial.
				if (permissions.length == 0 || grantResults.length == 0) {
					AppLog.debug(logTag, "Permission denied");
					permissionCallback.onPermissionDenied();
					return;
				}

				ArrayList<String> deniedPermissions = new ArrayList<String>();
				int grantedCount = 0;
				for (int i = 0, len = grantResults.length; i < len; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						grantedCount++;
					} else {
						deniedPermissions.add(permissions[i]);
					}
				}

				// Compares against the stored request array. For example, if 2 permissions are
				// requested and 1 is granted, 1 is not equal to 2, so the denied branch runs.
				if (grantedCount == requestedPermissions.length) {
					AppLog.debug(logTag, "Permission granted");
					permissionCallback.onPermissionGranted();
				} else {
					boolean showRationalDialog = false;
					for (String deniedPermission : deniedPermissions) {
						AppLog.debug(logTag, "deniedPermission = " + deniedPermission);
						// The loop stops at the first denied permission for which
						// shouldShowRequestPermissionRationale is false, meaning the system would
						// not explain it again. Only then does the settings dialog appear;
						// otherwise the denial is reported at once.
						showRationalDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission) == false;
						if (showRationalDialog) {
							AppLog.debug(logTag, "Show rational dialog");
							break;
						}
					}

					if (requestedPermissions.length > 0 && showRationalDialog) {
						new AlertDialog.Builder(this)
								.setMessage(getResources().getString(permissionRationaleRes))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setData(Uri.fromParts("package", getPackageName(), null));
										startActivity(intent);
										// Marks that the user left for settings, so onResume
										// re-checks the permissions on return instead of leaving
										// the callback waiting.
										settingsOpened = true;

										// A zero tracking id skips the toast; any other value is
										// handed to ToastHelper as a resource.
										if(permissionTrackingId != 0)
										ToastHelper.showToastResWithOptions(permissionTrackingId, UiApplication.instance, 1, false);
									}
								})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												AppLog.debug(logTag, "Permission denied");
												permissionCallback.onPermissionDenied();
											}
										})
								.setCancelable(false)
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode,
											KeyEvent event) {
										// Consumes the first Back press. Together with
										// setCancelable(false), this keeps the dialog open until
										// Yes or No is chosen.
										return keyCode == KeyEvent.KEYCODE_BACK
												&& event.getRepeatCount() == 0;
									}
								})
								.show();
					} else {
						AppLog.debug(logTag, "Permission denied");
						permissionCallback.onPermissionDenied();
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * A null or empty array is denied at once without changing the stored state. Otherwise the
	 * arguments are stored for the result handler and the settings retry. If any permission is
	 * missing, the whole array is requested in one system prompt; if all are held,
	 * onPermissionGranted fires immediately.
	 */
	public void requestPermissions(int rationaleRes, int trackingId, String[] permissions,
			PermissionCallback callback) {
		AppLog.debug(logTag, "requestForPermission()");

		if (permissions == null || permissions.length == 0) {
			AppLog.debug(logTag, "requestForPermission(): Denied");
			callback.onPermissionDenied();
			return;
		}

		permissionRationaleRes = rationaleRes;
		permissionTrackingId = trackingId;
		permissionCallback = callback;
		requestedPermissions = permissions;

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
			return;
			}
		}
		AppLog.debug(logTag, "requestForPermission(): Granted");
		callback.onPermissionGranted();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adManager = new AdManager();
		currentActivity = this;

		// Ads SDK initialization starts on each activity creation; the completion callback does
		// nothing.
		MobileAds.initialize(this, status -> BaseActivity.onAdsInitialized(status));

	}

	private static void onAdsInitialized(InitializationStatus status) {
	}

	@Override
	public void onAdLoaded() {

	}

	/**
	 * Asks Play Services whether device settings satisfy a request at the given priority, with a
	 * 30000 ms interval and a 5000 ms fastest interval. setAlwaysShow(true) asks for the
	 * resolution dialog to be shown. The result is handled in onLocationSettingsResult.
	 */
	protected void requestLocationSettings(final LocationResultListener listener, int priority) {
		locationPriority = priority;
		locationCallback = listener;

		final LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(locationPriority);
		locationRequest.setInterval(30 * 1000);
		locationRequest.setFastestInterval(5 * 1000);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);

		builder.setAlwaysShow(true);

		final Task<LocationSettingsResponse> resultTask = LocationServices.getSettingsClient(this)
				.checkLocationSettings(builder.build());

		resultTask.addOnCompleteListener(task -> onLocationSettingsResult(resultTask));
	}

	/**
	 * getResult throws ApiException when settings are not satisfied. RESOLUTION_REQUIRED opens the
	 * system dialog, whose answer arrives in onActivityResult under locationRequestCode. If that
	 * dialog cannot be launched, or changes are unavailable, the listener gets false.
	 */
	private void onLocationSettingsResult(Task<LocationSettingsResponse> task) {
		try {
			LocationSettingsResponse response = task.getResult(ApiException.class);
			if (locationCallback != null) {
				locationCallback.onResult(true);
			}
		} catch (ApiException exception) {
			switch (exception.getStatusCode()) {

				case CommonStatusCodes.RESOLUTION_REQUIRED:
					try {
						// Show the dialog by calling startResolutionForResult(),
						// and check the result in onActivityResult().
						ResolvableApiException resolvable = (ResolvableApiException) exception;
						resolvable.startResolutionForResult(BaseActivity.this, locationRequestCode);
					} catch (IntentSender.SendIntentException e) {
						if (locationCallback != null) {
							locationCallback.onResult(false);
						}
					} catch (ClassCastException e) {
						if (locationCallback != null) {
							locationCallback.onResult(false);
						}
					}
					break;

				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					if (locationCallback != null) {
						locationCallback.onResult(false);
					}
					break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK reports true and RESULT_CANCELED reports false; other result codes leave the
		// listener alone. super is still called so that other request codes reach their handlers.
		if (requestCode == locationRequestCode) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					if (locationCallback != null) {
						locationCallback.onResult(true);
					}
					break;
				case Activity.RESULT_CANCELED:
					if (locationCallback != null) {
						locationCallback.onResult(false);
					}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.initAnalytics(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Makes this activity the current one again and reloads the banner on every resume. It
	 * finishes any permission request interrupted by a trip to settings, then checks push
	 * registration.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		if(adManager == null) {
			adManager = new AdManager();
		}
		bannerAd = adManager.loadBannerAd(this, this);
		if (settingsOpened) {
			settingsOpened = false;
			requestPermissions(permissionRationaleRes, permissionTrackingId,
					requestedPermissions, permissionCallback);
		}
		checkDeviceRegistrationWithFCM();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		// Unregisters the foreground listener so the monitor stops calling into this destroyed
		// activity.
		if (appStateListener != null) {
			AppForegroundMonitor.getInstance(UiApplication.instance).removeListener(appStateListener);
		}
		super.onDestroy();
	}
	
	/**
	 * Cancels only calls that have started and are not already cancelled. The list is cleared
	 * either way.
	 */
	protected void cancelPendingCalls() {
		for (Call pendingCall : (ArrayList<Call>) pendingCalls) {
			if(pendingCall != null && !pendingCall.isCanceled() && pendingCall.isExecuted()) {
                pendingCall.cancel();
            }
		}
		pendingCalls.clear();
	}

	protected void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	protected void showNotice(String msg, Context ctx) {
		ToastHelper.showToast(msg, ctx);
	}

	/**
	 * Returns early unless a live current activity exists. It swaps out any previous foreground
	 * listener so each activity keeps at most one, and that listener re-runs this method on every
	 * return to the foreground.
	 */
	public void initializeAdmobInterstitialAds() {
        if (currentActivity == null || currentActivity.isFinishing()) {
			return;
		}
		AppLog.debug(logTag, "initializeAdmobInterstitialAds()");
		if(appStateListener != null) {
			AppForegroundMonitor.getInstance(UiApplication.instance).removeListener(appStateListener);
		}
		appStateListener = new AppForegroundMonitor.ForegroundListener() {
			@Override
			public void onBecameBackground() {
				AppLog.info(logTag, "onBecameBackground()");
			}

			@Override
			public void onBecameForeground() {
				AppLog.info(logTag, "onBecameForeground()");
				initializeAdmobInterstitialAds();
			}
		};
		AppForegroundMonitor.getInstance(UiApplication.instance).addListener(appStateListener);

		String canShowAdmobInterstitialAds = AppProperties.getProperty("DISPLAY_ADMOB_INTERSTITIAL_ANDROID", currentActivity);
		AppLog.debug(logTag, "initializeAdmobInterstitialAds(): canShowAdmobInterstitialAds = " + canShowAdmobInterstitialAds);

		// The property must equal YES ignoring case: "yes" continues, while empty or "NO" stops
		// before any load.
		if(TextUtils.isEmpty(canShowAdmobInterstitialAds) || !canShowAdmobInterstitialAds.equalsIgnoreCase("YES")) {
            return;
        }

		// A new ad is requested only when none is cached. The cache is cleared when an ad is
		// shown, fails to show, or fails to load, which lets the next call load again.
		if(UiApplication.interstitialAd == null) {
			AppLog.debug(logTag, "initializeAdmobInterstitialAds(): Create new ad instance, load ad");
			AdRequest adRequest = new AdRequest.Builder().build();

			InterstitialAd.load(this,getResources().getString(R.string.interstitials_ad_unit_id), adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
							UiApplication.interstitialAd = interstitialAd;
							UiApplication.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
									// Called when fullscreen content failed to show.
									UiApplication.interstitialAd = null;
								}
								@Override
								public void onAdShowedFullScreenContent() {
									// Called when fullscreen content is shown.
									UiApplication.interstitialAd = null;
								}
								@Override
								public void onAdDismissedFullScreenContent() {
									// Called when fullscreen content is dismissed.
									if(currentActivity != null && !currentActivity.isFinishing()) {
										initializeAdmobInterstitialAds(); // loads the next ad
										// After an interstitial is dismissed, every activity
										// except HomeActivity is finished.
										if (!(currentActivity instanceof HomeActivity)) {
											currentActivity.finish();
										}
									}
								}
							});

						}
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							UiApplication.interstitialAd = null;
						}
					});

		} else {
			AppLog.debug(logTag, "initializeAdmobInterstitialAds(): Do nothing");
		}

	}


	/**
	 * Returns true only when a cached ad exists and showInterstitialAd actually shows it.
	 */
	public boolean showAdmobInterstitialAdsIfLoaded() {
		boolean isAdShown = false;
		if(UiApplication.interstitialAd != null){
			if(showInterstitialAd()){
				isAdShown = true;
			}
		}
		AppLog.info(logTag, "showAdmobInterstitialAdsIfLoaded() : " + isAdShown);
		return isAdShown;
	}

	private boolean showInterstitialAd() {
		if (currentActivity == null || currentActivity.isFinishing()) {
			return false;
		}
		if(UiApplication.interstitialAd == null) {
			return false;
		}
		AppLog.info(logTag, "showInterstitialAd()");
		long timeInterval;
		try {
			// The property is in seconds, and a missing or non-numeric value makes parseLong
			// throw. For example, "60" gives 60000 ms; with the last show at T and the current
			// time T+45000, 45000 < 60000, so nothing is shown.
			timeInterval = Long.parseLong(AppProperties.getProperty("ADMOB_INTERSTITIAL_INTERVAL_ANDROID", currentActivity)) * 1000;
		} catch (NumberFormatException e) {
			AppLog.info(logTag, "showInterstitialAd(): Interval not a number, not showing interstitial ads.");
			return false;
		}
		long timeStamp = AppPreferences.getInterstitialAdsTimeOut();
		long curTime = System.currentTimeMillis();
		if (((curTime - timeStamp) >= timeInterval)) {
            UiApplication.interstitialAd.show(this);

			// Recording the show time starts the next interval, which the check above compares
			// against.
			AppPreferences.setInterstitialAdsTimeOut(System.currentTimeMillis());

			// Builds a sponsor banner with the logo and message, with its close button and extra
			// text hidden, to sit at the top of the screen over the interstitial.
			final View bannerLayout = BannerViews.inflateBannerView(currentActivity);
			BannerViews.setLogoVisible(true, bannerLayout);
			BannerViews.setBannerMessage(getString(R.string.app_sponsor_msg), bannerLayout);
			View closeTv = bannerLayout.findViewById(R.id.TextView_banner_close);
			closeTv.setVisibility(View.GONE);
			View bannerTextTv = bannerLayout.findViewById(R.id.TextView_banner_view);
			bannerTextTv.setVisibility(View.GONE);
			bannerLayout.setVisibility(View.VISIBLE);

			final Toast bannerToast = new Toast(currentActivity);

			bannerToast.setDuration(Toast.LENGTH_LONG);
			bannerToast.setGravity(Gravity.TOP, 0, 0);
			bannerToast.setView(bannerLayout);
			int visibilityLoopDuration = 2000;
			int visibilityDelay = 1000;
			// keeps the sponsor banner toast visible while the interstitial is shown
			CountDownTimer ct = new CountDownTimer(visibilityLoopDuration, visibilityDelay) {

				@Override
				public void onFinish() {
					if (currentActivity == null || currentActivity.isFinishing()) {
						return;
					}

					bannerToast.cancel();

				}

				@Override
				public void onTick(long millisUntilFinished) {
					if (currentActivity == null || currentActivity.isFinishing()) {
						return;
					}
					bannerToast.show();
				}
			};

			bannerToast.show();
			ct.start();


			return true;
		} else {
			AppLog.info(logTag, "showInterstitialAd(): Timestamp not expired, not showing interstitial ads.");
		}
		return false;
	}

}
