/*
 * Shows the malls near the user in a swipe-to-refresh list, with the location taken from GPS, the
 * home zip code, a zip code the user entered, or a city and state. The location source is held in
 * downloadMode, which fixes the store type that selects the cache expiry check and the mall
 * chooser value that tags cached rows. checkBeforeFetchingMalls decides the source, asking for a
 * location fix when needed. fetchNearByMalls then either calls the nearby-malls web service or
 * reads the cache. A successful response replaces the cached rows for its chooser, and
 * queryMallsFromDb restarts the CursorLoader, whose cursor feeds the adapter and the list handed
 * to the map screen. The static refreshLocked flag and the mallsRefreshing flag are shared by
 * these steps and stop overlapping refreshes.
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
import android.database.Cursor;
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
import com.mm.views.model.ErrorResponse;
import com.mm.views.model.Malls;
import com.mm.views.model.NearbyMallInfo;
import com.mm.views.model.NearbyMallResponse;
import com.mm.views.model.ViewHolderMallItem;
import com.mm.views.ui.phone.NearbyMallStoreActivity;
import com.mm.views.ui.phone.SetLocationActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.core.AppConfig;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.StringHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own LoaderCallbacks, so this fragment builds the CursorLoader for loader 28 and
 * receives its cursor in onLoadFinished.
 */
