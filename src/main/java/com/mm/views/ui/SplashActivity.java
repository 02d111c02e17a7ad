/*
 * Shows the splash layout, then opens the next screen once the advertising-ID lookup has finished
 * and a fixed delay has passed. onCreate does the one-time setup: fullscreen window, version
 * label, orientation, install referral and the image-cleanup service. It then starts
 * AdvertisingIdTask, which reads the ID off the main thread and arms the timer through
 * setTimerToLaunchNextActivity. The timer posts timerRunnable to the main-thread handler, which
 * calls launchNextActivityAfterSplash to open IntroActivity or the LauncherHelper target and then
 * finish. Back and onDestroy remove the pending runnable, and timerSet stops the timer from being
 * armed twice.
 */
package com.mm.views.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mm.views.R;
import com.mm.views.util.RemoveStoredImageService;
import com.mm.views.util.UiApplication;

import java.io.IOException;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.AnalyticsHelper;
import app.helper.LauncherHelper;

public class SplashActivity extends BaseActivity {

	/**
	 * Set once the timer is armed and never reset, so this instance posts timerRunnable at most
	 * once.
	 */
	private boolean timerSet;
	/**
	 * Set in onCreate before the task starts, so the background thread reads 3000 rather than the
	 * default 0.
	 */
	private long delayMillis;
	/**
	 * Created during construction on the main thread, so runnables posted from the background task
	 * still run on the main looper.
	 */
	private Handler handler = new Handler();

    /**
     * Forwards the launch intent's data URI, when there is one, to analytics as the install
     * referral; a missing intent or URI does nothing.
     */
    private void checkInstallReferral() {

        Intent intent = this.getIntent();
        if (intent == null) return;

        Uri uri = intent.getData();
        if (uri == null) return;

        AppLog.logDebug("SplashActivity", "checkInstallreferrals(): uri = " + uri.toString() );
        AnalyticsHelper.trackInstallReferral( uri );
    }

	private void startRemoveStoredImageService()
	{
		// From API 26 a background service start may be refused, so the foreground variant is
		// used; it obliges the service to call startForeground soon after it starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(new Intent(this, RemoveStoredImageService.class));
		else
			startService(new Intent(this, RemoveStoredImageService.class));
	}

	private void launchNextActivityAfterSplash() {

		// called by the handler once the splash delay has elapsed

		AppLog.logInfo("SplashActivity", "launchNextActivityAfterSplash()" );

		// A null stored device ID routes to IntroActivity; any non-null value, even an empty one,
		// goes through LauncherHelper.
		String userId = AppPreferences.getUserDeviceId();
		if ( userId != null ) {
			LauncherHelper.launchNextActivityAfterSplash( this );
		}
		else {
			startActivity( new Intent( this, IntroActivity.class ) );
		}

		// close splash activity
		finish();
	}

	private void setTimerToLaunchNextActivity() {

		AppLog.logInfo("SplashActivity", "setTimerToLaunchNextActivity()" );
		if ( timerSet )
			return;

		timerSet = true;
		AppLog.logInfo("SplashActivity", "setTimerToLaunchNextActivity(): timer set" );
		// The delay is counted from when the lookup finishes, not from onCreate: a 500 ms lookup
		// plus 3000 ms puts the next screen about 3.5 s after launch.
		handler.postDelayed( timerRunnable, delayMillis );
	}

	private final Runnable timerRunnable = new Runnable() {
				public void run() {
					AppLog.logDebug("SplashActivity", "mRunnable: timer invoked");
					// The lookup can post this after Back or onDestroy removed the callbacks.
					if (isFinishing() || isDestroyed())
						return;
					launchNextActivityAfterSplash();
				}
			};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the root activity of the task may show the splash screen
		if (!isTaskRoot()) {
			// Returning here skips all setup below, so this instance starts no service, no lookup
			// and no timer.
			finish();
			return;
		}
		// Must come before setContentView, because window features can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);

		TextView versionTextView = (TextView) findViewById(R.id.TextView_version);
		versionTextView.setText("8.0.9");
		// The label text is also stored in AppLog.version for logging.
		AppLog.version = "8.0.9";
		AppLog.logDebug("SplashActivity", "Application Launched - > Splash Screen");

		AppPreferences.setFlagAppExitRequested( false );

        /** Disregard forcePortrait setting on extra-large screens */
        if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // This writes the shared AppConfig flag, so on extra-large screens later screens that
            // read PORTRAIT_ONLY, such as SponsoredDetailFragment, stop forcing portrait too.
            AppConfig.PORTRAIT_ONLY = false;
        }

		if (AppConfig.PORTRAIT_ONLY) {
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
	    }

        checkInstallReferral();

        startRemoveStoredImageService();

        delayMillis = 3000L;

        // Only this task arms the timer, so without it the splash never moves on.
        AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask();
        advertisingIdTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.logInfo("SplashActivity", "onDestroy()" );

		// Without this, the pending runnable would run after the splash is gone (it checks, too,
		// as the lookup may post it later).
		handler.removeCallbacks( timerRunnable );
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Only the first Search event is consumed; repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Cancels the pending launch so that leaving with Back does not open the next screen.
            handler.removeCallbacks( timerRunnable );
			finish();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Consume the long press on the menu key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logInfo("SplashActivity", "onResume()" );
	}

	@Override
	public void onStart() {
		super.onStart();
	    // Runs on every start, including returns from the background.
	    AnalyticsHelper.initAnalytics(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Runs the advertising-ID lookup on a worker thread because the Play services call blocks,
     * then arms the launch timer from that same thread.
     */
    private class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        /*Tag to log at logcat*/
        private String tag = "NextScreenLauncherTask";

        @Override
        protected Void doInBackground(Void... params) {

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(getApplicationContext());
                if (adInfo != null) {
                    // Stored only when the lookup returns info. Otherwise advertisingId keeps its
                    // previous value.
                    UiApplication.advertisingId = adInfo.getId();

                    AppLog.logDebug(
                            tag,
                            "doInBackground() advertise id = "
                                    + adInfo.getId());
                }

            } catch (GooglePlayServicesNotAvailableException e) {
                AppLog.logDebug(tag, "doInBackground(), Error = " + e);
            } catch (IllegalStateException e) {
                AppLog.logDebug(tag, "doInBackground(), Error = " + e);
            } catch (GooglePlayServicesRepairableException e) {
                AppLog.logDebug(tag, "doInBackground(), Error = " + e);
            } catch (IOException e) {
                AppLog.logDebug(tag, "doInBackground(), Error = " + e);
            }

			// Reached after success or after any of the four caught failures, so a missing or
			// failing Play services lookup still moves the splash on.
			setTimerToLaunchNextActivity();
            AppLog.logDebug(tag, "doInBackground() End");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing runs on the main thread after the lookup; the timer is armed from the worker
            // thread instead.
            super.onPostExecute(result);
        }

    }

}
