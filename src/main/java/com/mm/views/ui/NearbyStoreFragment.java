/*
 * Loads brand stores near a chosen location, caches them in the content provider and shows them in
 * a list. The location choice is held as downloadMode. checkBusinessLogicBeforeFetchingStores,
 * fetchNearByStores and the location observer use it to decide between reading cached rows and
 * calling the nearby-store service. A download replaces every store and coupon row for its chooser
 * number (34 to 37) in one batch. queryNearByStoresFromDb then restarts loader 25, and
 * onStoresLoaded passes the cursor to the adapter. Favorite taps are sent to the server at once
 * but are held in two maps until updateFavoriteStatuses writes them to the provider; onPause and
 * refreshStores run it before a reload rebuilds the maps.
 */
package com.mm.views.ui;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.data.provider.DataProviderContract.CouponTable;
import com.mm.views.data.provider.DataProviderContract.StoreTable;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.ErrorResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.NearbyStoreResponse;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.Offers;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.phone.SetLocationActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.StringHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists nearby brand stores for the current download mode (GPS, home zip code,
 * user zip code or city/state).
 */
public class NearbyStoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Argument key read in onCreate. When it is true, storeRefreshing starts as true, so the first
     * fetch downloads instead of reading the cache.
     */
    public static String launchFromNotificationKey = "NearbyStoreFragment#launchFromNotification";
    /**
     * Static, so it is shared by every instance of this fragment. refreshStores does nothing while
     * it is set. Every outcome of the nearby-store call clears it, and so does onResume.
     */
    private static boolean refreshInProgress;
    private final String logTag = "NearbyStoreFragment";
    /**
     * The keys from here to storeChooserKey name the saved-state bundle entries written by
     * saveStateForNextLaunch and read by restoreSavedState.
     */
    private final String locationRequestIdKey = "savedStateLocationRequestId";
    private final String activityRestartedKey = "activityRestared";
    private final String storeTypeKey = "mCurrentStoreType";
    private final String downloadModeKey = "mCurrentDownloadMode";
    private final String storeChooserKey = "StoreChooser";
    private String title = "Nearby Stores";
    private ViewGroup rootView;
    /**
     * -1 means no location request is waiting and 5 means a fix is awaited.
     * checkBusinessLogicBeforeFetchingStores sets 5. The observer reads it and then resets it to
     * -1, so only the first update after a request starts a fetch.
     */
    private byte locationRequestId = -1;
    /**
     * While true, fetchNearByStores skips the cache check and downloads, and
     * checkBusinessLogicBeforeFetchingStores skips a recent GPS fix and asks for a new one. Each
     * download handler clears it.
     */
    private boolean storeRefreshing = false;
    private CustomRecyclerView recyclerView;
    private NearbyStoreAdapter adapter;
    private LinearLayout bottomAdLayout = null;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private LocationHandler locationProvider;
    private SharedPreferences preferences;
    /**
     * Store id to StoreFavorite for stores currently shown as favorite. favoriteFlag 1 means the
     * provider already marks the row as favorite; 0 means it was marked during this session and
     * still has to be written.
     */
    private LongSparseArray favoriteStores = new LongSparseArray();
    /**
     * Stores that were stored as favorites and were unmarked during this session.
     * updateFavoriteStatuses clears their FAVORITE flag and deletes their chooser 24 copies.
     */
    private LongSparseArray previousFavoriteStores = new LongSparseArray();
    /**
     * 12 GPS, 13 home zip, 14 user zip and 15 city/state. Only isNearByStoresExpired reads it, to
     * choose which cache timestamp to check.
     */
    private int storeType;
    /**
     * 0 GPS, 1 home zip, 2 user zip, 3 city/state. It selects the request parameters, the chooser
     * number the response is saved under and the post-download handler.
     */
    private byte downloadMode;
    private final int fetchModeOne = 1;
    private final int fetchModeZero = 0;
    private final int fetchModeDefault = 0;
    /**
     * STORE_CHOOSER value that onCreateLoader filters on. queryNearByStoresFromDb sets it from
     * downloadMode before restarting the loader. It is kept in saved state.
     */
    private byte storeChooser = -1;
    /**
     * Registered on locationProvider in requestLocationUpdate and removed by removeLocationUpdate.
     */
    private LocationUpdateObserver locationObserver;
    /**
     * Set when the location screen returns a mode. Cleared by showLocationScreen and at the end
     * of onResume.
     */
    private boolean returnedFromSetLocation = false;
    /**
     * Set when the user is sent to the system location settings. When onResume sees it in GPS mode
     * with the permission flag set, it reruns the location logic instead of reading the cache.
     */
    private boolean locationSettingsPending = false;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Created in onCreate. It is used for progress-dialog calls and for the delayed fetch in
     * onResume, and onDestroy clears its pending messages.
     */
    private Handler handler;
    /**
     * Set by onActivityResult for request 9000, or reset when the Play services dialog is
     * cancelled. onResume then opens the location screen instead of fetching.
     */
    private boolean googlePlayErrorShown = false;
    /**
     * Kept so onPause can dismiss the Play services dialog before the fragment leaves the screen.
     */
    private Dialog googleErrorDialog;
    private AlertDialog locationDialog;
    private RelativeLayout tapToRefreshLayout;
    /**
     * True while the system permission request from requestLocationUpdate is open. onResume
     * returns early so the request is not started again.
     */
    private boolean waitingForPermission = false;
    /**
     * Used for the cancellable "getting current location" progress. Cancelling stops listening for
     * a fix and lets the user pick a location by hand instead.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            AppLog.debug(logTag, "ProgressBar : onCancel()");
            removeLocationUpdate();
            showLocationScreen();
        }
    };

    // Runs after the set location screen returned a new download mode
    private Runnable activityResultRunnable = new Runnable() {

        @Override
        public void run() {
            // A radius change sets the refresh flag, so the fetch below downloads with the new
            // radius instead of reusing cached rows.
            if (StringHelper.radiusChanged) {
                AppLog.debug(logTag, "onActivityResult(): radius updated set store refresh true");
                setStoreRefreshing(true);
            }
            // In GPS mode the stored fix time is set to 0 before fetchStores. The location flow
            // then goes through the permission and provider checks again.
            if (downloadMode == 0) {
                AppLog.debug(logTag, "onActivityResult(): DownloadMode.MODE_GPS");
                if (locationProvider != null) {
                    LocationUtils.setGpsTimeStamp(getActivity(), 0L);
                }
                fetchStores();
            } else if (downloadMode == 1) {
                AppLog.debug(logTag, "onActivityResult(): DownloadMode.MODE_HOME_ZIP_CODE");
                // Type 13 makes isNearByStoresExpired check the home-zip cache timestamp.
                setStoreType(13);
                AppLog.debug(logTag, "onActivityResult(): fetchNearByStores()");
                fetchNearByStores();
            } else if (downloadMode == 2) {
                AppLog.debug(logTag, "onActivityResult(): DownloadMode.MODE_USER_ZIP_CODE");
                setStoreType(14);
                // A changed location means the cached rows for this mode belong to another zip, so
                // refreshStores forces a download.
                if (StringHelper.locationChanged) {
                    AppLog.debug(logTag, "onActivityResult(): refreshStores()");
                    refreshStores();
                } else {
                    // Entering the home zip again switches to home mode, so the home-zip cache
                    // under chooser 35 is read instead of the user-zip one.
                    if (isUserZipSameAsHome()) {
                        setStoreType(13);
                        setDownloadMode((byte) 1);
                    }
                    AppLog.debug(logTag, "onActivityResult(): fetchNearByStores()");
                    fetchNearByStores();
                }
            } else if (downloadMode == 3) {
                AppLog.debug(logTag, "onActivityResult(): DownloadMode.MODE_USER_CITY_STATE");
                // Same rule as the zip branch: a new city or state forces a download, otherwise
                // the cache may be used.
                if (StringHelper.locationChanged) {
                    AppLog.debug(logTag, "onActivityResult(): refreshStores()");
                    refreshStores();
                } else {
                    AppLog.debug(logTag, "onActivityResult(): fetchNearByStores()");
                    setStoreType(15);
                    fetchNearByStores();
                }
            }
        }
    };

    /**
     * Passed to the adapter as its queryType. setupViews, onActivityCreated and onStoresLoaded all
     * set it to 14.
     */
    private int loaderId;
    private int pendingPosition;

    /**
     * Shows one of three dialogs chosen by what: 20 means no location provider, 9 means location
     * is off with a button to settings, and 4 is the in-app permission prompt. Any other value
     * builds a dialog with no message or buttons. Each choice either continues the location flow
     * or opens the location screen.
     */
    private void showLocationErrorDialog(int what) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        // Returning true for the first Search key press marks it handled, so it does not act while
        // the dialog is open.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (what) {
            case 20:
                builder.setMessage(R.string.toast_no_location_provider_found);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissLocationDialog();
                        showLocationScreen();
                    }
                });
                break;
            case 9:// location dialog with settings
                builder.setMessage(R.string.gps_setting_msg);
                // Not cancelable, so back cannot close it without a choice. Each button then leads
                // on to settings or to the location screen.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissLocationDialog();
                        // onResume checks this flag when the user comes back from settings, to
                        // retry GPS.
                        locationSettingsPending = true;
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissLocationDialog();
                        showLocationScreen();
                    }
                });
                break;
            case 4://asks for permission for location access
                builder.setMessage(R.string.dialog_location_access_permission_message);
                // Also not cancelable. Allow continues the GPS flow and Don't allow falls back to
                // the manual location screen.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissLocationDialog();
                                // After this flag is set, fetchStores no longer shows the
                                // permission prompt.
                                LocationUtils.setGpsPermissionFlag(true);
                                updateLocationAlert(true);
                                checkBusinessLogicBeforeFetchingStores();
                            }
                        });
                builder.setNegativeButton(R.string.btn_dont_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissLocationDialog();
                                showLocationScreen();
                            }
                        });
                break;
        }

        // Closes any dialog still showing before the field is replaced, so an older dialog is not
        // left open without a reference.
        dismissLocationDialog();
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Writes the session's favorite toggles to the provider in one batch. Entries in
     * favoriteStores with favoriteFlag 0 are new favorites: FAVORITE is set to 1, and the store
     * from FavoriteSyncHelper.storeCache plus its coupons are copied as chooser 24 rows. Entries
     * in previousFavoriteStores get FAVORITE set to 0, and their chooser 24 store and coupon rows
     * are deleted. Any exception is logged and the whole batch is skipped.
     */
    private void updateFavoriteStatuses() {
        try {
            ArrayList operationList = new ArrayList();
            ContentProviderOperation operation;

            // The size is read before the null check on the next line. Both maps are created at
            // field initialization and recreated in populateFavoriteStatusArray.
            int favoriteCount = favoriteStores.size();
            if (favoriteStores != null && favoriteCount > 0) {

                String whereCondition = "";
                // Stored list of ids. A store marked again as favorite is removed from it here,
                // and the unmark loop below adds unmarked ids back.
                ArrayList<String> prodIds = UIUtils.loadFavoriteProductIds();
                for (int counter = 0; counter < favoriteCount; counter++) {
                    long storeId = favoriteStores.keyAt(counter);
                    StoreFavorite favorite = (StoreFavorite) favoriteStores
                            .get(storeId);
                    // Entries with flag 1 already exist in the provider as favorites, so only flag
                    // 0 entries get an update and copied rows.
                    if (favorite.favoriteFlag == 0) {
                        AppLog.debug(logTag, "updateStoresFavoriteFlags(): Update to Fav storeId = " + favorite.storeId);
                        String favoriteStoreId = "" + favorite.storeId;
                        if (prodIds.contains(favoriteStoreId)) {
                            prodIds.remove(favoriteStoreId);
                        }
                        whereCondition = "STORE_ID=" + favorite.storeId;

                        operation = ContentProviderOperation.newUpdate(StoreTable.STORE_URI)
                                .withSelection(whereCondition, null)
                                .withValue("FAVORITE", Integer.valueOf(1)).build();
                        operationList.add(operation);

                        // update new coupons
                        NearbyMallStore store = (NearbyMallStore) FavoriteSyncHelper.storeCache.get(favorite.storeId);

                        // loadInBackground runs the query at once on the calling thread. It
                        // selects the coupons saved for this store under the chooser it was shown
                        // with. For example, STORE_ID=7 AND COUPON_CHOOSER=35 copies the home-zip
                        // coupons of store 7.
                        Cursor resultSet = new CursorLoader(getActivity(),
                                DataProviderContract.CouponTable.COUPON_URI, null, "STORE_ID=" + favorite.storeId + " AND COUPON_CHOOSER=" + favorite.couponChooser, null, null).loadInBackground();

                        Offers[] updatedOffers = null;
                        if (resultSet != null && resultSet.getCount()>0) {

                            int offerIndex = 0;
                            updatedOffers = new Offers[resultSet.getCount()];

                            // Positioning before the first row lets the moveToNext loop read every
                            // row, starting with row 0.
                            resultSet.moveToPosition(-1);
                            while (resultSet.moveToNext()) {
                                updatedOffers[offerIndex] = createOfferFromCursor(
                                        resultSet, favorite.storeId);
                                offerIndex++;
                            }
                        }
                        if (resultSet != null) {
                            resultSet.close();
                        }

                        // With no coupons found, the store row is inserted with count 0 and a null
                        // first-coupon name, and the coupon loop below does not run.
                        int updatedCouponSize = updatedOffers != null ? updatedOffers.length : 0;
                        AppLog.debug(logTag, "updateStoresFavoriteFlags(): prepared coupon Size = " + updatedCouponSize);
                        // The copy is written under chooser 24, which the nearby loader query
                        // excludes. Reloading a nearby list therefore never shows the same store
                        // twice.
                        StoreTable.addInsertOperation(StoreTable.STORE_URI,
                                operationList, store, (byte) 24,
                                updatedCouponSize,
                                (updatedCouponSize > 0 ? updatedOffers[0].name
                                        : null), false);

                        for (int i = 0; i < updatedCouponSize; i++) {
                            DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI,
                                    operationList, updatedOffers[i], (byte) 24);
                        }
                    }
                }
                UIUtils.saveFavoriteProductIds(prodIds);
            }

            int prevFavoriteCount = previousFavoriteStores.size();
            // Each unmarked store gets three operations: FAVORITE set to 0 on all its rows, then
            // deletion of its chooser 24 store and coupon copies.
            if (previousFavoriteStores != null && prevFavoriteCount > 0) {
                String whereCondition = "";
                ArrayList<String> prodIds = UIUtils.loadFavoriteProductIds();
                for (int counter = 0; counter < prevFavoriteCount; counter++) {
                    long storeId = previousFavoriteStores.keyAt(counter);
                    StoreFavorite favorite = (StoreFavorite) previousFavoriteStores
                            .get(storeId);

                    AppLog.debug(logTag, "updateStoresFavoriteFlags(): Delete fav storeID = " + favorite.storeId);
                    String favoriteStoreId = "" + favorite.storeId;
                    if (!prodIds.contains(favoriteStoreId)) {
                        prodIds.add(favoriteStoreId);
                    }

                    whereCondition = "STORE_ID=" + favorite.storeId;
                    {
                        operation = ContentProviderOperation
                                .newUpdate(DataProviderContract.StoreTable.STORE_URI)
                                .withSelection(whereCondition, null)
                                .withValue("FAVORITE", Integer.valueOf(0)).build();
                        operationList.add(operation);

                        operation = ContentProviderOperation
                                .newDelete(DataProviderContract.StoreTable.STORE_URI)
                                .withSelection("STORE_ID="
                                        + favorite.storeId
                                        + " AND STORE_CHOOSER=24", null)
                                .build();
                        operationList.add(operation);

                        operation = ContentProviderOperation
                                .newDelete(CouponTable.COUPON_URI)
                                .withSelection("STORE_ID="
                                        + favorite.storeId
                                        + " AND COUPON_CHOOSER=24", null)
                                .build();
                        operationList.add(operation);
                    }
                }
                UIUtils.saveFavoriteProductIds(prodIds);
            }

            // The batch is applied only when one of the maps had entries. The authority string
            // names the app's provider.
            if ((favoriteCount > 0 || prevFavoriteCount > 0) && operationList.size() > 0) {
                AppLog.debug(logTag, "updateStoresFavoriteFlags(): call apply batch");
                getActivity().getContentResolver().applyBatch(
                        "com.mm.views.data.provider.DataProvider", operationList);

                // Redraws the rows so the icons match the map contents after the write.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception exception) {
            AppLog.error(logTag, "updateStoresFavoriteFlags(): Exception in apply batch" + exception);
        }
    }

    /**
     * Shows the in-app prompt first. Only choosing Allow sets the GPS permission flag and
     * continues to the location checks and system permission request.
     */
    private void askForLocationAccessPermission() {
        AppLog.debug(logTag, "askForLocationAccessPermission()");
        showLocationErrorDialog(4);
    }

    /**
     * Binds views from the inflated layout. this.rootView is read for the tap-to-refresh view, so
     * onCreateView must assign the field before calling this.
     */
    private void setupViews(View rootView) {

        super.attachView(rootView);

        // Only when hosted by HomeActivity is an action bar created here. onResume replaces it
        // through setupActionBar.
        if (getActivity() instanceof HomeActivity) {
            UIUtils.createActionBarFromResource(
                    R.string.title_shopping_list, false,
                    false, false, (AppCompatActivity) getActivity());
        }

        bottomAdLayout = rootView
                .findViewById(R.id.LinearLayout_BottomAd);

        // The category panel belongs to the shared layout and is hidden for this list.
        rootView.findViewById(R.id.Layout_category_panel_main).setVisibility(View.GONE);
        tapToRefreshLayout = this.rootView.findViewById(R.id.relative_layout_tap_to_refresh);
        // The empty view is a tap-to-refresh target, shown by toggleEmptyView(true) when a load
        // returns no stores or an offline refresh finds the list empty.
        tapToRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshStores();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_brands_list);
        recyclerView.setLayoutManager(layoutManager);

        setLoaderId(14);
        // Both cursors start null. The adapter gets data only when onStoresLoaded hands it the
        // loader's cursor.
        adapter = new NearbyStoreAdapter(getActivity(), null, null, getLoaderId());
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_brands_list);

        // Pull-to-refresh goes through refreshStores, which also holds the shared
        // refreshInProgress guard.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStores();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }

    /**
     * Builds the nearby-store request from downloadMode. Mode 0 sends the saved lat/lon with
     * chooser 34, mode 1 the home zip with 35, mode 2 StringHelper.enteredZipCode as the zip with 36,
     * and mode 3 city/state with 37. Any other mode sends only the radius with chooser 35. The
     * call is added to pendingCalls so cancelPendingCalls, from onPause or from the progress
     * dialog, can stop it.
     */
    private void callNearbyStoreWebService() {

        AppLog.debug(logTag, "callStoreListNearByStoreWS() " + downloadMode);

        // Fills the sync helper's favorite store ids, choosers and offer ids. saveNearByStoresInDb
        // reads offerIds and favoriteStoreIds to flag favorites in the saved rows.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
                FavoriteSyncHelper.loadStoreChoosers(getActivity());
                FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
            }
        });
        // Cancelling this progress cancels the request. Its onFailure then sees isCanceled and
        // skips the error toast.
        ProgressDialogHelper.showKeyProgressRes(
                R.string.progress_bar_message_loading_stores_and_offers, getActivity(),
                handler, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.debug(logTag, "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);

        int chooser = 35;
        HashMap<String, String> requestParams = new HashMap<>();
        switch (downloadMode) {
            case 0:
                // Index 0 is sent as lat and index 1 as lon.
                double[] latLong = LocationUtils.getSavedCoordinates(true, getActivity());
                requestParams.put("lat", String.valueOf(latLong[0]));
                requestParams.put("lon", String.valueOf(latLong[1]));
                chooser = 34;
                break;
            case 1:
                requestParams.put("zipCode", AppPreferences.getHomeZipCode());
                chooser = 35;
                break;
            case 2:
                requestParams.put("zipCode", StringHelper.enteredZipCode);
                chooser = 36;
                break;
            case 3:
                requestParams.put("city", StringHelper.enteredCity);
                requestParams.put("state", StringHelper.enteredState);
                chooser = 37;
                break;

            default:
                break;
        }
        // The radius is sent in every mode, including the default one that has no location
        // parameters.
        requestParams.put("radius", String.valueOf(StringHelper.searchRadius));

        retrofit2.Call<NearbyStoreResponse> call =
                RequestManager.getInstance().
                        getNearbyStoreService(getActivity())
                        .getNearbyStores(requestParams);

        pendingCalls.add(call);

        // A final copy is needed because the callback reads it after this method returns. The
        // response is saved under the chooser matching the mode, for example 36 for mode 2.
        final int storeChooser = chooser;
        call.enqueue(new Callback<NearbyStoreResponse>() {

            @Override
            public void onFailure(retrofit2.Call<NearbyStoreResponse> call, Throwable t) {
                // The callback can arrive after the fragment is gone. Touching resources or the
                // loader then would fail, so it just returns.
                if ((!isAdded()) || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                // The service instance is reset after each response or failure, so the next call
                // asks RequestManager for it again.
                RequestManager.getInstance().resetNearbyStoreService();

                pendingCalls.remove(call);

                // A call cancelled by onPause or by the progress dialog also ends here. Only real
                // failures show the network toast.
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(
                            R.string.network_connection_error), getActivity());
                }

                if (isStoreRefreshing()) {
                    setStoreRefreshing(false);
                }

                StringHelper.radiusChanged = false;
                // On failure the cached rows for the current mode are shown, so the list keeps its
                // old data instead of going empty.
                queryNearByStoresFromDb();

                refreshInProgress = false;
            }

            @Override
            public void onResponse(retrofit2.Call<NearbyStoreResponse> call,
                                   Response<NearbyStoreResponse> response) {
                if ((!isAdded()) || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse");
                RequestManager.getInstance().resetNearbyStoreService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);

                NearbyStoreResponse apiResponse;
                if (response.isSuccessful()) {
                    AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success");

                    apiResponse = response.body();
                    // status is the service's own code in the body, separate from the HTTP success
                    // checked above. Data is saved only when it is 200 and error is null.
                    if (apiResponse.status == 200) {
                        AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success : status Ok");
                        if (apiResponse.error == null) {
                            AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success : status Ok: success");
                            // Runs on the callback thread before the mode handler. The handler
                            // then calls queryNearByStoresFromDb, which selects the same chooser
                            // number. Example: mode 1 saves under 35 and the loader then reads
                            // STORE_CHOOSER=35.
                            saveNearByStoresInDb(getActivity(), apiResponse.retailStores, (byte) storeChooser, downloadMode);
                            AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success : status Ok: success: after save");

                            switch (downloadMode) {
                                case 0:
                                    onGpsDownloaded();
                                    break;
                                case 1:
                                    onHomeZipDownloaded();
                                    break;
                                case 2:
                                    onUserZipDownloaded();
                                    break;
                                case 3:
                                    onCityStateDownloaded();
                                    break;
                            }

                            refreshInProgress = false;
                        } else {
                            //success false case
                            AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success : status Ok: failure");
                            ToastHelper.showToast(getActivity().getResources()
                                    .getString(R.string.msg_invalid_response_error)
                                    + "...\n"
                                    + getActivity().getResources()
                                    .getString(R.string.toast_loading_cache_data), getActivity());

                            if (isStoreRefreshing()) {
                                setStoreRefreshing(false);
                            }

                            StringHelper.radiusChanged = false;
                            queryNearByStoresFromDb();

                            refreshInProgress = false;
                        }
                    } else {
                        AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response success : status false");
                        ErrorResponse error = apiResponse.error;
                        // Error code 2106 shows its message and sends the user to the location
                        // screen. Any other error reloads the cached stores.
                        if (error != null && error.code == 2106) {
                            ToastHelper.showToast(error.msg, getActivity());

                            refreshInProgress = false;
                            showLocationScreen();
                        } else {
                            if (isStoreRefreshing()) {
                                setStoreRefreshing(false);
                            }

                            StringHelper.radiusChanged = false;
                            queryNearByStoresFromDb();

                            refreshInProgress = false;
                        }
                    }
                } else {
                    AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: response failure");
                    // The parsed error is only logged. The user sees the generic invalid-response
                    // toast and the cached rows.
                    AppLog.info(logTag, "callStoreListNearByStoreWS(): Inside OnResponse: Failure: errorMsg"
                            + ErrorParser.parse(response, getActivity()).getMessage());
                    ToastHelper.showToast(getActivity().getResources()
                            .getString(R.string.msg_invalid_response_error)
                            + "...\n"
                            + getActivity().getResources()
                            .getString(R.string.toast_loading_cache_data), getActivity());

                    if (isStoreRefreshing()) {
                        setStoreRefreshing(false);
                    }

                    StringHelper.radiusChanged = false;
                    queryNearByStoresFromDb();

                    refreshInProgress = false;
                }
            }
        });

    }

    /**
     * Safe when no dialog was ever shown or the current one is already closed.
     */
    private void dismissLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    /**
     * Entry point for the GPS flow. A device with GPS whose permission flag is unset gets the
     * in-app prompt first. Every other case goes straight to the location checks.
     */
    private void fetchStores() {
        AppLog.debug(logTag, "fetchStores()");

        if (!LocationUtils.getGpsPermissionFlag() && UIUtils.hasGps(getActivity())) {
            askForLocationAccessPermission();
        } else {
            checkBusinessLogicBeforeFetchingStores();
        }
    }

    /**
     * Maps a coupon table row to an Offers object by fixed column index, so it depends on the
     * coupon table's column order. Column 8 must hold a byte number or Byte.parseByte throws. The
     * store id comes from the caller, not the row.
     */
    private Offers createOfferFromCursor(Cursor cursor, long storeId) {
        Offers singleOffer = new Offers();

        singleOffer.couponCode = cursor.getString(9);
        singleOffer.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));

        singleOffer.id = cursor.getLong(2);
        singleOffer.imageurl = cursor.getString(6);

        String value = cursor.getString(14);
        // Any non-empty value other than "false" (ignoring case) counts as new. For example "1" or
        // "true" gives true, and null or "FALSE" gives false.
        singleOffer.newcoupon = !TextUtils.isEmpty(value)
                && !value.equalsIgnoreCase("false");

        singleOffer.name = cursor.getString(3);
        singleOffer.couponurl = cursor.getString(13);
        singleOffer.enddate = cursor.getString(10);

        singleOffer.mStoreId = storeId;
        singleOffer.mStoreName = cursor.getString(12);
        singleOffer.redeemType = (byte) cursor.getInt(18);
        singleOffer.likes = cursor.getInt(16);
        singleOffer.dislikes = cursor.getInt(17);
        // Liked and disliked are stored as ints, and only the value 1 means true.
        singleOffer.disliked = cursor.getInt(20) == 1;
        singleOffer.liked = cursor.getInt(19) == 1;

        return singleOffer;
    }

    /**
     * The shared loader instance is fetched on first use and then reused for every row bind.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for all rows. A color is shown while loading, and the general category
     * image is used for a failed or empty URL. Images are cached in memory and on disk.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.color.color_list_logo_bg)
                    .showImageOnFail(R.drawable.category_general)
                    .showImageForEmptyUri(R.drawable.category_general).cacheInMemory(true).cacheOnDisk(
                    true).bitmapConfig(Bitmap.Config.ARGB_8888);

            imageOptions = builder.build();
        }

        return imageOptions;
    }

    private int getLoaderId() {
        return loaderId;
    }

    /**
     * Reverses saveStateForNextLaunch. The restarted flag stored there is not read back here.
     */
    private void restoreSavedState(Bundle state) {
        locationRequestId = state.getByte(locationRequestIdKey);
        storeType = state.getInt(storeTypeKey);
        downloadMode = state.getByte(downloadModeKey);
        storeChooser = state.getByte(storeChooserKey);
    }

    /**
     * Picks the cache-age check by storeType. Any other value, including the initial 0, counts as
     * expired, so the caller downloads.
     */
    private boolean isNearByStoresExpired() {
        AppLog.debug(logTag, "isNearByStoresExpired() : " + storeType);
        switch (storeType) {
            case 12:
                return AppPreferences.isNearByStoreGpsExpired();

            case 13:
                return AppPreferences.isNearByStoreHomeZipExpired();

            case 14:
                return AppPreferences.isNearByStoreUserZipExpired();

            case 15:
                return AppPreferences.isNearByStoreCityStateExpired();

            default:
                return true;
        }
    }

    /**
     * Acts only while a location request is pending (locationRequestId 5). Within 1 mile of the
     * previous saved coordinates it takes the normal fetchNearByStores path, which uses the cache
     * unless it has expired or a refresh is running. A larger move forces a download, or a cache
     * read when offline.
     */
    private void onLocationUpdated(LocationHandler provider, Location location) {
        AppLog.debug(logTag, "  locationUpdated(): " + location);
        // IF fetch Location request is waiting
        if (locationRequestId == 5) {
            // Two saved coordinate pairs, selected by the boolean, are compared with a 1.0 mile
            // limit.
            double[] previousLatLong = LocationUtils.getSavedCoordinates(true, getActivity());
            double[] currentLatLong = LocationUtils.getSavedCoordinates(false, getActivity());

            // GPS mode and type are set before branching, so both the download and the cache path
            // use chooser 34 and the GPS timestamp.
            setDownloadMode((byte) 0);
            setStoreType(12);
            if (!LocationUtils.isWithinMilesCoords(previousLatLong,
                    currentLatLong, 1.0F)) {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // The progress is shown before the call. Its response or failure dismisses it.
                    ProgressDialogHelper.showMessageProgressRes(
                            R.string.progress_bar_message_loading_stores_and_offers, false,
                            handler, getActivity());
                    callNearbyStoreWebService();
                } else {
                    ToastHelper.showToast(
                            getActivity().getResources().getString(
                                    R.string.toast_network_not_available)
                                    + "...\n"
                                    + getActivity()
                                    .getResources()
                                    .getString(
                                            R.string.toast_loading_cache_data),
                            getActivity());

                    // No Network
                    queryNearByStoresFromDb();
                }
            } else {
                fetchNearByStores();
            }

        }
    }

    /**
     * Adds the ids to the pending selected or unselected list in preferences, then sends the mark
     * or unmark call for every id in that list. On success the whole pending list is cleared; on
     * failure it stays. Example: "[12, 34]" parses to [12, 34]. Empty entries
     * are skipped, and a non-numeric id throws NumberFormatException out of this method.
     */
    private void markFavoriteStore(String savedFavStores,
                                   boolean isSetFavorite) {
        String favIds = "";
        List<Long> list;
        if (isSetFavorite) {
            StringBuilder builder = new StringBuilder();
            // The pending list and the new ids are each followed by a comma. For example, pending
            // "5" and new "7" give "5,7,". The whole pending list is re-sent, so earlier unsent
            // ids are retried.
            builder.append(AppPreferences.getSelectedFavStores()).append(",");
            builder.append(savedFavStores).append(",");
            favIds = builder.toString();
            if (favIds.startsWith(",")) {
                favIds.substring(1, builder.toString().length());
            }
            // Whitespace is removed before saving, so the saved list is stored without spaces.
            AppPreferences.setSelectedFavStores(favIds
                    .replaceAll("\\s+", ""));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(AppPreferences.getUnselectedFavStores())
                    .append(",");
            builder.append(savedFavStores).append(",");
            favIds = builder.toString();
            if (favIds.startsWith(",")) {
                favIds.substring(1, builder.toString().length());
            }
            AppPreferences.setUnselectedFavStores(favIds
                    .replaceAll("\\s+", ""));
        }

        if (TextUtils.isEmpty(favIds)) {
            return;
        }

        // Square brackets are removed, then the string is split on commas with optional spaces.
        // Trailing empty pieces are dropped by split and a leading empty piece is skipped below.
        // For example "[5, 7]," gives [5, 7].
        List<String> items = Arrays.asList(favIds.replaceAll("\\[",
                "").replaceAll("\\]", "").split("\\s*,\\s*"));
        list = new ArrayList<Long>();
        for (int i = 0; i < items.size(); i++) {
            String id = items.get(i);
            if (!TextUtils.isEmpty(id)) {
                list.add(Long.parseLong(id));
            }
        }

        RequestManager.FavoriteStoreService service = RequestManager.getInstance().getFavoriteStoreService(getActivity());
        // Adding and removing use separate endpoints and separate pending lists, so marks and
        // unmarks are retried on their own.
        retrofit2.Call<CommonResponse> call = isSetFavorite ? service.addFavoriteStores(list) :
                service.removeFavoriteStores(list);
        call.enqueue(new Callback<CommonResponse>() {

            // The pending list is kept after a failure, so its ids are included again the next
            // time this method runs.
            @Override
            public void onFailure(retrofit2.Call<CommonResponse> call,
                                  Throwable t) {
                AppLog.info(logTag, "markOrUnmarkcall: Inside failure");
                RequestManager.getInstance().resetFavoriteStoreService();
            }

            @Override
            public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> response) {
                // Stops the callback from touching the fragment once it is detached. The pending
                // list then stays and is retried later.
                if ((!isAdded()) || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                RequestManager.getInstance().resetFavoriteStoreService();
                CommonResponse userApiResponse;
                if (response.isSuccessful()) {
                    AppLog.info(logTag, "markOrUnmarkcall: Inside success");
                    userApiResponse = response.body();
                    if (userApiResponse.status == 200) {

                        AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok");
                        if (userApiResponse.error == null) {
                            AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : success");
                            // Only a 200 status with no error clears the list for the side that
                            // was sent.
                            if (isSetFavorite) {
                                AppPreferences
                                        .setSelectedFavStores("");
                            } else {
                                AppPreferences
                                        .setUnselectedFavStores("");
                            }
                        } else {
                            AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : failure");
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

    /**
     * Rebuilds both favorite maps from the loaded cursor, so any toggles still held in
     * favoriteStores or previousFavoriteStores are dropped. Callers that reload must run
     * updateFavoriteStatuses first, as refreshStores and onPause do. Only rows whose column 12 is
     * "1" are kept, and each gets favoriteFlag 1 because it is already stored as a favorite. A row
     * whose column 12 is null or whose column 1 is not a parsable int throws inside the try and is
     * skipped.
     */
    private void populateFavoriteStatusArray(Cursor resultSet) {
        // Both maps are replaced by new empty ones before the cursor is read. Toggles made after
        // the last write are lost.
        if (favoriteStores != null) {
            favoriteStores.clear();
            favoriteStores = null;

            previousFavoriteStores.clear();
            previousFavoriteStores = null;
        }

        previousFavoriteStores = new LongSparseArray();
        favoriteStores = new LongSparseArray();

        if (resultSet != null) {
            // The adapter shares this cursor, so it is moved back before the first row and read
            // from the start.
            resultSet.moveToPosition(-1);
            AppLog.debug(logTag, "populateFavoriteStatusArray()");
            while (resultSet.moveToNext()) {
                try {
                    // Column 12 is the favorite flag as text and column 1 the store id. Column 14
                    // is kept as the chooser for the coupon lookup in updateFavoriteStatuses.
                    if (resultSet.getString(12).equals("1")) {
                        StoreFavorite favorite = new StoreFavorite();
                        favorite.storeId = Integer.parseInt(resultSet.getString(1));

                        favorite.couponChooser = resultSet.getString(14);

                        favorite.favoriteFlag = 1;
                        AppLog.debug(logTag, "sID: " + favorite.storeId);

                        favoriteStores.put(favorite.storeId, favorite);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The observer is detached before the provider is unregistered. The observer calls this first,
     * so at most one update is handled per request.
     */
    private void removeLocationUpdate() {
        AppLog.debug(logTag, "removeLocationUpdate()");
        if (locationProvider != null) {
            locationProvider.deleteObserver(locationObserver);
            locationProvider.unregister();
        }
    }

    /**
     * Asks for fine location, then registers for updates. A nonzero status from register is
     * treated as a Google Play services status: resolvable ones show the services dialog with
     * request code 9000, which onActivityResult matches. If permission is denied, the fragment
     * falls back to the home zip.
     */
    private void requestLocationUpdate() {
        AppLog.debug(logTag, "requestLocationUpdate()");
        // The system permission dialog pauses the screen. With this set, the onResume that follows
        // returns early instead of starting another fetch.
        waitingForPermission = true;
        ((BaseActivity) getActivity()).requestPermissions(
                R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location,
                new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AppLog.info(logTag, "requestLocationUpdate() : Location granted by user.");
                        waitingForPermission = false;
                        // The progress uses cancelListener, so cancelling it stops location
                        // updates and opens the location screen.
                        ProgressDialogHelper.showProgressWithCancelRes(
                                R.string.progress_bar_message_getting_current_location,
                                getActivity(), handler, cancelListener);
                        locationProvider.addObserver(locationObserver);
                        // 0 means registration worked and the observer will get a Location, a
                        // String or an ApiException.
                        int status = locationProvider.register(
                                getActivity().getApplicationContext(), 0, false,
                                false);
                        // On a Play services problem, the progress and the registration are
                        // removed before any dialog is shown, so nothing waits for a fix.
                        if (status != 0) {
                            ProgressDialogHelper.dismissProgressOnHandler(handler);
                            removeLocationUpdate();
                            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                                googleErrorDialog = GoogleApiAvailability.getInstance()
                                        .getErrorDialog(getActivity(), 9000, status, new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                AppLog.info(logTag, "GooglePlay Dialog Cancel clicked");
                                                showLocationScreen();
                                                // Reset so onResume does not open the location
                                                // screen a second time after the cancel already did.
                                                googlePlayErrorShown = false;

                                            }
                                        });
                                googleErrorDialog.show();
                            } else {
                                // An unresolvable status only logs. The progress was already
                                // dismissed, so the list stays as it was.
                                AppLog.info(logTag, "This device is not supported. GooglePlayServices");
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.info(logTag, "requestLocationUpdate() : Location denied by user.");
                        waitingForPermission = false;
                        // Without location permission, the home zip is used, with the same mode
                        // and type as on a device without GPS.
                        setDownloadMode((byte) 1);
                        setStoreType(13);
                        fetchNearByStores();
                    }
                });
    }

    /**
     * Replaces every row saved for one chooser in one batch. Deletes for that chooser's stores and
     * coupons come first, then an insert for each store and its coupons. Then FAVORITE is set for
     * ids in the sync helper's list, and the cache time for the mode is stamped. With an empty or
     * null list only the deletes run and no timestamp is written. Any exception is logged and the
     * whole batch is skipped.
     */
    private void saveNearByStoresInDb(Context context,
                                      ArrayList<NearbyMallStore> stores, byte storeChooserTableType, int downloadMode) {
        try {
            ArrayList operationList = new ArrayList();
            ContentProviderOperation operation;

            operation = ContentProviderOperation
                    .newDelete(DataProviderContract.StoreTable.STORE_URI)
                    .withSelection(
                            "STORE_CHOOSER="
                                    + (int) storeChooserTableType, null).build();
            operationList.add(operation);

            operation = ContentProviderOperation
                    .newDelete(DataProviderContract.CouponTable.COUPON_URI)
                    .withSelection(
                            "COUPON_CHOOSER="
                                    + (int) storeChooserTableType, null).build();
            operationList.add(operation);

            // A null list counts as zero stores. The deletes above still apply, so an empty
            // response clears the old rows for this chooser.
            int storeSize = stores != null ? stores.size() : 0;
            if (storeSize > 0) {

                int storeCount;
                int couponStoreCount = 0;
                for (storeCount = 0; storeCount < storeSize; storeCount++) {
                    couponStoreCount = 0;
                    if (stores.get(storeCount).coupons != null) {
                        couponStoreCount = stores.get(storeCount).coupons.size();
                    }

                    // Tabs are encoded into one string. For example, label "Deals", order 2 and
                    // url "u" give "Deals#2[:]u", and more tabs are joined with "[,]". Tabs with
                    // an empty label or url are left out.
                    StringBuilder tabBuilder = new StringBuilder(1);
                    if (stores.get(storeCount).addtabs != null) {
                        for (OfferTabInfo info : stores
                                .get(storeCount).addtabs) {
                            if (!TextUtils.isEmpty(info.label) && !TextUtils.isEmpty(info.url)) {

                                if (tabBuilder.length() > 0) {
                                    tabBuilder.append("[,]");//Separation between title-url pairs with
                                }
                                tabBuilder.append(info.label);
                                tabBuilder.append("#");//build label-order pair
                                tabBuilder.append(info.order);
                                tabBuilder.append("[:]");//Separation between label url pair with
                                tabBuilder.append(info.url);
                            }
                        }

                        // Set only when addtabs exists. A store without tabs keeps whatever
                        // mStoreOfferTabs it had.
                        stores.get(storeCount).mStoreOfferTabs = tabBuilder.toString();
                    }

                    // The store row gets its coupon count and the first coupon's name, or null
                    // when there are none.
                    DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI,
                            operationList, stores.get(storeCount),
                            storeChooserTableType, couponStoreCount,
                            (couponStoreCount > 0 ? stores.get(storeCount).coupons
                                    .get(0).name
                                    : null), false);

                    if (couponStoreCount > 0) {
                        int k = 0;
                        for (k = 0; k < couponStoreCount; k++) {

                            // offerIds is filled by loadFavoriteOfferIds at the start of the web
                            // call. A coupon whose id matches is saved with favorite flag 1. The
                            // scan stops at the first match.
                            if (FavoriteSyncHelper.offerIds != null) {
                                int index = 0, len = FavoriteSyncHelper.offerIds.length;
                                for (index = 0; index < len; index++) {
                                    if (stores.get(storeCount).coupons.get(k).id == FavoriteSyncHelper.offerIds[index]) {
                                        stores.get(storeCount).coupons.get(k).mCouponFavoriteFlag = (byte) 1;
                                        break;
                                    }
                                }
                            }

                            // store name is required by coupon row
                            stores.get(storeCount).coupons.get(k).mStoreName = stores
                                    .get(storeCount).name;
                            // Category and store id are also copied to each coupon, so coupon rows
                            // can be read without joining the store table.
                            stores.get(storeCount).coupons.get(k).mStoreCategory = stores
                                    .get(storeCount).category;
                            stores.get(storeCount).coupons.get(k).mStoreId = stores
                                    .get(storeCount).id;
                            DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI,
                                    operationList, stores
                                            .get(storeCount).coupons.get(k),
                                    storeChooserTableType);
                        }
                    }
                }

                // Joins the favorite ids with commas, for example {3, 9} gives "3,9". The update
                // below then sets FAVORITE=1 on rows with STORE_CHOOSER = chooser AND STORE_ID IN
                // (3,9).
                StringBuilder favIds = new StringBuilder();
                if (FavoriteSyncHelper.favoriteStoreIds != null) {
                    int size = FavoriteSyncHelper.favoriteStoreIds.length;
                    for (int i = 0; i < size; i++) {
                        if (i != 0) {
                            favIds.append(",");
                        }
                        favIds.append(FavoriteSyncHelper.favoriteStoreIds[i]);
                    }

                    String whereCondition = "STORE_CHOOSER = " + (int) storeChooserTableType + " AND STORE_ID IN (" + favIds.toString() + ")";

                    AppLog.info(logTag,
                            "saveNearByStoreInDB(): Sync Fav: "
                                    + favIds.toString());
                    // This update is added after the inserts, so it applies to the rows just
                    // inserted for this chooser.
                    operation = ContentProviderOperation
                            .newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(whereCondition, null)
                            .withValue("FAVORITE", Integer.valueOf(1)).build();
                    operationList.add(operation);
                }

                // Clears the caller's list once its stores are added to the batch.
                if (stores != null) {
                    stores.clear();
                }

                // The stamp for the mode is what isNearByStoresExpired later checks. Mode 1 writes
                // the home-zip stamp, which type 13 reads.
                switch (downloadMode) {
                    case 0:
                        AppPreferences
                                .setNearByStoreGpsTimestamp(System
                                        .currentTimeMillis());
                        break;

                    case 1:
                        AppPreferences
                                .setNearByStoreHomeZipTimestamp(System
                                        .currentTimeMillis());
                        break;

                    case 2:
                        AppPreferences
                                .setNearByStoreUserZipTimestamp(System
                                        .currentTimeMillis());
                        break;

                    case 3:
                        AppPreferences.setNearByStoreCityStateTimestamp(System
                                .currentTimeMillis());
                        break;

                    default:
                        break;
                }
            }

            // Applied even with no stores, so the deletes run and stale rows for this chooser go
            // away.
            context.getContentResolver().applyBatch(
                    "com.mm.views.data.provider.DataProvider", operationList);

        } catch (Exception exception) {
            AppLog.info(logTag, "Exception in apply batch " + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Stores the location request, store type, download mode and store chooser
     * so they can be restored on the next launch.
     */
    private void saveStateForNextLaunch(Bundle bundle) {
        AppLog.debug(logTag, "saveValuesForNextLaunch ");

        bundle.putByte(locationRequestIdKey, locationRequestId);
        bundle.putBoolean(activityRestartedKey, true);
        bundle.putInt(storeTypeKey, storeType);
        bundle.putByte(downloadModeKey, downloadMode);
        bundle.putByte(storeChooserKey, storeChooser);

    }

    /**
     * Builds the Nearby Stores action bar. The menu icon is hidden and the icon next to it shows a
     * location image that opens the location screen.
     */
    private void setupActionBar() {

        UIUtils.createActionBarFromResource(R.string.label_nearby_stores,
                false, true, false, (AppCompatActivity) getActivity());

        View oView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        if (oView != null) {
            oView.findViewById(R.id.ImageView_Slide_Menu_icon)
                    .setVisibility(View.GONE);
            ((ImageView) oView.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon)).setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_wrapper_title_location));
            oView.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showLocationScreen();
                        }
                    });
            oView.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon)
                    .setVisibility(View.VISIBLE);
        }

    }

    private void setDownloadMode(byte mode) {
        downloadMode = mode;
    }

    private void setStoreType(int type) {
        storeType = type;
    }

    private void setPendingPosition(int position) {
        pendingPosition = position;
    }

    private void setLoaderId(int id) {
        loaderId = id;
    }

    /**
     * Shows either the tap-to-refresh view or the list, never both.
     */
    private void toggleEmptyView(boolean show) {
        if (show) {
            tapToRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tapToRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the flag. fetchNearByStores and checkBusinessLogicBeforeFetchingStores read it
     * when they run.
     */
    public void setStoreRefreshing(boolean storeRefreshing) {
        this.storeRefreshing = storeRefreshing;
    }

    /**
     * Opens the screen where the user chooses the location used for nearby stores.
     */
    public void showLocationScreen() {
        AppLog.debug(logTag, "showLocationScreen()");
        // Cleared so onResume does not skip its cache read because of an older result.
        // onActivityResult sets it again when a mode comes back.
        returnedFromSetLocation = false;
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SetLocationActivity.class);
            // Request code 12 is what onActivityResult matches to read the chosen mode.
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Chooses the location source. Without GPS hardware, the home zip is used. With location on, a
     * recent fix is used unless a refresh forces a new one. With location off, the settings dialog
     * is shown. Example: GPS on, recent fix, not refreshing gives mode 0, type 12, then cache or
     * download by age.
     */
    public void checkBusinessLogicBeforeFetchingStores() {
        AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores() isStoreRefreshing = "
                + isStoreRefreshing());
        // no gps present: use home zip code
        if (!UIUtils.hasGps(getActivity())) {
            setDownloadMode((byte) 1);
            setStoreType(13);
            fetchNearByStores();
        }
        // gps present
        else if (LocationUtils.isLocationEnabled(getActivity())) {

            // try fetching last fix location if last fix is not old
            if (!LocationHandler.isLastFixOld(getActivity())
                    && !isStoreRefreshing()) {
                setDownloadMode((byte) 0);
                setStoreType(12);
                fetchNearByStores();
            } else {
                AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores(): Location is expire");
                // Marks the request as pending, so the observer's update starts the fetch. Without
                // it the update would be ignored.
                locationRequestId = 5;
                requestLocationUpdate();
            }
        } else {
            AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores(): Location provider is OFF");
            showLocationErrorDialog(9);
        }
    }

    /**
     * Decides between download and cache. Offline shows the cached rows with a toast. A refresh
     * downloads. Otherwise an expired cache for the current type downloads, and a fresh one is
     * read from the provider behind a progress dialog.
     */
    public void fetchNearByStores() {
        AppLog.debug(logTag, "fetchNearByStores()");
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (!isStoreRefreshing()) {
                AppLog.debug(logTag, "fetchNearByStores(): No refreshing");
                if (isNearByStoresExpired()) {
                    AppLog.debug(logTag, "fetchNearByStores(): Nearby store expired");
                    callNearbyStoreWebService();
                } else {
                    // queryNearByStoresFromDb dismisses this progress before starting the loader,
                    // and onStoresLoaded dismisses it again.
                    ProgressDialogHelper.showMessageProgressRes(
                            R.string.progress_bar_message_loading_stores_and_offers, false,
                            handler, getActivity());
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AppLog.debug(logTag, "fetchNearByStores(): Nearby store Valid");
                            queryNearByStoresFromDb();
                        }
                    });

                }

            } else {
                AppLog.debug(logTag, "fetchNearByStores(): Nearby refreshing");
                callNearbyStoreWebService();
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastHelper.showToast(
                            getActivity().getResources()
                                    .getString(R.string.toast_network_not_available)
                                    + "...\n"
                                    + getActivity()
                                    .getResources()
                                    .getString(R.string.toast_loading_cache_data),
                            getActivity());
                    queryNearByStoresFromDb();
                }
            });
        }
    }

    public boolean isStoreRefreshing() {
        return storeRefreshing;
    }

    public boolean isUserZipSameAsHome() {
        // Compares the saved entered location with the saved home zip, ignoring case. Missing keys
        // default to empty strings, so two missing values compare equal.
        return preferences.getString("userEnteredLocation", "").equalsIgnoreCase(
                preferences.getString("homeZipCode", ""));
    }

    /**
     * After a city/state download, the refresh and radius flags are cleared. The city is saved in
     * title case and the state trimmed and upper-cased (" ny " becomes "NY"). Then the new rows
     * are loaded.
     */
    public void onCityStateDownloaded() {
        AppLog.debug(logTag, "NearByStoreCityStateBasedDownloadedDoSomething()");
        if (isStoreRefreshing()) {
            setStoreRefreshing(false);
        }

        StringHelper.radiusChanged = false;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("city", StringHelper.toTitleCase(StringHelper.enteredCity).trim());
        editor.putString("state", StringHelper.enteredState.trim()
                .toUpperCase(Locale.getDefault()));
        // commit writes synchronously, so the saved city and state are on disk before the reload
        // starts.
        editor.commit();
        queryNearByStoresFromDb();
    }

    /**
     * The GPS handler only clears the refresh and radius flags and reloads. It saves nothing extra
     * because the coordinates are already stored.
     */
    public void onGpsDownloaded() {
        AppLog.debug(logTag, "NearByStoreGPSBasedDownloadedDoSomething()");
        if (isStoreRefreshing()) {
            setStoreRefreshing(false);
        }

        StringHelper.radiusChanged = false;
        queryNearByStoresFromDb();
    }

    /**
     * The home zip handler does the same as the GPS one. The home zip is read from preferences
     * each time it is sent.
     */
    public void onHomeZipDownloaded() {
        AppLog.debug(logTag, "NearByStoreHomeZipCodeBasedDownloadedDoSomething()");
        if (isStoreRefreshing()) {
            setStoreRefreshing(false);
        }

        StringHelper.radiusChanged = false;
        queryNearByStoresFromDb();
    }

    /**
     * Saves the trimmed entered zip so it can be shown and compared later, then reloads the
     * user-zip rows under chooser 36.
     */
    public void onUserZipDownloaded() {
        AppLog.debug(logTag, "NearByStoreUserZipCodeBasedDownloadedDoSomething()");
        if (isStoreRefreshing()) {
            setStoreRefreshing(false);
        }

        StringHelper.radiusChanged = false;

        preferences.edit().putString("userEnteredZipCode", StringHelper.enteredZipCode.trim())
                .commit();
        queryNearByStoresFromDb();
    }

    /**
     * Opens a store from its row by fixed column index. A row with a store URL opens a web page,
     * and one without opens the offers screen when it has offers. Column 18 (offer count) and
     * column 14 (chooser) must hold numbers or parsing throws.
     */
    public void onStoreItemClicked(Cursor resultSet) {
        AppLog.debug(logTag, "onListItemClick() ");
        String id = resultSet.getString(1);
        String storeName = resultSet.getString(2);
        String address = resultSet.getString(3);
        String latitude = resultSet.getString(8);
        String longitude = resultSet.getString(9);
        String city = resultSet.getString(4);
        String state = resultSet.getString(5);
        String zipcode = resultSet.getString(6);
        String type = resultSet.getString(15);
        resultSet.getString(7);

        int offersCount = Integer.parseInt(resultSet.getString(18));
        byte storeChooser = Byte.parseByte(resultSet.getString(14));
        String storeDomain = resultSet.getString(13);
        String storeUrl = resultSet.getString(21);
        boolean isLocalStore = false;
        // Only a type of "Local", ignoring case, counts as a local store.
        if (type != null) {
            isLocalStore = type.equalsIgnoreCase("Local");

        }
        if (!TextUtils.isEmpty(storeUrl)) {
            StringBuilder builder = new StringBuilder();
            if (storeUrl.indexOf("http://") == -1 && storeUrl.indexOf("https://") == -1) {
                builder.append("http://");
                builder.append(storeUrl);

            } else {
                builder.append(storeUrl);
            }
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra(
                        "CustomWebviewFragment#web_url",
                        builder.toString());
                intent.putExtra(
                        "CustomWebviewFragment#title",
                        storeName);
                startActivity(intent);
            } else {
                ToastHelper.showToast(getActivity().getResources().getString(
                        R.string.toast_network_not_available), getActivity());
            }
        } else {
            // A store with no offers gets a toast instead of an empty offers screen.
            if (offersCount != 0) {
                Intent i = new Intent(getActivity(), OffersActivity.class);

                // The chooser is passed so the offers screen can load this store's coupons saved
                // under the same chooser.
                i.putExtra("OffersFragment#store_id", id);
                i.putExtra("OffersFragment#coupon_chooser", storeChooser);
                i.putExtra("OffersFragment#store_name", storeName);
                i.putExtra("OffersFragment#store_address", address);
                i.putExtra("OffersFragment#store_city", city);
                i.putExtra("OffersFragment#store_state", state);
                i.putExtra("OffersFragment#store_zip_code", zipcode);
                i.putExtra("OffersFragment#store_lat", latitude);
                i.putExtra("OffersFragment#store_lon", longitude);

                i.putExtra("OffersFragment#store_phone_no", resultSet.getString(7));
                i.putExtra("OffersFragment#store_id", resultSet.getString(1));
                i.putExtra("OffersFragment#store_category", resultSet.getString(11));
                i.putExtra("OffersFragment#store_description", resultSet.getString(17));
                i.putExtra("OffersFragment#store_url", storeDomain);
                i.putExtra("OffersFragment#store_type", type);
                i.putExtra("OffersFragment#offer_tabs", resultSet.getString(22));
                i.putExtra("OffersFragment#fragmentContainerId", R.id.fragment_local_store_root_view);
                startActivity(i);
            } else {
                ToastHelper.showToast(getActivity().getString(R.string.toast_no_offer_found), getActivity());
            }
        }
    }

    /**
     * Gives the loaded cursor to the adapter and rebuilds the favorite maps from it. For loader 25
     * it dismisses the progress and resets the loader id. An empty result shows the no-store toast
     * and the tap-to-refresh view.
     */
    public void onStoresLoaded(Loader<Cursor> cursorLoader, Cursor resultSet) {
        AppLog.debug(logTag, "  onLoadFinished() ");
        // Ends the pull-to-refresh spinner for every load, including cache reads started without a
        // swipe.
        swipeRefreshLayout.setRefreshing(false);
        adapter.changeCursor(resultSet);

        if (resultSet != null) {
            // If the fragment has no activity, it returns after the cursor change and before
            // touching views or toasts.
            if (getActivity() == null) {
                return;
            }

            // Only a non-empty result hides the empty view here. The empty case is handled in the
            // post below.
            if (resultSet.getCount() > 0) {
                toggleEmptyView(false);
            }

            populateFavoriteStatusArray(resultSet);

            final int id = cursorLoader.getId();
            switch (id) {
                case 25:
                    AppLog.debug(logTag, "  onLoadFinished(): QUERY_TYPE_FETCH_NEAR_BY_STORE: store count= " + resultSet.getCount());
                    ProgressDialogHelper.dismissProgressOnHandler(handler);

                    setLoaderId(14);

                    // Rewinds before the swap so the adapter reads from the first row.
                    resultSet.moveToPosition(-1);
                    adapter.swapCursor(resultSet);

                    break;
            }
            if (resultSet.getCount() == 0) {
                // Posted so the toast and view change run after this callback finishes. The id is
                // checked again inside.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id == 25) {
                            ToastHelper.showCenteredToast(R.string.no_store_found, getActivity());
                            toggleEmptyView(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps downloadMode to its chooser (0 to 34, 1 to 35, 2 to 36, 3 to 37) and restarts loader
     * 25. Any other mode leaves storeChooser unchanged. The fragment must be attached, since the
     * guard returns otherwise.
     */
    protected void queryNearByStoresFromDb() {
        if ((!isAdded()) || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AppLog.debug(logTag, "queryNearByStoresFromDB() " + downloadMode);
        ProgressDialogHelper.dismissProgressOnHandler(handler);

        if (downloadMode == 3) {
            storeChooser = 37;
        } else if (downloadMode == 1) {
            storeChooser = 35;
        } else if (downloadMode == 0) {
            storeChooser = 34;
        } else if (downloadMode == 2) {
            storeChooser = 36;
        }

        // onCreateLoader reads storeChooser only when a loader is created. initLoader alone would
        // reuse an existing loader 25 with the old chooser, so the old one is destroyed first.
        LoaderManager.getInstance(this).destroyLoader(25);
        LoaderManager.getInstance(this).initLoader(25,
                null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Starts with the adapter's query type and no pending position before any load begins.
        setLoaderId(14);
        setPendingPosition(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, "onActivityResult()");

        // Request code 12 is the one used by showLocationScreen, and result 2 carries
        // currentDownloadMode in its extras.
        if (requestCode == 12 && resultCode == 2) {
            AppLog.debug(logTag, "onActivityResult(): RESULT_CODE_SET_LOCATION");
            returnedFromSetLocation = true;
            // The extras must hold currentDownloadMode. An intent without extras would fail at
            // getExtras here.
            downloadMode = data.getExtras().getByte("currentDownloadMode");

            AppLog.debug(logTag, "onActivityResult(): mCurrentDownloadMode= " + downloadMode);

            // The thread only posts the runnable back to the UI thread. The mode handling
            // therefore runs in a later main-thread message, after this callback returns.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    getActivity().runOnUiThread(activityResultRunnable);

                }
            }).start();
        }

        // 9000 is the Play services error dialog's request code. The flag makes onResume open the
        // location screen.
        if (requestCode == 9000) {
            googlePlayErrorShown = true;
        }
    }

    /**
     * Puts the base class's adView into the bottom container, replacing anything already there.
     */
    @Override
    public void onAdLoaded() {
        if (bottomAdLayout != null) {
            bottomAdLayout.removeAllViews();
            bottomAdLayout.addView(adView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the mode, type, chooser and pending request from saved state before they are
        // used. It also creates the handler, location objects and preferences that later callbacks
        // need.
        super.onCreate(savedInstanceState);
        initHelper(false, logTag);

        AppLog.debug(logTag, "onCreate");

        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }

        // Records that tab 1 is the current one in the shared config.
        AppConfig.currentTab = 1;

        locationProvider = new LocationHandler();
        locationObserver = new LocationUpdateObserver();
        handler = new Handler();
        title = getResources().getString(R.string.label_nearby_stores);
        preferences = AppPreferences.getPreferences();

        Bundle args = getArguments();
        if (args != null) {
            // A launch from a notification marks the first fetch as a refresh, so it downloads
            // instead of using cached rows.
            if (args.getBoolean(launchFromNotificationKey)) {
                setStoreRefreshing(true);
            }
        }

        // The reset flag is only cleared here.
        if (AppConfig.pendingNearbyReset) {
            AppConfig.pendingNearbyReset = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreateView");

        setHasOptionsMenu(true);

        // Inflated without a parent, so the layout parameters are set by hand to fill the
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_local_store, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        this.rootView = rootView;

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy()");
        // Drops the delayed fetch and progress messages, so none runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        if (rootView != null) {
            UIUtils.unbindViews(rootView
                    .findViewById(R.id.fragment_local_store_root_view));

            // Runs only after the views are unbound, when the fragment has a root view.
            System.gc();
        }

        // Stops any location request still running, so the observer is not called after destroy.
        removeLocationUpdate();
        super.onDestroy();
    }

    /**
     * Every loader id gets the same query: Brand stores for the current storeChooser, excluding
     * chooser 24 copies, ordered by chooser then _id. The chooser is fixed when the loader is
     * created.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        AppLog.debug(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_NEAR_BY_STORE");

        return new CursorLoader(
                getActivity(),
                DataProviderContract.StoreTable.STORE_URI,
                null,
                "STORE_CHOOSER=? AND STORE_CHOOSER!=24 AND STORE_TYPE='Brand' ",
                new String[]{"" + (int) storeChooser},
                "STORE_CHOOSER,_id");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the host before adding favorites, search and sync, so they are not
        // listed twice.
        menu.clear();
        // Inflate the menu items
        inflater.inflate(R.menu.favorite_store_menu_items, menu);
        inflater.inflate(R.menu.search_menu_items, menu);
        inflater.inflate(R.menu.sync_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The raw Loader and Object come from the untyped LoaderCallbacks, so they are cast here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onStoresLoaded((Loader<Cursor>) loader,
                (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the cursor when the loader resets, so the adapter holds no closed data.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_favorite_store) {
            Intent intent = new Intent(getActivity(),
                    FavoriteStoresActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == R.id.menu_search) {
            Intent searchIntent = new Intent(getActivity(),
                    SearchResultActivity.class);
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(searchIntent);
        } else if (itemId == R.id.menu_sync) {
            // The sync item does the same as pull-to-refresh and tap-to-refresh.
            refreshStores();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause");
        if (googleErrorDialog != null) {
            googleErrorDialog.dismiss();
        }
        // Writes the session's favorite changes before leaving, since the next load rebuilds the
        // maps from the provider.
        updateFavoriteStatuses();
        dismissLocationDialog();
        // Stops any running store request. Its callback sees isCanceled and skips the error toast.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The early returns come first: a pending permission request stops everything, and a Play
        // services result opens the location screen.
        super.onResume();
        AppLog.debug(logTag, "onResume() :  AppConfig.tabChangedToNearby = " + AppConfig.tabChangedToNearby);
        if (waitingForPermission) {
            return;
        }
        if (googlePlayErrorShown) {
            googlePlayErrorShown = false;
            showLocationScreen();
            return;
        }
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        // A progress dialog is kept only if a refresh was under way. The shared flag is then
        // cleared, so a later refresh is not blocked.
        if (!refreshInProgress) {
            ProgressDialogHelper.dismissProgressDialog();
        }
        refreshInProgress = false;
        setupActionBar();
        // A fresh cache with no tab change reads from the provider. A return from the location
        // screen or from settings skips that read because other code handles it. A tab change or
        // an expired cache fetches after 300 ms, or reads the cache when offline.
        if (!AppConfig.tabChangedToNearby && (!isNearByStoresExpired() || returnedFromSetLocation || locationSettingsPending)) {
            if (!returnedFromSetLocation && !locationSettingsPending) {
                queryNearByStoresFromDb();
            }
        } else {
            AppConfig.tabChangedToNearby = false;
            AppLog.debug(logTag, "onResume(): go to fetch cat or store");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        queryNearByStoresFromDb();
                    } else {
                        fetchStores();
                    }
                }
            }, 300L);
        }
        // returning from the location settings screen in GPS mode
        if (LocationUtils.getGpsPermissionFlag() && downloadMode == 0 && locationSettingsPending) {
            checkBusinessLogicBeforeFetchingStores();
        }
        // Cleared last, so the skip above uses this result only once.
        returnedFromSetLocation = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves this fragment's state before the base class adds its own.
        saveStateForNextLaunch(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Forces a new download. Favorite changes are written first because the reload rebuilds the
     * maps. GPS mode goes through the location checks and the other modes call the service at
     * once. The shared flag blocks a second refresh until the first one ends.
     */
    public void refreshStores() {
        AppLog.debug(logTag, "refreshStores()");
        if (!refreshInProgress) {
            refreshInProgress = true;
            updateFavoriteStatuses();
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                setStoreRefreshing(true);
                swipeRefreshLayout.setRefreshing(true);
                if (downloadMode == 0) {
                    checkBusinessLogicBeforeFetchingStores();
                } else {
                    ProgressDialogHelper.showMessageProgressRes(
                            R.string.progress_bar_message_loading_stores_and_offers, false,
                            handler, getActivity());
                    callNearbyStoreWebService();
                }
            } else {
                // Offline, the guard is released at once. The empty view appears only if nothing
                // is listed.
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                refreshInProgress = false;
                if (adapter != null && adapter.getItemCount() == 0) {
                    toggleEmptyView(true);
                }
            }
        }
    }

    /**
     * Handles one update from the location provider and then stops listening. A Location goes to
     * onLocationUpdated. A String or ApiException falls back to the home zip, but only while a
     * request is pending. The request id is reset to -1 after each update.
     */
    private class LocationUpdateObserver
            implements Observer {

        @Override
        public void update(Observable observable, Object data) {

            removeLocationUpdate();

            // The "getting location" progress is dismissed for each kind of update, including
            // errors.
            ProgressDialogHelper.dismissProgressOnHandler(handler);

            if (data instanceof Location) {
                if (getActivity() != null) {
                    onLocationUpdated((LocationHandler) observable,
                            (Location) data);
                }
            } else if (data instanceof String) {
                if (locationRequestId == 5) {
                    setDownloadMode((byte) 1);
                    setStoreType(13);
                    fetchNearByStores();
                }
            } else if (data instanceof ApiException) {
                AppLog.debug(logTag, ": LocationUpdateListener: location update(): ApiException");
                if (locationRequestId == 5) {
                    setDownloadMode((byte) 1);
                    setStoreType(13);
                    fetchNearByStores();
                }
            }
            locationRequestId = -1;
        }

    }

    /**
     * Row holder for store rows. All binding comes from ViewHolderStores.
     */
    static class StoreViewHolder extends ViewHolderStores {

        public StoreViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Toggles a store's favorite icon and records the change in the two maps. Example: store 7
     * already stored as favorite (flag 1) moves to previousFavoriteStores when unmarked. Marking
     * it again removes it from there and keeps flag 1, so nothing is rewritten. A new store 9 gets
     * flag 0 and, if unmarked in the same session, just disappears. Offline taps only show a
     * toast.
     */
    private class FavoriteClickListener implements BaseViewHolder.ViewHolderEventListener {

        @Override
        public void onFavouriteIconClicked(View view, int position, String storeId, byte couponChooser, boolean isAlreadyFavorite, String storeName, String type, String localInfo) {
            AppLog.debug(logTag, "onFavouriteIconClicked(): StoreId = " + storeId);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // storeId must be numeric text or parseInt throws.
                int nStoreId = Integer.parseInt(storeId);
                StoreFavorite favorite;

                if (favoriteStores.get(nStoreId) == null) {
                    AppLog.debug(logTag, "onFavouriteIconClicked(): Set FAV, \tstoreId = "
                            + nStoreId + ", mPosition = " + position);
                    // The server is updated right away. The provider is updated later by
                    // updateFavoriteStatuses.
                    markFavoriteStore(storeId, true);

                    ((ImageView) view)
                            .setImageDrawable(getActivity().getResources()
                                    .getDrawable(R.drawable.ic_wrapper_favorite_enable));
                    favorite = new StoreFavorite();

                    if (previousFavoriteStores.get(nStoreId) != null) {
                        previousFavoriteStores.remove(nStoreId);
                        favorite.favoriteFlag = 1;
                    } else {
                        favorite.favoriteFlag = 0;
                    }

                    favorite.storeId = nStoreId;
                    // The chooser is kept as text to match the value read from the cursor.
                    // updateFavoriteStatuses uses it to find the coupons to copy.
                    favorite.couponChooser = (int) couponChooser + "";
                    favoriteStores.put(nStoreId, favorite);
                } else {
                    AppLog.debug(logTag, "onFavouriteIconClicked(): Set UN-FAV, \tstoreId = "
                            + nStoreId + ", mPosition = " + position);
                    markFavoriteStore(storeId, false);

                    ((ImageView) view)
                            .setImageDrawable(getActivity().getResources()
                                    .getDrawable(R.drawable.ic_wrapper_favorite_disable));

                    favorite = (StoreFavorite) favoriteStores.get(nStoreId);
                    // Only favorites that are already stored need the unmark written. Flag 0
                    // entries were never saved, so dropping them is enough.
                    if (favorite.favoriteFlag == 1) {
                        previousFavoriteStores.put(nStoreId,
                                (StoreFavorite) favoriteStores.get(nStoreId));
                    }
                    favoriteStores.remove(nStoreId);
                }
            } else {
                ToastHelper.showCenteredToast(
                        R.string.network_not_available_message, getActivity());
            }
        }

        @Override
        public void onCallIconClicked(String phone, String url) {

        }

        @Override
        public void onMapIconClicked(String lat, String lng, String zoom, String loc, String markerColor, String markerSymbol, String address, String latitude, String longitude) {

        }
    }

    /**
     * Map value for one store. favoriteFlag 1 means already stored as favorite and 0 means newly
     * marked. couponChooser is the chooser number as text.
     */
    private class StoreFavorite {
        public long storeId;
        public String couponChooser;
        public int favoriteFlag;
    }

    /**
     * Binds the loaded store cursor to rows under a title header. Favorite icons come from
     * favoriteStores, and taps go to onStoreItemClicked and FavoriteClickListener.
     */
    public class NearbyStoreAdapter extends CursorRecyclerAdapter {

        /**
         * One listener instance is shared by every row holder created by this adapter.
         */
        private FavoriteClickListener favoriteClickListener = new FavoriteClickListener();
        private Context context;

        public NearbyStoreAdapter(Context mContext, Cursor c, Cursor headerCursor, int queryType) {
            super(mContext, c, headerCursor, queryType);
            context = mContext;
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // The list is ordered by chooser: the title header leads the chooser's rows.
            return cursor.getString(14);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {
            ViewHolderStores viewHolder = (ViewHolderStores) holder;
            viewHolder.populateView(cursor, null, position);
            viewHolder.mRootView_RelativeLayout_stores.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!cursor.isClosed()) {
                        // The adapter position includes header rows, so the section offset is
                        // subtracted to reach the cursor row.
                        cursor.moveToPosition(position - getSectionOffset(position));
                        onStoreItemClicked(cursor);
                    }
                }
            });
            // The icon follows favoriteStores, not the stored column, so changes not yet written
            // still show correctly.
            long storeId = cursor.getLong(1);
            if (favoriteStores.get(storeId) != null) {
                viewHolder.mImageViewFavoriteIcon
                        .setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.ic_wrapper_favorite_enable));
            } else {
                viewHolder.mImageViewFavoriteIcon
                        .setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.ic_wrapper_favorite_disable));
            }
            // The logo URL is read from preferences under the row's category. With no entry it is
            // empty, and the display options then show the general category image.
            String imageUrl = AppPreferences.getPreferences().getString(viewHolder.mStoreCategory, "");
            getImageLoader().displayImage(imageUrl, new ImageViewAware(viewHolder.mImageViewStoreIcon, false), getDisplayImageOptions(), null);

        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder headerHolder) {

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder footerHolder, String loadingParam) {
            ((HeaderViewHolder) footerHolder).setTitle(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

            // Each row inflates the local-store row layout and gets the shared favorite listener.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_local_store, null);
            ViewHolderStores viewHolder = new StoreViewHolder(v);
            viewHolder.setFavClickListener(favoriteClickListener);
            return viewHolder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // list title header layout
            View v = LayoutInflater.from(NearbyStoreFragment.this.getContext()).inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(v);
        }


        /**
         * Holds the title view of the list header.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerTitle;

            public HeaderViewHolder(View view) {
                super(view);
                headerTitle = (TextView) view.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String titleText) {
                headerTitle.setText(titleText);
            }
        }
    }
}