public class NearbyMallsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String logTag = "NearbyMallsFragment";

    /**
     * Created in onCreate. It posts the delayed fetch in onResume and the empty-list toast, and
     * ProgressDialogHelper uses it to dismiss progress dialogs. onDestroy clears all of its
     * pending callbacks.
     */
    private Handler handler;

    private CustomRecyclerView mallRecyclerView;

    private ViewGroup rootView;

    private MallsAdapter mallsAdapter;

    private LinearLayoutManager layoutManager;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to 10 wherever it is assigned in this class, and passed to the MallsAdapter constructor.
     */
    private int pageSize;
    private int lastTabIndex;

    /**
     * The observer is attached to locationClient only while a fix is requested, and
     * removeLocationUpdate detaches it again.
     */
    private LocationObserver locationObserver;
    private LocationHandler locationClient;

    /**
     * Bundle keys that saveState writes and restoreState reads for the request id, store type,
     * download mode and mall chooser.
     */
    private final String keyLocationRequestId = "savedStateLocationRequestId";
    private final String keyActivityRestarted = "activityRestared";
    private final String keyStoreType = "mCurrentStoreType";
    private final String keyDownloadMode = "mCurrentDownloadMode";
    private final String keyStoreChooser = "StoreChooser";
    /**
     * -1 means no location request is pending. checkBeforeFetchingMalls sets 5 before asking for a
     * fix. LocationObserver and onLocationUpdated act only on 5, and the observer resets it to -1
     * after each update.
     */
    private byte locationRequestId = -1;
    /**
     * 12 to 15 pick which expiry timestamp isNearByMallExpired checks. Any other value counts as
     * expired.
     */
    private int storeType;
    /**
     * 0 GPS, 1 home zip, 2 user zip, 3 city/state. This value picks the request parameters, the
     * chooser that tags saved rows, the timestamp that is stamped and the follow-up after
     * download.
     */
    private byte downloadMode;
    /**
     * Static, so every instance shares it. refreshMalls sets it and returns at once while it is
     * set. It is released when an API result is handled, when no network is found, and
     * unconditionally in onResume.
     */
    private static boolean refreshLocked = false;

    /**
     * True during a user-started refresh. It makes checkBeforeFetchingMalls request a fresh fix
     * and makes fetchNearByMalls call the API even when the cache is still valid. The download
     * handlers clear it.
     */
    private boolean mallsRefreshing = false;

    /**
     * Refilled by handleLoadedMalls with the last loaded malls and passed as extras to
     * MapsActivity.
     */
    private android.os.Bundle mallListBundle;

    private LinearLayout bottomAdContainer = null;

    private SharedPreferences prefs;
    private Dialog googleErrorDialog;

    private AlertDialog locationDialog;
    private boolean paused = false;

    private RelativeLayout tapToRefreshView;
    /**
     * -1 until queryMallsFromDb derives it from downloadMode (39 to 42). onCreateLoader uses it as
     * the selection argument, so it must be set before the loader is created.
     */
    private byte mallChooser = -1;

    /**
     * returningFromLocation is set when SetLocationActivity returns a result, and
     * returningFromLocationSettings when the user is sent to system location settings. onResume
     * uses both to skip its automatic loading.
     */
    private boolean returningFromLocation = false;
    private boolean returningFromLocationSettings = false;

    /**
     * Set when the Play services dialog returns its result. The next onResume then opens the
     * location screen instead of loading.
     */
    private boolean googlePlayDialogShown = false;
    /**
     * True from the permission request until either permission callback runs. onResume returns
     * early meanwhile, so returning from the permission prompt does not start a second load.
     */
    private boolean locationUpdateRequested = false;

    /**
     * Called by fetchStores when the app-level GPS flag is not yet set. The user's answer in the
     * dialog decides whether GPS is tried.
     */
    private void askLocationPermission() {
        AppLog.e(logTag, "askForLocationAccessPermission()");
        // 4: location access permission dialog
        showLocationDialog(4);
    }

    /**
     * Needs rootView assigned before it runs, because the tap-to-refresh view is looked up on
     * rootView rather than on view. onCreateView assigns rootView first. The adapter starts with
     * null cursors, and the loader supplies data later.
     */
    private void initViews(final View view) {
        super.attachView(view);

        bottomAdContainer = (LinearLayout) view
                .findViewById(R.id.LinearLayout_BottomAd);

        tapToRefreshView = (RelativeLayout) rootView.findViewById(R.id.relative_layout_tap_to_refresh);
        tapToRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMalls();
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        mallRecyclerView = (CustomRecyclerView) view.findViewById(R.id.RecyclerView_mall_list);
        mallRecyclerView.setLayoutManager(layoutManager);
        // The same page size of 10 goes into the adapter constructed next.
        setPageSize(10);
        mallsAdapter = new MallsAdapter(getActivity(), null, null,
                getPageSize());
        mallRecyclerView.setAdapter(mallsAdapter);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_mall_list);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMalls();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }
    /**
     * Hides the slide-menu icon and turns the adjacent toolbar icon into a location button that
     * opens SetLocationActivity. onResume calls it each time the fragment resumes.
     */
    private void updateToolbar() {
        UIUtils.createActionBarFromResource(R.string.label_nearby_malls,
                false, true, false,
                (AppCompatActivity) getActivity());

        android.view.View toolbarView = ((AppCompatActivity) getActivity())
                .getSupportActionBar().getCustomView();

        if (toolbarView != null) {

            View txtSlideMenu = toolbarView
                    .findViewById(R.id.ImageView_Slide_Menu_icon);
            txtSlideMenu.setVisibility(View.GONE);

            ImageView imageLocation = (ImageView) toolbarView
                    .findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon);
            imageLocation.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_wrapper_title_location));
            imageLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLocationScreen();
                }
            });
            imageLocation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bundle getters return 0 for a missing key, but saveState always writes all four of these
     * keys together.
     */
    private void restoreState(final Bundle savedInstanceState) {
        locationRequestId = savedInstanceState.getByte(keyLocationRequestId);
        storeType = savedInstanceState.getInt(keyStoreType);
        downloadMode = savedInstanceState.getByte(keyDownloadMode);
        mallChooser = savedInstanceState.getByte(keyStoreChooser);
    }

    private int getPageSize() {
        return pageSize;
    }

    private void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    private void setDownloadMode(final byte downloadMode) {
        this.downloadMode = downloadMode;
    }

    private void setStoreType(final int storeType) {
        this.storeType = storeType;
    }

    private void setLastTabIndex(final int lastTabIndex) {
        this.lastTabIndex = lastTabIndex;
    }

    /**
     * Attached to the "getting current location" progress dialog. Cancelling it stops the pending
     * location request and lets the user pick a location by hand.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            AppLog.e(logTag, "ProgressBar : onCancel()");
            removeLocationUpdate();
            showLocationScreen();
        }
    };

    /**
     * Exactly one of the placeholder and the list is visible at a time. true shows the
     * placeholder.
     */
    private void showTapToRefresh(boolean state) {
        if (state) {
            tapToRefreshView.setVisibility(View.VISIBLE);
            mallRecyclerView.setVisibility(View.GONE);
        } else {
            tapToRefreshView.setVisibility(View.GONE);
            mallRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only store types 12 to 15 consult a saved timestamp. Any other value, such as the 0 that a
     * fresh fragment holds before a type is set, returns true, so the caller goes to the network.
     */
    private boolean isNearByMallExpired() {
        AppLog.e(logTag, "isNearByMallExpired() : " + storeType);

        // Store types: 12 GPS, 13 home zip code, 14 user zip code, 15 city/state
        if (storeType == 12) {
            return AppPreferences.isNearByMallGpsExpired();
        }
        else if (storeType == 13) {
            return AppPreferences.isNearByMallHomeZipExpired();
        }
        else if (storeType == 14) {
            return AppPreferences.isNearByMallUserZipExpired();
        }
        else if (storeType == 15) {
            return AppPreferences.isNearByMallCityStateExpired();
        } else {
            return true;
        }
    }

    /**
     * Builds one of three dialogs by id: 4 asks to allow location, 9 reports that location is off,
     * and 20 reports that no provider was found. Ids 4 and 9 cannot be cancelled, so one of their
     * buttons must be used.
     */
    private void showLocationDialog(final int viewId) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first press of the search key (repeat count 0), so that key
                // cannot act behind the dialog.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        switch (viewId) {
            case 4: // location access permission
                builder.setMessage(R.string.dialog_location_access_permission_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Allowing sets the app-level GPS flag, which fetchStores checks,
                                // and then re-runs the location decision now that GPS may be used.
                                dismissLocationDialog();
                                LocationUtils.setGpsPermissionFlag(true);
                                updateLocationAlert(true);
                                checkBeforeFetchingMalls();
                            }
                        });
                builder.setNegativeButton(R.string.btn_dont_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissLocationDialog();
                                showLocationScreen();
                            }


                        });
                break;
            case 9: // location provider is off

                builder.setMessage(R.string.gps_setting_msg);
                builder.setCancelable(false);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissLocationDialog();
                                // Lets onResume re-run checkBeforeFetchingMalls in GPS mode when
                                // the user comes back from the settings screen.
                                returningFromLocationSettings = true;
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissLocationDialog();
                                showLocationScreen();
                            }
                        });
                break;
            case 20: // no location provider found
                builder.setMessage(R.string.toast_no_location_provider_found);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismissLocationDialog();
                                showLocationScreen();
                            }
                        });
                break;
        }

        // The previous dialog is closed before its reference is replaced. Otherwise it would stay
        // on screen with nothing left to dismiss it.
        dismissLocationDialog();

        locationDialog = builder.create();

        locationDialog.show();
    }

    private void dismissLocationDialog() {
        if (locationDialog != null) {
            if (locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
        }
    }

    /**
     * Decision tree: without GPS hardware it uses home-zip mode (1, type 12→13). With location on,
     * it uses GPS mode (0, type 12) on the stored fix unless that fix has expired or a refresh is
     * running, in which case it requests a new fix with id 5. With location off, it shows dialog
     * 9. Example: GPS device, location on, fresh fix, no refresh → mode 0, type 12, then
     * fetchNearByMalls.
     */
    public void checkBeforeFetchingMalls() {
        AppLog.e(logTag, "checkBusinessLogicBeforeFetchingMalls() "
                + "isMallsRefreshing = " + isMallsRefreshing());

        if (!UIUtils.hasGps(getActivity())) {
            setDownloadMode((byte) 1);
            setStoreType(13);
            fetchNearByMalls();
        } else if (LocationUtils.isLocationEnabled(getActivity())) {
            // A user refresh always asks for a new fix, even when the stored one is still valid.
            if (LocationHandler.isStoredLocationExpired(
                    getActivity()) || isMallsRefreshing()) {
                AppLog.e(logTag,
                        "checkBusinessLogicBeforeFetchingMalls(): Location is expire");

                // 5: location is requested to find nearby malls
                locationRequestId = 5;

                requestLocationUpdate();
            } else {
                setDownloadMode((byte) 0);
                setStoreType(12);
                fetchNearByMalls();
            }
        } else {

            AppLog.e(logTag,
                    "checkBusinessLogicBeforeFetchingMalls(): Location provider is OFF");
            showLocationDialog(9);
        }
    }

    /**
     * When a refresh is running it always calls the API. Otherwise it calls the API only when the
     * cache for the current storeType has expired, and in other cases shows a progress dialog and
     * reloads the cached rows. queryMallsFromDb dismisses that dialog.
     */
    public void fetchNearByMalls() {
        AppLog.e(logTag, "fetchNearByMalls()");

        if (!isMallsRefreshing()) {

            AppLog.e(logTag, "fetchNearByMalls(): No refreshing");

            if (isNearByMallExpired()) {
                AppLog.e(logTag, "fetchNearByMalls(): Nearby malls expired");
                callNearbyMallsApi();
            } else {
                ProgressDialogHelper.showCancelableProgressRes(
                        R.string.progress_bar_message_loading_malls_data,
                        false, handler, getActivity());

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AppLog.e(logTag,
                                "fetchNearByMalls(): Nearby malls Valid");
                        queryMallsFromDb();
                    }
                });
            }
        } else {

            AppLog.e(logTag, "fetchNearByMalls(): Nearby refreshing");

            callNearbyMallsApi();
        }
    }

    /**
     * The swipe gesture and the tap-to-refresh view both end up here. In GPS mode the refresh goes
     * back through checkBeforeFetchingMalls, and mallsRefreshing makes that request a new fix.
     * Other modes call the API at once with their stored zip code or city and state.
     */
    public void refreshMalls() {
        AppLog.e(logTag, "refreshMalls()");

        if (!refreshLocked) {
            refreshLocked = true;

            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                setMallsRefreshing(true);

                // The spinner stops in handleLoadedMalls once the loader delivers a cursor.
                swipeRefreshLayout.setRefreshing(true);

                if (downloadMode == 0) {
                    checkBeforeFetchingMalls();
                } else {
                    callNearbyMallsApi();
                }
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());

                refreshLocked = false;

                // Offline with nothing loaded, the placeholder lets the user try again. A list
                // that is already showing stays visible.
                if (mallsAdapter != null && mallsAdapter.getItemCount() == 0) {
                    showTapToRefresh(true);
                }
            }

        }
    }

    public boolean isMallsRefreshing() {
        return mallsRefreshing;
    }

    public void setMallsRefreshing(boolean mallsRefreshing) {
        this.mallsRefreshing = mallsRefreshing;
    }

    /**
     * Returns without doing anything once the fragment is detached or its activity is finishing.
     * Otherwise it shows a progress dialog whose cancel cancels the call, builds the query
     * parameters for downloadMode, and enqueues the request. Each callback ends by reading the
     * cache, either straight away or through an on*Downloaded handler.
     */
    private void callNearbyMallsApi() {
        AppLog.e(logTag, "callNearByMallsWS() " + downloadMode);

        if (!isAdded()) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    FavoriteSyncHelper.loadStoreChoosers(getActivity());
                    FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
                    FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
                }
            });
        }

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_loading_malls_data,
                getActivity(), handler, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.e(logTag, "ProgressBar : onCancel()");

                        cancelPendingCalls();
                    }
                }, null);

        // Query parameters: zipCode, city and state, or lat and lon depending on the mode, plus
        // radius for every mode.
        HashMap<String, String> params = new HashMap<>();

        // Mall choosers: 39 GPS, 40 home zip code, 41 user zip code, 42 city/state
        final int chooser;
        switch (downloadMode) {
            case 1: // home zip code
                chooser = 40;
                params.put("zipCode", AppPreferences.getHomeZipCode());

                break;
            case 3: // city and state
                chooser = 42;
                params.put("city", StringHelper.enteredCity);
                params.put("state", StringHelper.enteredState);
                break;
            case 0: // GPS
                chooser = 39;

                // Saved GPS coordinates, with latitude at index 0 and longitude at index 1.
                double[] location = LocationUtils.getSavedCoordinates(true, getActivity());
                params.put("lat", String.valueOf(location[0]));
                params.put("lon", String.valueOf(location[1]));

                break;
            case 2: // user zip code
                chooser = 41;

                params.put("zipCode", StringHelper.enteredZipCode);

                break;
            // Any other mode tags rows as home zip (40) but sends only the radius, with no
            // location parameter.
            default:
                chooser = 40;
                break;
        }

        params.put("radius", String.valueOf(StringHelper.searchRadius));

        Call<NearbyMallResponse> call = RequestManager.getInstance().getNearbyMallService(getActivity()).getNearbyMalls(params);

        // Tracked so that cancelPendingCalls, from onPause or the progress dialog's cancel, can
        // cancel it. Both callbacks remove it again.
        pendingCalls.add(call);

        call.enqueue(new Callback<NearbyMallResponse>() {
            @Override
            public void onFailure(Call<NearbyMallResponse> call, Throwable t) {
                // The callbacks can arrive after the fragment is detached. Getting resources or
                // the activity then would fail, so the callback does nothing.
                if (!isAdded()) {
                    return;
                }
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.log(logTag, "callNearByMallsWS: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                RequestManager.getInstance().resetNearbyMallService();

                pendingCalls.remove(call);

                // A call cancelled by the user or by onPause ends silently, without the error
                // toast, but still falls back to the cache below.
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }

                if (isMallsRefreshing()) {
                    setMallsRefreshing(false);
                }
                StringHelper.radiusChanged = false;

                // On failure the list shows whatever rows are already cached for the current
                // chooser.
                queryMallsFromDb();
                refreshLocked = false;

            }

            @Override
            public void onResponse(Call<NearbyMallResponse> call, Response<NearbyMallResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse");

                RequestManager.getInstance().resetNearbyMallService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success");

                    NearbyMallResponse nearbyMallResponse = response.body();

                    // Success needs three things: an HTTP success, status 200 in the body, and no
                    // error object. Only then are the malls saved.
                    if (nearbyMallResponse.status == 200) {

                        AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success : status Ok");

                        if (nearbyMallResponse.error == null) {

                            AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success : status Ok: success");

                            AppPreferences.setAidValMalls(nearbyMallResponse.aid);
                            // The save runs before the per-mode handler, because each handler
                            // reloads from the database. chooser is the final value chosen by the
                            // switch above, so the saved rows match the selection queryMallsFromDb
                            // will use.
                            saveMallsToDb(getActivity(), nearbyMallResponse.malls, (byte) chooser, downloadMode);

                            AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success : status Ok: success: after save");

                            // Every handler ends the refresh and reloads. The user-zip and
                            // city/state handlers also store the entered values in preferences.
                            switch (downloadMode) {
                                case 0:
                                    onGpsMallsDownloaded();
                                    break;
                                case 1:
                                    onHomeZipMallsDownloaded();
                                    break;
                                case 3:
                                    onCityStateMallsDownloaded();
                                    break;
                                case 2:
                                    onUserZipMallsDownloaded();
                                    break;
                                default:
                                    break;
                            }
                            refreshLocked = false;

                        } else {

                            AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success : status Ok: failure");

                            ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + ".." + "." + "\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());

                            if (isMallsRefreshing()) {
                                setMallsRefreshing(false);
                            }

                            StringHelper.radiusChanged = false;
                            queryMallsFromDb();
                            refreshLocked = false;
                        }
                    } else {

                        AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response success : status false");

                        // Error code 2106 releases the lock and opens the location screen; any
                        // other outcome ends the refresh and shows the cache.
                        ErrorResponse error = nearbyMallResponse.error;
                        if (error != null && error.code == 2106) {
                            ToastHelper.showToast(error.msg, getActivity());
                            refreshLocked = false;
                            showLocationScreen();
                        } else {
                            if (isMallsRefreshing()) {
                                setMallsRefreshing(false);
                            }
                            StringHelper.radiusChanged = false;
                            queryMallsFromDb();
                            refreshLocked = false;
                        }
                    }
                } else {

                    AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: response failure");

                    // The parsed message is only logged. The user sees the generic
                    // invalid-response text with the cache notice.
                    String errorMsg = ErrorParser.parseError(response, getActivity()).getMessage();

                    AppLog.log(logTag, "callNearByMallsWS: Inside OnResponse: Failure: errorMsg" + errorMsg);

                    ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + ".." + "." + "\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());

                    if (isMallsRefreshing()) {
                        setMallsRefreshing(false);
                    }

                    StringHelper.radiusChanged = false;
                    queryMallsFromDb();
                    refreshLocked = false;
                }
            }
        });
    }
    /**
     * Builds one batch: delete every cached row for the chooser, then one insert per mall tagged
     * with that chooser. Example: chooser 39 with 3 malls gives 1 delete and 3 inserts. A null or
     * empty list leaves only the delete, which clears that chooser's cache and stamps no
     * timestamp. Any exception is logged and swallowed, and callers reload regardless.
     */
    private void saveMallsToDb(final Context context, final ArrayList<NearbyMallInfo> malls, byte chooser, final int downloadMode) {

        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            operations.add(ContentProviderOperation
                    .newDelete(
                            DataProviderContract.NearbyMallTable.NEARBY_MALL_URI)
                    .withSelection(
                            "MALL_CHOOSER"
                                    + "=" + chooser, null).build());

            if(malls != null && malls.size() > 0){
                for (int i = 0; i < malls.size(); i++) {

                    // The tag written here is what onCreateLoader later filters on.
                    malls.get(i).mMallChooser = chooser;

                    DataProviderContract.NearbyMallTable
                            .addInsertOperation(
                                    DataProviderContract.NearbyMallTable.NEARBY_MALL_URI,
                                    operations, malls.get(i));
                }

                // The response list is cleared once its insert operations are built.
                malls.clear();

                // The timestamp that the expiry checks read is stamped only when at least one mall
                // came back, so an empty result leaves that mode's cache expired.
                switch (downloadMode) {
                    case 0:
                        AppPreferences.setNearByMallGpsTimestamp(System.currentTimeMillis());
                        break;
                    case 1:
                        AppPreferences.setNearByMallHomeZipTimestamp(System.currentTimeMillis());
                        break;
                    case 3:
                        AppPreferences.setNearByMallCityStateTimestamp(System.currentTimeMillis());
                        break;
                    case 2:
                        AppPreferences.setNearByMallUserZipTimestamp(System.currentTimeMillis());
                        break;
                    default:
                        break;
                }
            }

            // Applied against the authority string given here. Nothing reaches the provider until
            // this call.
            context.getContentResolver().applyBatch(
                    "com.mm.views.data.provider.DataProvider", operations);

        } catch (final Exception e) {
            AppLog.log(logTag, "Exception in apply batch " + e);
            e.printStackTrace();
        }
    }
    /**
     * Compares the stored keys ignoring case. When both are missing, "" equals "", so this returns
     * true.
     */
    public boolean isUserZipSameAsHome() {
        String userZip = prefs.getString("userEnteredLocation", "");
        String homeZip = prefs.getString("homeZipCode", "");
        return userZip.equalsIgnoreCase(homeZip);
    }

    /**
     * Each on*Downloaded handler clears the refresh state and the radiusChanged flag before
     * reloading, so the next fetch can use the cache again.
     */
    public void onHomeZipMallsDownloaded() {
        AppLog.e(logTag, "nearByMallHomeZipCodeBasedDownloadedDoSomething()");

        if (isMallsRefreshing()) {
            setMallsRefreshing(false);
        }

        StringHelper.radiusChanged = false;
        queryMallsFromDb();
    }

    public void onUserZipMallsDownloaded() {
        AppLog.e(logTag,
                "nearByMallUserZipCodeBasedDownloadedDoSomething()");

        if (isMallsRefreshing()) {
            setMallsRefreshing(false);
        }

        StringHelper.radiusChanged = false;

        // commit writes synchronously, so the trimmed zip code is stored before the reload starts.
        prefs.edit()
                .putString("userEnteredZipCode",
                        StringHelper.enteredZipCode.trim()).commit();

        queryMallsFromDb();
    }

    public void onCityStateMallsDownloaded() {
        AppLog.e(logTag,
                "nearByMallCityStateBasedDownloadedDoSomething()");

        if (isMallsRefreshing()) {
            setMallsRefreshing(false);
        }

        StringHelper.radiusChanged = false;

        SharedPreferences.Editor editor = prefs.edit();
        // City is stored in title case and state in upper case in the default locale, both
        // trimmed.
        editor.putString("city", StringHelper.toTitleCase(StringHelper.enteredCity).trim());
        editor.putString("state", StringHelper.enteredState.trim().toUpperCase(Locale.getDefault()));
        editor.commit();

        queryMallsFromDb();
    }

    public void onGpsMallsDownloaded() {
        AppLog.e(logTag, "nearByMallGPSBasedDownloadedDoSomething()");

        if (isMallsRefreshing()) {
            setMallsRefreshing(false);
        }

        StringHelper.radiusChanged = false;

        queryMallsFromDb();
    }

    /**
     * Maps downloadMode to the chooser 0→39, 1→40, 2→41, 3→42. Any other mode keeps the previous
     * chooser. The loader is destroyed before initLoader because initLoader would otherwise reuse
     * the existing loader, whose selection still holds the old chooser.
     */
    protected void queryMallsFromDb() {
        if (!isAdded()) {
            return;
        }

        AppLog.e(logTag, "queryNearByMallsFromDB() " + downloadMode);

        ProgressDialogHelper.dismissProgressOnHandler(handler);

        if (downloadMode == 1)
            mallChooser = 40;
        else if (downloadMode == 0)
            mallChooser = 39;
        else if (downloadMode == 2)
            mallChooser = 41;
        else if (downloadMode == 3)
            mallChooser = 42;


        // 28: loader id for the nearby malls query
        LoaderManager.getInstance(this).destroyLoader(28);
        LoaderManager.getInstance(this).initLoader(28, null, this);
    }

    /**
     * Reads the clicked row by column index: 1 id, 2 name, 3 city, 4 state, 5 zip, 6 lat, 7 lon, 8
     * address. The cursor must already be on the clicked row. Offline, only a toast is shown.
     */
    public void onMallClicked(Cursor cursor) {
        AppLog.e(logTag, "onListItemClick() ");
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            android.content.Intent intent = new android.content.Intent(getActivity(), NearbyMallStoreActivity.class);
            intent.putExtra("NearbyMallStoreFragment#mall_id", cursor.getString(1));
            intent.putExtra("NearbyMallStoreFragment#mall_name", cursor.getString(2));
            intent.putExtra("NearbyMallStoreFragment#mall_lat", cursor.getString(6));
            intent.putExtra("NearbyMallStoreFragment#mall_lon", cursor.getString(7));
            intent.putExtra("NearbyMallStoreFragment#mall_address", cursor.getString(8));
            intent.putExtra("NearbyMallStoreFragment#mall_city", cursor.getString(3));
            intent.putExtra("NearbyMallStoreFragment#mall_state", cursor.getString(4));
            intent.putExtra("NearbyMallStoreFragment#mall_zipcode", cursor.getString(5));
            startActivity(intent);

        } else {
            ToastHelper
                    .showCenteredToast(R.string.network_not_available_message, getActivity());
        }
    }

    /**
     * Cursor-backed adapter for mall rows and section headers. The header-cursor and footer
     * holders return null, and their binders do nothing.
     */
    public class MallsAdapter extends CursorRecyclerAdapter {


        public MallsAdapter(Context context, Cursor c, Cursor headerCursor, int pageSize) {
            super(context, c, headerCursor, pageSize);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(NearbyMallsFragment.this.getContext());
            View inflate = inflater.inflate(R.layout.row_for_nearby_mall, parent, false);
            return new ViewHolderMallItem(inflate);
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
            LayoutInflater inflater = LayoutInflater.from(NearbyMallsFragment.this.getContext());
            View inflate = inflater.inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(inflate);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
            ViewHolderMallItem holder = (ViewHolderMallItem) viewHolder;
            holder.populateView(cursor, null, position);
            holder.mRoot_layout_mall_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter positions include section header rows, so the offset from
                    // getSectionOffset is subtracted to reach the cursor row. For example, if it
                    // returns 1 for position 3, row 2 is opened.
                    cursor.moveToPosition(position - getSectionOffset(position));
                    onMallClicked(cursor);
                }
            });
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {

        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, String header) {

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
            }
        }
    }

    /**
     * Each notification ends the current request: it unregisters from the client and dismisses the
     * progress dialog. A Location goes to onLocationUpdated. A String or an ApiException falls
     * back to home-zip mode, but only for request 5.
     */
    private class LocationObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {

            removeLocationUpdate();
            ProgressDialogHelper.dismissProgressOnHandler(handler);

            // A fix that arrives after the fragment has left its activity is dropped.
            if (data instanceof Location && getActivity() != null) {
                onLocationUpdated((LocationHandler) observable,
                        (Location) data);
            } else if (data instanceof String) {
                if (locationRequestId == 5) {
                    setDownloadMode((byte) 1);
                    setStoreType(13);
                    fetchNearByMalls();
                }
            } else if (data instanceof ApiException) {
                AppLog.e(logTag, ": LocationUpdateListener: location update(): ApiException");
                if (locationRequestId == 5) {
                    setDownloadMode((byte) 1);
                    setStoreType(13);
                    fetchNearByMalls();
                }
            }
            locationRequestId = -1;
        }
    }

    /**
     * With a fix for request 5, it switches to GPS mode and reads the saved coordinates for both
     * true and false. When isWithinMilesCoords reports that they are not within 1.0, it calls the
     * API directly. Otherwise it goes through fetchNearByMalls, which can reuse a still-valid GPS
     * cache.
     */
    private void onLocationUpdated(LocationHandler lh, Location location) {
        AppLog.e(logTag, "  locationUpdated(): " + location);
        if (locationRequestId == 5) {
            double[] gpsLocation = null;
            double[] zipLocation = null;

            gpsLocation = LocationUtils.getSavedCoordinates(
                    true, getActivity());
            zipLocation = LocationUtils.getSavedCoordinates(
                    false, getActivity());

            setDownloadMode((byte) 0);
            setStoreType(12);

            if (!LocationUtils.isWithinMilesCoords(gpsLocation,
                    zipLocation, 1.0F)) {

                callNearbyMallsApi();
            } else {
                fetchNearByMalls();
            }
        }
    }

    //region Request For Location Update

    private final Runnable applyLocationResultRunnable = new Runnable() {
        // Runs after SetLocationActivity returns. A changed radius sets mallsRefreshing so the
        // next fetch goes to the network. GPS mode resets the GPS timestamp to 0 and restarts the
        // GPS path. The zip and city/state modes refresh when locationChanged is set, and
        // otherwise fetch with their store type. A user zip equal to the home zip switches to
        // home-zip mode so the home-zip cache is used.
        public void run() {
            if (StringHelper.radiusChanged) {
                AppLog.e(logTag, "onActivityResult(): radius updated set store refresh true");
                setMallsRefreshing(true);
            }
            if (downloadMode == 0) {
                AppLog.e(logTag, "onActivityResult(): DownloadMode.MODE_GPS");
                if (locationClient != null)
                    LocationUtils.setGpsTimeStamp(getActivity(), 0L);
                fetchStores();
            } else if (downloadMode == 1) {
                AppLog.e(logTag, "onActivityResult(): DownloadMode.MODE_HOME_ZIP_CODE");
                setStoreType(13);
                AppLog.e(logTag, "onActivityResult(): fetchNearByStores()");
                fetchNearByMalls();
            } else if (downloadMode == 2) {
                AppLog.e(logTag, "onActivityResult(): DownloadMode.MODE_USER_ZIP_CODE");
                setStoreType(14);
                if (StringHelper.locationChanged) {
                    AppLog.e(logTag, "onActivityResult(): refreshStores()");
                    refreshMalls();
                } else {
                    if (isUserZipSameAsHome()) {
                        setStoreType(13);
                        setDownloadMode((byte) 1);
                    }
                    AppLog.e(logTag,
                            "onActivityResult(): fetchNearByStores()");
                    fetchNearByMalls();
                }
            } else if (downloadMode == 3) {
                AppLog.e(logTag,
                        "onActivityResult(): DownloadMode.MODE_USER_CITY_STATE");
                if (StringHelper.locationChanged) {
                    AppLog.e(logTag, "onActivityResult(): refreshStores()");
                    refreshMalls();
                } else {
                    AppLog.e(logTag,
                            "onActivityResult(): fetchNearByStores()");
                    setStoreType(15);
                    fetchNearByMalls();
                }
            }
        }
    };

    /**
     * Asks BaseActivity for fine location permission. When it is granted, the observer is attached
     * and the client registered, and a non-success code from register undoes both and may show the
     * Play services dialog. When it is denied, it falls back to home-zip mode.
     */
    private void requestLocationUpdate() {
        AppLog.e(logTag, "requestLocationUpdate()");

        locationUpdateRequested = true;

        ((BaseActivity) getActivity()).requestPermissions(
                R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {

                        // The permission result can arrive after the activity has finished or the
                        // fragment has detached, and then nothing more is done.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        if (!isAdded()) {
                            return;
                        }

                        locationUpdateRequested = false;

                        ProgressDialogHelper.showProgressWithCancelRes(R.string.progress_bar_message_getting_current_location, getActivity(), handler, cancelListener);

                        locationClient.addObserver(locationObserver);

                        int errorCode = locationClient.register(
                                getActivity().getApplicationContext(), 0, false,
                                false);

                        // When register does not return SUCCESS there will be no fix, so the
                        // progress dialog and observer are removed straight away.
                        if (errorCode != ConnectionResult.SUCCESS) {
                            ProgressDialogHelper.dismissProgressOnHandler(handler);

                            removeLocationUpdate();

                            // Only user-resolvable errors get the Play services dialog. Its
                            // request code 9000 is matched in onActivityResult, and cancelling it
                            // opens the location screen.
                            if (GoogleApiAvailability.getInstance()
                                    .isUserResolvableError(errorCode)) {

                                // 9000: request code of the Google Play services dialog
                                googleErrorDialog = GoogleApiAvailability
                                        .getInstance().getErrorDialog(
                                                getActivity(),
                                                9000,
                                                errorCode,
                                                new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        AppLog.log(logTag,
                                                                "GooglePlay Dialog Cancel clicked");
                                                        showLocationScreen();
                                                        googlePlayDialogShown = false;
                                                    }
                                                });
                                googleErrorDialog.show();

                            } else {
                                AppLog.log(logTag,
                                        "This device is not supported."
                                                + " GooglePlayServices");
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.log(logTag, "requestLocationUpdate() : Location denied by user.");

                        locationUpdateRequested = false;

                        // Without location permission the list falls back to malls for the home
                        // zip code.
                        setDownloadMode((byte) 1);
                        setStoreType(13);

                        fetchNearByMalls();
                    }
                });
    }

    /**
     * Does nothing when locationClient is null. Called from the observer, the progress cancel, a
     * failed registration and onDestroy.
     */
    private void removeLocationUpdate() {
        AppLog.e(logTag, "removeLocationUpdate()");
        if (locationClient != null) {
            locationClient.deleteObserver(locationObserver);
            locationClient.unregister();
        }
    }

    /**
     * The permission dialog appears only on devices with GPS whose app-level flag is still unset.
     * Otherwise it goes straight to checkBeforeFetchingMalls, which uses home zip on devices
     * without GPS.
     */
    private void fetchStores() {
        AppLog.e(logTag, "fetchStores()");

        if (!LocationUtils.getGpsPermissionFlag()
                && UIUtils.hasGps(getActivity())) {

            askLocationPermission();
        } else {
            checkBeforeFetchingMalls();
        }
    }

    //endregion

    //region Override Methods

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.e(logTag, "onActivityCreated");

        // After the base setup, it resets the page size and tab index and selects tab 1 on the
        // host, which it casts to HomeActivity.
        super.onActivityCreated(savedInstanceState);

        setPageSize(10);
        setLastTabIndex(-1);

        ((HomeActivity) getActivity())
                .getTabHost()
                .setCurrentTab(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        AppLog.e(logTag, "onActivityResult()");

        // Request 12 with result 2 is SetLocationActivity returning a chosen location. The new
        // download mode comes from the extra "currentDownloadMode", and returningFromLocation
        // stops onResume from loading on its own.
        if (requestCode == 12
                && resultCode == 2) {

            AppLog.e(logTag, "onActivityResult(): RESULT_CODE_SET_LOCATION");

            returningFromLocation = true;

            downloadMode = data.getExtras().getByte(
                    "currentDownloadMode");

            AppLog.e(logTag, "onActivityResult(): mCurrentDownloadMode= " + downloadMode);

            // runOnUiThread, called from a background thread, always queues the runnable rather
            // than running it inline.
            new Thread(new Runnable() {
                public void run() {
                    getActivity()
                            .runOnUiThread(applyLocationResultRunnable);
                }
            }).start();
        }
        if (requestCode == 9000) {
            googlePlayDialogShown = true;
        }
    }

    @Override
    public void onAdLoaded() {
        // Replaces any view already in the container with the base class's adView and makes the
        // container visible.
        if (bottomAdContainer != null) {
            if (bottomAdContainer.getChildCount() != 0)
                bottomAdContainer.removeAllViews();

            bottomAdContainer.addView(adView);
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything later code relies on is created here, before any view or fetch exists: the
        // location client and observer, the handler, preferences and the map bundle. Saved state
        // is restored first, so downloadMode and mallChooser survive recreation.
        super.onCreate(savedInstanceState);

        initHelper(false,logTag);

        AppLog.e(logTag, "onCreate");

        if (AppConfig.PORTRAIT_ONLY)
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        AppConfig.currentTab = 1;

        locationClient = new LocationHandler();
        locationObserver = new LocationObserver();

        handler = new Handler();

        prefs = AppPreferences.getPreferences();

        mallListBundle = new android.os.Bundle();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        AppLog.e(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_NEAR_BY_MALLS");

        return new CursorLoader(getActivity(),
                DataProviderContract.NearbyMallTable.NEARBY_MALL_URI, null,
                "MALL_CHOOSER" + "=?",
                new String[]{mallChooser + ""},
                "MALL_CHOOSER" + "," + "_id");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared first so items from other fragments do not pile up. The map item is
        // left out on Amazon devices.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        if (!UIUtils.isAmazonDevice()) {
            inflater.inflate(R.menu.map_menu, menu);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        AppLog.e(logTag, "onCreateView");

        setHasOptionsMenu(true);

        setHelperEnabled(false);

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_nearby_mall, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
         AppLog.e(logTag, "onDestroy()");

        // Clearing the handler keeps the delayed fetch and the empty-list toast from running after
        // destroy. Location updates are stopped before the base class is torn down.
        handler.removeCallbacksAndMessages(null);

        if(adView != null)
            adView.destroy();

        if (rootView != null) {
            UIUtils.unbindViews(rootView.findViewById(R.id.fragment_local_store_root_view));
            System.gc();
        }

        removeLocationUpdate();

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        handleLoadedMalls(arg0, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mallsAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_map) {
            showStoreOnMap();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the spinner and gives the cursor to the adapter before the null check, so a null
     * cursor clears the list. It copies every row into Malls objects for the map bundle. An empty
     * result posts a "no mall found" toast and shows the placeholder.
     */
    public void handleLoadedMalls(Loader<Cursor> loader, Cursor cursor) {

        AppLog.e(logTag, "  onLoadFinished() ");

        swipeRefreshLayout.setRefreshing(false);

        mallsAdapter.changeCursor(cursor);

        if (cursor == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Only a non-empty result hides the placeholder. The empty case shows it in the posted
        // runnable below.
        if (cursor.getCount() > 0) {
            showTapToRefresh(false);
        }


        int loaderId = loader.getId();

        switch (loaderId) {
            case 28:
                AppLog.e(logTag, "  onLoadFinished(): QUERY_TYPE_FETCH_NEAR_BY_MALLS: mall count= " + cursor.getCount());

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                setPageSize(10);

                cursor.moveToPosition(-1);
                break;
        }

        final int finalLoaderId = loaderId;

        ArrayList<Malls> arrayListMalls = new ArrayList<>();
        // The cursor is rewound to before the first row so the loop reads every row. Column 9 is
        // the distance and column 10 the chooser.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {

            Malls malls = new Malls();
            malls.mMallAdd = cursor.getString(8);
            // The chooser column is stored as text and parsed with Byte.valueOf. The values
            // written here, 39 to 42, fit in a byte.
            malls.mMallChooser = Byte.valueOf(cursor.getString(10));
            malls.mMallCity = cursor.getString(3);
            malls.mMallDistance = cursor.getString(9);
            malls.mMallId = cursor.getString(1);
            malls.mMallLat = cursor.getString(6);
            malls.mMallLon = cursor.getString(7);
            malls.mMallName = cursor.getString(2);
            malls.mMallState = cursor.getString(4);
            malls.mMallZip = cursor.getString(5);

            arrayListMalls.add(malls);

        }
        mallListBundle.putParcelableArrayList("RequestFactory#mallList", arrayListMalls);
        if (cursor.getCount() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalLoaderId == 28) {
                        ToastHelper.showCenteredToast(R.string.no_mall_found, getActivity());
                        showTapToRefresh(true);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Cancelling pending calls here makes their onFailure skip the error toast. Both dialogs
        // are closed so none stays on screen while the fragment is paused.
        AppLog.e(logTag, "onPause");

        paused = true;

        if (googleErrorDialog != null) {
            googleErrorDialog.dismiss();
        }

        cancelPendingCalls();

        dismissLocationDialog();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Order matters. It returns early while a permission request is pending. A return from the
        // Play services dialog opens the location screen. Otherwise it clears the refresh lock,
        // updates the toolbar, and loads after 300 ms (from cache when offline) if the cache
        // expired. With a valid cache it reloads at once. Both loads are skipped when returning
        // from the location screen or settings.
        super.onResume();

        AppLog.e(logTag, "onResume() :  AppConfig.tabChangedToNearby = " + AppConfig.tabChangedToNearby);

        if (locationUpdateRequested) {
            return;
        }

        if (googlePlayDialogShown) {
            googlePlayDialogShown = false;
            showLocationScreen();
            return;
        }

        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }

        paused = false;

        // The lock is cleared here whatever its state. A call cancelled in onPause never releases
        // it, and refresh would otherwise stay blocked.
        if (!refreshLocked) {
            ProgressDialogHelper.dismissProgressDialog();
        }
        refreshLocked = false;

        updateToolbar();

        if (isNearByMallExpired() && !returningFromLocation && !returningFromLocationSettings) {

            AppLog.e(logTag, "onResume()");

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        queryMallsFromDb();
                    } else {
                        fetchStores();
                    }
                }
            }, 300);
        } else if (!returningFromLocation && !returningFromLocationSettings) {
            queryMallsFromDb();
        }

        // Coming back from location settings in GPS mode with the GPS flag set re-runs the
        // location decision. The settings flag is cleared only by showLocationScreen.
        if (LocationUtils.getGpsPermissionFlag()
                && downloadMode == 0 && returningFromLocationSettings) {
            checkBeforeFetchingMalls();
        }

        returningFromLocation = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the same four values that restoreState reads, plus a restart flag.
     */
    private void saveState(final Bundle savedInstanceState) {
        AppLog.e(logTag, "saveValuesForNextLaunch ");

        savedInstanceState.putByte(keyLocationRequestId, locationRequestId);

        savedInstanceState.putBoolean(keyActivityRestarted, true);

        savedInstanceState.putInt(keyStoreType, storeType);

        savedInstanceState.putByte(keyDownloadMode,downloadMode);

        savedInstanceState.putByte(keyStoreChooser,mallChooser);
    }

    /**
     * Uses request code 12, which onActivityResult matches. Clearing the settings flag stops
     * onResume from re-running the GPS check after this screen returns.
     */
    public void showLocationScreen() {
        AppLog.e(logTag, "showLocationScreen()");

        returningFromLocationSettings = false;

        if (getActivity() != null) {
            android.content.Intent intent = new android.content.Intent(
                    getActivity(), SetLocationActivity.class);
            startActivityForResult(
                    intent,
                    12);
        }
    }

    /**
     * Passes the last loaded mall list from mallListBundle to MapsActivity. Amazon devices and
     * offline devices get a toast instead.
     */
    public void showStoreOnMap() {

        AppLog.log(logTag, "showStoreOnMap()");

        if (UIUtils.isAmazonDevice()) {

            ToastHelper.showCenteredToast(
                    R.string.toast_map_feature_not_supported,
                    getActivity());
        } else {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                Intent intent = new Intent(getActivity(), MapsActivity.class);
                intent.putExtras(mallListBundle);
                startActivity(intent);
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available,
                        getActivity());
            }
        }
    }

    //endregion
}
