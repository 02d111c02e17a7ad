/*
 * Runs the app's main screen, a navigation drawer and tab host around one content frame, and
 * routes every tab choice through switchContent. switchContent keeps a map of TabInfo entries
 * keyed by localized tab label, swaps fragments in the frame and remembers the current tab. The
 * Update Location entry instead walks through numbered dialogs from showPermissionDialog to
 * requestLocationUpdate, whose observer unregisters itself after the first result. Lifecycle hooks
 * pair up: onPause cancels calls and destroys the banner that onResume reloads, and a foreground
 * listener registered in onCreate and removed in onDestroy retries failed favorite syncs.
 */
package com.mm.views.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.mm.views.R;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.UpdateAppPropertyResponse;
import com.mm.views.service.LocationUpdateService;
import com.mm.views.util.UiApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppForegroundMonitor;
import app.helper.AppProperties;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.TabHostHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
		TabHost.OnTabChangeListener {


	/**
	 * Base span that draws its text blue, underlined and bold; a subclass only has to supply
	 * onClick to become a styled clickable link.
	 */
	public abstract class LinkSpan extends ClickableSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLUE);
			
			ds.setUnderlineText(true);
			ds.setTypeface(Typeface.DEFAULT_BOLD);
		}
    
	}

	/**
	 * Intent extra whose string value names a tab; onNewIntent hands it to selectTab, and the
	 * foreground relaunch puts TAB_BRANDS in it.
	 */
	public static String SET_CURRENT_TAB_KEY = "HomeActivity#SET_CURRENT_TAB";
	/**
	 * Boolean intent extra; when it is true onCreate shows a recovery toast and then removes the
	 * extra, so the toast is not shown again for the same intent.
	 */
	public static String UNCAUGHT_EXCEPTION_KEY = "HomeActivity#LAUNCH_VIA_UNCAUGHT_EXCEPTION_HANDLER";
	public static String HOME_EXTRA_KEY = "HomeActivity#HOME";
	public static boolean HOME_EXTRA_VALUE = true;

	/**
	 * Default tab labels. onCreate overwrites every one of them except TAB_DUMMY with a localized
	 * resource string, so tab map keys and fragment tags use the localized text, and comparisons
	 * go through equalsIgnoreCase.
	 */
	public static String TAB_BRANDS = "Retail";
	public static String TAB_MALLS = "Malls";
	public static String TAB_NEARBY_STORES = "Nearby Stores";
	public static String TAB_LOCAL = "Local";
	public static String TAB_FAVOURITE_STORES = "Favourites Stores/Offers";
	public static String TAB_FAVOURITE_OFFERS = "Favourites Offers";
	public static String TAB_MY_ALERTS = "My Alerts";
	public static String TAB_UPDATE_LOCATION = "Update Location";
	public static String TAB_MORE = "More";
	public static String TAB_HELP = "Help";
	/**
	 * Label that switchContent ignores outright: it returns before any tab or fragment work.
	 */
	public static String TAB_DUMMY = "DUMMY";
	public static String TAB_DEALS = "Deals";

	public static String TAB_GROCERY_COUPONS = "Grocery Coupons";

	// Activity instance for this app session
	private static HomeActivity activeInstance = null;

    /**
     * Fragment currently in the content frame. It is saved under "mContent" in
     * onSaveInstanceState, restored in onCreate, and receives forwarded activity results when it
     * is a BaseFragment.
     */
    private Fragment currentFragment;

	private final String logTag = "HomeActivity";

    /**
     * Bundle key under which brandsDownloadMode is saved and restored across instance state.
     */
    private final String savedBrandsModeKey = "savedStateBrandsDownloadMode";
    /**
     * Text shown by dialog type 1. Callers set it right before showPermissionDialog(1), and
     * showPermissionDialog resets it to an empty string after every dialog.
     */
    private String pendingDialogMessage;


	/**
	 * Raw map from tab label to TabInfo, filled lazily by switchContent. Entries stay for the life
	 * of the activity, so a tab keeps the class and arguments it was first opened with.
	 */
	private final HashMap tabs = new HashMap();
	/**
	 * TabInfo whose fragment is attached. switchContent compares it by identity with the target
	 * entry and skips the fragment transaction when the same tab is chosen again.
	 */
	private TabInfo currentTab;
    public TabHostHelper tabHostHelper;
	/**
	 * Carried through saved instance state with savedBrandsModeKey and restored in onCreate.
	 */
	private byte brandsDownloadMode;
	private byte downloadMode = 0;

	/**
	 * Label of the favorites tab that started an authorization flow. onActivityResult opens that
	 * tab on a completed flow and resets it to an empty string; it is saved and restored with
	 * instance state.
	 */
	private String authRequester = "";
	/**
	 * Created in onCreate on the main thread; location callbacks post their UI work here, and the
	 * progress dialog is dismissed through it.
	 */
	private Handler handler;
	
	/**
	 * Location source that LocationObserver subscribes to; requestLocationUpdate registers it and
	 * removeLocationUpdates detaches and unregisters it.
	 */
	private LocationHandler locationManager;
	private LocationObserver locationObserver;
	/**
	 * True only after the settings dialog (type 9) sends the user to system location settings.
	 * onResume uses it, together with the GPS permission flag, to retry the update once the user
	 * comes back; every cancel path clears it.
	 */
	private boolean awaitingLocationSettings = false;
	private final String authRequesterKey = "KEY_AUTH_REQUESTER";

	/**
	 * Set when the Play Services error dialog (request code 9000) returns a result. The next
	 * onResume clears it and only reloads the ad, skipping the location retry and property refresh
	 * for that resume.
	 */
	private boolean playServicesErrorShown = false;
	
	/**
	 * Extras of the intent that started or most recently reached the activity; the foreground
	 * listener reads and updates its isFromNotification flag.
	 */
	private Bundle intentExtras;

	/**
	 * Calls that cancelPendingCalls cancels on pause; the remove-favorites callback takes its own
	 * call out of this list when a response arrives.
	 */
	protected ArrayList pendingRequests = new ArrayList(1);

	/**
	 * Holder for the banner ad view; onAdLoaded fills it and clearAdViews empties it.
	 */
	private LinearLayout bottomAdContainer = null;
	
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the notification
	 * permission answer.
	 */
	private int notificationPermissionRequestCode = 9821;
	
    /**
     * App bar and collapsing toolbar that onTabChanged reconfigures and re-expands on each tab
     * change.
     */
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * The single dialog on screen; showPermissionDialog dismisses it before showing a new one, and
     * dismissDialog closes it on pause and on button clicks.
     */
    private AlertDialog activeDialog;

	/**
	 * Lazily fetches the shared image loader; onDestroy calls it so the caches are cleared even if
	 * nothing fetched the loader earlier.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	private ImageLoader imageLoader;

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and later, where it is a runtime permission; on
     * older versions nothing happens. The answer arrives in onRequestPermissionsResult under
     * notificationPermissionRequestCode.
     */
    private void requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // OS Version 13+
            AppLog.debug(logTag, "onCreate(): Push permission: OS 13+");
            if (hasPostNotificationPermission()) {
                AppLog.debug(logTag, "onCreate(): Push permission Granted");
            }
            else {
                AppLog.debug(logTag, "onCreate(): Request push permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationPermissionRequestCode);
            }
        }
    }

    private boolean hasPostNotificationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Final step of a successful manual update: the location is only logged and a centered
	 * confirmation toast is shown.
	 */
	private void onLocationUpdated(Location location) {
		AppLog.debug(logTag, "  locationUpdated(): " + location);
		ToastHelper.showCenteredToast(R.string.location_updated, getApplicationContext());
	}

	/**
	 * Forwards the change to the tab helper, then sets the toolbar scroll flags: Deals gets snap
	 * alone, without SCROLL, so its toolbar stays put, while other tabs scroll away and reappear
	 * on any downward scroll. The app bar is then expanded with animation so a new tab never
	 * starts with a collapsed toolbar. Nothing happens until the helper exists.
	 */
	@Override
	public void onTabChanged(String tabTag) {
		if (tabHostHelper != null) {
			tabHostHelper.onTabChanged(HomeActivity.this, tabTag);

			AppBarLayout.LayoutParams param = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
			if (tabTag.equalsIgnoreCase(TAB_DEALS)) {
				param.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
				collapsingToolbar.setLayoutParams(param);
			} else {
				param.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
						| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
				collapsingToolbar.setLayoutParams(param);
			}
			appBarLayout.setExpanded(true, true);
		}
	}

	/**
	 * Shared teardown for a location request: hides the progress dialog and detaches the observer
	 * before unregistering. It runs after any result, when the progress dialog is cancelled, when
	 * registration fails and in onDestroy.
	 */
	private void removeLocationUpdates() {
		AppLog.info(logTag, "removeLocationUpdate()");
		
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		
		// Unregister Listener
		locationManager.deleteObserver(locationObserver);
		locationManager.unregister();
	}

	/**
	 * Receives a Location on success or a String error ("invalid" or "timeout") on failure. It
	 * stops listening first so at most one result is handled per request, then posts the UI work
	 * to handler.
	 */
	private class LocationObserver implements Observer {
		@Override
		public void update(Observable observable, Object object) { 
			// Unregister from further location updates now that we have one
			removeLocationUpdates();
			if (object instanceof Location) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						final Location location = (Location) object;
						
						AppLog.debug(logTag, "Location update() : Success");
							 
						onLocationUpdated(location);
					}
				});
			}
			else if (object instanceof String) {
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLog.debug(logTag, "Location update() : Fails");
						// The failure message depends on whether a cached location exists: no
						// cache and with-cache failures get different texts, then dialog type 1
						// shows the chosen one.
						if (LocationUtils.getSavedLocation(activeInstance, true) == null) {
							pendingDialogMessage = activeInstance.getResources().getString(R.string.dlg_msg_location_fail_no_cache);
						}
						else {
							pendingDialogMessage = activeInstance.getResources().getString(R.string.dlg_msg_location_fail_with_cache);
						}
						showPermissionDialog(1);
					}
				});
				
				// The error string itself only selects a log line; the user sees the same dialog
				// for either error.
				final String errorMessage = (String) object;
				if (errorMessage.equalsIgnoreCase("invalid")) {
					AppLog.info("HomeActivity: LocationUpdateListener", "  location update(): invalid");
				}
				else if (errorMessage.equalsIgnoreCase("timeout")) {
					AppLog.info("HomeActivity: LocationUpdateListener", "  location update(): timeout");
				}
			}
		}
	}
    
    /** Attempt the first location update and make sure location services are on. */
	private void requestLocationUpdate() {
		AppLog.info(logTag, "requestLocationUpdate()");

        // Goes through the base class permission flow for fine and coarse location with a
        // rationale and a denial toast. On grant it asks for location settings, and the callback
        // proceeds when either the settings request reports success or a provider is already on; a
        // denial is only logged.
        requestPermissions(R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},new PermissionCallback() {

            @Override
            public void onPermissionGranted() {
                requestLocationSettings((b) -> {
                    boolean isLocationProviderEnabled = LocationUtils.isLocationEnabled(HomeActivity.this);
                    AppLog.info(logTag, "turnOnGPS(): status = " + b +  ", isLocationProviderEnabled = " + isLocationProviderEnabled);

                    if (b || isLocationProviderEnabled) {

                        // Set Progressbar Message
                        ProgressDialogHelper.showProgressWithCancelRes(R.string.progress_bar_message_getting_current_location,
                                HomeActivity.activeInstance,  handler, cancelListener);

                        // Register Listener
                        locationManager.addObserver(locationObserver);
                        // register returns a ConnectionResult code; anything other than SUCCESS
                        // undoes the registration and either shows the Play Services resolution
                        // dialog, for a resolvable error, or just logs.
                        int result = locationManager.register(UiApplication.instance, 1, false, false);
                        if (result != ConnectionResult.SUCCESS) {
                            AppLog.debug(logTag, "requestLocationUpdate() : Provider Disabled");

                            removeLocationUpdates();

                            // Just ask user if they want to download or update
                            if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                                // Request code 9000 comes back in onActivityResult, which sets
                                // playServicesErrorShown; cancelling the dialog instead clears
                                // both flags here.
                                GoogleApiAvailability.getInstance().getErrorDialog(HomeActivity.this, 9000, result,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                AppLog.info(logTag, "checkPlayServices(): Cancel clicked");
                                                awaitingLocationSettings = false;
                                                playServicesErrorShown = false;
                                            }
                                        }).show();
                            } else {
                                AppLog.info(logTag, "This device is not supported for GooglePlayServices");
                            }
                        }
                    }

                } ,100);
            }

            @Override
            public void onPermissionDenied() {
                AppLog.info(logTag, "requestLocationUpdate() : Location denied by user.");
            }
        });
	}
	
	/** Attempt the first location update and make sure location service is running. */
	private void requestLocationUpdateForService() {
		// Starts the background location service only when fine location is already granted; it
		// never prompts. From Android O on, a service started this way must be launched with
		// startForegroundService.
		AppLog.info(logTag, "requestLocationUpdateForService()");

		int result = ContextCompat.checkSelfPermission(UiApplication.instance, Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED) {

			UiApplication.displayMode = 1;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent serviceIntent = new Intent(this, LocationUpdateService.class);
				this.startForegroundService(serviceIntent);
			} else {
				startService(new Intent(this, LocationUpdateService.class));
			}
		}
	}

    /**
     * Builds and shows one dialog by type code: 6 exit confirmation, 1 the text in
     * pendingDialogMessage, 4 location access consent, 9 a prompt to open location settings, 20 no
     * location provider, 35 a message with linkified web addresses. Any other code shows a dialog
     * with no message or buttons.
     */
    private void showPermissionDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activeInstance);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallows the first press of the search key so it cannot act while the dialog is
				// up; every other key goes on to the dialog.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true;
				} else {
					return false;
				}
			}
		});
        switch (type) {
			// Exit confirmation
			case 6:

				builder.setTitle(getResources().getString (R.string.dialog_exit_message));
				builder.setMessage(R.string.dialog_visit_geoqpons_msg);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit clears a display preference, marks app exit as requested and
						// finishes the activity; onCreate resets the exit flag on the next launch.
						AppPreferences.getPreferences().edit().putBoolean("isDisplayDontKeepActivityScreen", false).commit();
						
						AppPreferences.setFlagAppExitRequested(true);

						activeInstance.finish();
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
					}
				});

                // Share opens a system chooser with plain text built from a format string and the
                // configured share link; the dialog stays as the chooser opens.
                builder.setNeutralButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = String.format(getResources().getString(R.string.app_share_tw_body_text),
                                AppConfig.appShareLink);
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        sharingIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sharingIntent,
                                getResources().getText(R.string.title_shareApp_text)));
                    }
                });
				break;
            // Plain message held in pendingDialogMessage
            case 1:
                builder.setMessage(pendingDialogMessage);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                        awaitingLocationSettings = false;
                    }
                });
                break;
            // Location access permission
            case 4:
				// Not cancelable, so back or an outside tap cannot close it without an answer.
				builder.setCancelable(false);
				builder.setMessage(getResources().getString(R.string.dialog_location_access_permission_message));

				builder.setPositiveButton(R.string.btn_allow,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						// Consent is stored locally and sent to the server before the provider
						// check; with the provider off the flow continues to dialog 9, otherwise a
						// location update starts right away.
						LocationUtils.setGpsPermissionFlag(true);
                        // Update Server to let sever know user enabled GPS
                        callSetLocationAlert(true);

						if (!LocationUtils.isLocationEnabled(activeInstance)) {
							AppLog.debug(logTag, "DIALOG_LOCATION_ACCESS_PERMISSION: Location provider is OFF");
                            showPermissionDialog(9);
						}
						else {
							awaitingLocationSettings = false;
							AppLog.debug(logTag, "DIALOG_LOCATION_ACCESS_PERMISSION: requestLocationUpdate()");
							requestLocationUpdate();
						}
					}
				});

				builder.setNegativeButton(R.string.btn_dont_allow,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						awaitingLocationSettings = false;
					}
				});
				break;

			// Location settings
			case 9:
				builder.setMessage(getResources().getString(R.string.gps_setting_msg));
				builder.setCancelable(false);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						// The flag is set before leaving for system settings so that onResume, on
						// return, retries the update or shows this dialog again.
						awaitingLocationSettings = true;
						startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						awaitingLocationSettings = false;
					}
				});
				break;
			// No location provider found
			case 20:
				builder.setMessage(getResources().getString(R.string.toast_no_location_provider_found));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						awaitingLocationSettings = false;
					}
				});
				break;
			// Site message with linkified web addresses
			case 35:
				// Linkify marks every web address in the message as a link; the movement method
				// set below makes those links respond to taps.
				SpannableString message = new SpannableString(activeInstance.getText(R.string.dialog_visit_geoqpons_msg));
				Linkify.addLinks(message, Linkify.WEB_URLS);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
					}
				});
				break;
        }

		// Close existing Dialog and open the requested dialog
		if (activeDialog != null) {
			activeDialog.dismiss();
        }

		activeDialog = builder.create();
        activeDialog.show();

        // The message view exists only once the dialog is shown. For exit confirmation its text is
        // replaced by the site-link version, and the link movement method lets both linkified and
        // span links respond to taps.
        TextView textView = activeDialog.findViewById(android.R.id.message);
        if (type == 6) {
            addSiteLink(textView);
        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setLinkTextColor(Color.BLUE);

        // Setting alert empty
        pendingDialogMessage = "";
    }

    /**
     * Subscribes to or unsubscribes from location alerts on the server. Both outcomes reset the
     * user service in RequestManager, and the stored preference changes only when HTTP succeeds,
     * the body status is 200 and error is null.
     */
    private void callSetLocationAlert(boolean locationAlert) {
        Call<CommonResponse> setLocationAlert = RequestManager.getInstance().getRegisterUserService(this).subscribeLocationAlerts(locationAlert);
        setLocationAlert.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Touches only preferences and the request manager, so it also runs once the
                // activity is finishing.
                AppLog.info(logTag, "callSetLocationAletWS: onResponse");
                RequestManager.getInstance().resetUserService();
                if (response.isSuccessful()) {
                    AppLog.info(logTag, "callSetLocationAletWS: onResponse: response success");
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.status == 200) {
                        AppLog.info(logTag, "callSetLocationAletWS: onResponse: response success : status OK");
                        if (commonResponse.error == null) {
                            AppLog.info(logTag, "callSetLocationAletWS: onResponse: response success : status OK: success");
                            // A confirmed subscription also sets the GPS permission flag when it
                            // is not already set, so local consent matches the server.
                            if(locationAlert) {
                                AppLog.info(logTag,"Inside success:callSetLocationAletWS:subscribe");
                                if(!LocationUtils.getGpsPermissionFlag()){
                                    LocationUtils.setGpsPermissionFlag(true);
                                }
                                AppPreferences.setLocationAlert(true);
                            } else {
                                AppLog.info(logTag,"Inside success:callSetLocationAletWS:un subscribe");
                                AppPreferences.setLocationAlert(false);
                            }

                        } else {
                            AppLog.info(logTag, "callSetLocationAletWS: onResponse: response success : status OK: failure");
                        }
                    } else {
                        AppLog.info(logTag, "callSetLocationAletWS: onResponse: response success : status Error");
                    }
                } else {
                    AppLog.info(logTag, "callSetLocationAletWS: onResponse: response failure");
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                AppLog.info(logTag, "callSetLocationAletWS: onFailure");
                RequestManager.getInstance().resetUserService();
            }
        });
    }

	// Call if any failed ids when the application is started again.
	private void callFailedSelectedFavoriteIds(String failedSelectedIds) {
		// Resends stored favorite ids that failed to sync. The string is parsed by stripping
		// brackets and splitting on commas with optional spaces, for example "[12, 7,  30]"
		// becomes 12, 7 and 30; empty pieces are skipped, so "[]" yields an empty list, and a
		// non-numeric piece throws NumberFormatException.
		AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds()");
		List<String> ids =  Arrays
				.asList(failedSelectedIds.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*"));
		List<Long> localArray = new ArrayList<Long>();
		for (int i = 0; i < ids.size(); i++) {
			String text = ids.get(i);
			if (!TextUtils.isEmpty(text))
				localArray.add(Long.parseLong(text));
		}

		Call<CommonResponse> addFavorites = RequestManager.getInstance().getFavoriteStoreService(this).addFavoriteStores(localArray);

		// Add Favorites to Server
		addFavorites.enqueue(new Callback<CommonResponse>() {

			@Override
			public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
				// When the activity is finishing the response is dropped before preferences
				// change, so the ids stay stored and are retried on the next foreground.
				if (isFinishing())
					return;
				RequestManager.getInstance().resetFavoriteStoreService();
				if (response.isSuccessful()) {
					AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside success");

					CommonResponse commonResponse = response.body();
					if (commonResponse.status == 200) {
						AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok");

						if (commonResponse.error == null) {
							AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok : success");
							// Clearing the stored string stops the foreground listener from
							// sending these ids again.
							AppPreferences.setSelectedFavStores("");
						} else {
							AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok : failure");
						}
					} else {
						AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside success: response : fail");
					}
				} else {
					AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside Success: failure" + ErrorParser.parse(response, HomeActivity.this).getMessage());
				}
			}

			@Override
			public void onFailure(Call<CommonResponse> call, Throwable t) {
				AppLog.info(logTag, "callifAnyFailedSelectedFavoriteIds: Inside failure");
				RequestManager.getInstance().resetFavoriteStoreService();
			}
		});
	}

	// Call if any failed ids when the application is started again.
	private void callFailedUnselectedFavoriteIds(String failedUnselectedIds) {
		// Same parsing and retry as for added favorites, but for ids the user removed; on success
		// the stored removal list is cleared.
		AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds()");
		List<String> ids =  Arrays
				.asList(failedUnselectedIds.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*"));
		List<Long> localArray = new ArrayList<Long>();
		for (int i = 0; i < ids.size(); i++) {
			String text = ids.get(i);
			if (!TextUtils.isEmpty(text))
				localArray.add(Long.parseLong(text));
		}
		Call<CommonResponse> removeFavoritesCall = RequestManager.getInstance().getFavoriteStoreService(this).removeFavoriteStores(localArray);
		removeFavoritesCall.enqueue(new Callback<CommonResponse>() {

			@Override
			public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

				if (isFinishing())
					return;
				RequestManager.getInstance().resetFavoriteStoreService();
				// To initiate pending call
				pendingRequests.remove(call);

				// Also dismisses any progress dialog, since this call can run while one is
				// showing.
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				if (response.isSuccessful()) {
					AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside success");

					CommonResponse commonResponse = response.body();
					if (commonResponse.status == 200) {
						AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok");

						if (commonResponse.error == null) {
							AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok : success");
							AppPreferences.setUnselectedFavStores("");
						} else {
							AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok : failure");
						}
					} else {
						AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : fail");
					}
				} else {
					AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside Success: failure" + ErrorParser.parse(response, HomeActivity.this).getMessage());
				}
			}

			@Override
			public void onFailure(Call<CommonResponse> call, Throwable t) {
				AppLog.info(logTag, "callifAnyFailedUnSelectedFavoriteIds: Inside failure");
				RequestManager.getInstance().resetFavoriteStoreService();
			}
		});
	}

	/**
	 * Single entry for tab changes. After the finishing and dummy guards, Update Location is
	 * handled as an action with no fragment; any other label finds or creates its TabInfo, sets
	 * the AppConfig tab flags, swaps fragments when the tab differs, then shows or starts loading
	 * an interstitial ad.
	 */
	public void switchContent(String titleId, Class fragmentClass, Bundle bundle) {

		AppLog.info(logTag, "switchContent");

		if (isFinishing())
			return;

		if (titleId.equalsIgnoreCase(TAB_DUMMY)) {
			return;
		}

		// Update Location never changes the tab: it shows a toast without GPS hardware, the
		// consent dialog without the app's own permission flag, the settings dialog with the
		// provider off, and otherwise starts an update.
		if (titleId.equalsIgnoreCase(TAB_UPDATE_LOCATION)) {

			if (!UIUtils.hasGps(HomeActivity.this)) {
				ToastHelper.showCenteredToast(R.string.toast_gps_feature_not_supported, activeInstance);
			}
			else {
				if (!LocationUtils.getGpsPermissionFlag()) {
					AppLog.debug(logTag, "switchContent(): No GPS access permission");
                    showPermissionDialog(4);
				}
				else if (!LocationUtils.isLocationEnabled(this)) {
					AppLog.debug(logTag, "switchContent(): Location provider is OFF");
                    showPermissionDialog(9);
				}
				else {
					requestLocationUpdate();
				}
			}
			return;
		}

		TabInfo info = null;
		// For a known tab the passed class and bundle are ignored and the stored ones reused.
		// Nearby drops its stored arguments, so if its fragment must be re-created it starts
		// without the arguments, such as the launch-from-notification flag, it was first opened
		// with.
		if (tabs.containsKey(titleId)) {
			AppLog.debug(logTag, "switchContent(): existing tab: " + titleId);
			info = (TabInfo) tabs.get(titleId);
			if (info.tag.equalsIgnoreCase(HomeActivity.TAB_NEARBY_STORES)) {
				info.arguments = null;
			}

			// The fragment is looked up by tag each time because a removed fragment is gone from
			// the manager; null here means a new one is built below.
			info.fragment = getSupportFragmentManager().findFragmentByTag(titleId);
		} else { // add new tab
			AppLog.debug(logTag, "switchContent(): new tab: " + titleId);
			info = new TabInfo(titleId, fragmentClass, bundle);
			tabs.put(titleId, info);
			info.fragment = getSupportFragmentManager().findFragmentByTag(titleId);

		}
		
		// All three flags are reset first so at most one is true, the one matching the destination
		// tab.
		AppConfig.isLocalTab = false;
        AppConfig.isBrandsTab = false;
        AppConfig.isNearbyTab = false;

		if (info.tag.equalsIgnoreCase(HomeActivity.TAB_LOCAL)) {
			AppConfig.isLocalTab = true;
		} else if (info.tag.equalsIgnoreCase(HomeActivity.TAB_BRANDS)) {
			AppConfig.isBrandsTab = true;
		} else if (info.tag.equalsIgnoreCase(HomeActivity.TAB_NEARBY_STORES)) {
			AppConfig.isNearbyTab = true;
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentTab != info) {
            if (currentTab != null && currentTab.fragment != null) {
                AppLog.debug(logTag, "switchContent(): detach old fragment");
                ft.detach(currentTab.fragment);
                // Every listed tab has its fragment removed as well as detached, so it is built
                // fresh on the next visit; Brands is not listed and keeps its fragment detached
                // for reuse.
                if (currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_HELP)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_MORE)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_MY_ALERTS)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_FAVOURITE_OFFERS)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_FAVOURITE_STORES)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_NEARBY_STORES)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_LOCAL)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_DEALS)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_MALLS)
                        || currentTab.tag.equalsIgnoreCase(HomeActivity.TAB_GROCERY_COUPONS)
                ) {
                    AppLog.debug(logTag, "switchContent(): remove unwanted old fragment");
                    ft.remove(currentTab.fragment);
                }
                // Fragments with these fixed tags are removed on every switch so none of them
                // survives into another tab.
                Fragment favoriteStoresFragment = getSupportFragmentManager().findFragmentByTag("FavoriteStoresFragment");
                Fragment favoriteOffersFragment = getSupportFragmentManager().findFragmentByTag("FavoriteOffersFragment");
                Fragment favoriteCouponFragment = getSupportFragmentManager().findFragmentByTag("FavoriteMyCouponFragment");
                if (favoriteStoresFragment != null)
                    ft.remove(favoriteStoresFragment);
                if (favoriteOffersFragment != null)
                    ft.remove(favoriteOffersFragment);
                if (favoriteCouponFragment != null)
                    ft.remove(favoriteCouponFragment);
            }

            // A new fragment is added under the tab label as its tag, which is what later
            // findFragmentByTag calls rely on.
            if (info.fragment == null) {
                // Create the new fragment
                AppLog.debug(logTag, "switchContent(): instantiate new fragment");
                info.fragment = Fragment.instantiate(this, info.fragmentClass.getName(), info.arguments);
                ft.add(R.id.content_frame, info.fragment, info.tag);
            } else {
                AppLog.debug(logTag, "switchContent(): attach existing fragment");
                ft.attach(info.fragment);
            }
            currentTab = info;
            // Committing with state loss allowed avoids an exception when a switch comes after
            // state was saved, and executing pending transactions applies the swap at once so
            // currentFragment below points at a fragment already in place.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
		currentFragment = info.fragment;

		// Every switch either starts loading an interstitial when none exists or shows the one
		// already held, if it has loaded.
		if (UiApplication.interstitialAd == null) {
            AppLog.debug(logTag, "switchContent() : mInterstitialAd = null");
            initializeAdmobInterstitialAds();
		} else {
            AppLog.debug(logTag, "switchContent() : mInterstitialAd loaded");
            showAdmobInterstitialAdsIfLoaded();
		}
    }

	/**
	 * One tab's record: its label, which doubles as fragment tag, the fragment class, the
	 * arguments it is built with and the live fragment, if any.
	 */
	static final class TabInfo {
		private final String tag;
		private final Class fragmentClass;
		private Bundle arguments;
		private Fragment fragment;
		TabInfo(String _tag, Class _class, Bundle _arguments) {
			tag = _tag;
			fragmentClass = _class;
			arguments = _arguments;
		}
	}

	/**
	 * Returns null until the tab helper is created in onCreate.
	 */
	public TabHost getTabHost() {
		return (tabHostHelper != null) ? tabHostHelper.getTabHost() : null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Replaces the container contents with the loaded banner; any exception is logged, not thrown.
	 */
	@Override
	public void onAdLoaded() {
		try {
			if (bottomAdContainer != null) {
				bottomAdContainer.removeAllViews();
				if(HomeActivity.this.bannerAd != null) {
					bottomAdContainer.addView(HomeActivity.this.bannerAd);
				}
			}
		} catch (Exception e) {
			AppLog.error(logTag, "onAdLoaded(): Error = " + e);
		}
    }

	/**
	 * Starts loading the banner with a default request; onResume calls it after making sure the ad
	 * unit id is set.
	 */
	public void loadAd() {
		AdRequest request = new AdRequest.Builder().build();
		bannerAd.loadAd(request);
	}

	/**
	 * Pauses, detaches and destroys the banner and clears the field, but only when the container
	 * exists.
	 */
	public void clearAdViews() {
		if (bottomAdContainer != null) {
			if (bannerAd != null) {
				bannerAd.pause();
			}
			bottomAdContainer.removeAllViews();
			if(HomeActivity.this.bannerAd != null) {
				bannerAd.destroy();
				HomeActivity.this.bannerAd = null;
			}
		}
	}

	/**
	 * Cancels only calls that were executed and not yet cancelled, then empties the list so
	 * nothing is cancelled twice.
	 */
	@Override
	protected void cancelPendingCalls() {
		for (Call call : (ArrayList<Call>) pendingRequests) {
			if (call != null && !call.isCanceled() && call.isExecuted()) {
				call.cancel();
			}
		}
		pendingRequests.clear();
	}

	/**
	 * The order matters: saved state and the notification permission request come first, then the
	 * layout and activeInstance, then the localized tab labels, which must be set before any
	 * switchContent or restored tab entry is keyed by them. Drawer, initial tab, notification
	 * routing, the location service, the foreground listener and the crash toast follow, and the
	 * exit flag is reset last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.info(logTag, "onCreate()");
		
		if (savedInstanceState != null) {
			// A restored fragment makes the branch below re-register it as the current tab rather
			// than opening Brands.
			currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
			brandsDownloadMode = savedInstanceState.getByte(savedBrandsModeKey);

			authRequester = savedInstanceState.getString(authRequesterKey);
		}

		requestPostNotificationPermission();

		setContentView(R.layout.activity_main);

		// Set instance of active window
		activeInstance = this;

		Resources resources = this.getResources();
		TAB_BRANDS = resources.getString(R.string.label_tab_brands);
		TAB_LOCAL = resources.getString(R.string.label_tab_locals);
		TAB_FAVOURITE_STORES = resources.getString(R.string.label_tab_favorite_stores);
		TAB_FAVOURITE_OFFERS = resources.getString(R.string.label_tab_favorite_offers);
		TAB_MY_ALERTS = resources.getString(R.string.label_tab_my_alerts);
		TAB_UPDATE_LOCATION = resources.getString(R.string.label_tab_update_location);
		TAB_MORE = resources.getString(R.string.label_tab_more);
		TAB_HELP = resources.getString(R.string.label_tab_help);
		TAB_NEARBY_STORES = resources.getString(R.string.label_tab_nearby);
		TAB_DEALS = resources.getString(R.string.label_tab_deals);
		TAB_MALLS = resources.getString(R.string.label_tab_nearby_malls);
		TAB_GROCERY_COUPONS = resources.getString(R.string.label_tab_grocery_stores);

		AppConfig.isLocalTab = false;

        AppConfig.isBrandsTab = false;
        AppConfig.isNearbyTab = false;


        handler = new Handler();

		locationManager = new LocationHandler();
		locationObserver = new LocationObserver();

		tabHostHelper = new TabHostHelper();
		tabHostHelper.setTabHostEnabled(true);
		tabHostHelper.setup(findViewById(android.R.id.content), this);

        appBarLayout = findViewById(R.id.app_bar_layout);
		collapsingToolbar = findViewById(R.id.collapsing_toolbar);

		bottomAdContainer = findViewById(R.id.LinearLayout_BottomAd);

		// Sets ViewConfiguration's private cached permanent-menu-key flag to false through
		// reflection so the toolbar shows its overflow button even on devices with a hardware menu
		// key; any failure is printed and ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		intentExtras = getIntent().getExtras();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setupToolbar(toolbar);

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);


		final DrawerLayout drawer = findViewById(R.id.drawer_layout);

		// On opening, the drawer checks the item matching the current tab for Brands, Malls,
		// Deals, Local and More; for other tabs the previous check stays.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				if(currentTab.tag.equalsIgnoreCase(TAB_BRANDS)) {
					navigationView.setCheckedItem(R.id.nav_retailer);
				} else if(currentTab.tag.equalsIgnoreCase(TAB_MALLS)) {
					navigationView.setCheckedItem(R.id.nav_mall);
				} else if(currentTab.tag.equalsIgnoreCase(TAB_DEALS)) {
					navigationView.setCheckedItem(R.id.nav_deals);
				} else if(currentTab.tag.equalsIgnoreCase(TAB_LOCAL)) {
					navigationView.setCheckedItem(R.id.nav_local);

				} else if(currentTab.tag.equalsIgnoreCase(TAB_MORE)) {
					navigationView.setCheckedItem(R.id.nav_more);
				}
				super.onDrawerOpened(drawerView);
			}
		};
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		// With nothing restored the app opens on Brands. Otherwise the restored fragment is put
		// back in the frame and given a TabInfo keyed by its tag, so later switches recognise it
		// as the current tab.
		if (currentFragment == null) {
			switchContent(TAB_BRANDS, BrandsStoreFragment.class, null);
		}
		else {
			// Fragment exists, make sure we have a tab entry for this one
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment).commit();
			TabInfo info = new TabInfo(currentFragment.getTag(),
					currentFragment.getClass(), currentFragment.getArguments());
			tabs.put(currentFragment.getTag(), info);
			info.fragment = getSupportFragmentManager().findFragmentByTag(currentFragment.getTag());
			currentTab = info;
			currentFragment = info.fragment;
		}
        // Runs after the initial tab is set, so a notification or time alert in the launch extras
        // can switch to its own tab.
        checkNotificationLaunch(intentExtras);

		// Let service know we are back
		if (AppPreferences.isLocationAlert()) {
			requestLocationUpdateForService();
		}

		setProgressBarIndeterminateVisibility(false);

		// Add listener for tracking when foreground or background
		AppForegroundMonitor.getInstance(activeInstance.getApplicationContext()).addListener(foregroundListener);

		Intent intent = this.getIntent();
	    if (intent != null && intent.hasExtra(UNCAUGHT_EXCEPTION_KEY)
	            && intent.getBooleanExtra(UNCAUGHT_EXCEPTION_KEY, false)) {
	        intent.removeExtra(UNCAUGHT_EXCEPTION_KEY);
	        // Bring the message to the UI so user knows what happened
			ToastHelper.showToastWithOptions(resources.getString(R.string.uncaught_exception_recover_msg), this,
					Toast.LENGTH_LONG, false);
	    }
		// Cleared on every launch so a previous exit request does not affect this session.
		AppPreferences.setFlagAppExitRequested(false);
	}

	/**
	 * Opens a tab by label. A tab already in the map reuses its stored class and arguments;
	 * otherwise each known label maps to its fragment class and, for My Alerts, Help, Deals and
	 * Grocery Coupons, a bundle of fixed or configured values. A null or unknown label does
	 * nothing.
	 */
	public void selectTab(String titleId) {
		AppLog.info(logTag, "setCurrentTab");

		if (titleId != null && tabs.containsKey(titleId)) {
			AppLog.info(logTag, "tabTag not null and mtabs not null and mtabs contains key");
			TabInfo info = (TabInfo) tabs.get(titleId);
			switchContent(info.tag, info.fragmentClass, info.arguments);
		} else if (titleId != null) {
			AppLog.info(logTag, "else if : tabtag != null" );
			if (titleId.equalsIgnoreCase(TAB_BRANDS)) {
				switchContent(TAB_BRANDS, BrandsStoreFragment.class, null);
			} else if (titleId.equalsIgnoreCase(TAB_LOCAL)) {
				switchContent(TAB_LOCAL, LocalStoreFragment.class, null);
			} else if (titleId.equalsIgnoreCase(TAB_FAVOURITE_STORES)) {
				switchContent(TAB_FAVOURITE_STORES, FavoriteTabFragment.class, null);
			} else if (titleId.equalsIgnoreCase(TAB_FAVOURITE_OFFERS)) {
				switchContent(TAB_FAVOURITE_OFFERS, FavoriteOffersFragment.class, null);
			} else if (titleId.equalsIgnoreCase(TAB_MORE)) {
				switchContent(TAB_MORE, MoreTabFragment.class, null);
			} else if (titleId.equalsIgnoreCase(TAB_MY_ALERTS)) {
				Bundle b = new Bundle();
				b.putBoolean("IS_COMING_FROM_MY_ALERTS", true);
				switchContent(TAB_MY_ALERTS, MoreTabFragment.class, b);
			} else if (titleId.equalsIgnoreCase(TAB_HELP)) {
				Bundle b = new Bundle();
				b.putString("CustomWebviewFragment#title", getResources().getString(R.string.label_tab_about_us));
				b.putString("CustomWebviewFragment#web_url", "https://content.example/resources/html/about.html");
				switchContent(TAB_HELP, CustomWebviewFragment.class, b);
			} else if (titleId.equalsIgnoreCase(TAB_UPDATE_LOCATION)) {
                switchContent(TAB_UPDATE_LOCATION, null, null);
            }  else if (titleId.equalsIgnoreCase(TAB_NEARBY_STORES)) {
                switchContent(TAB_NEARBY_STORES , NearbyStoreFragment.class, null);
            }  else if (titleId.equalsIgnoreCase(TAB_DEALS)) {
                Bundle b = new Bundle();
                b.putString("CustomWebviewFragment#title", TAB_DEALS);
                b.putString("CustomWebviewFragment#web_url", AppProperties.getProperty("DEALS_URL", activeInstance));
                b.putBoolean("CustomWebviewFragment#isFromDealsTab", true);
                b.putBoolean("CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_OFFER", true);
                switchContent(TAB_DEALS, CustomWebviewFragment.class, b);
            }  else if (titleId.equalsIgnoreCase(TAB_MALLS)) {
				switchContent(TAB_MALLS, NearbyMallsFragment.class, null);
			}  else if (titleId.equalsIgnoreCase(TAB_GROCERY_COUPONS)) {
				Bundle b = new Bundle();
				b.putString("CustomWebviewFragment#title", getResources().getString(R.string.label_tab_grocery_stores));
				b.putString("CustomWebviewFragment#web_url", AppProperties.getProperty("GROCERY_STORES_URL_ANDROID", activeInstance));
				switchContent(TAB_GROCERY_COUPONS, CustomWebviewFragment.class, b);
			}
		}
	}


	/**
	 * Closes activeDialog only if it is showing; the reference is kept.
	 */
	private void dismissDialog() {
		if(activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}
    }

	/**
	 * Fetches app properties from the server. Only HTTP success with body status 200 and no error
	 * stores them and records the current time as the property timestamp; every other outcome only
	 * logs.
	 */
	public void updateAppProperties() {
		AppLog.info(logTag, "updateAppPropertiesFromServer");
		Call<UpdateAppPropertyResponse> updateProperties = RequestManager.getInstance().getUpdateAppPropertiesService(this)
				.getUpdateAppProperty("https://api.example/rest/appprops");
		updateProperties.enqueue(new Callback<UpdateAppPropertyResponse>() {
			@Override
			public void onResponse(Call<UpdateAppPropertyResponse> call, Response<UpdateAppPropertyResponse> response) {
				if (isFinishing())
					return;
				RequestManager.getInstance().resetUpdateAppPropertiesService();
				if (response.isSuccessful()) {
					AppLog.info(logTag, "updateAppPropertiesFromServer: Inside success");

					UpdateAppPropertyResponse updateAppPropertyResponse = response.body();
					if (updateAppPropertyResponse.status == 200) {
						AppLog.info(logTag, "updateAppPropertiesFromServer: Inside success: Ok");
						if (updateAppPropertyResponse.error == null) {
							AppLog.info(logTag, "updateAppPropertiesFromServer: Inside success: Ok: success");
							AppPreferences.saveAppProperties(updateAppPropertyResponse.properties);
							AppPreferences.setAppPropertyTimestamp(System.currentTimeMillis());
						} else {
							AppLog.info(logTag, "updateAppPropertiesFromServer: Inside success: Ok: failure");
						}
					} else {
						AppLog.info(logTag, "updateAppPropertiesFromServer: Inside success: Not Ok");
					}
				} else {
					AppLog.info(logTag, "updateAppPropertiesFromServer: Inside Success: failure");
					AppLog.info(logTag, ErrorParser.parse(response, HomeActivity.this).getMessage());
				}
			}

			@Override
			public void onFailure(Call<UpdateAppPropertyResponse> call, Throwable t) {
				AppLog.info(logTag, "updateAppPropertiesFromServer: Inside failure");
				RequestManager.getInstance().resetUpdateAppPropertiesService();
			}
		});
	}

	/**
	 * A completed authorization, request code 7 with result 101, opens the favorites tab named in
	 * authRequester and then clears it. Request code 9000 marks the Play Services dialog as
	 * answered for onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check if authorization process was completed
		if ((requestCode == 7)
				&& (resultCode == 101)) {
			if (authRequester.equalsIgnoreCase(TAB_FAVOURITE_STORES)) {
				switchContent(TAB_FAVOURITE_STORES, FavoriteTabFragment.class, null);
			}
			else if (authRequester.equalsIgnoreCase(TAB_FAVOURITE_OFFERS)) {
				switchContent(TAB_FAVOURITE_OFFERS, FavoriteOffersFragment.class, null);
			}
			authRequester = "";
		}

		// Result from Google Play Services
		if (requestCode == 9000) {
			playServicesErrorShown = true;
		}

		// Results are also forwarded to the current fragment when it is a BaseFragment.
		if (currentFragment != null && currentFragment instanceof BaseFragment) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Registers this activity as the tab change listener on each start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		tabHostHelper.setTabChangeListener(null, this);
	}

	@Override
	protected void onPause() {
		AppLog.info(logTag, "onPause()");

		// Dismiss displayed permission dialog
		dismissDialog();

		ShareHelper.dismissShareDialog();

		// Calls are cancelled and the banner destroyed on every pause; onResume loads a new ad.
		cancelPendingCalls();
		clearAdViews();
		super.onPause();
	}

	/**
	 * Right after the Play Services dialog this resume only reloads the ad and returns early.
	 * Otherwise it retries a location update pending from settings, refreshes expired properties,
	 * and always reloads the banner.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppLog.info(logTag, "onResume()");

		if (playServicesErrorShown) {
			// User had previously answered a request to download/update Google Play Services,
			// so don't bring it up again after canceling or successful update.
			playServicesErrorShown = false;
			awaitingLocationSettings = false;
			// The ad unit id is set only while empty, since the banner is given it once.
			if (TextUtils.isEmpty(bannerAd.getAdUnitId())) {
				bannerAd.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
			}
			loadAd();
			return;
		}

		// Returning from system location settings: with the provider still off the settings dialog
		// is shown again, otherwise the update starts.
		if (LocationUtils.getGpsPermissionFlag() && awaitingLocationSettings) {
			awaitingLocationSettings = false;
			if (!LocationUtils.isLocationEnabled(activeInstance)) {
				AppLog.debug(logTag, "onResume(): Location provider is OFF");
                showPermissionDialog(9);
			}
			else {
				AppLog.info(logTag, "onResume(): requestLocationUpdate()");
				requestLocationUpdate();
			}
		}

		if (AppPreferences.isAppPropertyExpired()) {
			updateAppProperties();
		}
		if (TextUtils.isEmpty(bannerAd.getAdUnitId())) {
			bannerAd.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
		}
		loadAd();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.info(logTag, "onNewIntent()");
		AppLog.version = "8.0.9";

		intentExtras = intent.getExtras ();

		// With no extras the isFromNotification flag keeps its earlier value.
		if (intentExtras != null) {
			AppConfig.isFromNotification = intentExtras.getBoolean("isFromNotification");
			AppLog.info(logTag, "isFromNotificationVal = " + AppConfig.isFromNotification);
		} else {
			AppLog.info(logTag, "onNewIntent: bundle is null");
		}

		if(AppConfig.isFromNotification) {
			checkNotificationLaunch(intentExtras);
		} else if (intentExtras != null) {
			// Time Alert trigger from notification area
			if (intentExtras.getBoolean("TimeAlert")) {
				AppLog.info(logTag, "onCreate(): Coming from Time Alert: goto Fav Tab");
				switchContent(TAB_FAVOURITE_STORES, FavoriteTabFragment.class, null);
			} else if(intentExtras.getBoolean("nearby")) {
				AppLog.info(logTag, "onCreate(): Coming from push alert: goto NearBy Tab");
				Bundle b = new Bundle();
				b.putBoolean(NearbyStoreFragment.launchFromNotificationKey, true);
				switchContent(TAB_NEARBY_STORES, NearbyStoreFragment.class, b);
			} else if(intentExtras.containsKey(SET_CURRENT_TAB_KEY)) {
				selectTab(intentExtras.getString(SET_CURRENT_TAB_KEY));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLog.info(logTag, "onSaveInstanceState()");
		try
		{
			// Let fragment save itself
			getSupportFragmentManager().putFragment(outState, "mContent", currentFragment);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		outState.putByte(savedBrandsModeKey, brandsDownloadMode);

		outState.putString(authRequesterKey, authRequester);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		AppLog.info(logTag, "onDestroy()");

		// Need to first unbind views
		View view = findViewById(R.id.content_frame);
		UIUtils.unbindViews(view);

		// Deregister Listener
		removeLocationUpdates();

		// Remove as foreground listener
		AppForegroundMonitor.getInstance(activeInstance.getApplicationContext()).removeListener(foregroundListener);

		// Remove singletons
		imageLoader = getImageLoader();
		if ( imageLoader != null) {
			try {
				imageLoader.clearMemoryCache();
				imageLoader.clearDiskCache();
			} catch (Exception e) {
				AppLog.error(logTag, "HomeActivity:onDestroy(): " + e);
			}
			imageLoader = null;
		}

		System.gc();

		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			// Brands and Local can consume Back themselves. The casts assume those tabs hold
			// BrandsStoreFragment and LocalStoreFragment.
			if (currentTab != null && currentTab.tag != null) {

				if (currentTab.tag.equals(TAB_BRANDS)
						&& ((BrandsStoreFragment) currentTab.fragment).hasFavoritesOnly()) {
					return true;
				}

				if (currentTab.tag.equals(TAB_LOCAL)
						&& ((LocalStoreFragment) currentTab.fragment).handleBackPressed()) {
					return true;
				}
			}

			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if(drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				if(currentTab != null && !currentTab.tag.equals(TAB_BRANDS)) {
					selectTab(TAB_BRANDS);
				} else {
					showPermissionDialog(6);
				}
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {

			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Menu key releases are consumed so the framework never handles them.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)   {
		if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyUp(keyCode, event);
	}
    
    /**
     * Reacts to the app moving between foreground and background.
     */
    private AppForegroundMonitor.ForegroundListener foregroundListener = new AppForegroundMonitor.ForegroundListener() {
	    @Override
	    public void onBecameForeground() {
			AppLog.info(logTag, "Become ForeGround");

			if (activeInstance != null) {
				// WebView timers are process-wide, so a new WebView is enough to resume, and below
				// to pause, JavaScript timers for every WebView in the app.
				WebView webView = new WebView(activeInstance);
				webView.resumeTimers();
			}
			
			// The service is restarted once more than 14,400,000 ms (4 × 3,600,000) have passed
			// since it was last scheduled; for example, 5 hours is 18,000,000 ms, which triggers a
			// restart.
			if(AppPreferences.isLocationAlert()) {
				long prevScheduled = AppPreferences.getLocationServiceRescheduleTimestamp();
				long currentTime = System.currentTimeMillis();
				long diff = (currentTime - prevScheduled);

				// Reschedule the location service after 4 hours
				if (diff > 14400000L) {
					requestLocationUpdateForService();
				}
			}

			// After the configured number of hours in background the activity is relaunched on
			// Brands, unless this launch came from a notification, in which case only that flag is
			// cleared so the next long absence relaunches. For example, interval "2" means
			// 7,200,000 ms, so a 3 hour absence qualifies.
			String timeInterval = AppProperties.getProperty("RETAILER_TAB_SWITCHING_INTERVAL", activeInstance);
			AppLog.info(logTag, "timeInterval for switching the  = " + timeInterval);
			if(isTimeIntervalElapsed(timeInterval) && intentExtras != null) {
				AppConfig.isFromNotification = intentExtras.getBoolean("isFromNotification");
				AppLog.info(logTag, "isFromNotificationVal = " + AppConfig.isFromNotification);
				if (!AppConfig.isFromNotification) {
					if (currentFragment != null) {
						AppConfig.isRelaunching = true;
						Intent i = new Intent(getApplicationContext(), HomeActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra(SET_CURRENT_TAB_KEY, TAB_BRANDS);
						startActivity(i);
					}
				} else {
					intentExtras.putBoolean("isFromNotification", false);
				}
			}

			// Ids whose earlier favorite add or remove failed are stored in preferences and
			// retried on every foreground until a call succeeds.
			String selectedFavIds = AppPreferences.getSelectedFavStores().trim();
			String unselectedFavIds = AppPreferences.getUnselectedFavStores().trim();
			AppLog.info(logTag, "onBecameForeground : selected fav ids that had failed: " + selectedFavIds );
			AppLog.info(logTag, "onBecameForeground : unselected fav ids that had failed : " + unselectedFavIds );

			if(!TextUtils.isEmpty(selectedFavIds)) {
				callFailedSelectedFavoriteIds(selectedFavIds);
			}
			if(!TextUtils.isEmpty(unselectedFavIds)) {
				callFailedUnselectedFavoriteIds(unselectedFavIds);
			}
	    }

	    @Override
	    public void onBecameBackground() {
	    	AppLog.info(logTag, "Become background");
			if(activeInstance != null) {
				WebView webView = new WebView(activeInstance);
				webView.pauseTimers();
			}
			// Records when the app went to background; isTimeIntervalElapsed measures the absence
			// from this value.
			AppPreferences.setTimeStampAppBg(System.currentTimeMillis());
	    }
	};

	/**
	 * Span that draws like LinkSpan and on click opens the site address from app properties in a
	 * browser; its constructor ignores the context.
	 */
	private class SiteLinkSpan extends ClickableSpan {
        public SiteLinkSpan(Context context) {
            
        }
        @Override
        public void updateDrawState(TextPaint ds) {
        	ds.setColor(Color.BLUE);
        	
            ds.setUnderlineText(true);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
        @Override
        public void onClick(View widget) {
        	String website = AppProperties.getProperty(AppProperties.SITE_URL_PROPERTIES_KEY, HomeActivity.this);
        	AppLog.info(logTag, "Website = " + website);
		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		    startActivity(browserIntent);
		  }
    }
    
    /**
     * Makes part of the exit message clickable. The span starts at a fixed marker word and ends at
     * the first occurrence of "to"; for example, with the marker at index 6 and "to" at 15,
     * clickableLink covers 6 to 14 and the span covers 6 up to 15, one character past it. Both
     * words must appear, with "to" after the marker.
     */
    private void addSiteLink(TextView view) {
    	String clickableString = getStringResource(this, R.string.dialog_visit_geoqpons_msg);
    	
    	view.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	int startIndex = clickableString.indexOf("GeoQpons");
		String preLink = clickableString.substring(0, startIndex);
		String clickableLink = clickableString.substring(startIndex, clickableString.indexOf("to")-1);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(clickableString);
		sb.setSpan(new SiteLinkSpan(this), 
				   preLink.length(), 
				   preLink.length() + clickableLink.length() + 1, 
				   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(sb);
		
		view.setMovementMethod(LinkMovementMethod.getInstance());
    }

	/**
	 * Plain lookup of a string resource through the given context.
	 */
	public static String getStringResource(Context context, int idRessource) {
		return context.getResources().getString(idRessource);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		String tabName = null;
		Class tabClass = null;
		Bundle bundle = null;
		int id = item.getItemId();

		if (id == R.id.nav_retailer) {
			tabName = TAB_BRANDS;
			tabClass = BrandsStoreFragment.class;
		} else if (id == R.id.nav_mall) {
			tabName = TAB_MALLS;
			tabClass = NearbyMallsFragment.class;
		} else if (id == R.id.nav_deals) {
			tabName = TAB_DEALS;
			bundle = new Bundle();
			bundle.putString("CustomWebviewFragment#title", tabName);
			bundle.putString("CustomWebviewFragment#web_url", AppProperties.getProperty("DEALS_URL", activeInstance));
			bundle.putBoolean("CustomWebviewFragment#isFromDealsTab", true);
			tabClass = CustomWebviewFragment.class;
		} else if (id == R.id.nav_nearby_store) {
			tabName = TAB_NEARBY_STORES;
			// Some entries also move the tab host to index 5 before switching content.
			getTabHost().setCurrentTab(5);
			tabClass = NearbyStoreFragment.class;
		} else if (id == R.id.nav_local) {
			tabName = TAB_LOCAL;
			tabClass = LocalStoreFragment.class;
		} else if (id == R.id.nav_fav_store_offers) {
			tabName = TAB_FAVOURITE_STORES;
			getTabHost().setCurrentTab(5);
			tabClass = FavoriteTabFragment.class;
		} else if (id == R.id.nav_my_alert) {
			tabName = TAB_MY_ALERTS;
			bundle = new Bundle();
			bundle.putBoolean("IS_COMING_FROM_MY_ALERTS", true);
			getTabHost().setCurrentTab(5);
			tabClass = MoreTabFragment.class;
		} else if (id == R.id.nav_update_location) {
			tabName = TAB_UPDATE_LOCATION;
		} else if (id == R.id.nav_more) {
			tabName = TAB_MORE;
			tabClass = MoreTabFragment.class;
		} else if (id == R.id.nav_help) {
			tabName = TAB_HELP;
			bundle = new Bundle();
			bundle.putString("CustomWebviewFragment#title", getResources().getString(R.string.label_tab_help));
			bundle.putString("CustomWebviewFragment#web_url", "https://content.example/resources/html/about.html");
			bundle.putBoolean("CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_HELP_SCREEN", true);
			getTabHost().setCurrentTab(5);
			tabClass = CustomWebviewFragment.class;
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		if(id == R.id.nav_help || id == R.id.nav_deals) {
			if(NetworkUtils.isNetworkAvailable(HomeActivity.this)) {
				switchContent(tabName, tabClass, bundle);
			} else {
				ToastHelper.showToast(getResources().getString(R.string.toast_network_not_available), HomeActivity.this);
			}
		} else {
			switchContent(tabName, tabClass, bundle);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == notificationPermissionRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.info(logTag, "onRequestPermissionsResult(): Post Notification granted");
			} else {
				AppLog.info(logTag, "onRequestPermissionsResult(): Post Notification Denied");
				if (activeInstance != null) {
					pendingDialogMessage = activeInstance.getResources().getString(R.string.need_to_allow_access_to_push_notification);
					showPermissionDialog(1);
				}
			}
		}
	}

	/**
	 * Routes a launch from a push or time alert. With the flag set and a stored type, "nrby" opens
	 * Nearby and "fav" opens Favorites, each clearing the stored id, URL and type; "link" opens
	 * Brands with openFromNotification set and keeps them. A stored campaign id is always cleared.
	 */
	private void checkNotificationLaunch(Bundle bundle) {
		AppLog.info(logTag, "checkIfLaunchFromNotificationAndInitiateFragment()");

		if(bundle == null) {
			AppLog.info(logTag, "checkIfLaunchFromNotificationAndInitiateFragment(): bundle is empty");
			return;
		}

		AppConfig.isFromNotification = bundle.getBoolean("isFromNotification");

		AppLog.info(logTag, "isFromNotificationVal = " + AppConfig.isFromNotification);

		String type = AppPreferences.getNotificationType();
		Bundle b;

		if (type != null && AppConfig.isFromNotification) {

			AppLog.info(logTag, "Launched from notification ");
			
			// nrby and fav clear the stored notification id, URL and type. link opens Brands, which
			// opens the stored URL and then clears them.
			if (type.equals("nrby")) {
				AppLog.info(logTag, "Coming from push alert: goto NearBy Tab");
				b = new Bundle();
				b.putBoolean(NearbyStoreFragment.launchFromNotificationKey, true);
				switchContent(TAB_NEARBY_STORES, NearbyStoreFragment.class, b);
				AppPreferences.setNotificationStoreId(null);
				AppPreferences.setNotificationUrl(null);
				AppPreferences.setNotificationType(null);
			} else if (type.equals("fav")) {
				AppLog.info(logTag, "Coming from push alert: goto Favorite Stores");
				switchContent(TAB_FAVOURITE_STORES, FavoriteTabFragment.class, null);
				AppPreferences.setNotificationStoreId(null);
				AppPreferences.setNotificationUrl(null);
				AppPreferences.setNotificationType(null);
			}
			else if (type.equals("link")) {
				AppLog.info(logTag, "Coming from push alert: goto CustomWebView");
				AppConfig.openFromNotification = true;
				switchContent(TAB_BRANDS, BrandsStoreFragment.class, null);
			}

			if (AppPreferences.getCampaignIdInNotification() != null ) {
				AppPreferences.setCampaignIdInNotification(null);
			}

		} else if(!bundle.getBoolean("TimeAlert") && AppConfig.isFromNotification) {
			AppLog.info(logTag, "Coming from push alert: default open home screen.");
			switchContent(TAB_BRANDS, BrandsStoreFragment.class, null);
		}
		// A time alert opens Favorites and is removed from the bundle so it is not handled again.
		if (bundle.getBoolean("TimeAlert")) {
			AppLog.info(logTag, "Coming from Time Alert: goto Fav Tab");
			bundle.remove("TimeAlert");
			switchContent(TAB_FAVOURITE_STORES, FavoriteTabFragment.class, null);
		}
	}

	// The interval is given in hours
	private boolean isTimeIntervalElapsed(String timeInterval) {
		return !TextUtils.isEmpty(timeInterval) && Long.parseLong(timeInterval) > 0
				&& (System.currentTimeMillis() - AppPreferences.getTimeStampAppBg()) > (Long.parseLong(timeInterval) * 3600000L);
    }

	/**
	 * Cancelling the location progress dialog stops listening for the update.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			AppLog.debug(logTag, "Location ProgressBar : onCancel()");

			removeLocationUpdates();
		}
	};
}
