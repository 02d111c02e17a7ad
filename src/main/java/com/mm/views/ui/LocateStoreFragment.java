/*
 * Shows the locations of one store, fetched from a web service for a chosen location mode and
 * cached in a content provider, in a list split into sponsored and organic sections. On a fresh
 * start onCreate runs ensureLocationPermission and checkLocationAndFetchStores, which pick a
 * download mode (GPS, home zip, entered zip or entered city and state), sometimes after a fresh
 * location request or a dialog. fetchStoresFromServer then calls the service, saveStoreListInDB
 * rewrites the rows tagged with chooser 33, and loadStoresFromDb restarts loader 9, whose cursor
 * onCursorLoaded hands to StoreListAdapter. The downloadMode and sponsoredChooser fields are
 * shared by every step, and a result from SetLocationActivity re-enters the flow through
 * updateStoresRunnable. Failed or rejected downloads fall back to the rows already cached, except
 * for server error code 2106, which opens the set-location screen.
 */
package com.mm.views.ui;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.ErrorResponse;
import com.mm.views.model.LocateStoreResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.ViewHolderXadOrganicStores;
import com.mm.views.model.ViewHolderXadSponsored;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.phone.SetLocationActivity;
import com.mm.views.ui.phone.SponsoredDetailActivity;
import com.mm.views.ui.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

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
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor; loader id 9 is the only one this class starts.
 */
