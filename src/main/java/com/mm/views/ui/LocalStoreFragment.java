/*
 * Shows stores near the user's chosen location (GPS fix, home zip, entered zip, or city and state)
 * under a scrollable category panel, with a sponsored strip above the other rows. onResume decides
 * from saved timestamps whether to download again; a download goes fetchStores, the location
 * checks, fetchLocalStores, the local web service, then the sponsored web service, each saving
 * rows into the store provider under a chooser number. queryLocalAndSponsoredStoresFromDB then
 * restarts loader 5, and handleLoadFinished splits its cursor for StoresAdapter. downloadMode,
 * storeType, the two choosers, refreshPending and the static sRefreshInProgress carry state
 * between these asynchronous steps.
 */
package com.mm.views.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.CategoryListResponse;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.ErrorResponse;
import com.mm.views.model.LocalStoreListResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.Offers;
import com.mm.views.model.SponsoredStoreResponse;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.phone.SetLocationActivity;
import com.mm.views.ui.phone.SponsoredDetailActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.StringHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.mm.views.ui.widget.CursorRecyclerAdapter;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocalStoreFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Static, so it is shared by every instance of this fragment. refreshStores sets it and
	 * ignores calls while it is set; the web service callbacks, initStoreCategories when no
	 * categories exist, the offline branch of refreshStores and onResume clear it. onResume
	 * dismisses the progress dialog only when it is false.
	 */
	private static boolean	sRefreshInProgress;

	private final String						logTag							= "LocalStoreFragment";
	/**
	 * Set by a category button tap, so the next load of loader 5 rebinds the adapter, scrolls to
	 * the first row and reveals the category panel; handleLoadFinished clears it after that one
	 * load.
	 */
	private boolean								scrollToTopPending				= false;
	private boolean								googlePlayResolved				= false;
	/**
	 * Set by the sync menu item so that the reload it starts keeps the list's scroll position.
	 * handleLoadFinished clears it after each load, onStoreClicked clears it, and it survives
	 * recreation through the saved state.
	 */
	private boolean								comingFromOfferScreen			= false;
	/**
	 * Keys for the saved-state bundle. saveValuesForNextLaunch writes and initValuesFromLastLaunch
	 * reads each of them, so a key changed in one place must match the other or the value comes
	 * back as the bundle default.
	 */
	private final String						savedStateLocationRequestIdKey	= "savedStateLocationRequestId";
	private final String						activityRestartedKey			= "activityRestared";
	private final String						currentCategoryIdKey			= "currentCateogryId";
	private final String						currentCategoryNameKey			= "currentCateogryName";
	private final String						fromGpsSettingScreenKey			= "mFromGpsSettingScreen";
	// 12 = GPS, 13 = home zip, 14 = user zip, 15 = city/state
	private final String						currentStoreTypeKey				= "mCurrentStoreType";
	private final String						sponsoredChooserKey				= "mCurrentSponsoredChooser";
	private final String						downloadModeKey					= "mCurrentDownloadMode";
	private final String						localStoreChooserKey			= "mLocalStoreChooser";
	private final String						comingFromOfferScreenKey		= "SAVED_STATE_IS_COMING_FROM_OFFER_SCREEN";

	/**
	 * 1 marks a location request started by checkBusinessLogicBeforeFetchingStores.
	 * locationUpdated and the home zip fallbacks in LocationUpdateObserver act only while it is 1,
	 * and the observer resets it to -1 after every notification, so a later notification without a
	 * new request does nothing.
	 */
	private byte								locationRequestId				= -1;
	private ViewGroup							rootView;
	private View								sponsoredHeaderView;
	private View								sponsoredContainer;

	/**
	 * When true, fetchLocalStores and checkBusinessLogicBeforeFetchingSponsoredStores call the web
	 * services without looking at cache age, and checkBusinessLogicBeforeFetchingStores asks for a
	 * fresh location. refreshStores and refreshRunnable (after a radius change) set it;
	 * onSponsoredStoresDownloaded and the failure branches of both web service calls clear it.
	 */
	private boolean								refreshPending					= false;

	private AlertDialog							m_alertdialog;
	private LinearLayoutManager                 linearLayoutManager;

	private StoresAdapter						storesAdapter;
	private Button								selectedCategoryButton;
	private Button[]							categoryButtons;

	private CustomRecyclerView                  storesRecyclerView;
	private GeneralSwipeRefreshLayout	        swipeRefreshLayout;

	private LocationHandler						locationClient;
	private LocationUpdateObserver				locationObserver;

	/**
	 * Which location source drives requests: 0 sends saved GPS coordinates, 1 the home zip code, 2
	 * the entered zip code, 3 the entered city and state. It picks the request parameters, the
	 * chooser that rows are saved under, the screen title and the step that follows each download.
	 */
	private byte								downloadMode;
	/**
	 * STORE_CHOOSER value of the sponsored rows for the current location, 0 to 3. setStoreType
	 * sets it together with storeType, and loader 5 and prepareCursorForSponsoredAndOtherStores
	 * use it to decide which rows go into the sponsored strip.
	 */
	private byte								sponsoredChooser;
	/**
	 * Selects which local and sponsored timestamps isLocalStoresExpired and
	 * isSponsoredStoresExpired compare; a value outside 12 to 15 makes either check reset it to
	 * the home zip pair (13, 1).
	 */
	private int									storeType;
	/**
	 * STORE_CHOOSER of the local rows to show, 20 to 23, set from downloadMode by
	 * queryLocalAndSponsoredStoresFromDB just before loader 5 is restarted; -1 until the first
	 * query or for an unknown mode.
	 */
	private byte								localStoreChooser				= -1;

	private RelativeLayout						tapToRefreshLayout;
	/**
	 * Width by which the category strip is wider than the screen: content width minus screen
	 * width. The next arrow hides once the scroll position goes past it, so a strip narrower than
	 * the screen, which gives a negative value, shows no next arrow.
	 */
	private int									categoryScrollMaxOffset;

	/**
	 * English defaults; onCreate replaces all three from string resources before any header is
	 * bound.
	 */
	private String								sponsoredHeaderTitle			= "Sponsored offers";
	private String								localHeaderTitle				= "Local offers";
	private String								dailyDealsHeaderTitle			= "Brands offers";
	/**
	 * Set to 14 before StoresAdapter is created and on each loader 5 result; it is passed to the
	 * adapter constructor.
	 */
	private int									rowCount;
	/**
	 * Row count of the last loader 5 result for the All category.
	 * showCategoryResetAndTapToRefreshLayout uses it to tell an empty category (stores exist, none
	 * in it) from no stores at all; results for other categories do not update it.
	 */
	private int									storeCount;

	private SharedPreferences					prefs;
	private String								currentCategoryName;
	/**
	 * View id of the selected category button, which is the category id saved in preferences, or
	 * 105 for All. It drives isFavoriteStoreCall and the skip of repeated taps in
	 * categoryButtonClickListener.
	 */
	private int									currentCategoryId;

	/**
	 * Store id to FavoriteEntry for stores shown as favorites; unfavoriteStores holds stores that
	 * were favorites in the database and were unmarked here. populateFavoriteStatusArray rebuilds
	 * both from each store cursor, taps in EventListener change them, and
	 * updateStoresFavoriteFlags writes the changes, so changes not yet written are lost when a new
	 * cursor arrives.
	 */
	private LongSparseArray						favoriteStores					= new LongSparseArray();
	private LongSparseArray						unfavoriteStores				= new LongSparseArray();
	private Dialog								googlePlayDialog;

	private final int							homeZipMode						= 1;
	private final int							gpsMode							= 0;
	/**
	 * Set as the view id of the first category button, labelled All; selecting it switches loader
	 * 5 to the query covering every category plus the sponsored rows.
	 */
	private final int							allCategoryId					= 105;
	private String								allCategoryLabel				= "All";
	private boolean								activityRestarted				= false;
	private boolean								locationChangedFlag				= false;
	private Handler								handler;
	private final int							initialCategoryCount			= 0;
	private ImageLoader							imageLoader;
	private DisplayImageOptions					storeImageOptions;
	private DisplayImageOptions					categoryImageOptions;

	/**
	 * Number of categories the panel was last built with. 0 means the panel is not built, so the
	 * fallbacks after a category download call initStoreCategories to build it; a positive value
	 * lets them go straight to fetchStores.
	 */
	private int									noOfCategoriesDownloaded		= 0;
	/**
	 * Set when the user leaves for the system location settings from dialog 9. On return, onResume
	 * re-runs checkBusinessLogicBeforeFetchingStores if GPS permission was granted and the mode is
	 * GPS; that method and showLocationScreen clear it.
	 */
	private boolean								fromGpsSettingScreen			= false;

	/**
	 * Category buttons carry their category id as view id, so v.getId() finds the tapped button.
	 * All buttons are reset and the tapped one highlighted before anything else happens.
	 */
	@SuppressWarnings("deprecation")
	private View.OnClickListener				categoryButtonClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppLog.debug(logTag, "buttonOnClickListener");
			scrollToTopPending = true;
			resetCategoryButtonSelector();
			selectedCategoryButton = getCategoryButtonById(v.getId());
			if (selectedCategoryButton != null) {
				selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
				selectedCategoryButton.setTextColor(getActivity().getResources()
					.getColor(R.color.color_bottom_tab_txt_sel_new));
			}

			// Pending favorite taps are written now, because the reload below rebuilds the
			// favorite maps from the new cursor and would drop them.
			updateStoresFavoriteFlags();

			// A tap on the category already shown only refreshes the highlight; a different one
			// records it and reloads, from the network when available and from the cached rows
			// otherwise.
			if (selectedCategoryButton != null && currentCategoryId != selectedCategoryButton.getId()) {
				currentCategoryId = selectedCategoryButton.getId();
				currentCategoryName = selectedCategoryButton.getText().toString();
				AppLog.debug(logTag, "buttonOnClickListener : mCurrentCategory = " + currentCategoryName);

				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					fetchLocalStores();
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastHelper.showToast(getActivity().getResources()
								.getString(R.string.toast_network_not_available)
								+ "...\n"
								+ getActivity().getResources()
									.getString(R.string.toast_loading_cache_data), getActivity());
							queryLocalAndSponsoredStoresFromDB();
						}
					});
				}
			}
		}
	};

	/**
	 * While true, onResume returns at once, so coming back from the permission and
	 * location-settings screens does not start a second load.
	 */
	private boolean	locationPermissionRequested	= false;
	private TextView favoriteCountView = null;

	/**
	 * Refetches stores for the current download mode. Mode 0 clears the saved GPS time and goes
	 * through the location checks. Mode 2 falls back to home zip mode when the entered location
	 * equals the home zip. With locationChanged set, modes 2 and 3 skip the cache checks and refresh.
	 */
	private Runnable							refreshRunnable					= new Runnable() {
		@Override
		public void run() {
			// Hides the empty-data layout so the list is visible while the reload runs.
			showCategoryResetAndTapToRefreshLayout(false);
			// A changed radius makes the cached rows stale for the new area, so refreshPending
			// forces both web service calls.
			if (StringHelper.radiusChanged) {
				setRefreshPending(true);
			}
			if (downloadMode == 0) {
				if (locationClient != null) {
					LocationUtils.setGpsTimeStamp(getActivity(), 0L);
				}
				fetchStores();
			} else if (downloadMode == 1) {
				setStoreType(13, (byte) 1);
				fetchLocalStores();
			} else if (downloadMode == 2) {
				setStoreType(14, (byte) 2);
				if (StringHelper.locationChanged) {
					refreshStores();
				} else {
					// Example: an entered location "10001" and a saved home zip "10001" compare
					// equal ignoring case, so mode 1 and chooser 1 are used and the home zip
					// timestamps decide whether a download is needed.
					if (isUserEnteredLocationSameAsHomeZip()) {
						setStoreType(13, (byte) 1);
						setDownloadMode((byte) 1);
					} else {
						setStoreType(14, (byte) 2);
					}
					fetchLocalStores();
				}
			} else if (downloadMode == 3) {
				// Mode 3 with an unchanged location sets the city and state pair (15, 3) before
				// the cache check.
				if (StringHelper.locationChanged) {
					refreshStores();
				} else {
					setStoreType(15, (byte) 3);
					fetchLocalStores();
				}
			}
		}
	};

	/**
	 * Attached to the "getting current location" progress. Cancelling it stops location updates
	 * and opens SetLocationActivity so the user can choose a location instead of waiting for a
	 * fix.
	 */
	private DialogInterface.OnCancelListener	mProgressCancelListener			= new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			AppLog.debug(logTag, "ProgressBar : onCancel()");
			removeLocationUpdate();
			showLocationScreen();
		}
	};

	/**
	 * Loader 10 loads the favorite copies (chooser 24) for the menu badge. The first call creates
	 * it; later calls destroy and restart it so onCreateLoader builds a new CursorLoader.
	 * onCreateView calls it once per view.
	 */
	protected void queryFavoriteStoresFromDB() {
		AppLog.debug(logTag, "queryFavoriteStoresFromDB() ");
		if (LoaderManager.getInstance(this).getLoader(10) == null) {
			LoaderManager.getInstance(this).initLoader(10, null, this);
		} else {
			LoaderManager.getInstance(this).destroyLoader(10);
			LoaderManager.getInstance(this).restartLoader(10, null, this);
		}
	}

	/**
	 * Shows what the database already holds for the current location: sets the title, records
	 * localStoreChooser and reloads loader 5. Each download path and most failure paths end here,
	 * and it returns early when the fragment is detached or the activity is finishing.
	 */
	protected void queryLocalAndSponsoredStoresFromDB() {
		if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
			return;
		}

		AppLog.debug(logTag,
			"queryLocalAndSponsoredStoresFromDB() " + downloadMode + " " + currentCategoryName + " "
				+ sponsoredChooser);

		if (getCategoryCount() > 0) {
			if (selectedCategoryButton != null) {
				selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
				selectedCategoryButton.setTextColor(getActivity().getResources().getColor(
					R.color.color_bottom_tab_txt_sel_new));
			}
		}
		// Any loading progress left open by the download steps is closed here, since this is their
		// last step.
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		String title = "";
		int localMode;
		// Title and local chooser per mode: 0 gives "GPS" and 20, 1 the saved home zip and 21, 2
		// the saved entered zip and 22, 3 the city and state pair and 23, with an empty title when
		// either part is missing. Any other mode leaves the title empty and the chooser -1.
		if (downloadMode == 1) {
			title = prefs.getString("homeZipCode", "");
			localMode = 21;
		} else if (downloadMode == 0) {
			title = "GPS";
			localMode = 20;
		} else if (downloadMode == 2) {
			title = prefs.getString("userEnteredZipCode", "");
			localMode = 22;
		} else if (downloadMode == 3) {
			String cityName = prefs.getString("city", "");
			String stateName = prefs.getString("state", "");
			if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(stateName)) {
				title = StringHelper.toTitleCase(cityName) + ", " + stateName.toUpperCase(Locale.getDefault());
			}
			localMode = 23;
		} else {
			localMode = -1;
		}

		setLocalScreenTitle(title);

		// The title is stored so onResume can show it again before any reload; commit writes it
		// synchronously.
		prefs.edit().putString("titleLocalScreen", title).commit();

		localStoreChooser = (byte) localMode;

		// restartLoader makes onCreateLoader run again, so the new localStoreChooser,
		// sponsoredChooser and category name reach the query; an existing loader reached through
		// initLoader would keep its old query.
		if (LoaderManager.getInstance(this).getLoader(5) != null) {
			LoaderManager.getInstance(this).restartLoader(5, null, this);
		} else {
			LoaderManager.getInstance(this).destroyLoader(5);
			LoaderManager.getInstance(this).initLoader(5, null, this);
		}
	}

	/**
	 * Rebuilds both favorite maps from a store cursor: new empty maps replace the old ones, then
	 * each row whose column 12 reads "1" becomes an entry with storedFlag 1, the id from column 1
	 * and the chooser from column 14. Unwritten taps in either map are dropped, which is why
	 * callers write them first. A row whose values fail to read or parse is printed and skipped.
	 */
	private void populateFavoriteStatusArray(Cursor cursor) {
		if (favoriteStores != null) {
			favoriteStores.clear();
			favoriteStores = null;
			unfavoriteStores.clear();
			unfavoriteStores = null;
		}
		unfavoriteStores = new LongSparseArray();
		favoriteStores = new LongSparseArray();

		if (cursor != null) {
			// The same cursor is walked again later by prepareCursorForSponsoredAndOtherStores, so
			// each walk starts from before the first row.
			cursor.moveToPosition(-1);

			AppLog.debug(logTag, "populateFavoriteStatusArray()");
			while (cursor.moveToNext()) {
				try {
					if (cursor.getString(12).equals("1")) {
						FavoriteEntry currentStore = new FavoriteEntry();
						currentStore.storeId = Integer.parseInt(cursor.getString(1));
						currentStore.chooser = cursor.getString(14);
						currentStore.storedFlag = 1;
						AppLog.debug(logTag, "sID: " + currentStore.storeId);
						favoriteStores.put(currentStore.storeId, currentStore);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles both loaders. For either loader, the favorite map is rebuilt from this cursor's
	 * rows. Loader 10 counts the chooser-24 favorite copies for the menu badge and leaves the list
	 * alone. For loader 5 the list first switches to an empty cursor, so rows from an older query
	 * are never shown against the new favorite maps, and then gets the store list.
	 */
	public void handleLoadFinished(Loader loader, Cursor cursor) {
		AppLog.debug(logTag, "  onLoadFinished() ");
		// Stops the pull-to-refresh spinner for either loader.
		swipeRefreshLayout.setRefreshing(false);

		if (loader.getId() == 10) {
			if (cursor != null && getActivity() != null) {
				populateFavoriteStatusArray(cursor);
				AppLog.debug(logTag, "  onLoadFinished(): "
					+ "QUERY_TYPE_FETCH_FAVORITE_STORE: store count= " + cursor.getCount());
				// The badge count is applied through the handler; updateFavoriteCount does nothing
				// until the options menu has set favoriteCountView.
				handler.post(() -> onFavoriteCursorLoaded(cursor));
			}
			return;
		}

		// Both split cursors use the provider's store columns, so rows copied by
		// prepareCursorForSponsoredAndOtherStores keep the column positions the view holders read.
		MatrixCursor organicCursor = new MatrixCursor(DataProviderContract.StoreTable.STORE_COLUMNS);
		MatrixCursor sponsoredCursor = new MatrixCursor(DataProviderContract.StoreTable.STORE_COLUMNS);

		storesAdapter.swapCursor(organicCursor);

		if (cursor != null) {
			if (getActivity() == null) {
				return;
			}

			// For the All category the full row count is kept in storeCount, and an empty result
			// then shows the empty layout.
			if (isFavoriteStoreCall()) {
				storeCount = cursor.getCount();
			}
			showCategoryResetAndTapToRefreshLayout(cursor.getCount() <= 0);

			populateFavoriteStatusArray(cursor);

			int loaderId = loader.getId();

			if (loaderId == 5) {
				AppLog.debug(
					logTag,
					"  onLoadFinished(): QUERY_TYPE_FETCH_LOCAL_STORE: store count= " + cursor.getCount());
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				setRowCount(14);

				// Example: with sponsoredChooser 1 and localStoreChooser 21, rows whose chooser
				// column is 1 go to the sponsored strip and rows with 21 to the sectioned list.
				prepareCursorForSponsoredAndOtherStores(cursor, sponsoredCursor, organicCursor);

				if (sponsoredCursor.getCount() > 0) {
                    storesAdapter.swapSponsoredCursor(sponsoredCursor);
				} else {
                    storesAdapter.swapSponsoredCursor(null);
				}

                storesAdapter.swapCursor(organicCursor);

			}

		}
		// After a category tap the list is rebound, scrolled to the top and the panel shown; after
		// the sync menu item the position is kept; otherwise the list returns to the top. The
		// offer-screen flag is then cleared so it affects only one load.
		if (scrollToTopPending) {
            storesAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
			rootView.findViewById(R.id.Layout_category_panel_main).setVisibility(View.VISIBLE);
			scrollToTopPending = false;
		} else if (!comingFromOfferScreen) {
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
		}
		comingFromOfferScreen = false;
	}

	/**
	 * Resets the built-panel count and selects tab 3 on the host's tab host; the cast requires the
	 * host to be a HomeActivity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug(logTag, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		noOfCategoriesDownloaded = 0;
		setRowCount(14);
		((HomeActivity) getActivity()).getTabHost().setCurrentTab(3);
	}

	/**
	 * Request 1 is SetLocationActivity, and result 2 brings the new download mode.
	 * locationChangedFlag makes the following onResume skip its own load, while refreshRunnable,
	 * handed to the UI thread from a worker thread, does the reload. Request 9000 is the Google
	 * Play services error dialog; onResume then opens the location screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.debug(logTag, "onActivityResult()");

		if (requestCode == 1 && resultCode == 2) {
			AppLog.debug(logTag, "onActivityResult(): RESULT_CODE_SET_LOCATION");
			locationChangedFlag = true;
			downloadMode = data.getExtras().getByte("currentDownloadMode");
			AppLog.debug(logTag, "onActivityResult(): mCurrentDownloadMode= " + downloadMode);

			new Thread(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(refreshRunnable);
				}

			}).start();
		} else if (requestCode == 9000) {
			googlePlayResolved = true;
		}
	}

	/**
	 * Restores saved state, creates the location client, its observer and the handler, loads
	 * header strings and the All label, clears the stored title and starts in GPS mode with the
	 * pair (12, 0).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper(false, logTag);
		AppLog.debug(logTag, "onCreate");
		if (AppConfig.PORTRAIT_ONLY) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (savedInstanceState != null) {
			initValuesFromLastLaunch(savedInstanceState);
		}
		AppConfig.currentTab = 1;
		locationClient = new LocationHandler();
		locationObserver = new LocationUpdateObserver();
		handler = new Handler();
		sponsoredHeaderTitle = getResources().getString(R.string.list_section_header_sponsored);
		localHeaderTitle = getResources().getString(R.string.list_section_header_local);
		dailyDealsHeaderTitle = getResources().getString(R.string.list_section_header_daily_deals);
		prefs = AppPreferences.getPreferences();
		prefs.edit().putString("titleLocalScreen", "").commit();
		allCategoryLabel = getResources().getString(R.string.all);
		setDownloadMode((byte) 0);
		setStoreType(12, (byte) 0);
	}

	/**
	 * Loader 5 reads stores for the current location and never the chooser-24 favorite copies. For
	 * the All category it takes sponsored, daily-deal and local rows of sponsoredChooser plus
	 * local rows of localStoreChooser, sorted by chooser then _id; for one category it takes local
	 * rows of localStoreChooser whose CATEGORY equals the button text. Sorting by chooser keeps
	 * each section's rows together. Example: sponsoredChooser 0 and localStoreChooser 20 bind "0"
	 * and "20". Loader 10 reads only chooser-24 rows.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (id == 5) {
			AppLog.debug(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_LOCAL_STORE");
			if (isFavoriteStoreCall()) {
				return new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI, null,
					"(STORE_CHOOSER=? AND STORE_CHOOSER!=24 AND (STORE_TYPE='xAD_Sponsored' OR STORE_TYPE='Daily Deals' OR STORE_TYPE='Local')) OR (STORE_CHOOSER=? AND STORE_CHOOSER!=24 AND STORE_TYPE='Local')",
					new String[] { "" + (int) sponsoredChooser, "" + (int) localStoreChooser },
					"STORE_CHOOSER,_id");
			}
			return new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI, null,
				"(STORE_CHOOSER=? AND STORE_CHOOSER!=24 AND STORE_TYPE='Local'  AND CATEGORY=?)",
				new String[] { "" + (int) localStoreChooser, "" + currentCategoryName }, "STORE_CHOOSER");
		}
		if (id == 10) {
			AppLog.debug(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_FAVORITE_STORE");
			return new CursorLoader(requireActivity(), DataProviderContract.StoreTable.STORE_URI, null,
				"STORE_CHOOSER=24", null, null);
		}
		return null;
	}

	/**
	 * The menu is cleared first so repeated calls do not add items twice. The favorite item uses
	 * an action view with a count badge, so its click listener is set on that view directly; taps
	 * on a custom action view are not delivered to onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.favorite_store_menu_items, menu);

		MenuItem item = menu.findItem(R.id.menu_favorite_store);
		View view = item.getActionView();

		favoriteCountView = (TextView) view.findViewById(R.id.txtCount);
		view.setOnClickListener(this::openFavoriteStores);

		inflater.inflate(R.menu.search_menu_items, menu);
		inflater.inflate(R.menu.sync_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The layout is inflated without a parent, so full-size layout params are set by hand.
	 * attachView wires the list and refresh views, and loader 10 starts here so the favorite badge
	 * gets a count.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(logTag, "onCreateView");
		setHasOptionsMenu(true);
		setHelperEnabled(false);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_local_store, null);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = layout;
		attachView(layout);
		queryFavoriteStoresFromDB();
		return layout;
	}

	/**
	 * Pending handler work (delayed category fetches, arrow updates, posted UI changes) is removed
	 * first so none of it runs against a destroyed fragment; adView comes from BaseFragment.
	 * Location updates are stopped before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		AppLog.debug(logTag, "onDestroy()");
		if (adView != null) {
			adView.destroy();
		}

		if (rootView != null) {
		    UIUtils.unbindViews(rootView.findViewById(R.id.fragment_local_store_root_view));
			System.gc();
		}

		removeLocationUpdate();
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor) data);
	}

	/**
	 * Releases the old cursor from the adapter so nothing reads it after the loader closes it.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		storesAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_favorite_store:
			Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.menu_location:
		    showLocationScreen();
			break;

		case R.id.menu_search:
			Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
			searchIntent.putExtra("SearchResultFragment#comingfromlocalscreen", true);
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(searchIntent);
			break;
		// Sync keeps the list position through comingFromOfferScreen and starts a refresh.
		case R.id.menu_sync:
			comingFromOfferScreen = true;
			refreshStores();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unwritten favorite taps are saved, open dialogs closed and pending web calls cancelled
	 * before the fragment leaves the screen.
	 */
	@Override
	public void onPause() {
		AppLog.debug(logTag, "onPause");
		if (googlePlayDialog != null) {
			googlePlayDialog.dismiss();
		}
		updateStoresFavoriteFlags();
		dismissAlertDialog();
		cancelPendingCalls();
		super.onPause();
	}

	/**
	 * Decides between the cached rows and a download each time the screen shows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(logTag,
			"onResume()" + " : AppConfig.tabChangedToLocal = "
				+ AppConfig.tabChangedToLocal);
		// Coming back from the permission or location-settings screens must not start another load
		// while that flow is still open.
		if (locationPermissionRequested) {
			return;
		}
		if (googlePlayResolved) {
			googlePlayResolved = false;
			showLocationScreen();
			return;
		}

		// With no refresh in progress, a leftover progress dialog is closed; the flag is then
		// cleared here in either case.
		if (!sRefreshInProgress) {
			ProgressDialogHelper.dismissProgressDialog();
		}

		sRefreshInProgress = false;
		String title = prefs.getString("titleLocalScreen", "");
		setLocalScreenTitle(title);

		// Cached branch: the tab was not just switched to, and the cached rows are fresh, or the
		// location just changed, or the user came back from GPS settings. Only the first case
		// reads the database here; a location change is loaded by refreshRunnable and the
		// GPS-settings return by the check below. Example: home zip rows saved 9 hours ago count
		// as expired, so with no location change the download branch runs.
		if (!AppConfig.tabChangedToLocal && (!isLocalStoresExpired() || locationChangedFlag || fromGpsSettingScreen)) {
			// go to previous selected category
			if (!locationChangedFlag && !fromGpsSettingScreen) {
				// After recreation the category panel views are new, so the panel is rebuilt from
				// the saved categories before querying.
				if (activityRestarted) {
					AppLog.debug(logTag, "onResume() fragment restarted");
					AppConfig.tabChangedToLocal = false;

					noOfCategoriesDownloaded = bindCategoryPanelView();
					activityRestarted = false;
				}
				queryLocalAndSponsoredStoresFromDB();
			}
		} else {
			AppConfig.tabChangedToLocal = false;
			noOfCategoriesDownloaded = 0;
			AppLog.debug(logTag, "onResume(): go to fetch cat or store");
			// Online, categories are downloaded again when older than 12 hours; offline, after 300
			// ms the panel is built from the saved categories when missing, otherwise stores are
			// fetched.
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				fetchStoreCategories();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (noOfCategoriesDownloaded == 0) {
							initStoreCategories();
						} else {
							fetchStores();
						}
					}
				}, 300);
			}
		}

		// Back from the system location settings in GPS mode with permission granted, the location
		// check runs again.
		if (LocationUtils.getGpsPermissionFlag() && downloadMode == 0 && fromGpsSettingScreen) {
			checkBusinessLogicBeforeFetchingStores();
		}
		// The flag set by onActivityResult applies only to this resume.
		locationChangedFlag = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		saveValuesForNextLaunch(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Shared by every dialog button and by showAlertDialog itself, so at most one dialog is
	 * tracked in m_alertdialog.
	 */
	private void dismissAlertDialog() {
		if (m_alertdialog != null && m_alertdialog.isShowing()) {
			m_alertdialog.dismiss();
		}
	}

	/**
	 * Read by isCategoryUpdateRequired for the 12-hour category check.
	 */
	private void setCategoryDownloadedTime(long time) {
		prefs.edit().putLong("local_category_downloaded", time).commit();
	}

	private void setDownloadMode(byte downloadMode) {
		this.downloadMode = downloadMode;
	}

	/**
	 * A category list older than 12 hours is downloaded first. Otherwise, after 300 ms, the panel
	 * is built from the saved categories if it is not built yet (which then fetches stores), or
	 * stores are fetched directly.
	 */
	private void fetchStoreCategories() {
		AppLog.debug(logTag, "fetchStoreCategories() mNoOfCategoriesDownloaded = "
			+ noOfCategoriesDownloaded);
		if (isCategoryUpdateRequired()) {
			fetchCategoriesList();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (noOfCategoriesDownloaded == 0) {
						initStoreCategories();
					} else {
						fetchStores();
					}
				}
			}, 300);
		}
	}

	/**
	 * Callers in this class pass matching pairs, (12, 0) GPS, (13, 1) home zip, (14, 2) entered
	 * zip, (15, 3) city and state, so the expiry timestamps and the sponsored rows refer to the
	 * same location.
	 */
	private void setStoreType(int storeType, byte sponsoredChooser) {
		this.storeType = storeType;
		this.sponsoredChooser = sponsoredChooser;
	}

	/**
	 * On a device with GPS whose in-app location permission flag is not set, permission dialog 4
	 * is shown first, and its Allow button continues to checkBusinessLogicBeforeFetchingStores.
	 * Otherwise that check runs directly.
	 */
	private void fetchStores() {
		AppLog.debug(logTag, "fetchStores()");
		if (!LocationUtils.getGpsPermissionFlag()
			&& UIUtils.hasGps(getActivity())) {
			askForLocationAccessPermission();
		} else {
			checkBusinessLogicBeforeFetchingStores();
		}
	}

	/**
	 * Each location kind has a local timestamp (timeStamp keys) and a sponsored one
	 * (localSponsored keys). The download steps write them and the expiry checks read them by
	 * storeType; a missing value reads as 0, which counts as expired.
	 */
	private void saveGpsTimeStamp(long time) {
		prefs.edit().putLong("timeStampForGps", time).commit();
	}

	/**
	 * Count saved together with the category list; 0 means no categories have been saved.
	 */
	private int getCategoryCount() {
		AppLog.debug(logTag, "getCategoryCount = "
			+ prefs.getInt("localStorescategory_count", 0));
		int categoryCount = prefs.getInt("localStorescategory_count", 0);
		return categoryCount;
	}

	private void saveHomeZipTimeStamp(long time) {
		prefs.edit().putLong("timeStampHomeZip", time).commit();
	}

	private void saveCityStateTimeStamp(long time) {
		prefs.edit().putLong("timeStampCityState", time).commit();
	}

	private long getCategoryDownloadedTime() {
		return prefs.getLong("local_category_downloaded", 0);
	}

	private void saveUserZipTimeStamp(long time) {
		prefs.edit().putLong("timeStampUserZip", time).commit();
	}

	/**
	 * Builds an Offers object from a coupon table row by fixed column positions, which must match
	 * the coupon table's column order. Byte.parseByte on column 8 throws for an empty or
	 * non-numeric value, which sends updateStoresFavoriteFlags to its catch.
	 */
	private Offers createOfferFromCursor(Cursor cursor, long storeId) {
		Offers offer = new Offers();
		offer.couponCode = cursor.getString(9);
		offer.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));
		offer.id = cursor.getLong(2);
		offer.imageurl = cursor.getString(6);
		String newCoupon = cursor.getString(14);
		// Any non-empty value other than "false", in any case, counts as new, for example "true"
		// or "1".
		offer.newcoupon = !TextUtils.isEmpty(newCoupon)
				&& !newCoupon.equalsIgnoreCase("false");
		offer.name = cursor.getString(3);
		offer.couponurl = cursor.getString(13);
		offer.enddate = cursor.getString(10);
		offer.mStoreId = storeId;
		offer.mStoreName = cursor.getString(12);

		offer.redeemType = (byte) cursor.getInt(18);
		offer.likes = cursor.getInt(16);
		offer.dislikes = cursor.getInt(17);

		offer.disliked = cursor.getInt(20) == 1;
		offer.liked = cursor.getInt(19) == 1;

		return offer;
	}

	private void saveSponsoredGpsTimeStamp(long time) {
		prefs.edit().putLong("localSponsoredGPS", time).commit();
	}

	/**
	 * ImageLoader.getInstance returns the library's shared loader; it is fetched once and kept.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	private void saveSponsoredHomeZipTimeStamp(long time) {
		prefs.edit().putLong("localSponsoredHomeZip", time).commit();
	}

	/**
	 * Built once on first use: gray placeholder while loading, on failure and for an empty URI,
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions getSponsoredImageOptions() {
		if (storeImageOptions == null) {
			storeImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.color.gray_medium)
					.showImageOnFail(R.color.gray_medium)
					.showImageForEmptyUri(R.color.gray_medium).cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
		}

		return storeImageOptions;
	}

	private void saveSponsoredCityStateTimeStamp(long time) {
		prefs.edit().putLong("localSponsoredCityState", time).commit();
	}

	/**
	 * Category icons fall back to the general category drawable when the URI is empty or loading
	 * fails.
	 */
	private DisplayImageOptions getCategoryImageOptions() {
		if (categoryImageOptions == null) {
			categoryImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.color.color_list_logo_bg)
					.showImageOnFail(R.drawable.category_general)
					.showImageForEmptyUri(R.drawable.category_general).cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
		}

		return categoryImageOptions;
	}

	private void saveSponsoredUserZipTimeStamp(long time) {
		prefs.edit().putLong("localSponsoredUserZip", time).commit();
	}

	private long getGpsTimeStamp() {
		return prefs.getLong("timeStampForGps", 0);
	}

	private void setRowCount(int rows) {
		rowCount = rows;
	}

	private long getHomeZipTimeStamp() {
		return prefs.getLong("timeStampHomeZip", 0);
	}

	/**
	 * true hides the list and shows the empty layout. If the All category had rows (storeCount
	 * above 0), the message says the selected category is empty and tapping does nothing;
	 * otherwise it says no data was found and a tap calls refreshStores. false shows the list
	 * again.
	 */
	private void showCategoryResetAndTapToRefreshLayout(boolean show) {

		if (show) {
			tapToRefreshLayout.setVisibility(View.VISIBLE);
            storesRecyclerView.setVisibility(View.GONE);

			if (storeCount > 0) {
				((TextView) tapToRefreshLayout.findViewById(R.id.text_view_no_data_found))
						.setText(R.string.no_data_for_selected_category);

				tapToRefreshLayout.findViewById(R.id.text_view_tap_to_refresh_msg).setVisibility(View.GONE);
				tapToRefreshLayout.setOnClickListener(null);
			} else {
				((TextView) tapToRefreshLayout.findViewById(R.id.text_view_no_data_found)).setText(R.string.no_data_found);
				tapToRefreshLayout.findViewById(R.id.text_view_tap_to_refresh_msg).setVisibility(View.VISIBLE);

				tapToRefreshLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshStores();
					}
				});
			}

		} else {
			tapToRefreshLayout.setVisibility(View.GONE);
            storesRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	private long getCityStateTimeStamp() {
		return prefs.getLong("timeStampCityState", 0);
	}

	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending = refreshPending;
	}

	private long getUserZipTimeStamp() {
		return prefs.getLong("timeStampUserZip", 0);
	}

	/**
	 * Builds and shows the dialog for requestId: 20 no location provider, 4 in-app location
	 * permission, 9 GPS settings, 12 server search message. The search key is swallowed on its
	 * first press, and any dialog already showing is dismissed before the new one replaces
	 * m_alertdialog.
	 */
	private void showAlertDialog(int requestId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true; // Pretend we processed it
				}
				return false;
			}
		});

		switch (requestId) {
			case 20:
				builder.setMessage(R.string.toast_no_location_provider_found);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
						showLocationScreen();
					}
				});
				break;

			case 4:
				builder.setMessage(R.string.dialog_location_access_permission_message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
						// Allow records the permission flag and continues with the location
						// checks.
						LocationUtils.setGpsPermissionFlag(true);
						updateLocationAlert(true);
						checkBusinessLogicBeforeFetchingStores();
					}
				});
				builder.setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
						showLocationScreen();
					}
				});
				break;
			case 9:
				builder.setMessage(R.string.gps_setting_msg);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
						// The flag is set before leaving so onResume knows to resume the location
						// check.
						fromGpsSettingScreen = true;
						startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
						showLocationScreen();
					}
				});
				break;

			case 12:
				builder.setMessage(R.string.toast_server_search_result);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAlertDialog();
					}
				});
				break;
		}
		dismissAlertDialog();
		m_alertdialog = builder.create();
		m_alertdialog.show();
	}

	private long getSponsoredGpsTimeStamp() {
		return prefs.getLong("localSponsoredGPS", 0);
	}

	private long getSponsoredHomeZipTimeStamp() {
		return prefs.getLong("localSponsoredHomeZip", 0);
	}

	private long getSponsoredCityStateTimeStamp() {
		return prefs.getLong("localSponsoredCityState", 0);
	}

	/**
	 * Last step of a refresh: shows the cached rows, clears the pending refresh, makes sure the
	 * category panel is visible and resets radiusChanged.
	 */
	private void onSponsoredStoresDownloaded() {
		AppLog.debug(logTag, "checkingCategoryStatusFinishedDoSomething()");
		queryLocalAndSponsoredStoresFromDB();
		if (isRefreshPending()) {
			setRefreshPending(false);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout layout_category_panel_main = (RelativeLayout) rootView
					.findViewById(R.id.Layout_category_panel_main);
				if (layout_category_panel_main != null) {
					layout_category_panel_main.setVisibility(View.VISIBLE);
				}
			}
		});
		StringHelper.radiusChanged = false;
	}

	private long getSponsoredUserZipTimeStamp() {
		return prefs.getLong("localSponsoredUserZip", 0);
	}

	private int getRowCount() {
		return rowCount;
	}

	/**
	 * Recomputes categoryScrollMaxOffset and sets both arrows. Example: a strip 1500 px wide on a
	 * 1080 px screen gives 420; at scroll 0 the previous arrow hides, and at scroll 430 the next
	 * arrow hides. It runs 100 ms after bindCategoryPanelView.
	 */
	private void updateCategoryArrows() {
		if (rootView == null) {
			return;
		}
		final HorizontalScrollView scrollView = (HorizontalScrollView) rootView
				.findViewById(R.id.ScrollView_category_panel);
		final ImageView previous = (ImageView) rootView
				.findViewById(R.id.ImageView_previous);
		final ImageView next = (ImageView) rootView
				.findViewById(R.id.ImageView_next);

		categoryScrollMaxOffset = scrollView.getChildAt(0).getMeasuredWidth()
				- UIUtils.getScreenWidth(getActivity());

		if (scrollView.getScrollX() == 0) {
			previous.setVisibility(View.GONE);
		} else {
			previous.setVisibility(View.VISIBLE);
		}

		if (scrollView.getScrollX() > categoryScrollMaxOffset) {
			next.setVisibility(View.GONE);
		} else {
			next.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the category panel. With at least one category it continues to fetchStores; with none
	 * it ends the refresh, clearing the static flag and the spinner, and shows the empty layout if
	 * the list has no rows.
	 */
	private void initStoreCategories() {
		AppLog.debug(logTag, "initStoreCategories()");
		noOfCategoriesDownloaded = bindCategoryPanelView();
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		if (noOfCategoriesDownloaded > 0) {
			fetchStores();
		} else {
			sRefreshInProgress = false;
			swipeRefreshLayout.setRefreshing(false);
			if (storesAdapter != null && storesAdapter.getItemCount() == 0) {
				showCategoryResetAndTapToRefreshLayout(true);
			}
		}
	}

	/**
	 * Restores what saveValuesForNextLaunch stored. activityRestarted comes back true after any
	 * save, which makes onResume rebuild the panel.
	 */
	private void initValuesFromLastLaunch(Bundle savedInstanceState) {
		locationRequestId = savedInstanceState.getByte(savedStateLocationRequestIdKey);
		activityRestarted = savedInstanceState.getBoolean(activityRestartedKey);
		currentCategoryName = savedInstanceState.getString(currentCategoryNameKey);
		currentCategoryId = savedInstanceState.getInt(currentCategoryIdKey);
		fromGpsSettingScreen = savedInstanceState.getBoolean(fromGpsSettingScreenKey);

		storeType = savedInstanceState.getInt(currentStoreTypeKey);
		sponsoredChooser = savedInstanceState.getByte(sponsoredChooserKey);
		downloadMode = savedInstanceState.getByte(downloadModeKey);
		localStoreChooser = savedInstanceState.getByte(localStoreChooserKey);
		comingFromOfferScreen = savedInstanceState.getBoolean(comingFromOfferScreenKey);

		AppLog.debug(logTag, "initValuesFromLastLaunch fragment restart = " + activityRestarted);
	}

	/**
	 * Same visibility rule as updateCategoryArrows but with the last measured
	 * categoryScrollMaxOffset, for arrow taps and touches on the strip.
	 */
	private void updateScrollArrows(HorizontalScrollView scrollView, ImageView previous, ImageView next) {
		if (scrollView.getScrollX() == 0) {
			previous.setVisibility(View.GONE);
		} else {
			previous.setVisibility(View.VISIBLE);
		}

		if (scrollView.getScrollX() > categoryScrollMaxOffset) {
			next.setVisibility(View.GONE);
		} else {
			next.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCategoryUpdateRequired() {
		// A time never saved reads 0, so the first check asks for an update.
		long diff = System.currentTimeMillis() - getCategoryDownloadedTime();
		// 12 hours
		return diff > 43200000L;
	}

	/**
	 * Negative counts are ignored and 0 hides the badge; the badge view exists only after
	 * onCreateOptionsMenu.
	 */
	private void updateFavoriteCount(int count) {
		if(favoriteCountView == null){
			return;
		}

		if(count < 0){
			return;
		}

		if(count == 0){
			favoriteCountView.setVisibility(View.GONE);
		}else{
			favoriteCountView.setVisibility(View.VISIBLE);
			favoriteCountView.setText(Integer.toString(count));
		}
	}

	/**
	 * True only for the All button (id 105); it selects the broader loader 5 query and the
	 * storeCount bookkeeping.
	 */
	private boolean isFavoriteStoreCall() {
		if (currentCategoryId == allCategoryId) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes pending favorite changes to the provider in one batch. A newly favorited store gets
	 * FAVORITE=1 on all its rows plus chooser-24 copies of the store, from
	 * FavoriteSyncHelper.storeCache, and of its coupons; an unfavorited store gets FAVORITE=0 and
	 * its chooser-24 copies deleted. The id list from UIUtils.loadFavoriteProductIds loses
	 * favorited ids and gains unfavorited ones. Any exception is logged and nothing after it runs.
	 */
	private void updateStoresFavoriteFlags() {
		try {

			ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
			String WHERE;
			Cursor cursor = null;
			int length;
			Offers[] offer = null;

			int totalFavStores = favoriteStores.size();
			if (favoriteStores != null && totalFavStores > 0) {

				ArrayList<String> favoriteProductList = UIUtils.loadFavoriteProductIds();

				for (int i = 0; i < totalFavStores; i++) {
					long id = favoriteStores.keyAt(i);
					FavoriteEntry entry = (FavoriteEntry) favoriteStores.get(id);

					// storedFlag 1 entries came from the database and are already stored, so only
					// taps made here (flag 0) are written.
					if (entry.storedFlag == 0) {
						AppLog.debug(logTag, "updateStoresFavoriteFlags(): Update to Fav storeId = " + entry.storeId);

						if (favoriteProductList.contains("" + entry.storeId)) {
							favoriteProductList.remove("" + entry.storeId);
						}

						WHERE = "STORE_ID=" + entry.storeId;

						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newUpdate(DataProviderContract.StoreTable.STORE_URI)
								.withSelection(WHERE, null)
								.withValue("FAVORITE", 1);
						operationList.add(builder.build());

						NearbyMallStore store = (NearbyMallStore) FavoriteSyncHelper.storeCache.get(entry.storeId);

						// loadInBackground runs the coupon query synchronously on the calling
						// thread. Coupons are matched by store id and by the chooser of the tapped
						// row, so the copy holds that listing's coupons.
						cursor = new CursorLoader(
							getActivity(),
							DataProviderContract.CouponTable.COUPON_URI,
							null,
							"STORE_ID=" + entry.storeId + " AND COUPON_CHOOSER=" + entry.chooser, null, null).loadInBackground();

						if (cursor != null && cursor.getCount() > 0) {
							offer = new Offers[cursor.getCount()];
							int j = 0;
							cursor.moveToPosition(-1);
							while (cursor.moveToNext()) {
								offer[j] = createOfferFromCursor(cursor, entry.storeId);
								j++;
							}
						} else {
							offer = null;
						}
						if (cursor != null) {
							cursor.close();
						}

						length = 0;
						if (offer != null) {
							length = offer.length;
						}

						AppLog.debug(logTag, "updateStoresFavoriteFlags(): prepared coupon Size = "
							+ length);
						// Inserted with chooser 24, the coupon count and the first coupon's name
						// when there is one; loader 10 counts these copies.
						DataProviderContract.StoreTable.addInsertOperation(
							DataProviderContract.StoreTable.STORE_URI,
							operationList, store,
							(byte) 24, length,
							length > 0 ? offer[0].name : null, false);

						if (length > 0) {
							for (int j = 0; j < length; j++) {
								DataProviderContract.CouponTable.addInsertOperation(
									DataProviderContract.CouponTable.COUPON_URI,
									operationList, offer[j], (byte) 24);
							}
						}

					}
				}
				UIUtils.saveFavoriteProductIds(favoriteProductList);
			}

			int totalUnfavStores = unfavoriteStores.size();

			if (unfavoriteStores != null && totalUnfavStores > 0) {
				ArrayList<String> favoriteProductList = UIUtils.loadFavoriteProductIds();

				for (int i = 0; i < totalUnfavStores; i++) {
					long id = unfavoriteStores.keyAt(i);
					FavoriteEntry entry = (FavoriteEntry) unfavoriteStores.get(id);
					AppLog.debug(logTag, "updateStoresFavoriteFlags(): Delete fav storeID = "
							+ entry.storeId);

					if (!favoriteProductList.contains("" + entry.storeId)) {
						favoriteProductList.add("" + entry.storeId);
					}

					WHERE = "STORE_ID=" + entry.storeId;
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(DataProviderContract.StoreTable.STORE_URI)
							.withSelection(WHERE, null)
							.withValue("FAVORITE", 0);
					operationList.add(builder.build());

					// Deletes only the chooser-24 copies; the location rows stay and just lose the
					// flag.
					builder = ContentProviderOperation
							.newDelete(DataProviderContract.StoreTable.STORE_URI)
							.withSelection("STORE_ID=" + entry.storeId + " AND STORE_CHOOSER=24", null);

					operationList.add(builder.build());

					builder = ContentProviderOperation
							.newDelete(DataProviderContract.CouponTable.COUPON_URI)
							.withSelection("STORE_ID=" + entry.storeId + " AND COUPON_CHOOSER=24", null);

					operationList.add(builder.build());
				}
				UIUtils.saveFavoriteProductIds(favoriteProductList);
			}

			// The maps are not cleared here; they are replaced when the next cursor reaches
			// populateFavoriteStatusArray.
			if ((totalFavStores > 0 || totalUnfavStores > 0) && operationList.size() > 0) {
				AppLog.debug(logTag, "updateStoresFavoriteFlags(): call apply batch");
				getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operationList);
                storesAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			AppLog.error(logTag, "updateStoresFavoriteFlags(): Exception in apply batch" + e);
		}
	}

	private boolean isLocalStoresExpired() {
		AppLog.debug(logTag, "isLocalStoresExpired()" + storeType);
		boolean isExpired = false;
		long currentTime = System.currentTimeMillis();

		// local stores expire after 8 hours
		if (storeType == 12) {
			// Example: GPS rows saved 9 hours ago give 32,400,000 ms, above 28,800,000, so they
			// count as expired.
			isExpired = currentTime - getGpsTimeStamp() > 28800000L;
		} else if (storeType == 13) {
			isExpired = currentTime - getHomeZipTimeStamp() > 28800000L;
		} else if (storeType == 14) {
			isExpired = currentTime - getUserZipTimeStamp() > 28800000L;
		} else if (storeType == 15) {
			isExpired = currentTime - getCityStateTimeStamp() > 28800000L;
		} else {
			// An unknown storeType switches to the home zip pair and checks that cache.
			setStoreType(13, (byte) 1);
			isExpired = currentTime - getHomeZipTimeStamp() > 28800000L;
		}
		return isExpired;
	}

	/**
	 * Same check for sponsored rows, with the limit read in minutes from the
	 * SPONSORED_REFRESH_TIME_INTERVAL_ANDROID property. Example: "30" gives 30 × 60 × 1000 =
	 * 1,800,000 ms. An empty or missing value leaves the limit at 0 ms, so any earlier timestamp
	 * counts as expired.
	 */
	private boolean isSponsoredStoresExpired() {
		AppLog.debug(logTag, "isSponsoredStoresExpired()");
		boolean isExpired = false;
		long currentTime = System.currentTimeMillis();
		String timeInterval = AppProperties.getProperty("SPONSORED_REFRESH_TIME_INTERVAL_ANDROID", getActivity());

		long millis = 0;
		if(!TextUtils.isEmpty(timeInterval)){
			millis = Integer.parseInt(timeInterval) * 60 * 1000;
		}

		if (storeType == 12) {
			isExpired = currentTime - getSponsoredGpsTimeStamp() > millis;
		} else if (storeType == 13) {
			isExpired = currentTime - getSponsoredHomeZipTimeStamp() > millis;
		} else if (storeType == 14) {
			isExpired = currentTime - getSponsoredUserZipTimeStamp() > millis;
		} else if (storeType == 15) {
			isExpired = currentTime - getSponsoredCityStateTimeStamp() > millis;
		} else {
			setStoreType(13, (byte) 1);
			isExpired = currentTime - getSponsoredHomeZipTimeStamp() > millis;
		}
		return isExpired;
	}

	public boolean isRefreshPending() {
		return refreshPending;
	}

	/**
	 * Opens the same screen as the favorite menu item; the favorite action view uses it as its
	 * click handler.
	 */
	private void openFavoriteStores(View view) {
		Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Binds the loader 5 rows: a sponsored strip from the sponsored cursor, section headers by
	 * chooser and one row per store. handleLoadFinished swaps both cursors in, and section
	 * positions come from the CursorRecyclerAdapter base.
	 */
	public class StoresAdapter extends CursorRecyclerAdapter {
        /**
         * One listener is shared by every row for call, favorite and map taps.
         */
        private EventListener storeEventListener = new EventListener();
        private Context context;

        public StoresAdapter(Context context, Cursor activeCursor, Cursor sponsoredCursor, int rowCount) {
            super(context, activeCursor, sponsoredCursor, rowCount);
            this.context = context;
        }

        /**
         * Rows are grouped by their chooser (column 14); sectionTitleFor names each group.
         */
        @Override
        protected String getSectionKey(Cursor cursor) {
            return cursor.getString(14);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {
            ViewHolderStores itemViewHolder = (ViewHolderStores) holder;
            itemViewHolder.populateView(cursor, null, position);
            itemViewHolder.mRootView_RelativeLayout_stores.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter positions include header rows, so getSectionOffset is subtracted to
                    // reach the cursor row. Example: position 5 with 2 header rows before it opens
                    // cursor row 3.
                    int cursorPosition = position;
                    int offset = StoresAdapter.this.getSectionOffset(position);
                    cursorPosition = cursorPosition - offset;
                    cursor.moveToPosition(cursorPosition);
                    onStoreClicked(cursor);
                }
            });

            // The icon follows favoriteStores rather than the stored flag, so taps made since the
            // last load show at once.
            final long id = cursor.getLong(1);
            if (favoriteStores.get(id) != null) {
                itemViewHolder.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));
            } else {
                itemViewHolder.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
            }
            // The category icon URL is read from preferences under the key held in mStoreCategory;
            // without a saved URL the general category drawable is shown.
            String path = AppPreferences.getPreferences().getString(itemViewHolder.mStoreCategory, "");
            getImageLoader().displayImage(path,
                    new ImageViewAware(itemViewHolder.mImageViewStoreIcon, false), getCategoryImageOptions(), null);
        }

        @Override
        public void onBindSponsoredViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            SponsoredViewHolder itemViewHolder = (SponsoredViewHolder) holder;
            itemViewHolder.bindSponsoredStores(cursor);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, String cursorSection) {
            String headerTitle = sectionTitleFor(cursorSection);
            HeaderViewHolder itemViewHolder = (HeaderViewHolder) holder;
            itemViewHolder.setTitle(headerTitle);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int rowCount) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.row_for_local_store, parent, false);
            ViewHolderStores itemViewHolder = new StoreViewHolder(itemView);
            itemViewHolder.setFavClickListener(storeEventListener);
            return itemViewHolder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateSponsoredViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(LocalStoreFragment.this.getContext());
            View layoutContainer = inflater.inflate(R.layout.headerview_brands_list, parent, false);
            return new SponsoredViewHolder(layoutContainer);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(LocalStoreFragment.this.getContext());
            View layoutContainer = inflater.inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(layoutContainer);
        }

        /**
         * Maps a section key, the chooser as text, to a header title; choosers outside the three
         * ranges get an empty title. Example: "21" gives the local header. A non-numeric key
         * throws NumberFormatException.
         */
        String sectionTitleFor(Object cursor) {
            String sectionTitle = "";

            byte chooser = Byte.parseByte((String) cursor);
            // 0-3: sponsored, 20-23: local, 28-31: daily deals
            switch (chooser) {
                case 0:
                case 1:
                case 2:
                case 3:
                    sectionTitle = sponsoredHeaderTitle;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    sectionTitle = localHeaderTitle;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    sectionTitle = dailyDealsHeaderTitle;
                    break;
            }

            return sectionTitle;
        }

        /**
         * Creating this holder also stores its views in the fragment's sponsoredHeaderView and
         * sponsoredContainer, so bindSponsoredStores always draws into the most recently created
         * holder.
         */
        class SponsoredViewHolder extends RecyclerView.ViewHolder {

            SponsoredViewHolder(View layoutContainer) {
                super(layoutContainer);
                sponsoredHeaderView = layoutContainer;
                TextView sectionTitle = (TextView) sponsoredHeaderView.findViewById(R.id.Layout_list_header);
                sectionTitle.setText(getString(R.string.list_section_header_sponsored));
                sponsoredContainer = (LinearLayout) sponsoredHeaderView.findViewById(R.id.LinearLayout_to_hide);
            }

            /**
             * Rebuilds the strip on each bind: old tiles are removed, one tile is inflated per
             * sponsored row, then the strip is scrolled back to its start and shown.
             */
            public void bindSponsoredStores(Cursor cursor) {
                ViewGroup sponsoredLayoutContainer = (LinearLayout) sponsoredHeaderView.findViewById(R.id.LinearLayout_sponsored_container);
                sponsoredLayoutContainer.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                cursor.moveToPosition(-1);

                int index = 0;

                while (cursor.moveToNext()) {
                    View layoutContainer = inflater.inflate(R.layout.sponsored_store_tile, null);
                    ImageView imageView = (ImageView) layoutContainer.findViewById(R.id.ImageView_sponsored_store);

                    // The sponsored image in column 24 is preferred; the image in column 16 is
                    // used when it is empty.
                    String url = cursor.getString(24);

                    if (TextUtils.isEmpty(url)) {
                        url = cursor.getString(16);
                    }

                    getImageLoader()
                            .displayImage(url,
                                    new ImageViewAware(imageView, false), getSponsoredImageOptions(), null);

                    sponsoredLayoutContainer.addView(layoutContainer);
                    // The tile's tag holds its row index, so a tap moves the cursor back to that
                    // row before onStoreClicked reads it. Example: the third tile has tag 2.
                    layoutContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (Integer) v.getTag();
                            cursor.moveToPosition(position);
                            onStoreClicked(cursor);
                        }
                    });
                    layoutContainer.setTag(index);
                    index++;
                }

                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) sponsoredHeaderView.findViewById(R.id.HorizontalScrollView_sponsored_container);
                horizontalScrollView.fullScroll(View.FOCUS_LEFT);
                sponsoredContainer.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView headerTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                headerTitle = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String title) {
                headerTitle.setText(title);
            }
        }
    }

	static class StoreViewHolder extends ViewHolderStores {

        public StoreViewHolder(View itemView) {
            super(itemView);
        }
    }

	/**
	 * Copies each row into sponsoredCursor when its chooser (column 14) equals sponsoredChooser
	 * and into otherCursor otherwise, keeping all 25 columns at their original positions so view
	 * holders and onStoreClicked read both outputs like the source. Non-numeric or missing values
	 * in columns 14 or 18 throw.
	 */
	public void prepareCursorForSponsoredAndOtherStores(Cursor cursor, MatrixCursor sponsoredCursor, MatrixCursor otherCursor) {
		AppLog.debug(logTag, "prepareCursorForSponsoredAndOtherStores()");
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			byte storeChooser = Byte.parseByte(cursor.getString(14));
			int rowId = cursor.getInt(0);
			String storeId = cursor.getString(1);
			String storeName = cursor.getString(2);
			String storeAddress = cursor.getString(3);
			String storeLat = cursor.getString(8);
			String storeLon = cursor.getString(9);
			String city = cursor.getString(4);
			String state = cursor.getString(5);
			String zip = cursor.getString(6);
			String phoneNumber = cursor.getString(7);
			String storeType = cursor.getString(15);
			int totalCoupons = Integer.parseInt(cursor.getString(18));
			String websiteUrl = cursor.getString(13);
			String externalUrl = cursor.getString(21);
			String column10Value = cursor.getString(10);
			String category = cursor.getString(11);
			int favoriteFlag = cursor.getInt(12);
			String logoUrl = cursor.getString(16);
			String description = cursor.getString(17);
			String column19Value = cursor.getString(19);
			String column20Value = cursor.getString(20);
			String offerTabs = cursor.getString(22);
			String column23Value = cursor.getString(23);
			String sponsoredImage = cursor.getString(24);
			if (storeChooser == sponsoredChooser) {
				sponsoredCursor.addRow(new Object[] { Integer.valueOf(rowId), storeId, storeName, storeAddress, city,
						state, zip, phoneNumber, storeLat, storeLon, column10Value, category,
						Integer.valueOf(favoriteFlag), websiteUrl, Byte.valueOf(storeChooser), storeType, logoUrl,
						description, Integer.valueOf(totalCoupons), column19Value, column20Value, externalUrl,
						offerTabs, column23Value, sponsoredImage });
				continue;
			}
			otherCursor.addRow(new Object[] { Integer.valueOf(rowId), storeId, storeName, storeAddress, city, state,
					zip, phoneNumber, storeLat, storeLon, column10Value, category, Integer.valueOf(favoriteFlag),
					websiteUrl, Byte.valueOf(storeChooser), storeType, logoUrl, description,
					Integer.valueOf(totalCoupons), column19Value, column20Value, externalUrl, offerTabs,
					column23Value, sponsoredImage });
		}
	}

	/**
	 * Puts the location text into the title_local_screen format, rebuilds the action bar, hides
	 * its slide-menu icon and turns the icon next to it into a location button that opens
	 * SetLocationActivity.
	 */
	private void setLocalScreenTitle(String title) {
		AppLog.info(logTag, title);

		title = String.format(getResources().getString(R.string.title_local_screen), title);
		UIUtils.createActionBar(title, false, true, false, (AppCompatActivity) getActivity());

		View customActionBarView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
		if (customActionBarView != null) {
			customActionBarView.findViewById(R.id.ImageView_Slide_Menu_icon).setVisibility(View.GONE);
			ImageView locationImage = ((ImageView) customActionBarView
					.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon));

			locationImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_location));

			locationImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLocationScreen();
				}
			});
			locationImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Manual refresh from pull-to-refresh, the sync item or the empty layout. Favorite taps are
	 * written first. Without saved categories the category list is downloaded; in GPS mode the
	 * location path runs; other modes call the local web service directly, skipping the cache
	 * checks. Offline it toasts, clears the in-progress flag and shows the empty layout if the
	 * list has no rows.
	 */
	public void refreshStores() {
		AppLog.debug(logTag, "refreshStores()");

		if (!sRefreshInProgress) {
			sRefreshInProgress = true;

			updateStoresFavoriteFlags();

			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				setRefreshPending(true);
				showCategoryResetAndTapToRefreshLayout(false);

				if (getCategoryCount() == 0) {
					fetchCategoriesList();
				} else {
					if (selectedCategoryButton != null) {
						selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
						selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
					}
					if (downloadMode == 0) {
						fetchStores();
					} else {
						ProgressDialogHelper
							.showCancelableProgressRes(R.string.progress_bar_message_loading_stores_and_offers, false, handler, getActivity());

						callStoreListLocalStoreWS();
					}
				}
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
				sRefreshInProgress = false;
				if (storesAdapter != null && storesAdapter.getItemCount() == 0) {
					showCategoryResetAndTapToRefreshLayout(true);
				}
			}
		}
	}

	/**
	 * Finds the views, sets a layout manager and an adapter with no cursors, and routes
	 * pull-to-refresh and taps on the empty layout to refreshStores.
	 * showCategoryResetAndTapToRefreshLayout later replaces the empty layout's click listener.
	 */
	public void attachView(View view) {
		super.attachView(view);
		tapToRefreshLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_tap_to_refresh);
		tapToRefreshLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshStores();
			}
		});

		linearLayoutManager = new LinearLayoutManager(getActivity());

        storesRecyclerView = (CustomRecyclerView) view.findViewById(R.id.RecyclerView_brands_list);
        storesRecyclerView.setLayoutManager(linearLayoutManager);
        setRowCount(14);
		storesAdapter = new StoresAdapter(getActivity(), null, null, getRowCount());
        storesRecyclerView.setAdapter(storesAdapter);

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_brands_list);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshStores();
			}
		});

		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
	}

	/**
	 * Downloads the category list behind a cancelable progress. Cancelling cancels pending calls,
	 * and the failure callback then shows cached rows. A 200 status without an error saves the
	 * categories and builds the panel; other outcomes fall back to the saved categories through
	 * initStoreCategories, or to fetchStores when the panel is already built.
	 */
	private void fetchCategoriesList() {

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_check_category_updates, getActivity(), handler,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AppLog.debug(logTag, "ProgressBar : onCancel()");
						cancelPendingCalls();
					}
				}, null);

		Call<CategoryListResponse> call = RequestManager.getInstance().getCategoryService(getActivity()).getCategoriesByType2();

		pendingCalls.add(call);
		call.enqueue(new Callback<CategoryListResponse>() {
			@Override
			public void onFailure(Call<CategoryListResponse> call, Throwable t) {
				// Callbacks can arrive after the fragment is detached; they then return without
				// touching views.
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "Inside failure");
				pendingCalls.remove(call);
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetCategoryService();

				// A cancelled call, from the progress dialog or onPause, shows the cached rows
				// instead of an error toast.
				if (call.isCanceled()) {
					sRefreshInProgress = false;
					queryLocalAndSponsoredStoresFromDB();
				} else {
					showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                    if (noOfCategoriesDownloaded == 0) {
                        initStoreCategories();
                    } else {
                        fetchStores();
                    }
				}
			}

			@Override
			public void onResponse(Call<CategoryListResponse> call, Response<CategoryListResponse> response) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				pendingCalls.remove(call);
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetCategoryService();
				if (response.isSuccessful()) {
					AppLog.info(logTag, "Inside success");
					CategoryListResponse baseResponse = response.body();
					if (baseResponse.status == 200) {
						AppLog.info(logTag, "Inside success: response : Ok");

						if (baseResponse.error != null) {
							AppLog.info(logTag, "Inside success: response : Ok : failure");
                            if (noOfCategoriesDownloaded == 0) {
                                initStoreCategories();
                            } else {
                                fetchStores();
                            }
						} else {
							AppLog.info(logTag, "Inside success: response : Ok : success");
							AppPreferences.saveCategories(baseResponse.categories, "localStores", "");
							checkingCategoryStatusFinishedDoSomething();
						}
					} else {
						AppLog.info(logTag, "Inside success: response : fail");
                        if (noOfCategoriesDownloaded == 0) {
                            initStoreCategories();
                        } else {
                            fetchStores();
                        }
					}
				} else {
					AppLog.info(logTag, "Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
                    if (noOfCategoriesDownloaded == 0) {
                        initStoreCategories();
                    } else {
                        fetchStores();
                    }
				}
			}
		});
	}

	private void removeLocationUpdate() {
		AppLog.debug(logTag, "removeLocationUpdate()");
        if (locationClient != null && getActivity() != null) {
            locationClient.deleteObserver(locationObserver);
            locationClient.unregister();
        }
	}

	/**
	 * Downloads local stores for downloadMode. Parameters follow the mode; localMode is the
	 * chooser the rows are saved under (20 to 23, and 21 for any other mode), and
	 * gpsTimeoutErrorMsg names the location kind in the no-data toast. Success saves the rows and
	 * continues to the mode's step, which saves its timestamp and moves on to sponsored stores;
	 * failures show the cached rows, except error 2106, which opens the location screen.
	 */
	private void callStoreListLocalStoreWS() {
		AppLog.debug(logTag, "callStoreListLocalStoreWS() " + downloadMode);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The favorite store and coupon ids are loaded first, so saveStoreListToDb can
				// flag them again in the new list.
				FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
				FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
				FavoriteSyncHelper.loadStoreChoosers(getActivity());
			}
		});

		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_loading_stores_and_offers, getActivity(), handler
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AppLog.debug(logTag, "ProgressBar : onCancel()");
						cancelPendingCalls();
					}
				}, null);

		HashMap<String, String> params = new HashMap<>();

		String gpsTimeoutErrorMsg = "Home ZipCode";
		int localMode = 21;

		if (downloadMode == 0) {
			double[] latlon = LocationUtils.getSavedCoordinates(true, getActivity());
			params.put("lat", String.valueOf(latlon[0]));
			params.put("lon", String.valueOf(latlon[1]));
			gpsTimeoutErrorMsg = "GPS";
			localMode = 20;
		} else if (downloadMode == 1) {
			params.put("zipCode", AppPreferences.getHomeZipCode());
		} else if (downloadMode == 2) {
			params.put("zipCode", StringHelper.enteredZipCode);
			gpsTimeoutErrorMsg = "ZipCode";
			localMode = 22;
		} else if (downloadMode == 3) {
			params.put("city", StringHelper.enteredCity);
			params.put("state", StringHelper.enteredState);
			gpsTimeoutErrorMsg = "City";
			localMode = 23;
		}

		// The search radius is sent with every mode.
		params.put("radius", String.valueOf(StringHelper.searchRadius));

		Call<LocalStoreListResponse> call = RequestManager.getInstance().getLocalStoreService
				(getActivity()).getLocalStores(params);

		pendingCalls.add(call);

		// Final copies for the callback; the mode's step is still chosen from downloadMode when
		// the response arrives.
		final String gpsTimeoutErrorMsgCopy = gpsTimeoutErrorMsg;
		final int localModeCopy = localMode;

		call.enqueue(new Callback<LocalStoreListResponse>() {
			@Override
			public void onFailure(Call<LocalStoreListResponse> call, Throwable t) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside onFailure");
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				swipeRefreshLayout.setRefreshing(false);
				RequestManager.getInstance().resetLocalStoreService();
				pendingCalls.remove(call);

				// No error toast for a cancelled call.
				if (!call.isCanceled()) {
					showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
				}

				if (isRefreshPending()) {
					setRefreshPending(false);
				}
				// Failure ends the refresh: the pending and radius flags are cleared, cached rows
				// shown and the in-progress flag released.
				StringHelper.radiusChanged = false;
				queryLocalAndSponsoredStoresFromDB();
				sRefreshInProgress = false;
			}

			@Override
			public void onResponse(Call<LocalStoreListResponse> call, Response<LocalStoreListResponse> response) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse");
				RequestManager.getInstance().resetLocalStoreService();
				pendingCalls.remove(call);

				swipeRefreshLayout.setRefreshing(false);

				if (response.isSuccessful()) {
					AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response success");
					LocalStoreListResponse baseResponse = response.body();

					if (baseResponse.status == 200) {
						AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response success : status Ok");
						if (baseResponse.error == null) {
							AppLog.info(logTag,"callStoreListLocalStoreWS(): Inside OnResponse: response success : status Ok: success");
							// Replaces this chooser's rows in the provider before the mode's step
							// continues with the sponsored stores.
							saveStoreListToDb(getActivity(), baseResponse.localStores, (byte) localModeCopy);
							AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response success : status Ok: success: after save");
							if (downloadMode == 0) {
								localStoreGPSBasedDownloadedDoSomething();
							} else if (downloadMode == 1) {
								localStoreHomeZipCodeBasedDownloadedDoSomething();
							} else if (downloadMode == 2) {
								LocalStoreUserZipCodeBasedDownloadedDoSomething();
							} else if (downloadMode == 3) {
								LocalStoreUserCityStateBasedDownloadedDoSomething();
							}
							sRefreshInProgress = false;
						} else {
							AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response success : status Ok: failure");
                            ProgressDialogHelper.dismissProgressOnHandler(handler);
							ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + "...\n" +
                                    getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
							if (isRefreshPending()) {
								setRefreshPending(false);
							}
							StringHelper.radiusChanged = false;
							queryLocalAndSponsoredStoresFromDB();
							sRefreshInProgress = false;
						}

					} else {
						AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response success : error case");
						ProgressDialogHelper.dismissProgressOnHandler(handler);
						sRefreshInProgress = false;
						if (isRefreshPending()) {
							setRefreshPending(false);
						}
						ErrorResponse error = baseResponse.error;
						// 2106: GPS timeout error
						if (error != null && error.code == 2106) {
							ToastHelper.showToast(error.msg, getActivity());
							showLocationScreen();
						} else {
							// Example: in mode 2 the toast names "ZipCode".
							ToastHelper.showToast(String.format(getResources().getString(R.string.no_data_for_x), gpsTimeoutErrorMsgCopy), getActivity());
							queryLocalAndSponsoredStoresFromDB();
						}
					}
				} else {
					AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: response failure");
					sRefreshInProgress = false;

					AppLog.info(logTag, "callStoreListLocalStoreWS(): Inside OnResponse: Failure: errorMsg"
							+ ErrorParser.parse(response, getActivity()).getMessage());
                    ProgressDialogHelper.dismissProgressOnHandler(handler);
                    ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error)
                            + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());

					if (isRefreshPending()) {
						setRefreshPending(false);
					}
					StringHelper.radiusChanged = false;
					queryLocalAndSponsoredStoresFromDB();
				}
			}
		});
	}

	/**
	 * Chain: runtime permission, then the location-settings request; when location is on, a
	 * progress is shown and locationClient is registered with the observer, whose update ends the
	 * wait. A registration code other than success shows the Play services error dialog when
	 * resolvable, with request code 9000, which onActivityResult here checks. Location still off,
	 * or permission denied, falls back to home zip mode.
	 */
	private void requestLocationUpdate() {
		AppLog.debug(logTag, "requestLocationUpdate()");
		// Set before the permission dialog appears, so the onResume it causes does nothing. It is
		// cleared again on a denial or once the location settings result arrives.
		locationPermissionRequested = true;
		((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new BaseActivity.PermissionCallback() {
			@Override
			public void onPermissionGranted() {
				locationPermissionRequested = true;
				((BaseActivity) getActivity()).requestLocationSettings(new BaseActivity.LocationResultListener() {
					@Override
					public void onResult(boolean result) {
						locationPermissionRequested = false;
						boolean isLocationProviderIsEnabled = LocationUtils.isLocationEnabled(getActivity());
						AppLog.info(logTag, "turnOnGPS(): status = " + result + ", isLocationProviderEnabled = " + isLocationProviderIsEnabled);
						if (result || isLocationProviderIsEnabled) {
							ProgressDialogHelper.showProgressWithCancelRes(R.string.progress_bar_message_getting_current_location, getActivity(), handler, mProgressCancelListener);
							locationClient.addObserver(locationObserver);
							int errorCode = locationClient.register(getActivity().getApplicationContext(), 1, true, false);
							// Registration failed, so the progress and the observer are removed
							// before any dialog appears.
							if (errorCode != ConnectionResult.SUCCESS) {
								ProgressDialogHelper.dismissProgressOnHandler(handler);
								removeLocationUpdate();
								if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
									// Cancelling the dialog sends the user to the location screen.
									googlePlayDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), 9000, errorCode, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											AppLog.info(logTag, "GooglePlay Dialog Cancel clicked");
											showLocationScreen();
											googlePlayResolved = false;
										}
									});

									googlePlayDialog.show();
								} else {
									AppLog.info(logTag, "This device is not supported. GooglePlayServices");
								}
							}
						} else {
							setDownloadMode((byte) 1);
							setStoreType(13, (byte) 1);
							fetchLocalStores();
						}
					}
				}, 100);
			}

			@Override
			public void onPermissionDenied() {
				AppLog.info(logTag, "requestLocationUpdate() : Location denied by user.");
				locationPermissionRequested = false;
				setDownloadMode((byte) 1);
				setStoreType(13, (byte) 1);
				fetchLocalStores();
			}
		});
	}

	/**
	 * Same request shape as callStoreListLocalStoreWS but for sponsored stores, saved under
	 * chooser 0 to 3 (1 for any other mode). Success runs the mode's sponsored step, which saves
	 * the timestamp and ends in onSponsoredStoresDownloaded. Unlike the local call, a non-200
	 * status without code 2106 shows the cached rows without a toast.
	 */
	private void callStoreListSponsoredStoreWS() {
		AppLog.debug(logTag, "callStoreListSponsoredStoreWS()" + downloadMode);
		HashMap<String, String> params = new HashMap<>();

		int sponsoredMode = 1;

		if (downloadMode == 0) {
			double[] latlon = LocationUtils.getSavedCoordinates(true, getActivity());
			params.put("lat", String.valueOf(latlon[0]));
			params.put("lon", String.valueOf(latlon[1]));
			sponsoredMode = 0;
		} else if (downloadMode == 1) {
			params.put("zipCode", AppPreferences.getHomeZipCode());
		} else if (downloadMode == 2) {
			params.put("zipCode", StringHelper.enteredZipCode);
			sponsoredMode = 2;
		} else if (downloadMode == 3) {
			params.put("city", StringHelper.enteredCity);
			params.put("state", StringHelper.enteredState);
			sponsoredMode = 3;
		}

		params.put("radius", String.valueOf(StringHelper.searchRadius));

		Call<SponsoredStoreResponse> call = RequestManager.getInstance().getLocalStoreService
				(getActivity()).getSponsoredLocalStores(params);

		pendingCalls.add(call);

		final int sponsoredModeCopy = sponsoredMode;

		call.enqueue(new Callback<SponsoredStoreResponse>() {
			@Override
			public void onFailure(Call<SponsoredStoreResponse> call, Throwable t) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside onFailure");
				swipeRefreshLayout.setRefreshing(false);
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetLocalStoreService();
				pendingCalls.remove(call);

				if (!call.isCanceled()) {
					showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
				}

				if (isRefreshPending()) {
					setRefreshPending(false);
				}
				StringHelper.radiusChanged = false;
				queryLocalAndSponsoredStoresFromDB();
				sRefreshInProgress = false;
			}

			@Override
			public void onResponse(Call<SponsoredStoreResponse> call, Response<SponsoredStoreResponse> response) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse");
				RequestManager.getInstance().resetLocalStoreService();
				pendingCalls.remove(call);

				if (response.isSuccessful()) {
					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success");
					SponsoredStoreResponse baseResponse = response.body();

					if (baseResponse.status == 200) {
						AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok");
						if (baseResponse.error == null) {
							AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok: success");
							saveStoreListToDb(getActivity(), baseResponse.sponsoredStores, (byte) sponsoredModeCopy);
							AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok: success: after save");
							if (downloadMode == 0) {
								sponsoredStoresGpsBasedDownloadedDoSomething();
							} else if (downloadMode == 1) {
								sponsoredStoresHomeZipCodeBasedDownloadedDoSomething();
							} else if (downloadMode == 2) {
								sponsoredStoresUserZipCodeBasedDownloadedDoSomething();
							} else if (downloadMode == 3) {
								sponsoredStoresUsercityStateBasedDownloadedDoSomething();
							}
							sRefreshInProgress = false;
						} else {
							AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok: failure");
							swipeRefreshLayout.setRefreshing(false);
							ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + "...\n" +
                                    getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
							if (isRefreshPending()) {
								setRefreshPending(false);
							}
							StringHelper.radiusChanged = false;
							queryLocalAndSponsoredStoresFromDB();
							sRefreshInProgress = false;
						}
					} else {
						AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : error case");
						ProgressDialogHelper.dismissProgressOnHandler(handler);
						swipeRefreshLayout.setRefreshing(false);
						if (isRefreshPending()) {
							setRefreshPending(false);
						}
						ErrorResponse error = baseResponse.error;
						// 2106: GPS timeout error
						if (error != null && error.code == 2106) {
							ToastHelper.showToast(error.msg, getActivity());
							showLocationScreen();
						} else {
							queryLocalAndSponsoredStoresFromDB();
						}
						sRefreshInProgress = false;
					}
				} else {
					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response failure");

					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: Failure: errorMsg"
							+ ErrorParser.parse(response, getActivity()).getMessage());
					swipeRefreshLayout.setRefreshing(false);
					ProgressDialogHelper.dismissProgressOnHandler(handler);
					ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + "...\n"
							+ getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
					if (isRefreshPending()) {
						setRefreshPending(false);
					}
					StringHelper.radiusChanged = false;
					queryLocalAndSponsoredStoresFromDB();
					sRefreshInProgress = false;
				}
			}
		});
	}

	/**
	 * Gives every category button the transparent background; callers then highlight the selected
	 * one.
	 */
	private void resetCategoryButtonSelector() {
		if (categoryButtons != null) {
			AppLog.debug(logTag, "resetCategoryButtonSelector");
			Resources res = getActivity().getResources();
			for (Button button : categoryButtons) {
				button.setBackgroundResource(R.drawable.category_panel_button_trans);
				selectedCategoryButton.setTextColor(res.getColor(R.color.button_category));
			}
		}
	}

	/**
	 * Second half of a load. Online without a pending refresh, expired sponsored rows are
	 * downloaded and fresh ones shown from the database; with a pending refresh they are
	 * downloaded regardless; offline the database rows are shown. Database reads go through
	 * runOnUiThread because that step updates views.
	 */
	private void checkBusinessLogicBeforeFetchingSponsoredStores() {
		if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
			return;
		}

		AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingSponsoredStores()");

		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (!isRefreshPending()) {
				if (isSponsoredStoresExpired()) {
					callStoreListSponsoredStoreWS();
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							queryLocalAndSponsoredStoresFromDB();
						}
					});
				}
			} else {
				callStoreListSponsoredStoreWS();
			}
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					queryLocalAndSponsoredStoresFromDB();
				}
			});
		}
	}

	/**
	 * Replaces everything saved under one chooser in a single batch: deletes its store and coupon
	 * rows, inserts each store and its coupons, marks saved favorite stores, then stamps the
	 * download time for that chooser. A null list still deletes the old rows but sets no
	 * timestamp. Any exception while building or applying is logged and the method returns.
	 */
	private void saveStoreListToDb(Context context, ArrayList<NearbyMallStore> allStores, byte chooser) {
		try {
			ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
			String whereClause = "STORE_CHOOSER=" + chooser;

			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI).withSelection(whereClause, null);
			operationList.add(builder.build());

			whereClause = "COUPON_CHOOSER=" + chooser;

			builder = ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection(whereClause, null);
			operationList.add(builder.build());

			if (allStores != null) {
				int total = allStores.size();

				for (int i = 0; i < total; i++) {
					int noOfOffers = 0;
					if (allStores.get(i).coupons != null) {
						noOfOffers = allStores.get(i).coupons.size();
					}

					// Offer tabs are packed as label#order[:]url joined by [,], skipping tabs with
					// an empty label or url. Example: tabs (Deals, 1, u1) and (Menu, 2, u2) give
					// "Deals#1[:]u1[,]Menu#2[:]u2".
					StringBuilder tagsBuilder = new StringBuilder(1);

					if (allStores.get(i).addtabs != null) {
						for (OfferTabInfo tabInfo : allStores.get(i).addtabs) {
							if (!TextUtils.isEmpty(tabInfo.label) && !TextUtils.isEmpty(tabInfo.url)) {
								if (tagsBuilder.length() > 0) {
									tagsBuilder.append("[,]");
								}
								tagsBuilder.append(tabInfo.label);
								tagsBuilder.append("#");
								tagsBuilder.append(tabInfo.order);
								tagsBuilder.append("[:]");
								tagsBuilder.append(tabInfo.url);
							}
						}
						allStores.get(i).mStoreOfferTabs = tagsBuilder.toString();
					}

					DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, operationList, allStores.get(i), chooser,
						noOfOffers, noOfOffers > 0 ? allStores.get(i).coupons.get(0).name : null, false);

					if (noOfOffers > 0) {
						for (int j = 0; j < noOfOffers; j++) {
							// A coupon whose id is in FavoriteSyncHelper.offerIds is saved with
							// its favorite flag set, so favorites survive the row replacement.
							long[] favoriteCouponIds = FavoriteSyncHelper.offerIds;
							if (favoriteCouponIds != null) {
								int count = favoriteCouponIds.length;
								for (int k = 0; k < count; k++) {
									if (allStores.get(i).coupons.get(j).id == FavoriteSyncHelper.offerIds[k]) {
										allStores.get(i).coupons.get(j).mCouponFavoriteFlag = 1;
										break;
									}
								}
							}

							// Each coupon also carries its store's name, category and id into the
							// coupon table.
							allStores.get(i).coupons.get(j).mStoreName = allStores.get(i).name;
							allStores.get(i).coupons.get(j).mStoreCategory = allStores.get(i).category;
							allStores.get(i).coupons.get(j).mStoreId = allStores.get(i).id;

							DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, operationList, allStores.get(i).coupons.get(j), chooser);
						}
					}
				}

				// Example: favorite ids 7 and 9 with chooser 21 give "STORE_CHOOSER = 21 AND
				// STORE_ID IN (7,9)".
				StringBuilder favStoreID = new StringBuilder();
				long[] favoriteStoreIds = FavoriteSyncHelper.favoriteStoreIds;
				if (favoriteStoreIds != null) {
					int count = favoriteStoreIds.length;
					for (int i = 0; i < count; i++) {
						if (i != 0) {
							favStoreID.append(",");
						}
						favStoreID.append(FavoriteSyncHelper.favoriteStoreIds[i]);
					}
					whereClause = "STORE_CHOOSER = " + chooser + " AND STORE_ID IN (" + favStoreID.toString() + ")";

					AppLog.info(logTag, "saveStoreListInDB(): Sync Fav: " + favStoreID.toString());
					builder = ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI).withSelection(whereClause, null).
							withValue("FAVORITE", 1);

					operationList.add(builder.build());
				}

				// The response's list is emptied once its operations are built.
				allStores.clear();

				// 0-3: sponsored stores, 20-23: local stores (GPS, home zip, user zip, city/state)
				switch (chooser) {
                    // Maps each chooser to its timestamp setter; other choosers, such as 24, set
                    // none.
                    case 0:
                        AppPreferences.setLocalSponsoredGps(System.currentTimeMillis());
                        break;
                    case 1:
                        AppPreferences.setLocalSponsoredHomeZip(System.currentTimeMillis());
                        break;
                    case 2:
                        AppPreferences.setLocalSponsoredUserZip(System.currentTimeMillis());
                        break;
                    case 3:
                        AppPreferences.setLocalSponsoredCityState(System.currentTimeMillis());
                        break;
                    case 20:
                        AppPreferences.setTimeStampForGps(System.currentTimeMillis());
                        break;
                    case 21:
                        AppPreferences.setTimeStampHomeZip(System.currentTimeMillis());
                        break;
                    case 22:
                        AppPreferences.setTimeStampUserZip(System.currentTimeMillis());
                        break;
                    case 23:
                        AppPreferences.setTimeStampCityState(System.currentTimeMillis());
                        break;
                    default:
                        break;
				}
			}

			context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operationList);
		} catch (Exception e) {
			AppLog.debug(logTag, "throws DataException : " + e);
		}
	}

	/**
	 * activityRestarted is saved as true unconditionally, so a restored fragment rebuilds its
	 * category panel in onResume.
	 */
	private void saveValuesForNextLaunch(Bundle bundle) {
		AppLog.debug(logTag, "saveValuesForNextLaunch ");
		bundle.putByte(savedStateLocationRequestIdKey, locationRequestId);
		bundle.putBoolean(activityRestartedKey, true);
		bundle.putString(currentCategoryNameKey, currentCategoryName);
		bundle.putInt(currentCategoryIdKey, currentCategoryId);
		bundle.putBoolean(fromGpsSettingScreenKey, fromGpsSettingScreen);
		bundle.putInt(currentStoreTypeKey, storeType);
		bundle.putByte(sponsoredChooserKey, sponsoredChooser);
		bundle.putByte(downloadModeKey, downloadMode);
		bundle.putByte(localStoreChooserKey, localStoreChooser);
		bundle.putBoolean(comingFromOfferScreenKey, comingFromOfferScreen);
	}

	public boolean isUserEnteredLocationSameAsHomeZip() {
		return prefs.getString("userEnteredLocation", "")
				.equalsIgnoreCase(prefs.getString("homeZipCode", ""));
    }

	/**
	 * Category list saved: stamps the download time for the 12-hour check and builds the panel,
	 * which continues to fetchStores.
	 */
	public void checkingCategoryStatusFinishedDoSomething() {
		AppLog.debug(logTag, "checkingCategoryStatusFinishedDoSomething()");
		setCategoryDownloadedTime(System.currentTimeMillis());
		initStoreCategories();
	}

	/**
	 * The badge count is the number of chooser-24 favorite copies.
	 */
	private void onFavoriteCursorLoaded(Cursor cursor) {
		updateFavoriteCount(cursor.getCount());
	}

	/**
	 * Entry point once the location source is chosen. Online, a progress is shown; expired local
	 * rows or a pending refresh call the local web service, while fresh rows skip to the sponsored
	 * check. Offline it toasts and shows cached rows, unless the fragment is detached. The
	 * progress is closed by queryLocalAndSponsoredStoresFromDB or by a callback.
	 */
	public void fetchLocalStores() {
		AppLog.debug(logTag, "fetchLocalStores()");
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			ProgressDialogHelper.showCancelableProgressRes(R.string.progress_bar_message_loading_stores_and_offers, false, handler, getActivity());
			if (!isRefreshPending()) {
				if (isLocalStoresExpired()) {
					callStoreListLocalStoreWS();
				} else {
					checkBusinessLogicBeforeFetchingSponsoredStores();
				}
			} else {
				callStoreListLocalStoreWS();
			}
		} else {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showToast(getActivity().getResources()
                            .getString(R.string.toast_network_not_available)
                            + "...\n"
                            + getActivity().getResources().getString(
                            R.string.toast_loading_cache_data), getActivity());
					queryLocalAndSponsoredStoresFromDB();
				}
			});
		}
	}

	private void askForLocationAccessPermission() {
		AppLog.debug(logTag, "askForLocationAccessPermission()");

		showAlertDialog(4);
	}

	/**
	 * Runs only for a request made by checkBusinessLogicBeforeFetchingStores (id 1). If the fix is
	 * not within 5.0 of the last saved position, isWithinMilesCoords' unit, the cache is skipped and
	 * stores are fetched again. Otherwise fetchLocalStores decides from the cache age.
	 */
	private void locationUpdated(LocationHandler lhandler, Location location) {
		AppLog.debug(logTag, "  locationUpdated(): " + location);

		if (locationRequestId == 1) {
			double[] oldLatLon = LocationUtils.getSavedCoordinates(true, getActivity());
			double[] newLatLon = LocationUtils.getSavedCoordinates(false, getActivity());

			// GPS mode is set before the distance check so both branches use choosers 0 and 20 and
			// the GPS coordinates.
			setDownloadMode((byte) 0);
			setStoreType(12, (byte) 0);
			if (!LocationUtils.isWithinMilesCoords(oldLatLon, newLatLon, 5.0F)) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					ProgressDialogHelper
							.showCancelableProgressRes(R.string.progress_bar_message_loading_stores_and_offers, false, handler, getActivity());
					callStoreListLocalStoreWS();
				} else {
					ToastHelper.showToast(getActivity().getResources()
							.getString(R.string.toast_network_not_available) + "...\n"
							+ getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
					queryLocalAndSponsoredStoresFromDB();
				}
			} else {
				fetchLocalStores();
			}
		}
	}

	/**
	 * Shared tail of the local steps: the local rows are in place, so the sponsored rows are
	 * checked next.
	 */
	private void localStoreDownloadedDoSomething() {
		AppLog.debug(logTag, "localStoreDownloadedDoSomething()");
		checkBusinessLogicBeforeFetchingSponsoredStores();
	}

	/**
	 * Each local step stamps its own local timestamp and fixes downloadMode, then continues
	 * through localStoreDownloadedDoSomething.
	 */
	public void localStoreGPSBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "localStoreGPSBasedDownloadedDoSomething()");
		saveGpsTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 0);
		localStoreDownloadedDoSomething();
	}

	public void localStoreHomeZipCodeBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "localStoreHomeZipCodeBasedDownloadedDoSomething()");
		saveHomeZipTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 1);
		localStoreDownloadedDoSomething();
	}

	/**
	 * The trimmed entered zip is saved because the mode 2 title reads "userEnteredZipCode".
	 */
	public void LocalStoreUserZipCodeBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "LocalStoreUserZipCodeBasedDownloadedDoSomething()");
		saveUserZipTimeStamp(System.currentTimeMillis());
		prefs.edit().putString("userEnteredZipCode",
				StringHelper.enteredZipCode.trim()).commit();
		setDownloadMode((byte) 2);
		localStoreDownloadedDoSomething();
	}

	/**
	 * City and state are saved in the same form the title uses: city capitalized and state
	 * upper-cased. With locationChanged set the sponsored stores are fetched without checking the cache.
	 */
	public void LocalStoreUserCityStateBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "LocalStoreUserCityStateBasedDownloadedDoSomething");
		saveCityStateTimeStamp(System.currentTimeMillis());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("city", StringHelper.toTitleCase(StringHelper.enteredCity).trim());
		editor.putString("state", StringHelper.enteredState.trim().toUpperCase(Locale.getDefault()));
		editor.commit();
		setDownloadMode((byte) 3);

		if (StringHelper.locationChanged) {
			callStoreListSponsoredStoreWS();
		} else {
			checkBusinessLogicBeforeFetchingSponsoredStores();
		}
	}

	public boolean handleBackPressed() {
		return false;
	}

	/**
	 * Each sponsored step stamps its sponsored timestamp, fixes downloadMode and finishes through
	 * onSponsoredStoresDownloaded; the GPS one also resets the pair to (12, 0).
	 */
	public void sponsoredStoresGpsBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "sponsoredStoresGpsBasedDownloadedDoSomething()");
		saveSponsoredGpsTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 0);
		setStoreType(12, (byte) 0);
		onSponsoredStoresDownloaded();
	}

	public void sponsoredStoresHomeZipCodeBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "sponsoredStoresHomeZipCodeBasedDownloadedDoSomething()");
		saveSponsoredHomeZipTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 1);
		onSponsoredStoresDownloaded();
	}

	public void sponsoredStoresUserZipCodeBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "sponsoredStoresUserZipCodeBasedDownloadedDoSomething()");
		saveSponsoredUserZipTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 2);
		onSponsoredStoresDownloaded();
	}

	public void sponsoredStoresUsercityStateBasedDownloadedDoSomething() {
		AppLog.debug(logTag, "sponsoredStoresUsercityStateBasedDownloadedDoSomething()");
		saveSponsoredCityStateTimeStamp(System.currentTimeMillis());
		setDownloadMode((byte) 3);
		onSponsoredStoresDownloaded();
	}

	/**
	 * Chooses the location source: home zip when UIUtils.hasGps is false; with GPS, a stored fix
	 * that has not expired is reused unless a refresh is pending; otherwise a new fix is requested
	 * with request id 1.
	 */
	public void checkBusinessLogicBeforeFetchingStores() {
		AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores()");

		if (!UIUtils.hasGps(getActivity())) {
			setDownloadMode((byte) 1);
			setStoreType(13, (byte) 1);
			fetchLocalStores();
		} else {
			fromGpsSettingScreen = false;
			if (!locationClient.isStoredLocationExpired(getActivity()) && !isRefreshPending()) {
				setDownloadMode((byte) 0);
				setStoreType(12, (byte) 0);
				fetchLocalStores();
			} else {
				AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores(): Location is expire");
				locationRequestId = 1;
				requestLocationUpdate();
			}
		}
	}

	/**
	 * Receives results from locationClient. Each notification stops updates and the progress. A
	 * Location goes to locationUpdated; a string ("timeout" also toasts) or an ApiException falls
	 * back to home zip mode when request 1 is open. The id is reset afterwards.
	 */
	private class LocationUpdateObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			removeLocationUpdate();
			ProgressDialogHelper.dismissProgressOnHandler(handler);
			if (data instanceof Location && getActivity() != null) {
				locationUpdated((LocationHandler) observable, (Location) data);
			} else if (data instanceof String) {
				String status = (String) data;
				if (status.equalsIgnoreCase("invalid")) {
					AppLog.debug("LocalStoreFragment: LocationUpdateListener", "  location update(): invalid");
				} else if (status.equalsIgnoreCase("timeout")) {
					AppLog.debug("LocalStoreFragment: LocationUpdateListener", "  location update(): timeout");
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastHelper.showCenteredToast(R.string.location_timeout_loading_home_zip_data, getActivity());
						}
					});
				}
				if (locationRequestId == 1) {
					setDownloadMode((byte) 1);
					setStoreType(13, (byte) 1);
					fetchLocalStores();
				}
			} else if (data instanceof ApiException) {
				AppLog.debug(logTag, ": LocationUpdateListener: location update(): ApiException");
				if (locationRequestId == 1) {
					setDownloadMode((byte) 1);
					setStoreType(13, (byte) 1);
					fetchLocalStores();
				}
			}
			locationRequestId = -1;
		}
	}

	/**
	 * Pending favorite state for one store; chooser is the STORE_CHOOSER of the tapped row as
	 * text, used to find its coupons.
	 */
	private class FavoriteEntry {
		public long storeId;
		public String chooser;
		// 1 when the store was already a favorite in the database
		public int storedFlag;
	}

	/**
	 * Handles icon taps from store rows: dial, favorite toggle and map.
	 */
	private class EventListener implements BaseViewHolder.ViewHolderEventListener {
        @Override
        public void onCallIconClicked(String phoneNumber, String number) {
            if (!UIUtils.hasTelephony(getActivity())) {
                ToastHelper.showCenteredToast(R.string.toast_call_feature_not_supported, getActivity());
            } else {
                // The dialer opens only on telephony devices and with a non-empty number;
                // otherwise a toast explains.
                if (phoneNumber == null || phoneNumber.equalsIgnoreCase("")) {
                    ToastHelper.showCenteredToast(R.string.phone_number_not_available, getActivity());
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + phoneNumber));
                    startActivity(callIntent);
                }
            }
        }

        /**
         * Requires a network. Marking sends the id to the server and adds an entry; if the store
         * was unmarked earlier from a stored favorite, that pending removal is cancelled and the
         * entry keeps storedFlag 1. Unmarking sends the removal and queues a database change only
         * for stored favorites. Example: stored favorite 42 tapped twice leaves no pending change,
         * and so does a new store tapped twice.
         */
        @Override
        public void onFavouriteIconClicked(View v, int position,
                                           String number, byte choiceOfCouponORStore,
                                           boolean isDislike, String storeName, String storeLat,
                                           String storeLon) {
            AppLog.debug(LocalStoreFragment.this.logTag,
                    "onFavouriteIconClicked(): StoreId = " + number);

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
            } else {
                final long id = Integer.parseInt(number);

                if (favoriteStores.get(id) == null) {

                    AppLog.debug(logTag,
                            "onFavouriteIconClicked(): Set FAV, \tstoreId = "
                                    + id + ", mPosition = "
                                    + position);

                    markOrUnmarkFavorite(number, true);

                    ((ImageView) v).setImageDrawable(LocalStoreFragment.this.getActivity().getResources()
                            .getDrawable(R.drawable.ic_wrapper_favorite_enable));

                    final FavoriteEntry currentStore = new FavoriteEntry();

                    if (unfavoriteStores.get(id) != null) {
                        LocalStoreFragment.this.unfavoriteStores.remove(id);
                        currentStore.storedFlag = 1;
                    } else
                        currentStore.storedFlag = 0;

                    currentStore.storeId = id;
                    currentStore.chooser = "" + choiceOfCouponORStore;
                    LocalStoreFragment.this.favoriteStores.put(id, currentStore);
                } else {
                    AppLog.debug(LocalStoreFragment.this.logTag,
                            "onFavouriteIconClicked(): Set UN-FAV, \tstoreId = "
                                    + id + ", mPosition = "
                                    + position);

                    markOrUnmarkFavorite(number, false);

                    ((ImageView) v).setImageDrawable(LocalStoreFragment.this.getActivity().getResources()
                            .getDrawable(R.drawable.ic_wrapper_favorite_disable));
                    if (((FavoriteEntry) favoriteStores.get(id)).storedFlag == 1)
                        LocalStoreFragment.this.unfavoriteStores.put(id,
                                (FavoriteEntry) favoriteStores.get(id));
                    LocalStoreFragment.this.favoriteStores.remove(id);
                }
            }
        }

		@Override
		public void onMapIconClicked(String storeId, String storeName, String storeAddress, String storeLat,
				String storeLon, String city, String state, String zip, String phoneNumber) {
			showStoreOnMap(storeId, storeName, storeAddress, storeLat, storeLon, city, state, zip, phoneNumber);
		}
	}

	/**
	 * Appends the id to the pending add or remove list in preferences, drops a leading comma and
	 * whitespace, and sends the whole list. A successful response without error clears that list;
	 * a failure keeps it, so the ids go again with the next tap. Example: stored "42," plus 57
	 * gives "42,,57," and requests [42, 57].
	 */
	private void markOrUnmarkFavorite(String productId, boolean isFavorite) {
		String currentStoreIds;

		if (isFavorite) {
			StringBuilder favoriteStoreIdList = new StringBuilder();
			favoriteStoreIdList.append(AppPreferences.getSelectedFavStores());
			favoriteStoreIdList.append(",");
			favoriteStoreIdList.append(productId);
			favoriteStoreIdList.append(",");
			currentStoreIds = favoriteStoreIdList.toString();
			if (currentStoreIds.startsWith(",")) {
				currentStoreIds = currentStoreIds.substring(1, favoriteStoreIdList.toString().length());
			}
			AppPreferences.setSelectedFavStores(currentStoreIds.replaceAll("\\s+", ""));
		} else {
			StringBuilder removedStoreIdList = new StringBuilder();
			removedStoreIdList.append(AppPreferences.getUnselectedFavStores());
			removedStoreIdList.append(",");
			removedStoreIdList.append(productId);
			removedStoreIdList.append(",");

			currentStoreIds = removedStoreIdList.toString();
			if (currentStoreIds.startsWith(",")) {
				currentStoreIds = currentStoreIds.substring(1, removedStoreIdList.toString().length());
			}

			AppPreferences.setUnselectedFavStores(currentStoreIds.replaceAll("\\s+", ""));
		}

		if (TextUtils.isEmpty(currentStoreIds)) {
			return;
		}

		// The request carries the whole pending list, including the id just tapped. Brackets are
		// stripped and blank pieces skipped, so "42," becomes [42].
		String[] productIdArray = currentStoreIds.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*");
		List<String> items = Arrays.asList(productIdArray);
		List<Long> neededIds = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			String storeId = items.get(i);
			if (!TextUtils.isEmpty(storeId)) {
				neededIds.add(Long.parseLong(storeId));
			}
		}

		RequestManager.FavoriteStoreService serviceCall = RequestManager.getInstance().getFavoriteStoreService(getActivity());
		Call<CommonResponse> favoriteStore;
		if (isFavorite) {
			favoriteStore = serviceCall.addFavoriteStores(neededIds);
		} else {
			favoriteStore = serviceCall.removeFavoriteStores(neededIds);
		}

		favoriteStore.enqueue(new Callback<CommonResponse>() {
			@Override
			public void onFailure(Call<CommonResponse> call, Throwable t) {
				AppLog.info(logTag, "markOrUnmarkcall: Inside failure");
				RequestManager.getInstance().resetFavoriteStoreService();
			}

			@Override
			public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				RequestManager.getInstance().resetFavoriteStoreService();

				if (response.isSuccessful()) {
					AppLog.info(logTag, "markOrUnmarkcall: Inside success");
					CommonResponse baseResponse = response.body();
					if (baseResponse.status == 200) {
						AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok");
						if (baseResponse.error != null) {
							AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : failure");
						} else {
							AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : success");
							if (isFavorite) {
								AppPreferences.setSelectedFavStores("");
							} else {
								AppPreferences.setUnselectedFavStores("");
							}
						}
					} else {
						AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : fail");
					}
				} else {
					AppLog.info(logTag, "markOrUnmarkcall: Inside Success: failure"
							+ ErrorParser.parse(response, getActivity()).getMessage());
				}
			}
		});
	}

	private void onStoreClicked(Cursor cursor) {
		comingFromOfferScreen = false;
		Intent intent = null;

		String storeId = cursor.getString(1);
		String storeName = cursor.getString(2);
		String storeAddress = cursor.getString(3);
		String storeLat = cursor.getString(8);
		String storeLon = cursor.getString(9);
		String city = cursor.getString(4);
		String state = cursor.getString(5);
		String zip = cursor.getString(6);
		String phoneNumber = cursor.getString(7);
		String storeType = cursor.getString(15);
		byte storeChooser = Byte.parseByte(cursor.getString(14));
		String customUrl = cursor.getString(21);
		int totalCoupons = Integer.parseInt(cursor.getString(18));

		intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("OffersFragment#store_id", storeId);
		intent.putExtra("OffersFragment#coupon_chooser", storeChooser);
		intent.putExtra("OffersFragment#store_name", storeName);
		intent.putExtra("OffersFragment#store_address", storeAddress);
		intent.putExtra("OffersFragment#store_city", city);
		intent.putExtra("OffersFragment#store_state", state);
		intent.putExtra("OffersFragment#store_zip_code", zip);
		intent.putExtra("OffersFragment#store_lat", storeLat);
		intent.putExtra("OffersFragment#store_lon", storeLon);
		intent.putExtra("OffersFragment#store_phone_no", phoneNumber);
		intent.putExtra("OffersFragment#store_url", cursor.getString(13));

		intent.putExtra("OffersFragment#store_id", cursor.getString(1));
		intent.putExtra("OffersFragment#store_category", cursor.getString(11));
		intent.putExtra("OffersFragment#store_description", cursor.getString(17));
		intent.putExtra("OffersFragment#store_type", storeType);
		intent.putExtra("OffersFragment#offer_tabs", cursor.getString(22));
		intent.putExtra("OffersFragment#fragmentContainerId", R.id.fragment_local_store_root_view);

		if (!TextUtils.isEmpty(customUrl)) {
			StringBuilder urlString = new StringBuilder();
			if (customUrl.indexOf("http://") == -1 && customUrl.indexOf("https://") == -1) {
				urlString.append("http://");
				urlString.append(customUrl);
			} else {
				urlString.append(customUrl);
			}

			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				Context context = getActivity();
				Intent intentCustomWebView = new Intent(context,
						CustomWebViewActivity.class);
				intentCustomWebView.putExtra(
						"CustomWebviewFragment#web_url",
						urlString.toString());
				intentCustomWebView.putExtra(
						"CustomWebviewFragment#title",
						storeName);
				intentCustomWebView.putExtra(
						"CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_OFFER",
						true);
				startActivity(intentCustomWebView);
			} else {
				ToastHelper.showToast(getActivity().getResources().getString(
						R.string.toast_network_not_available), getActivity());
			}
		} else {
			if ((storeChooser == sponsoredChooser || storeChooser == 27)
					&& storeType.equalsIgnoreCase("xAD_Sponsored")) {
				AppConfig.clickedStores.clear();
				intent.setClass(getActivity(), SponsoredDetailActivity.class);
				startActivity(intent);
			} else if (storeType.equalsIgnoreCase("xAD_Organic")) {
				showStoreOnMap(storeId, storeName,
						storeAddress, storeLat,
						storeLon, city, state, zip, phoneNumber);
			} else {
				if (storeChooser == sponsoredChooser) {
					AppConfig.clickedStores.clear();
				} else {
					AppConfig.clickedStores.clear();
				}

				if (totalCoupons != 0) {
					intent.setClass(getActivity(), OffersActivity.class);
					startActivity(intent);
				} else {
					ToastHelper.showToast(getActivity()
						.getString(R.string.toast_no_offer_found), getActivity());
				}
			}
		}
		final String storeTypeCopy = storeType;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (storeTypeCopy != null) {
					storeTypeCopy.equalsIgnoreCase("Local");
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Opens MapsActivity with the store's details; it needs the device check to pass, a network
	 * and non-empty lat and lon, and each failing condition shows its own toast.
	 */
	public void showStoreOnMap(String id, String storeName, String address, String lat, String lon,
	                             String city, String state, String zip, String phone) {
		if (UIUtils.isAmazonDevice()) {
			ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
		} else {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				if (lat != null && lon != null && lat.length() > 0
					&& lon.length() > 0) {
					Intent intent = new Intent(getActivity(),
						MapsActivity.class);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeLat",
						lat);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeLon",
						lon);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeName",
						storeName);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeAddress",
						address);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeCity",
						city);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeState",
						state);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storeZipcode",
						zip);
					intent.putExtra(
						"com.mm.views.ui.MapsActivity#storePhone",
						phone);
					startActivity(intent);
				}
				else {
					ToastHelper.showToast(getResources().getString(R.string.location_not_available), getActivity());
				}
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
			}
		}
	}

	/**
	 * Rebuilds the category panel from saved preferences: button 0 is All (id 105), then one
	 * button per saved category. Example: a count of 3 gives 4 buttons, and button 2 reads
	 * "localStorescategory_name1" and "localStorescategory_id1". All becomes selected and current,
	 * the arrows are wired, and the return value is the saved count without All, or 0 when there
	 * are none or the views are gone.
	 */
	private int bindCategoryPanelView() {
		AppLog.debug(logTag, "bindCategoryPanelView");

		if (getActivity() == null || rootView == null) {
			return 0;
		}

		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) rootView
				.findViewById(R.id.Layout_category_panel_container);
		container.removeAllViews();
		// A fresh layout is inflated for each button, because a view can be added to only one
		// parent; the next one is inflated right after each add.
		View buttonLayout = inflator.inflate(
				R.layout.category_panel_button_layout, null);
		int categorycount = getCategoryCount();
		if (categorycount == 0) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.showCenteredToast(R.string.no_category_found, getActivity());
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
			}
			return 0;
		}

		int buttons = categorycount + 1;

		categoryButtons = new Button[buttons];
		for (int i = 0; i < buttons; i++) {
			categoryButtons[i] = (Button) buttonLayout
					.findViewById(R.id.Button_category_panel);

			if (i == 0) {
				categoryButtons[i].setText(allCategoryLabel);
				categoryButtons[i].setId(allCategoryId);
			} else {

				int j = i - 1;
				categoryButtons[i]
						.setText(prefs.getString("localStorescategory_name" + j, ""));
				categoryButtons[i]
						.setId(prefs.getInt("localStorescategory_id" + j, -1));
			}
			categoryButtons[i].setTag(i);
			categoryButtons[i]
					.setOnClickListener(categoryButtonClickListener);
			container.addView(buttonLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonLayout = inflator.inflate(R.layout.category_panel_button_layout, null);

		}
		selectedCategoryButton = categoryButtons[0];

		if (selectedCategoryButton != null) {
			currentCategoryName = selectedCategoryButton.getText().toString();
			currentCategoryId = selectedCategoryButton.getId();
		}

		if (selectedCategoryButton != null) {
			resetCategoryButtonSelector();
			selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
			selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
		}

		final ImageView previous = (ImageView) rootView
				.findViewById(R.id.ImageView_previous);
		final ImageView next = (ImageView) rootView
				.findViewById(R.id.ImageView_next);
		final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);
		// Runs once after layout, when the strip has its measured width, then removes itself.
		scrollView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
									if (scrollView != null && scrollView.getChildAt(0) != null) {

										categoryScrollMaxOffset = scrollView
												.getChildAt(0).getMeasuredWidth()
                                                - UIUtils.getScreenWidth(getActivity());

										scrollView
												.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}
							}
						});
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
				updateScrollArrows(scrollView, previous, next);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
				updateScrollArrows(scrollView, previous, next);
			}
		});
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				updateScrollArrows(scrollView, previous, next);
				return false;
			}
		});

        // Arrow visibility is settled 100 ms after binding.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCategoryArrows();
            }
        }, 100);

		return categorycount;
	}

	/**
	 * Linear search by view id; returns null when the panel is not built or no button has that id,
	 * and with duplicate ids the first button wins.
	 */
	private Button getCategoryButtonById(int id) {
		AppLog.debug(logTag, "getCategoryButtonById: " + id);
		if (categoryButtons != null) {
			int size = categoryButtons.length;
			for (int j = 0; j < size; j++) {
				if (categoryButtons[j].getId() == id) {
					return categoryButtons[j];
				}
			}
		}
		return null;
	}

	/**
	 * The result comes back to onActivityResult under request code 1.
	 */
	public void showLocationScreen() {
		AppLog.debug(logTag, "showLocationScreen()");
		fromGpsSettingScreen = false;
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), SetLocationActivity.class);
			startActivityForResult(intent, 1);
		}
	}
}