public class LocateStoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    private final String TAG = "LocateStoreFragment";

    /**
     * Keys for the instance state bundle; each is written in saveState and read in restoreState,
     * so renaming one in only one place silently loses that value when the fragment is recreated.
     */
    private final String requestIdKey = "savedStateRequestId";
    private final String requestTypeKey = "savedStateRequestType";
    private final String errorTitleKey = "savedStateErrorTitle";
    private final String errorMessageKey = "savedStateErrorMessage";
    private final String locationRequestIdKey = "savedStateLocationRequestId";

    private final String storeIdKey = "savedStateStoreId";
    private final String fromGpsSettingKey = "mFromGpsSettingScreen";
    private final String fragmentRestartedKey = "fragmentRestarted";
    private final String downloadModeKey = "mCurrentDownloadMode";
    private final String sponsoredChooserKey = "mCurrentSponsoredChooser";

    /**
     * Defaults that onCreate replaces with string resources; getGroupTitle returns one of the two
     * as the section header text.
     */
    private String sponsoredLabel = "Sponsored";
    private String organicLabel = "Business Listings";
    private CustomRecyclerView recyclerView;
    private StoreListAdapter storeAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set to 15 in initViews and passed to the adapter constructor; nothing else in this class
     * reads it.
     */
    private int listMode;

    /**
     * requestId, requestType and errorTitle are only carried through saveState and restoreState;
     * errorMessage is also the text shown by location dialog 1.
     */
    private int requestId = -1;
    private String errorMessage;
    private String errorTitle;
    /**
     * downloadMode is 0 for GPS, 1 for home zip, 2 for an entered zip and 3 for an entered city
     * and state, as the switch in fetchStoresFromServer uses it; sponsoredChooser is always set to
     * the same byte by setSponsoredChooser.
     */
    private byte downloadMode, sponsoredChooser;
    private byte requestType;
    /**
     * -1 means no location request is pending; checkLocationAndFetchStores sets it to 2 before
     * asking for a fresh location, the observer only acts on results while it is 2 and resets it
     * to -1 after every update.
     */
    private byte locationRequestId = -1;
    private String storeId;
    /**
     * Created in onCreate on the main thread; progress dismissals and the no-stores dialog are
     * posted through it.
     */
    private Handler handler;
    private LinearLayout adContainer = null;
    private AlertDialog dialog;
    private LocationHandler locationTracker;
    private LocationUpdateObserver locationObserver;
    /**
     * fromGpsSettings is set when dialog 9 sends the user to the system location settings, so
     * onResume can run the checks again on return. saveState always writes fragmentRestarted as
     * true, so a recreated instance skips the first fetch in onCreate and reloads the cache in
     * onResume instead.
     */
    private boolean fromGpsSettings = false, fragmentRestarted = false;
    private ViewGroup rootView;

    /**
     * activityResultReceived blocks the cache reload in onResume once SetLocationActivity has
     * returned a new mode, since a new fetch is already on its way. googlePlayResolved marks a
     * return from the Play services resolution dialog (request 9000).
     */
    private boolean activityResultReceived = false, googlePlayResolved = false;

    // Fetches stores again for the download mode picked on the set location screen
    private Runnable updateStoresRunnable = new Runnable() {
        @Override
        public void run() {
            // Mode 0 resets the saved GPS timestamp to 0 when a tracker exists and then runs the
            // full consent and location checks again; modes 1 to 3 fetch at once, and any other
            // value does nothing.
            if (downloadMode == 0) {
                if (locationTracker != null) {
                    LocationUtils.setGpsTimeStamp(getActivity(), 0L);
                }
                ensureLocationPermission();
            } else if (downloadMode == 1) {
                setSponsoredChooser(13, (byte) 1);
                fetchLocateStores();
            } else if (downloadMode == 2) {
                setSponsoredChooser(14, (byte) 2);
                fetchLocateStores();
            } else if (downloadMode == 3) {
                setSponsoredChooser(15, (byte) 3);
                fetchLocateStores();
            }
        }
    };

    /**
     * Cancelling the getting-location progress stops the location updates and sends the user to
     * pick a location by hand; requestLocationUpdate attaches this listener.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            AppLog.logInfo(TAG, "ProgressBar : onCancel()");
            removeLocationUpdates();
            openSetLocation();
        }
    };

    public LocateStoreFragment() {
    }

    private void showLocationAccessDialog() {
        showLocationDialog(4);
    }

    /**
     * The host activity must be an AppCompatActivity with a support action bar. The adapter starts
     * with no cursor; rows appear only when loader 9 finishes and onCursorLoaded swaps its cursor
     * in, and enabling sections makes getSectionKey group rows by store type.
     */
    private void initViews(View view) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getResources().getString(R.string.app_name));
        adContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_BottomAd);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.RecyclerView_search_list);
        recyclerView.setLayoutManager(layoutManager);
        setListMode(15);
        storeAdapter = new StoreListAdapter(getActivity(), null, null, getListMode());
        storeAdapter.setSectionsEnabled(true);
        recyclerView.setAdapter(storeAdapter);
    }

    /**
     * Builds the query parameters for the current downloadMode, adds the search radius and
     * enqueues a request whose path ends with storeId. A success saves the response and reloads
     * through the mode's download handler; every other outcome, except server error code 2106,
     * reloads whatever is already cached.
     */
    private void fetchStoresFromServer() {
        // Cancelling the progress dialog cancels every pending call; a cancelled call still
        // reaches onFailure, which then skips the error toast but reloads the cache.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppLog.logDebug(TAG, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);


        HashMap<String, String> parameters = new HashMap<>();
        // Mode 0 sends the saved coordinates, index 0 as lat and index 1 as lon; a mode outside 0
        // to 3 sends only the radius.
        switch (downloadMode) {
            case 0: // GPS
                double[] coordinates = LocationUtils.getSavedCoordinates(true, getActivity());
                parameters.put("lat", String.valueOf(coordinates[0]));
                parameters.put("lon", String.valueOf(coordinates[1]));
                break;

            case 1: // home zip code
                parameters.put("zipCode", AppPreferences.getHomeZipCode());
                break;

            case 2: // user entered zip code
                parameters.put("zipCode", StringHelper.enteredZipCode);
                break;

            case 3: // user entered city and state
                parameters.put("city", StringHelper.enteredCity);
                parameters.put("state", StringHelper.enteredState);
                break;

        }
        parameters.put("radius", String.valueOf(StringHelper.searchRadius));
        String url = "https://www.deals-service.example/coupons-n/rest/stores/locations/" + storeId;
        // fetch location based stores
        Call<LocateStoreResponse> call = RequestManager.getInstance().getLocateStoreService(getActivity())
                .locateStores(url, parameters);

        // Keeping the call in pendingCalls lets onPause and the progress cancel listener cancel
        // it; both callbacks remove it again.
        pendingCalls.add(call);

        call.enqueue(new Callback<LocateStoreResponse>() {
            @Override
            public void onFailure(Call<LocateStoreResponse> call, Throwable t) {
                // The callback may arrive after the fragment is detached or the activity is
                // finishing; the result is then dropped and nothing below runs, including the
                // isDownloading reset.
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside onFailure");
                    ProgressDialogHelper.dismissProgressOnHandler(handler);
                    RequestManager.getInstance().resetLocalStoreService();
                    pendingCalls.remove(call);
                    // A call cancelled by the user or by onPause also lands here; the toast is
                    // only for real network failures, while the cache reload below runs in both
                    // cases.
                    if (!call.isCanceled()) {
                        showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                    }

                    StringHelper.isDownloading = false;
                    // reload stores from DB
                    loadStoresFromDb();
                }
            }

            @Override
            public void onResponse(Call<LocateStoreResponse> call, Response<LocateStoreResponse> response) {
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse");
                    RequestManager.getInstance().resetLocateStoreService();
                    pendingCalls.remove(call);

                    // Stores are saved only when all three hold: HTTP success, a body status of
                    // 200 and no error object in the body.
                    if (response.isSuccessful()) {
                        AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success");
                        LocateStoreResponse resp = response.body();
                        //Check API status
                        if (resp.status == 200) {
                            AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success : status Ok");
                            if (resp.error == null) {
                                AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success : status Ok: success");

                                // save location details in DB
                                saveStoreListInDB(getActivity(), resp.storeLocations, (byte) 33);

                                AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success : status Ok: success: after save");
                                // STEP: ready to reload stores from DB
                                switch (downloadMode) {
                                    // Each case sets the mode it already holds and reloads through
                                    // reloadStores; cases 2 and 3 first persist the entered zip or
                                    // city and state, which loadStoresFromDb reads back for the
                                    // action bar title.
                                    case 0:
                                        onGpsStoresDownloaded();

                                        break;

                                    case 1:
                                        onZipCodeStoresDownloaded();

                                        break;

                                    case 2:
                                        onUserZipStoresDownloaded();
                                        break;

                                    case 3:
                                        onCityStateStoresDownloaded();
                                        break;

                                }

                            } else {
                                AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success : status Ok: failure");
                                ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error)
                                        + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
                                StringHelper.isDownloading = false;
                                // reload stores from DB
                                loadStoresFromDb();
                            }


                        } else {
                            AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response success : status false");
                            ProgressDialogHelper.dismissProgressOnHandler(handler);
                            // A body status other than 200 takes this branch even when the HTTP
                            // response succeeded.
                            final ErrorResponse errorResponse = resp.error;

                            // Only error code 2106 sends the user to pick another location. Any
                            // other outcome shows the cached stores.
                            if (errorResponse != null && errorResponse.code == 2106) {

                                ToastHelper.showToast(errorResponse.msg, getActivity());
                                openSetLocation();
                            } else {
                                loadStoresFromDb();
                            }
                        }
                    } else {
                        // An HTTP error body is only parsed for the log line; the user sees the
                        // generic invalid-response toast and the cached rows.
                        AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: response failure");
                        AppLog.logInfo(TAG, "callStoreListLocateStoreWS(): Inside OnResponse: Failure: errorMsg" + ErrorParser.parseError(response, getActivity()).getMessage());
                        ProgressDialogHelper.dismissProgressOnHandler(handler);
                        ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error)
                                + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
                        StringHelper.isDownloading = false;
                        // reload stores from DB
                        loadStoresFromDb();
                    }
                }
            }
        });
    }


    /**
     * Acts only on the dialog field, which holds the most recently created location or no-stores
     * dialog.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * The GPS permission flag is the app's own stored consent, separate from the runtime
     * permission asked in requestLocationUpdate. Devices without GPS skip it and go straight to
     * the checks, which then use the home zip.
     */
    private void ensureLocationPermission() {

        // step 1: If user HAS given the permission or there is no GPS, go on
        if (LocationUtils.getGpsPermissionFlag() || !UIUtils.hasGps(getActivity())) {
            checkLocationAndFetchStores();
        } else {
            // step 2: If user NEVER given the permission, then ask them
            showLocationAccessDialog();
        }
    }

    private int getListMode() {
        return this.listMode;
    }


    /**
     * Reads back everything saveState wrote. Bundle.getByte returns 0 for a missing key, so
     * without saved state downloadMode and locationRequestId would both come back as 0. Runs in
     * onCreate after storeId is read from the intent, so a saved storeId takes precedence.
     */
    private void restoreState(Bundle savedInstanceState) {
        requestId = savedInstanceState.getInt(requestIdKey, -1);
        requestType = savedInstanceState.getByte(requestTypeKey);
        errorTitle = savedInstanceState.getString(errorTitleKey);
        errorMessage = savedInstanceState.getString(errorMessageKey);
        locationRequestId = savedInstanceState.getByte(locationRequestIdKey);
        storeId = savedInstanceState.getString(storeIdKey);
        fromGpsSettings = savedInstanceState.getBoolean(fromGpsSettingKey);
        fragmentRestarted = savedInstanceState.getBoolean(fragmentRestartedKey);
        downloadMode = savedInstanceState.getByte(downloadModeKey);
        sponsoredChooser = savedInstanceState.getByte(sponsoredChooserKey);

    }

    /**
     * Restarts the loader and clears the global isDownloading flag; reached through each of the
     * four download handlers once a response has been saved.
     */
    private void reloadStores() {
        // reload stores from DB
        loadStoresFromDb();
        StringHelper.isDownloading = false;
    }

    /**
     * Only the fresh location requested by checkLocationAndFetchStores (locationRequestId 2)
     * starts a GPS-mode fetch; any other update is ignored here, and the observer resets the id
     * afterwards.
     */
    private void onLocationUpdated(LocationHandler handler, Location location) {

        AppLog.logDebug(TAG, "  locationUpdated(): " + location);

        if (locationRequestId == 2) {
            setDownloadMode((byte) 0);
            setSponsoredChooser(12, (byte) 0);
            fetchLocateStores();
        }
    }

    /**
     * Detaches the observer before unregistering the tracker; called after every observer update,
     * on progress cancel, on a failed Play services check, in onPause and in onDestroy.
     */
    private void removeLocationUpdates() {
        AppLog.logDebug(TAG, "removeLocationUpdate()");
        if (locationTracker != null) {
            // Stop listening to location updates
            locationTracker.deleteObserver(locationObserver);
            locationTracker.unregister();

        }
    }

    /**
     * Asks for the runtime fine-location permission through BaseActivity. On grant it shows a
     * cancellable progress dialog and registers the tracker, whose result reaches
     * LocationUpdateObserver; on denial it falls back to home zip mode 1 and fetches.
     */
    private void requestLocationUpdate() {
        AppLog.logDebug(TAG, "requestLocationUpdate()");
        ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        ProgressDialogHelper.showProgressWithCancelRes(R.string.progress_bar_message_getting_current_location, getActivity(), handler, cancelListener);

                        // The observer is attached before register so that an update delivered
                        // during registration is not missed.
                        locationTracker.addObserver(locationObserver);

                        // Check if Google Play services can be used
                        int status = locationTracker.register(getActivity().getApplicationContext(), 0, false, false);

                        if (status != ConnectionResult.SUCCESS) {
                            // Google Play services is missing or version is not up to date.
                            ProgressDialogHelper.dismissProgressOnHandler(handler);
                            removeLocationUpdates();
                            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                                GoogleApiAvailability.getInstance().
                                        getErrorDialog(getActivity(), 9000, status,
                                                new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialogInterface) {
                                                        AppLog.logInfo(TAG, "GooglePlay Dialog Cancel clicked");
                                                        openSetLocation();
                                                        googlePlayResolved = false;
                                                    }
                                                }).show();
                            } else {
                                AppLog.logInfo(TAG, "This device is not supported. GooglePlayServices");
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        //Set download mode to home zip code
                        AppLog.logInfo(TAG, "requestLocationUpdate() : Location denied by user.");
                        // Without location access the screen still loads, using the home zip code.
                        setDownloadMode((byte) 1);
                        setSponsoredChooser(13, (byte) 1);
                        fetchLocateStores();
                    }
                });
    }

    /**
     * Builds one batch: delete every store and coupon row for the chooser, insert each store with
     * its coupon count and first coupon name, insert its coupons, then flag favorites. A null or
     * empty list still runs the two deletes, so the chooser's rows are emptied, the loader returns
     * zero rows and onCursorLoaded shows no-stores dialog 52. Any exception is only logged, and
     * callers go on to reload the DB either way.
     */
    private void saveStoreListInDB(Context context, ArrayList stores, byte chooser) {
        try {

            ArrayList<ContentProviderOperation> operationsStore = new ArrayList<>();

            //delete Store table
            ContentProviderOperation operationDelete = ContentProviderOperation
                    .newDelete(DataProviderContract.StoreTable.STORE_URI)
                    .withSelection("STORE_CHOOSER=" + chooser, null)
                    .build();
            operationsStore.add(operationDelete);

            //delete coupon table
            ContentProviderOperation operationDeleteCoupon = ContentProviderOperation
                    .newDelete(DataProviderContract.CouponTable.COUPON_URI)
                    .withSelection("COUPON_CHOOSER=" + chooser, null)
                    .build();
            operationsStore.add(operationDeleteCoupon);

            int size = 0;
            if (stores != null) {
                size = stores.size();
            }
            int couponSize = 0;

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    couponSize = 0;

                    if (((NearbyMallStore) stores.get(i)).coupons != null) {
                        couponSize = ((NearbyMallStore) stores.get(i)).coupons.size();

                    }

                    //Add Store table operation
                    if (TextUtils.isEmpty(((NearbyMallStore) stores.get(i)).type))
                        ((NearbyMallStore) stores.get(i)).type = "xAD_Organic";

                    // The first coupon's name goes in with the store row; it is null when the
                    // store has no coupons.
                    DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI,
                            operationsStore,
                            ((NearbyMallStore) stores.get(i)),
                            chooser,
                            couponSize,
                            couponSize > 0 ? ((NearbyMallStore) stores.get(i)).coupons.get(0).name : null,
                            false);

                    //Add coupon table operation
                    if (couponSize > 0) {
                        for (int j = 0; j < couponSize; j++) {
                            DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI,
                                    operationsStore, ((NearbyMallStore) stores.get(i)).coupons.get(j), chooser);
                        }
                    }

                }

                //update the location favorite column
                StringBuilder builder = new StringBuilder();

                // Builds an IN list from the favorite ids; for ids 12 and 40 and chooser 33 the
                // filter is STORE_CHOOSER = 33 AND STORE_ID IN (12,40). The update sits after the
                // inserts in the same batch, so the freshly inserted rows get FAVORITE set to 1.
                // With no favorite id array, no update is added.
                long[] favoriteIds = FavoriteSyncHelper.favoriteStoreIds;
                if (favoriteIds != null) {
                    for (int index = 0; index < favoriteIds.length; index++) {
                        if (index != 0) {
                            builder.append(",");
                        }
                        builder.append(FavoriteSyncHelper.favoriteStoreIds[index]);
                    }

                    String where = "STORE_CHOOSER = "
                            + chooser + " AND STORE_ID IN (" + builder.toString() + ")";

                    AppLog.logInfo(TAG, "saveStoreListInDB(): Sync Fav: " + builder.toString());

                    ContentProviderOperation operation = ContentProviderOperation
                            .newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(where, null)
                            .withValue("FAVORITE", 1)
                            .build();
                    operationsStore.add(operation);

                }

                if (stores != null) {
                    // Clear the downloaded list
                    stores.clear();
                }
            }

            //Apply batch for Store and Coupon updates
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operationsStore);

        } catch (Exception e) {
            AppLog.logInfo(TAG, "Exception in apply batch " + e);
            e.getStackTrace();


        }
    }

    /**
     * fragmentRestarted is written as true whatever its current value, which marks any recreated
     * instance as restarted.
     */
    private void saveState(Bundle outBundle) {

        outBundle.putInt(requestIdKey, requestId);
        outBundle.putByte(requestTypeKey, requestType);
        outBundle.putString(errorTitleKey, errorTitle);
        outBundle.putString(errorMessageKey, errorMessage);
        outBundle.putByte(locationRequestIdKey, locationRequestId);
        outBundle.putString(storeIdKey, storeId);
        outBundle.putBoolean(fromGpsSettingKey, fromGpsSettings);
        outBundle.putBoolean(fragmentRestartedKey, true);
        outBundle.putByte(downloadModeKey, downloadMode);
        outBundle.putByte(sponsoredChooserKey, sponsoredChooser);

    }


    private void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    private void setDownloadMode(byte mode) {
        this.downloadMode = mode;
    }

    /**
     * Every caller passes the mode byte itself (13 with 1, 14 with 2, 15 with 3, 12 with 0), so
     * sponsoredChooser always equals the downloadMode set next to it.
     */
    private void setSponsoredChooser(int chooser, byte rawValue) {
        this.sponsoredChooser = rawValue;
    }


    private void setListMode(int mode) {
        listMode = mode;
    }


    /**
     * Only id 52 gives the dialog content. The back key finishes the activity instead of just
     * closing the dialog, and a first search key press is swallowed. Any earlier dialog is
     * dismissed before the field is replaced, so only one stays on screen.
     */
    private void showNoStoresDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish(); // get out of activity/exit app
                    return true; //event consumed
                }

                return false; // Any other keys are still processed as normal
            }
        });


        switch (dialogId) {
            case 52: // no stores found
                builder.setMessage(R.string.no_stores_found_for_location);
                builder.setPositiveButton(R.string.button_try_different_location, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        openSetLocation();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
                break;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Case 1 shows errorMessage, 9 asks to turn on location, 20 reports that no location provider
     * exists and 4 asks for the app's own location consent. Cases 9 and 4 cannot be cancelled, so
     * the user has to pick a button.
     */
    private void showLocationDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });


        switch (dialogId) {

            case 1: // common message
                builder.setMessage(errorMessage);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissDialog();
                            }
                        });
                break;


            // fromGpsSettings is set before the settings screen opens; on return onResume runs
            // checkLocationAndFetchStores again, but only while the consent flag is set and
            // downloadMode is 0.
            case 9: // turn on location providers
                builder.setCancelable(false);
                builder.setMessage(R.string.gps_setting_msg);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dismissDialog();

                                //set flag so we can check locationEnable setting after coming from Activity
                                fromGpsSettings = true;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissDialog();
                                openSetLocation();
                            }
                        });
                break;


            case 20: // location not available
                builder.setMessage(R.string.toast_no_location_provider_found);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissDialog();
                                openSetLocation();
                            }
                        });
                break;

            // Allow stores the consent flag and runs the location checks. Don't allow opens the
            // set-location screen without storing any answer, so ensureLocationPermission asks
            // again on the next check.
            case 4: // location access permission
                builder.setMessage(R.string.dialog_location_access_permission_message);

                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                        LocationUtils.setGpsPermissionFlag(true);
                        //update AppPreference Location flag status
                        updateLocationAlert(true);
                        checkLocationAndFetchStores();
                    }
                });

                builder.setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                        openSetLocation();

                    }
                });
                break;
        }

        dialog = builder.create();
        dialog.show();
    }


    /**
     * Runs the location checks in order: no GPS hardware means home zip mode 1; location turned
     * off shows dialog 9; a recent last known location fetches in GPS mode with the saved
     * coordinates; an expired one requests a new location with id 2, and LocationUpdateObserver
     * does the fetch when it arrives.
     */
    public void checkLocationAndFetchStores() {
        AppLog.logDebug(TAG, "checkBusinessLogicBeforeFetchingStores()");
        if (!UIUtils.hasGps(getActivity())) {
            setDownloadMode((byte) 1);
            setSponsoredChooser(13, (byte) 1);
            fetchLocateStores();
        } else {

            // step 1: location provider is enabled then check last fix
            if (LocationUtils.isLocationEnabled(getActivity())) {

                fromGpsSettings = false;

                //step 1a: If the lastKnownLocation is NEW (not expire) then download stores from GPS
                if (!LocationHandler.isLastFixOld(getActivity())) {
                    setDownloadMode((byte) 0);
                    setSponsoredChooser(12, (byte) 0);
                    fetchLocateStores();
                } else {
                    AppLog.logDebug(TAG, "checkBusinessLogicBeforeFetchingStores(): Location is expire");

                    // step1b:  request update for location for better accuracy
                    locationRequestId = 2;

                    requestLocationUpdate();
                }

            } else {
                // step 2: ask user if they are willing to turn on location
                AppLog.logDebug(TAG, "checkBusinessLogicBeforeFetchingStores(): Location provider is OFF");
                showLocationDialog(9);
            }
        }
    }

    /**
     * adView comes from BaseFragment; onResume sets its ad unit id before calling this, and
     * onAdLoaded moves the view into adContainer.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Only forwards to fetchStoresFromServer; callers must set downloadMode before calling,
     * because the request parameters are chosen from it.
     */
    public void fetchLocateStores() {
        AppLog.logDebug(TAG, "fetchLocateStores()");

        fetchStoresFromServer();
    }

    public void onGpsStoresDownloaded() {
        AppLog.logDebug(TAG, "locateStoreGPSBasedDownloadedDoSomething()");
        setDownloadMode((byte) 0);
        reloadStores();

    }

    public void onZipCodeStoresDownloaded() {
        AppLog.logDebug(TAG, "locateStoreHomeZipCodeBasedDownloadedDoSomething()");
        setDownloadMode((byte) 1);
        reloadStores();

    }

    /**
     * Saves the entered city in title case and the state trimmed and upper-cased, so " ny " is
     * stored as "NY". commit writes synchronously, so loadStoresFromDb can read the values for the
     * title right after.
     */
    public void onCityStateStoresDownloaded() {
        AppLog.logDebug(TAG, "LocateStoreUserCityStateBasedDownloadedDoSomething");
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        //get name with capital letter
        String cityName = StringHelper.toTitleCase(StringHelper.enteredCity).trim();
        editor.putString("city", cityName);
        editor.putString("state", StringHelper.enteredState.trim().toUpperCase());
        editor.commit();

        setDownloadMode((byte) 3);
        reloadStores();

    }

    /**
     * Saves the trimmed entered zip code, which loadStoresFromDb then shows as the title for mode
     * 2.
     */
    public void onUserZipStoresDownloaded() {
        AppLog.logDebug(TAG, "LocateStoreUserZipCodeBasedDownloadedDoSomething()");

        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userEnteredZipCode", StringHelper.enteredZipCode.trim()).commit();

        setDownloadMode((byte) 2);
        reloadStores();
    }


    /**
     * Reads columns by position from a loader that uses a null projection, so these indexes follow
     * the store table's column order; changing that order breaks every read here. A store URL wins
     * first, then a sponsored type opens the detail screen, and every other row opens the map.
     */
    public void onStoreClicked(Cursor cursor) {
        AppLog.logDebug(TAG, "onListItemClick() ");

        String storeId = cursor.getString(1);
        String storeName = cursor.getString(2);
        String storeAddress = cursor.getString(3);
        String storeLat = cursor.getString(8);
        String storeLon = cursor.getString(9);

        String storeCity = cursor.getString(4);
        String storeState = cursor.getString(5);
        String storeZipCode = cursor.getString(6);
        String storePhone = cursor.getString(7);

        String type = cursor.getString(15);
        // Column 14 must hold a decimal byte value, or parseByte throws NumberFormatException.
        byte couponChooser = Byte.parseByte(cursor.getString(14));
        String storeUrl = cursor.getString(21);

        if (type != null) {
            type.equalsIgnoreCase("Local");
        }


        // if url present then show to store url in webview

        if (!TextUtils.isEmpty(storeUrl)) {
            StringBuilder builder = new StringBuilder();
            if (storeUrl.indexOf("http://") == -1 && storeUrl.indexOf("https://") == -1) {
                builder.append("http://");
                builder.append(storeUrl);
            } else {
                builder.append(storeUrl);
            }

            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#web_url", builder.toString());
                intent.putExtra("CustomWebviewFragment#title", storeName);
                startActivity(intent);
            } else {
                ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
            }

        } else {

            if (type.equalsIgnoreCase("xAD_Sponsored")) {
                // The shared clickedStores list is emptied before the sponsored detail screen
                // opens.
                AppConfig.clickedStores.clear();
                Intent intent = new Intent(getActivity(), SponsoredDetailActivity.class);
                intent.putExtra("OffersFragment#store_id", storeId);
                intent.putExtra("OffersFragment#coupon_chooser", couponChooser + "");
                intent.putExtra("OffersFragment#store_name", storeName);
                intent.putExtra("OffersFragment#store_address", storeAddress);
                intent.putExtra("OffersFragment#store_city", storeCity);
                intent.putExtra("OffersFragment#store_state", storeState);
                intent.putExtra("OffersFragment#store_zip_code", storeZipCode);
                intent.putExtra("OffersFragment#store_lat", storeLat);
                intent.putExtra("OffersFragment#store_lon", storeLon);
                intent.putExtra("OffersFragment#store_phone_no", storePhone);
                intent.putExtra("OffersFragment#store_id", cursor.getString(1));
                intent.putExtra("OffersFragment#store_category", cursor.getString(11));
                intent.putExtra("OffersFragment#store_description", cursor.getString(17));
                intent.putExtra("OffersFragment#store_type", type);
                startActivity(intent);
            } else {
                openMap(storeId, storeName, storeAddress, storeLat, storeLon, storeCity, storeState, storeZipCode, storePhone);
            }
        }
    }

    /**
     * Makes the list visible again, since onActivityResult hides it while a new mode loads. A null
     * cursor or a detached fragment stops here. When loader 9 returns zero rows, dialog 52 is
     * posted through the handler, so it opens after this callback has finished.
     */
    public void onCursorLoaded(Loader loader, Cursor cursor) {
        AppLog.logDebug(TAG, "  onLoadFinished() ");
        recyclerView.setVisibility(View.VISIBLE);
        if (cursor == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        final int loaderId = loader.getId();
        switch (loaderId) {


            case 9: // locate store query
                AppLog.logDebug(TAG, "  onLoadFinished(): QUERY_TYPE_FETCH_LOCATE_STORE: store count= " + cursor.getCount());
                storeAdapter.swapCursor(cursor);
                ProgressDialogHelper.dismissProgressOnHandler(handler);

                break;
        }

        if (cursor.getCount() == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    switch (loaderId) {

                        case 9:
                            showNoStoresDialog(52);
                            break;

                    }
                }
            });

        }
    }

    /**
     * Sets the action bar title from the mode: "GPS" for 0, the home zip for 1, the saved entered
     * zip for 2, and for 3 the saved city and state joined as "City, ST" with the state
     * upper-cased, or blank if either is missing. The first call creates loader 9; later calls
     * restart it so that it queries the rows just written.
     */
    protected void loadStoresFromDb() {
        AppLog.logDebug(TAG, "queryLocalAndSponsoredStoresFromDB() " + downloadMode + " " + sponsoredChooser);

        String title = "";
        SharedPreferences preferences = AppPreferences.getPreferences();

        ProgressDialogHelper.dismissProgressOnHandler(handler);

        if (downloadMode == 1)
            title = AppPreferences.getHomeZipCode();
        else if (downloadMode == 0)
            title = "GPS";
        else if (downloadMode == 2) {
            title = preferences.getString("userEnteredZipCode", "");
        } else if (downloadMode == 3) {
            //get name with capital letter
            String city = preferences.getString("city", "");
            String state = preferences.getString("state", "");
            if (TextUtils.isEmpty(city) || TextUtils.isEmpty(state)) {
                title = "";
            } else {
                title = StringHelper.toTitleCase(city) + ", " + state.toUpperCase();
            }
        }
        setActionBarTitle(title);

        if (LoaderManager.getInstance(this).getLoader(9) == null) {
            LoaderManager.getInstance(this).initLoader(9, null, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(9, null, this);
        }
    }


    /**
     * Pauses the ad, removes it from the container and destroys it; adView is then null until the
     * base class sets it again.
     */
    public void releaseAdView() {

        if (adContainer != null) {
            if (adView != null) {
                adView.pause();
            }
            adContainer.removeAllViews();
            // Call the AdView's destroy() method to free resource
            // that's being consumed.
            if (adView != null) {
                adView.destroy();
                adView = null;
            }

        }

    }

    /**
     * Opens SetLocationActivity with request code 1; onActivityResult only reacts to result code
     * 2. fromGpsSettings is cleared so that the return does not trigger the GPS re-check in
     * onResume.
     */
    public void openSetLocation() {
        fromGpsSettings = false;
        Intent intent = new Intent(getActivity(), SetLocationActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns early with a toast when the device check at the top is true. Otherwise a network
     * connection and non-empty latitude and longitude are all needed to open MapsActivity; each
     * missing condition shows its own toast.
     */
    public void openMap(String storeId, String storeName, String storeAddress, String storeLat,
                        String storeLon, String storeCity, String storeState, String storeZipCode, String storePhone) {
        if (UIUtils.isAmazonDevice()) {
            ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
            return;
        }

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (storeLat != null && storeLon != null && storeLat.length() > 0 && storeLon.length() > 0) {
                Intent intent = new Intent(getActivity(), MapsActivity.class);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeLat", storeLat);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeLon", storeLon);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeName", storeName);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeAddress", storeAddress);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeCity", storeCity);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeState", storeState);
                intent.putExtra("com.mm.views.ui.MapsActivity#storeZipcode", storeZipCode);
                intent.putExtra("com.mm.views.ui.MapsActivity#storePhone", storePhone);
                startActivity(intent);
            } else {
                ToastHelper.showToast(getResources().getString(R.string.location_not_available), getActivity());
            }
        } else {
            ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logInfo(TAG, "onActivityResult()");

        // Result code 2 must carry a currentDownloadMode byte in its extras. The list is hidden
        // until the reload for the new mode arrives, and activityResultReceived stops onResume
        // from reloading the old rows first.
        if (requestCode == 1 && resultCode == 2) {
            activityResultReceived = true;
            try {
                recyclerView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            downloadMode = data.getExtras().getByte("currentDownloadMode");
            AppLog.logDebug(TAG, "update(): mCurrentDownloadMode= " + downloadMode);


            // The worker thread only posts updateStoresRunnable back to the UI thread, so the mode
            // switch runs after this callback and after onResume.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    getActivity().runOnUiThread(updateStoresRunnable);
                }

            }).start();

        }

        // Marks a return from the Play services resolution dialog shown in requestLocationUpdate;
        // onResume handles it.
        if (requestCode == 9000) {
            googlePlayResolved = true;
        }

    }

    @Override
    public void onAdLoaded() {
        // Clears any previously attached view first, so the container holds only the current
        // adView.
        if (adContainer != null) {
            if (adContainer.getChildCount() != 0) {
                adContainer.removeAllViews();
            }

            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads storeId from the launching intent, letting saved state override it. On a first launch
     * with a network the consent and location checks start here; a restarted instance does no
     * fetch here and relies on onResume to reload the cache. Without a network only a toast is
     * shown and nothing is fetched or loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper(false, TAG);
        if (AppConfig.PORTRAIT_ONLY)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        storeId = getActivity().getIntent().getStringExtra("OffersFragment#store_id");
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        AppConfig.currentTab = 1;
        locationTracker = new LocationHandler();
        locationObserver = new LocationUpdateObserver();
        handler = new Handler();
        sponsoredLabel = getResources().getString(R.string.list_section_header_sponsored);
        organicLabel = getResources().getString(R.string.list_section_header_organic);


        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            if (!fragmentRestarted) {

                ensureLocationPermission();

            }

        } else {

            //displaying toast message for network connectivity
            ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
        }
    }

    /**
     * Ignores the id and bundle and selects every store row with chooser 33, the chooser
     * saveStoreListInDB writes. STORE_TYPE DESC puts xAD_Sponsored before xAD_Organic, since S
     * sorts after O, which keeps each section's rows together with sponsored first.
     */
    @Override
    public Loader onCreateLoader(int loaderId, Bundle bundle) {
        AppLog.logDebug(TAG, "  onCreateLoader() : QUERY_TYPE_FETCH_BRANDS_STORE");
        CursorLoader loader = new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI, null,
                "STORE_CHOOSER=33",
                null, "STORE_TYPE DESC");
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so the three inflated menus do not stack on items the activity has
        // already added.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.loction_menu_items, menu);
        inflater.inflate(R.menu.favorite_store_menu_items, menu);
        inflater.inflate(R.menu.search_menu_items, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflated with no parent, so the layout params are set explicitly below; the layout's own
        // toolbar is hidden because the activity's support action bar is used.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_list, null);

        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.textView_actionbar_title_ref);
        toolbar.setVisibility(View.GONE);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = layout;
        initViews(layout);

        return layout;
    }

    /**
     * Destroys the ad, unbinds the view tree under the list root and stops any location updates
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Unbind all the views
        if (rootView != null) {
            View parentView = rootView.findViewById(R.id.fragment_list_root_view);
            UIUtils.unbindViews(parentView);
            System.gc();
        }
        removeLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying loader 9 with the view means the next loadStoresFromDb creates it again
        // through initLoader.
        LoaderManager.getInstance(this).destroyLoader(9);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Drops the adapter's cursor so the list no longer reads a cursor the loader is closing.
        storeAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent searchActivityIntent = new Intent(getActivity(), SearchResultActivity.class);
                searchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(searchActivityIntent);
                break;

            case R.id.menu_favorite_store:
                Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menu_location:
                openSetLocation();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                break;
        }
        // The base class still sees every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Location updates are stopped only while a request is pending, as marked by a
        // locationRequestId other than -1.
        if (locationRequestId != -1) {
            removeLocationUpdates();
        }
        releaseAdView();
        // Pending calls are cancelled on pause; their callbacks then skip the error toast and
        // reload the cache if the fragment is still added.
        cancelPendingCalls();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A return from the Play services dialog wins over everything else and opens the
        // set-location screen.
        if (googlePlayResolved) {
            googlePlayResolved = false;
            openSetLocation();
            return;
        }


        // A restarted instance reloads the cache unless it is coming back from location settings
        // or with a new mode from SetLocationActivity, both of which start their own fetch.
        if (fragmentRestarted) {
            if (!fromGpsSettings && !activityResultReceived) {
                loadStoresFromDb();
            }
        }


        // After returning from the location settings in GPS mode with consent given, the checks
        // run again to use the newly enabled provider.
        if (LocationUtils.getGpsPermissionFlag() && downloadMode == 0) {
            // check the location last fix timestamp
            if (fromGpsSettings) {
                checkLocationAndFetchStores();
            }
        }

        // The ad unit id is set only once, since the ad view keeps it for later resumes.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        loadAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles every result from the tracker as one-shot: updates are removed and progress
     * dismissed first. A Location goes to onLocationUpdated; any String, including "invalid" and
     * "timeout", or an ApiException falls back to home zip mode 1 while request 2 is pending.
     * locationRequestId is reset to -1 for every kind of result.
     */
    private class LocationUpdateObserver implements Observer {
        @Override
        public void update(Observable observable, Object o) {

            // Remove location updates
            removeLocationUpdates();

            ProgressDialogHelper.dismissProgressOnHandler(handler);

            if (o instanceof Location) {
                onLocationUpdated((LocationHandler) observable, (Location) o);
            } else if (o instanceof String) {

                String errorMessage = (String) o;
                if (errorMessage.equalsIgnoreCase("invalid")) {

                    AppLog.logDebug(TAG + ": LocationUpdateListener", "  location update(): invalid");

                } else if (errorMessage.equalsIgnoreCase("timeout")) {

                    AppLog.logDebug(TAG + ": LocationUpdateListener", "  location update(): timeout");
                }
                if (locationRequestId == 2) {

                    setDownloadMode((byte) 1);
                    setSponsoredChooser(13, (byte) 1);
                    fetchLocateStores();
                }
            } else if (o instanceof ApiException) {
                AppLog.logDebug(TAG, ": LocationUpdateListener: location update(): ApiException");
                if (locationRequestId == 2) {
                    setDownloadMode((byte) 1);
                    setSponsoredChooser(13, (byte) 1);
                    fetchLocateStores();
                }
            }

            locationRequestId = -1;
        }
    }


    /**
     * Attached only to organic row holders in onCreateItemViewHolder; sponsored rows get no event
     * listener.
     */
    private class StoreEventListener implements BaseViewHolder.ViewHolderEventListener {

        @Override
        public void onCallIconClicked(String phone, String name) {
            if (!UIUtils.hasTelephony(getActivity())) {
                ToastHelper.showCenteredToast(R.string.toast_call_feature_not_supported, getActivity());
                return;
            }

            if (!TextUtils.isEmpty(phone)) {

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));

            } else {
                ToastHelper.showCenteredToast(R.string.phone_number_not_available, getActivity());
            }
        }

        @Override
        public void onMapIconClicked(String storeId, String storeName, String storeAddress, String storeLat,
                                     String storeLon, String storeCity, String storeState, String storeZipCode, String storePhone) {
            openMap(storeId, storeName, storeAddress, storeLat, storeLon, storeCity, storeState, storeZipCode, storePhone);
        }

        @Override
        public void onFavouriteIconClicked(View view, int columnIndex, String storeId, byte couponChooser, boolean didAddToFavorite, String storeName, String storeCategory, String storeAddress) {

        }
    }

    /**
     * Column 15, the store type, drives the section key, the row type and which holder binds each
     * row.
     */
    public class StoreListAdapter extends CursorRecyclerAdapter {

        private StoreEventListener eventListener = new StoreEventListener();

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String title) {
                titleView.setText(title);

            }
        }

        public StoreListAdapter(Context context, Cursor headerCursor, Cursor footerCursor,
                                int listMode) {
            super(context, headerCursor, footerCursor, listMode);
        }

        private boolean sectionsEnabled;

        public void setSectionsEnabled(boolean enabled) {
            sectionsEnabled = enabled;
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // The type string is the section key, so a header appears where the type changes
            // between neighbouring rows of the sorted cursor; getGroupTitle turns it into the
            // label.
            return sectionsEnabled ? cursor.getString(15) : null;
        }

        @Override
        protected int getItemType(Cursor cursor) {
            // 10 is the sponsored row type that onCreateItemViewHolder reads.
            return cursor.getString(15).equalsIgnoreCase("xAD_Sponsored") ? 10 : 0;
        }

        /**
         * The click handlers move the shared cursor to the position minus the header rows reported
         * by getSectionOffset, so with one header above it, list position 3 reads cursor row 2
         * before onStoreClicked reads its columns.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
            String type = cursor.getString(15);
            if (type.equalsIgnoreCase("xAD_Sponsored")) {
                ViewHolderXadSponsored sponsoredStoreViewHolder = (ViewHolderXadSponsored) viewHolder;
                sponsoredStoreViewHolder.populateView(cursor, null, position);
                sponsoredStoreViewHolder.mRelativeLayout_sponsored_xad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cursor.moveToPosition(position - getSectionOffset(position));
                        onStoreClicked(cursor);
                    }
                });
            } else {
                ViewHolderXadOrganicStores organicStoreViewHolder = (ViewHolderXadOrganicStores) viewHolder;
                organicStoreViewHolder.populateView(cursor, null, position);
                organicStoreViewHolder.mRelativeLayout_organic_store.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cursor.moveToPosition(position - getSectionOffset(position));
                        onStoreClicked(cursor);
                    }
                });
            }


        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        }


        /**
         * Maps a section key to its label: xAD_Sponsored gives sponsoredLabel, and any other type
         * gives organicLabel.
         */
        public String getGroupTitle(Object o) {
            String storeType = (String) o;
            AppLog.logInfo(TAG, "getGroupCustomFormat(): " + storeType);
            if (storeType.equalsIgnoreCase("xAD_Sponsored")) {
                return sponsoredLabel;
            } else {
                return organicLabel;
            }


        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, String groupTitle) {

            //Getting proper header title for stores and offers
            String displayFormattedText = getGroupTitle(groupTitle);

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.setTitle(displayFormattedText);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Row layouts are inflated with no parent, and only the organic holder gets the call,
            // map and favorite event listener.
            if (viewType == 10) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_sponsored_xad, null);
                return new SponsoredStoreViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_organic_store, null);
                ViewHolderXadOrganicStores viewHolder = new OrganicStoreViewHolder(
                        view);
                viewHolder.setEventListener(eventListener);
                return viewHolder;
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the view, which RecyclerView does itself.
            View view = LayoutInflater.from(LocateStoreFragment.this.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(view);
        }


    }

    /**
     * Concrete holders that the adapter creates for organic and sponsored rows;
     * onBindItemViewHolder casts to their base types.
     */
    static class OrganicStoreViewHolder extends ViewHolderXadOrganicStores {
        public OrganicStoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class SponsoredStoreViewHolder extends ViewHolderXadSponsored {
        public SponsoredStoreViewHolder(View itemView) {
            super(itemView);
        }
    }

}
