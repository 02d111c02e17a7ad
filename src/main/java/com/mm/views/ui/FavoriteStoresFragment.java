/*
 * Shows the user's favorite stores from a local content provider and keeps that list in step with
 * a server. On resume or pull-to-refresh, syncFavoriteStores first replays add or remove requests
 * that failed earlier, whose ids wait in two preference strings, and then downloads the favorite
 * list with an etag; saveStoreListToDb writes a changed list as one ordered batch. Every sync
 * path, whether it succeeds or fails, ends in queryStoresFromDb, whose cursor loader feeds
 * FavoriteStoresAdapter and chooses between the list and the empty view. Network calls are held in
 * pendingCalls so the progress dialog's cancel and onPause can stop them, and the static
 * isRefreshing flag guards against overlapping refreshes.
 */
package com.mm.views.ui;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.MyCouponsActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.mm.views.ui.widget.CursorRecyclerAdapter;

/**
 * The loader callbacks are raw types, so onLoadFinished casts its result to Cursor and forwards it
 * to onLoadFinishedData.
 */
public class FavoriteStoresFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    private static final String TAG = "FavoriteStoresFragment";

    private static final String MODULE_NAME = "FavoriteStoresFragment";
    /**
     * This is the default header text; onCreate replaces it with a string resource, and
     * onBindHeaderViewHolder shows it in each section header.
     */
    private String title = "Favorite Stores";
    /**
     * The display mode is passed to the adapter's constructor; setupActionBar, onActivityCreated
     * and onLoadFinishedData all set it to 14.
     */
    private int mode;
    /**
     * Created in onCreate. Progress dialogs are shown and dismissed through it and the empty-view
     * switch is posted on it, so no sync may start before onCreate has run.
     */
    private Handler handler;
    private ViewGroup rootView;
    private LinearLayout adContainer = null;
    /**
     * When true, the next onResume skips its sync and only resets this flag to false.
     */
    private boolean skipResume = false;
    /**
     * While true, an empty result does not switch to the empty view unless forceReload is also
     * set; a non-empty result clears it in updateEmptyView.
     */
    private boolean emptyCheckPending;
    /**
     * Lets an empty result show the empty view even while emptyCheckPending is set;
     * onLoadFinishedData clears it after each favorite-store load.
     */
    private boolean forceReload;
    private boolean needsTitle;
    private TextView emptyView;
    private LinearLayoutManager layoutManager;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private FavoriteStoresAdapter adapter;
    /**
     * Static, so every instance of this fragment shares it. refreshStores sets it, and it is
     * cleared on each ending path of the sync callbacks and at the end of onResume.
     */
    private static boolean isRefreshing;
    /**
     * Starts true, so the first empty result opens the coupons screen once per fragment instance;
     * updateEmptyView then sets it to false.
     */
    private boolean autoOpenAdd = true;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;

    /**
     * Builds the custom action bar and wires up the list, adapter and swipe-refresh views.
     * onCreateView calls it before returning the view, so every later callback that touches
     * recyclerView, adapter or swipeRefreshLayout depends on it having run.
     */
    private void setupActionBar(View contentView) {
        if (getActivity() instanceof HomeActivity) {
            // Both branches build the same bar from the favourite-stores title; they differ only
            // in the left icon.
            View customActionBar = UIUtils.createActionBarFromResource(
                    R.string.title_favourite_stores, false, true, false,
                    (AppCompatActivity) getActivity());
            if (customActionBar != null) {

                //Set the menu icons.
                View menuButton = customActionBar.findViewById(R.id
                        .ImageView_Slide_Menu_icon);
                // Inside HomeActivity the slide-menu icon is hidden, and only the add icon on its
                // right is shown.
                menuButton.setVisibility(View.GONE);
                ImageView add = (ImageView) customActionBar.findViewById(R
                        .id.ImageView_Slide_Menu_Adjecent_icon);
                add.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_add));
                // The add icon opens MyCouponsActivity through openCouponsScreen, the same screen
                // an empty list opens on its own once.
                add.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCouponsScreen();
                    }
                } );
                add.setVisibility(View.VISIBLE);
            }
        } else {
            View customActionBar = UIUtils.createActionBarFromResource(
                    R.string.title_favourite_stores, false, true, false,
                    (AppCompatActivity) getActivity());
            if (customActionBar != null) {

                ImageView add = (ImageView) customActionBar.findViewById(R
                        .id.ImageView_Slide_Menu_Adjecent_icon);
                add.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_add));
                add.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCouponsScreen();
                    }
                } );
                add.setVisibility(View.VISIBLE);

                //Set the menu icons.
                ImageView backButton = (ImageView) customActionBar.findViewById(R.id
                        .ImageView_Slide_Menu_icon);
                // Outside HomeActivity the same slot becomes a back arrow that finishes the
                // hosting activity.
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_arrow_back));
                backButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().finish();
                    }
                } );
                backButton.setVisibility(View.VISIBLE);
            }
        }
        View headerTextView_tv = contentView.findViewById(R.id
                .textView_actionbar_title_ref);
        // The in-layout title text is hidden because the action bar already carries the title.
        headerTextView_tv.setVisibility(View.GONE);

        adContainer = (LinearLayout) contentView.findViewById(R.id
                .LinearLayout_BottomAd);
        emptyView = (TextView) contentView.findViewById(R.id.textView_no_favorite_stores);

        layoutManager = new LinearLayoutManager(getActivity());
        //Get the reference to the Recycler view.
        this.recyclerView = (CustomRecyclerView) contentView.findViewById(R.id.RecyclerView_fav_list);
        recyclerView.setLayoutManager(layoutManager);

        setMode(14);
        // The adapter starts with no cursors; rows arrive only when loader 10 finishes and
        // onLoadFinishedData hands it the cursor.
        this.adapter = new FavoriteStoresAdapter(getActivity(), null, null, getMode());
        recyclerView.setAdapter(adapter);

        this.swipeRefreshLayout = (GeneralSwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout_fav_list);
        // A pull-down gesture calls refreshStores, which ignores it while isRefreshing is set and
        // stops the spinner when the network is down.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStores();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }

    /**
     * Chooses one network step: replay failed adds first, otherwise failed removes, otherwise
     * download the list. On success the replay callbacks call back into this method or into each
     * other, so a run with both pending strings goes adds, removes, then download, and each step
     * re-reads the preferences.
     */
    private void syncFavoriteStores() {
        AppLog.info(TAG, "callStoreListFavoriteStoreWS() ");

        // Both preference strings hold comma-separated store ids whose add or remove request has
        // not yet reached the server. markOrUnmarkFavorite appends to them and removes an id once
        // the server accepts it.
        String selectedFavoriteStoreIdsFailedToUpdate = AppPreferences.getSelectedFavStores().trim();

        String unSelectedFavoriteStoreIdsFailedToUpdate = AppPreferences.getUnselectedFavStores().trim();

        AppLog.debug(TAG, "callStoreListFavoriteStoreWS : selected fav ids that had failed: "
                + selectedFavoriteStoreIdsFailedToUpdate);
        AppLog.debug(TAG, "callStoreListFavoriteStoreWS : unselected fav ids that had failed : "
                + unSelectedFavoriteStoreIdsFailedToUpdate);
        if ( isUserAuthenticated()) {
            // Resetting the counter here means the other branch counts from 0 the next time it
            // runs.
            AppPreferences.setLoginJumps(0);
            if (!TextUtils.isEmpty(selectedFavoriteStoreIdsFailedToUpdate)) {
                syncSelectedFavoriteIds(selectedFavoriteStoreIdsFailedToUpdate);
            } else if (!TextUtils.isEmpty(unSelectedFavoriteStoreIdsFailedToUpdate)) {
                syncUnselectedFavoriteIds(unSelectedFavoriteStoreIdsFailedToUpdate);
            } else {
                syncFavoriteStoreList();
            }
        } else {
            // The counter wraps at 8; the first pass after a wrap skips the sync.
            int loginJumps = AppPreferences.getLoginJumps();
            AppLog.info(TAG, "callStoreListFavoriteStoreWS():User not authenticated " + loginJumps);
            // Worked numbers: a stored 0 becomes 1 and the method returns without syncing; a
            // stored 3 becomes 4 and the sync goes on; a stored 7 becomes 8, which is saved as 0
            // and still syncs, so the next call returns early again.
            if(loginJumps == 0) {
                ++loginJumps;
                if(loginJumps == 8){
                    loginJumps = 0;
                }
                AppPreferences.setLoginJumps(loginJumps);
                return;
            }
            ++loginJumps;
            if(loginJumps == 8){
                loginJumps = 0;
            }
            AppPreferences.setLoginJumps(loginJumps);
            if (!TextUtils.isEmpty(selectedFavoriteStoreIdsFailedToUpdate)) {
                syncSelectedFavoriteIds(selectedFavoriteStoreIdsFailedToUpdate);
            } else if (!TextUtils.isEmpty(unSelectedFavoriteStoreIdsFailedToUpdate)) {
                syncUnselectedFavoriteIds(unSelectedFavoriteStoreIdsFailedToUpdate);
            } else {
                syncFavoriteStoreList();
            }
        }
    }

    /**
     * Downloads the favorite list. It loads the helper's cached choosers, favorite offer ids and
     * favorite store id first, because saveStoreListToDb reads FavoriteSyncHelper.offerIds to flag
     * favorite coupons. The saved etag goes with the request, and the etag in the reply decides
     * whether anything is written.
     */
    private void syncFavoriteStoreList() {
        // load lately saved fav coupons
        FavoriteSyncHelper.loadStoreChoosers(getActivity());
        FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
        FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
        String etag = AppPreferences.getEtagValFavoriteStoresDownload();
        // Cancelling the dialog cancels every pending call. Retrofit then delivers the cancelled
        // call to onFailure, which shows the request-cancel toast and loads the cached rows.
        ProgressDialogHelper.showKeyProgressRes(R.string.sync_msg, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(TAG, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);
        Call<MyFavoriteStoreResponse> myFavoriteStoreResponseCall =
                RequestManager.getInstance().getFavoriteStoreService(getActivity()).
                        getFavoriteStores(etag);
        // The call is registered so the dialog cancel and onPause can reach it; each callback
        // removes it again.
        pendingCalls.add(myFavoriteStoreResponseCall);
        myFavoriteStoreResponseCall.enqueue(new retrofit2.Callback<MyFavoriteStoreResponse>() {
            @Override
            public void onResponse(Call<MyFavoriteStoreResponse> call, Response<MyFavoriteStoreResponse> response) {
                // The reply may arrive after the fragment has detached or the activity is
                // finishing. In that case it is dropped before any code touches views, resources
                // or getActivity().
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse");
                RequestManager.getInstance().resetFavoriteStoreService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response success");
                    MyFavoriteStoreResponse myFavoriteStoreResponse = response.body();
                    boolean failure = false;
                    // An HTTP success is not enough: the body's status must be 200 and its error
                    // null. Any other combination takes the failure path, which shows the
                    // cached-data toast and reloads whatever the tables already hold.
                    if (myFavoriteStoreResponse.status == 200) {
                        AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok");
                        if (myFavoriteStoreResponse.error == null) {
                            AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok: success");
                            String newEtag = myFavoriteStoreResponse.etag;
                            //check if the etags dont match the continue with delta sync. else no delta syncing
                            if(!newEtag.equalsIgnoreCase(etag)){
                                //store the etag in prefs.
                                AppPreferences.setEtagValFavoriteStoresDownload(newEtag);
                                //save the store data.
                                saveStoreListToDb(getActivity(), myFavoriteStoreResponse.myFavoriteStores, (byte) 24);
                            } else {
                                //no delta Syncing.
                                AppLog.debug(TAG,"No favorite stores to download as no favorite store was selected.");
                            }

                            //save the timestamp
                            saveSyncTimeAndReload();
                            // The timestamp save and the reload run on both etag paths, so the
                            // list is queried again even when nothing was written.
                            isRefreshing = false;
                        } else {
                            AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok: failure");
                            failure = true;
                        }
                    } else {
                        AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response success : status false");
                        failure = true;
                    }
                    // A 200 status that carries an error and a non-200 status end here alike: a
                    // toast, the cached rows, and the refresh flag cleared.
                    if (failure) {
                        ToastHelper.showToast(getActivity().getResources().
                                getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                                getString(R.string.toast_loading_cache_data), getActivity());
                        queryStoresFromDb();
                        isRefreshing = false;
                    }
                } else {
                    AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: response failure");
                    AppLog.debug(TAG, "callSyncFavoriteStore: Inside OnResponse: Failure: errorMsg"
                            + ErrorParser.parse(response, getActivity()).getMessage());
                    ToastHelper.showToast(getActivity().getResources().
                            getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                            getString(R.string.toast_loading_cache_data), getActivity());
                    queryStoresFromDb();
                    isRefreshing = false;
                }
            }

            // Covers network errors and cancelled calls. Both toasts add the cached-data notice
            // before the cached rows are loaded.
            @Override
            public void onFailure(Call<MyFavoriteStoreResponse> call, Throwable t) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                AppLog.debug(TAG, "callSyncFavoriteStore: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetFavoriteStoreService();
                pendingCalls.remove(call);
                if (call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.request_cancel) + "...\n"
                            + getResources().getString(R.string.toast_loading_cache_data), getActivity());
                } else {
                    showErrorToast(getResources().getString(R.string.network_connection_error) + "...\n"
                            + getResources().getString(R.string.toast_loading_cache_data), getActivity());
                }
                queryStoresFromDb();
                isRefreshing = false;
            }
        });
    }

    /**
     * Replays the stored add requests as one call that carries every id in the string. After a
     * reply with status 200 and no error, the selected string is set to empty and the chain
     * continues with stored removes or, if none wait, with syncFavoriteStores, which then finds no
     * pending ids and downloads the list. On any failure the string is kept for a later try and
     * the cached rows are shown.
     */
    private void syncSelectedFavoriteIds(final String availableStoreIds) {
        AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds()" + availableStoreIds);
        // When this step is chained from another one, a dialog may already be up; the check avoids
        // stacking a second one.
        if (!ProgressDialogHelper.isProgressShowing()) {
            ProgressDialogHelper.showKeyProgressRes(R.string.sync_msg, getActivity(), handler, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppLog.info(TAG, "ProgressBar : onCancel()");
                    cancelPendingCalls();
                }
            }, null);
        }
        // The string may contain brackets and doubled commas. For example ",42,,57," splits on
        // commas with surrounding spaces into "", "42", "", "57" (Java's split drops trailing
        // empty strings), empty tokens are skipped, and the call gets [42, 57]. A token that is
        // not a number makes Long.parseLong throw NumberFormatException here, before any call is
        // made.
        String updatedAvailableStoreIds = availableStoreIds.replaceAll("\\[", "").
                replaceAll("\\]", "");

        List<String> storeIdSeparateList = Arrays.asList(updatedAvailableStoreIds.split("\\s*,\\s*"));

        List<Long> storeIds = new ArrayList<>();
        for (int i = 0; i < storeIdSeparateList.size(); i++) {
            String storeId = storeIdSeparateList.get(i);
            if (!TextUtils.isEmpty(storeId)) {
                storeIds.add(Long.parseLong(storeId));
            }
        }
        Call<CommonResponse> call = RequestManager.getInstance().getFavoriteStoreService(getActivity()).addFavoriteStores(storeIds);
        pendingCalls.add(call);
        call.enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                RequestManager.getInstance().resetFavoriteStoreService();
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside success");
                    CommonResponse storeResponse = response.body();
                    // The same rule as the list download applies: only status 200 with a null
                    // error counts as accepted.
                    if (storeResponse.status == 200) {
                        AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok");
                        if (storeResponse.error != null) {
                            AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok : failure");
                            // Stops the pull-to-refresh spinner at once; onLoadFinishedData stops
                            // it again when the cached rows arrive.
                            swipeRefreshLayout.setRefreshing(false);
                            ToastHelper.showToast(getActivity().getResources().
                                    getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                                    getString(R.string.toast_loading_cache_data), getActivity());
                            queryStoresFromDb();
                            isRefreshing = false;
                        } else {
                            AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside success: response : Ok : success");
                            // Clears the whole selected string, then re-reads the unselected
                            // string to decide the next step in the chain.
                            AppPreferences.setSelectedFavStores("");
                            String unSelectedFavoriteStoreIdsFailedToUpdate = AppPreferences.getUnselectedFavStores().trim();
                            if (!TextUtils.isEmpty(unSelectedFavoriteStoreIdsFailedToUpdate)) {
                                syncUnselectedFavoriteIds(unSelectedFavoriteStoreIdsFailedToUpdate);
                            } else {
                                // syncFavoriteStores re-reads both strings; with both empty it
                                // moves on to the download.
                                syncFavoriteStores();
                            }
                        }
                    } else {
                        AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside success: response : fail");
                        //failure
                        swipeRefreshLayout.setRefreshing(false) ;
                        ToastHelper.showToast(getActivity().getResources().
                                getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                                getString(R.string.toast_loading_cache_data), getActivity());
                        queryStoresFromDb();
                        isRefreshing = false;
                    }
                } else {
                    AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
                    //failure
                    swipeRefreshLayout.setRefreshing(false) ;
                    ToastHelper.showToast(getActivity().getResources().
                            getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                            getString(R.string.toast_loading_cache_data), getActivity());
                    queryStoresFromDb();
                    isRefreshing = false;
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                AppLog.debug(TAG, "callifAnyFailedSelectedFavoriteIds: Inside failure");
                pendingCalls.remove(call);
                RequestManager.getInstance().resetFavoriteStoreService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                // A cancelled call shows no toast on this path, unlike the remove replay, which
                // shows the request-cancel message.
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }
                swipeRefreshLayout.setRefreshing(false) ;
                queryStoresFromDb();
                isRefreshing = false;
            }
        });
    }

    /**
     * Does the same job as syncSelectedFavoriteIds for stored remove requests: it parses the
     * string the same way, makes one removeFavoriteStores call, and clears the unselected string
     * after a reply with status 200 and no error. It then checks the selected string again,
     * because adds may have been stored while this call ran, before falling through to
     * syncFavoriteStores.
     */
    private void syncUnselectedFavoriteIds(final String availableStoreIds) {
        AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds()");
        if (!ProgressDialogHelper.isProgressShowing()) {
            ProgressDialogHelper.showKeyProgressRes(R.string.sync_msg, getActivity(), handler, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppLog.info(TAG, "ProgressBar : onCancel()");
                    cancelPendingCalls();
                }
            }, null);
        }
        String updatedAvailableStoreIds = availableStoreIds.replaceAll("\\[", "").
                replaceAll("\\]", "");

        List<String> storeIdSeparateList = Arrays.asList(updatedAvailableStoreIds.split("\\s*,\\s*"));

        List<Long> storeIds = new ArrayList<>();
        for (int i = 0; i < storeIdSeparateList.size(); i++) {
            String storeId = storeIdSeparateList.get(i);
            if (!TextUtils.isEmpty(storeId)) {
                storeIds.add(Long.parseLong(storeId));
            }
        }
        Call<CommonResponse> call = RequestManager.getInstance().getFavoriteStoreService(getActivity()).removeFavoriteStores(storeIds);
        pendingCalls.add(call);
        call.enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                RequestManager.getInstance().resetFavoriteStoreService();
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside success");
                    CommonResponse storeResponse = response.body();
                    if (storeResponse.status == 200) {
                        AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok");
                        if (storeResponse.error != null) {
                            AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok : failure");
                            swipeRefreshLayout.setRefreshing(false);
                            ToastHelper.showToast(getActivity().getResources().
                                    getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                                    getString(R.string.toast_loading_cache_data), getActivity());
                            queryStoresFromDb();
                            isRefreshing = false;
                        } else {
                            AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : Ok : success");
                            // Only the unselected string is cleared; the selected string is read
                            // fresh in the next line.
                            AppPreferences.setUnselectedFavStores("");
                            String selectedFavoriteStoresIds = AppPreferences.getSelectedFavStores().trim();
                            if (!TextUtils.isEmpty(selectedFavoriteStoresIds)) {
                                syncSelectedFavoriteIds(selectedFavoriteStoresIds);
                            } else {
                                syncFavoriteStores();
                            }
                        }
                    } else {
                        //failure
                        AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside success: response : fail");
                        swipeRefreshLayout.setRefreshing(false);
                        ToastHelper.showToast(getActivity().getResources().
                                getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                                getString(R.string.toast_loading_cache_data), getActivity());
                        queryStoresFromDb();
                        isRefreshing = false;
                    }
                } else {
                    AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
                    //failure
                    swipeRefreshLayout.setRefreshing(false);
                    ToastHelper.showToast(getActivity().getResources().
                            getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().
                            getString(R.string.toast_loading_cache_data), getActivity());
                    queryStoresFromDb();
                    isRefreshing = false;
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                AppLog.debug(TAG, "callifAnyFailedUnSelectedFavoriteIds: Inside failure");
                pendingCalls.remove(call);
                RequestManager.getInstance().resetFavoriteStoreService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                // A cancelled call gets the request-cancel toast and any other failure gets the
                // network-error toast; both then load the cached rows.
                if (call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.request_cancel), getActivity());
                } else {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }
                swipeRefreshLayout.setRefreshing(false);
                queryStoresFromDb();
                isRefreshing = false;
            }
        });
    }

    /**
     * Records the time of a successful download in epoch milliseconds under
     * "timeStampFavoriteStores", then queries the tables again so the list shows what was just
     * written.
     */
    private void saveSyncTimeAndReload(){
        //Save the timestamp shard pref.
        long lastFavSyncTime = System.currentTimeMillis();
        saveSyncTimestamp(lastFavSyncTime);
        queryStoresFromDb();
    }

    /**
     * Fetches the library's singleton on first use and caches it for later calls.
     */
    private ImageLoader getImageLoader() {
        if(imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds the options on the first call and caches them in displayOptions, so the empty
     * argument matters only on that first call; later calls return the cached options whichever
     * value is passed. With false, a loading image shows the list-logo background color, and a
     * failed or empty URI shows the general category drawable.
     */
    private DisplayImageOptions getDisplayOptions(boolean empty) {
        if (displayOptions == null) {
            if(empty) {
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.color.gray_medium)
                        .showImageOnFail(R.color.gray_medium)
                        .showImageForEmptyUri(R.color.gray_medium)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .build();
            } else {
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.color.color_list_logo_bg)
                        .showImageOnFail(R.drawable.category_general)
                        .showImageForEmptyUri(R.drawable.category_general)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .build();
            }
        }
        return displayOptions;
    }

    private int getMode() {
        return this.mode;
    }

    private void restoreState(Bundle savedInstanceState) {
    }

    private boolean isUserAuthenticated() {
        AppLog.debug(TAG, "isUserAuthenticated");
        return true;
    }

    /**
     * Rebuilds a pending-id string without favId, wrapping each kept token in commas. For example,
     * ",42,,57," minus "42" gives ",57,". Tokens are compared after trimming, so " 42" also
     * matches, and every copy of the id is dropped, not only the first. Removing the last id gives
     * an empty string.
     */
    private static String removeStoreId(String storedIds, String favId) {
        StringBuilder builder = new StringBuilder();
        for (String token : storedIds.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*")) {
            if (!TextUtils.isEmpty(token) && !token.trim().equals(favId.trim())) {
                builder.append(",").append(token.trim()).append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Stores the id in the pending add or remove string before calling the server, so a request
     * that never succeeds stays stored and syncFavoriteStores replays it later. Only a reply with
     * status 200 and no error removes the id again through removeStoreId. This call is not added
     * to pendingCalls, so onPause and the dialog cancel do not stop it.
     */
    private void markOrUnmarkFavorite(String favId, boolean isFavorite) {
        String storedIds;
        if (isFavorite) {

            // Worked append: a stored ",42," plus "57" gives ",42,,57,", and whitespace is
            // stripped before saving. The doubled commas do no harm because every parser here
            // skips empty tokens.
            StringBuilder builder = new StringBuilder();
            builder.append(AppPreferences.getSelectedFavStores());
            builder.append(",");
            builder.append(favId);
            builder.append(",");
            storedIds = builder.toString();
            if (storedIds.startsWith(",")) {
                storedIds.substring(1, builder.toString().length());
            }
            AppPreferences.setSelectedFavStores(storedIds.replaceAll("\\s+", ""));
            }
        else {
            StringBuilder builder = new StringBuilder();
            builder.append(AppPreferences.getUnselectedFavStores());
            builder.append(",");
            builder.append(favId);
            builder.append(",");
            storedIds = builder.toString();
            if (storedIds.startsWith(",")) {
                storedIds.substring(1, builder.toString().length());
            }
            AppPreferences.setUnselectedFavStores(storedIds.replaceAll("\\s+", ""));
      }

        if (TextUtils.isEmpty(storedIds)) {
            return;
        }
        // favId is parsed the same way as the replay strings, so a plain "42" sends [42] and a
        // bracketed "[5, 6]" would send [5, 6].
        String str[] = favId.replaceAll("\\[", "").
        replaceAll("\\]", "").split("\\s*,\\s*");
        List<Long> favorites_ids = new ArrayList<>();
        for (int i = 0; i < str.length; i++) {
        String storeId = str[i];
        if (!TextUtils.isEmpty(storeId)) {
        favorites_ids.add(Long.parseLong(storeId));
        }
        }
            RequestManager.FavoriteStoreService favoriteStoreService = RequestManager.getInstance().getFavoriteStoreService(getActivity());
            Call<CommonResponse> commonResponseCall;
        // isFavorite chooses both the endpoint and which pending string is cleaned on success.
        if(isFavorite) {
                commonResponseCall = favoriteStoreService.addFavoriteStores(favorites_ids);
        } else {
                commonResponseCall = favoriteStoreService.removeFavoriteStores(favorites_ids);
        }

        commonResponseCall.enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // If the fragment has detached, the reply is dropped and the id stays pending for
                // the next replay.
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                RequestManager.getInstance().resetFavoriteStoreService();
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "markOrUnmarkcall: Inside success");
                    CommonResponse storeResponse = response.body();
                    if (storeResponse.status == 200) {
                        AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok");
                        if (storeResponse.error != null) {
                            AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok : success");
                            //remove this id from the pref saved if it was  a fail over call.
                            if(isFavorite) {
                               // Only this favId is removed; other pending ids stay for
                               // syncFavoriteStores to replay.
                               AppPreferences.setSelectedFavStores(removeStoreId(AppPreferences.getSelectedFavStores(), favId));
                            } else {
                                AppPreferences.setUnselectedFavStores(removeStoreId(AppPreferences.getUnselectedFavStores(), favId));
                            }
                        }
                    } else {
                        //failure
                        AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : fail");
                    }
                } else {
                    AppLog.debug(TAG, "markOrUnmarkcall: Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());

                }
            }

            // On failure the preferences are left unchanged, so the id is replayed on a later
            // sync.
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                    return ;
                }
                AppLog.debug(TAG, "markOrUnmarkcall: Inside failure");
               RequestManager.getInstance().resetFavoriteStoreService();
            }
                    });
    }

    /**
     * Builds one ordered batch. It first deletes the store and coupon rows for this chooser and
     * the coupon rows for chooser 25, then adds the inserts and the FAVORITE flag updates. Because
     * the deletes come first, a resync replaces the rows instead of adding copies. Any exception
     * is logged and clears the stored etag, so the next sync downloads the list again; the caller
     * still reloads whatever the tables hold.
     */
    private void saveStoreListToDb(final Context context, final ArrayList<NearbyMallStore> nearbyStoreList, final byte chooser) {
        ContentProviderOperation contentProviderOperation;
        final ArrayList<String> favoriteStoreIds = new ArrayList<String>();
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            // The chooser byte is written into the selection as a number; 24 gives
            // "STORE_CHOOSER=24".
            contentProviderOperation = ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI).withSelection("STORE_CHOOSER=" + chooser, null).build();
            operationList.add(contentProviderOperation);

            contentProviderOperation = ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection("COUPON_CHOOSER=" + chooser, null).build();
            operationList.add(contentProviderOperation);

            // The chooser 25 coupon rows are cleared on every save, whatever chooser is passed,
            // and the loop below refills them from FavoriteSyncHelper.offerIds.
            contentProviderOperation = ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection("COUPON_CHOOSER=25", null).build();
            operationList.add(contentProviderOperation);

            // A null list throws NullPointerException here; the catch below then resets the etag
            // and nothing is written.
            int storeListSize = nearbyStoreList.size();
            AppLog.debug(TAG, "storeListSize = " + storeListSize);
            if (storeListSize > 0) {
                // The global flag records whether the most recently saved list had any stores; the
                // other branch sets it to false.
                AppConfig.hasFavoriteStores = true;
                for (int i = 0; i < storeListSize; i++) {
                    // Each downloaded store is marked as a favorite on the object before its
                    // insert is queued.
                    nearbyStoreList.get(i).mStoreFavoriteFlag = 1;

                    favoriteStoreIds.add(String.valueOf(nearbyStoreList.get(i).id));
                    int couponSize = nearbyStoreList.get(i).coupons.size();
                    // Encodes the offer tabs as label#order[:]url, joined by "[,]". For example,
                    // tabs ("Deals", 1, "u1") and ("Menu", 2, "u2") give
                    // "Deals#1[:]u1[,]Menu#2[:]u2". A tab with an empty label or URL is skipped.
                    StringBuilder offerTabInfoBuilder = new StringBuilder(1);
                    if (nearbyStoreList.get(i).addtabs != null) {
                        for (OfferTabInfo offersTabInfo : nearbyStoreList.get(i).addtabs) {
                            if (!TextUtils.isEmpty(offersTabInfo.label) && !TextUtils.isEmpty(offersTabInfo.url)) {
                                if (offerTabInfoBuilder.length() > 0) {
                                    offerTabInfoBuilder.append("[,]");
                                }
                                offerTabInfoBuilder.append(offersTabInfo.label);
                                offerTabInfoBuilder.append("#");
                                offerTabInfoBuilder.append(offersTabInfo.order);
                                offerTabInfoBuilder.append("[:]");
                                offerTabInfoBuilder.append(offersTabInfo.url);
                            }
                        }
                        // When addtabs is null, mStoreOfferTabs is left as it came from the
                        // server.
                        nearbyStoreList.get(i).mStoreOfferTabs = offerTabInfoBuilder.toString();
                    }
                    // The store insert carries the coupon count and the first coupon's name, or
                    // null when the store has no coupons.
                    DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, operationList, nearbyStoreList.get(i),
                            chooser, couponSize, couponSize > 0 ? nearbyStoreList.get(i).coupons.get(0).name : null, false);

                    if (couponSize > 0) {
                        AppLog.debug(TAG, "Prepare coupon list for storeId = " + nearbyStoreList.get(i).id);
                        for (int j = 0; j < couponSize; j++) {
                            AppLog.debug(TAG, "fav\tcouponId = " + nearbyStoreList.get(i).coupons.get(j).id);
                            // Each coupon takes its store's name, category and id before it is
                            // queued.
                            nearbyStoreList.get(i).coupons.get(j).mStoreName = nearbyStoreList.get(i).name;
                            nearbyStoreList.get(i).coupons.get(j).mStoreCategory = nearbyStoreList.get(i).category;
                            nearbyStoreList.get(i).coupons.get(j).mStoreId = nearbyStoreList.get(i).id;
                            // A linear scan of offerIds. A match sets the coupon's favorite flag
                            // and queues an extra insert under chooser 25, and the break means at
                            // most one extra row per coupon. With offerIds [7, 9], coupon 9 gets a
                            // chooser 25 row and a chooser row, while coupon 8 gets only the
                            // chooser row.
                            if (FavoriteSyncHelper.offerIds != null) {
                                for (long favOffersId : FavoriteSyncHelper.offerIds) {
                                    if (nearbyStoreList.get(i).coupons.get(j).id == favOffersId) {
                                        nearbyStoreList.get(i).coupons.get(j).mCouponFavoriteFlag = 1;
                                        DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, operationList, nearbyStoreList.get(i).coupons.get(j),
                                                (byte) 25);
                                        break;
                                    }
                                }
                            }
                            DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, operationList, nearbyStoreList.get(i).coupons.get(j),
                                    chooser);


                        }
                    }

                }
                // The order matters: the first update has no selection and sets FAVORITE to 0 on
                // every store row, including rows under other choosers, and the second sets 1 for
                // the downloaded ids. For ids [12, 34], toString gives "[12, 34]" and the filter
                // becomes "STORE_ID IN (12, 34)".
                ContentProviderOperation favoriteFlagUpdate = ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI).withValue("FAVORITE", 0).build();
                operationList.add(favoriteFlagUpdate);
                String fav_ids_filter = "STORE_ID IN (" + favoriteStoreIds.toString().replaceAll("\\[", "").replaceAll("\\]", "") + ")";
                AppLog.debug(TAG, "saveStoreListInDB: Sync Fav stores: " + favoriteStoreIds.toString());
                favoriteFlagUpdate = ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI).withSelection(fav_ids_filter, null).withValue("FAVORITE", 1).build();
                operationList.add(favoriteFlagUpdate);
            } else {
                // An empty download only clears every FAVORITE flag after the deletes.
                ContentProviderOperation favoriteFlagUpdate = ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI).withValue("FAVORITE", 0).build();
                operationList.add(favoriteFlagUpdate);
                AppConfig.hasFavoriteStores = false;
            }
            // The operations go to the provider authority in list order, so the deletes and the
            // flag reset come before the inserts and the flag set.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operationList);
        } catch (Exception e) {
            Log.w(TAG, "Exception in apply batch" + e);
            AppPreferences.setEtagValFavoriteStoresDownload("0");
        }

    }

    private void saveState(Bundle outState) {

    }

    /**
     * commit writes synchronously, and Retrofit on Android runs this callback on the main thread.
     */
    private void saveSyncTimestamp(long lastFavSyncTime) {
        AppPreferences.getPreferences().edit().putLong("timeStampFavoriteStores", lastFavSyncTime).commit();
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * An empty result shows the empty text and, the first time only, opens the coupons screen so
     * the user can add stores. A non-empty result shows the list and clears emptyCheckPending.
     */
    private void updateEmptyView(boolean isempty){
        if(isempty){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if(autoOpenAdd){
                autoOpenAdd = false;
                openCouponsScreen();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyCheckPending = false;
        }
    }

    /**
     * Guarded because it can run from a posted runnable or a click after the fragment has
     * detached.
     */
    private void openCouponsScreen() {
        if(getActivity() != null) {
            startActivity(new Intent(getActivity(), MyCouponsActivity.class));
        }
    }

    /**
     * Uses the adView set up outside this code; pauseAndDestroyAd sets it to null, so this needs a
     * live adView.
     */
    public void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reads the clicked store from fixed column positions of the row the cursor is on, so the
     * caller must move the cursor first, as the adapter's click listener does. A store with a URL
     * opens it in a web view; otherwise OffersActivity opens, or only a toast appears when the
     * offers count is 0. Byte.parseByte and Integer.parseInt throw on a null or non-numeric
     * column, and the adapter's listener catches and logs that.
     */
    public void onListItemClick(final Cursor cursor) {


        AppLog.info(TAG, "onListItemClick() ");
        // These indexes follow the column order of the store table behind STORE_URI; a change in
        // that order breaks every extra below.
        final String storeId = cursor.getString(1);
        final String storeName = cursor.getString(2);
        String storeAddress = cursor.getString(3);
        String storeLatitude = cursor.getString(8);
        String storeLongitude = cursor.getString(9);
        String storeCity = cursor.getString(4);
        String storeState = cursor.getString(5);
        String storeZipCode = cursor.getString(6);
        final String storeType = cursor.getString(15);
        String storePhoneNo = cursor.getString(7);
        final byte couponChooser = Byte.parseByte(cursor.getString(14));
        String storeUrl = cursor.getString(21);
        int storeOffersCount = Integer.parseInt(cursor.getString(18));

        Thread t = new Thread(new Runnable() {
            public void run() {
                // The offer cache is cleared on a separate thread, so the click does not wait for
                // it.
                FavoriteSyncHelper.offerCache.clear();
                if (storeType != null) {
                    storeType.equalsIgnoreCase("Local");
                }
            }
        });

        t.start();

        if (!TextUtils.isEmpty(storeUrl)) {
            StringBuilder builder = new StringBuilder();
            if (storeUrl.indexOf("http://") == -1 && storeUrl.indexOf("https://") == -1) {
                builder.append("http://");
                builder.append(storeUrl);
            } else {

                builder.append(storeUrl);
            }
            // The web view opens only when a network is available; otherwise a toast is shown and
            // nothing opens.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#web_url", builder.toString());
                intent.putExtra("CustomWebviewFragment#title", storeName);
                startActivity(intent);
            } else {
                ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
            }
        } else {
            // An offers count of 0 means no coupons are available, so only a toast is shown.
            if (storeOffersCount != 0) {
                Intent offerIntent = new Intent(getActivity(), OffersActivity.class);
                offerIntent.putExtra("OffersFragment#store_id", storeId);
                offerIntent.putExtra("OffersFragment#coupon_chooser", couponChooser);
                offerIntent.putExtra("OffersFragment#store_name", storeName);
                offerIntent.putExtra("OffersFragment#store_address", storeAddress);
                offerIntent.putExtra("OffersFragment#store_city", storeCity);
                offerIntent.putExtra("OffersFragment#store_state", storeState);
                offerIntent.putExtra("OffersFragment#store_zip_code", storeZipCode);
                offerIntent.putExtra("OffersFragment#store_lat", storeLatitude);
                offerIntent.putExtra("OffersFragment#store_lon", storeLongitude);
                offerIntent.putExtra("OffersFragment#store_url", cursor.getString(13));
                offerIntent.putExtra("OffersFragment#store_phone_no", storePhoneNo);
                offerIntent.putExtra("OffersFragment#store_id", storeId);
                offerIntent.putExtra("OffersFragment#store_category", cursor.getString(11));
                offerIntent.putExtra("OffersFragment#store_description", cursor.getString(17));
                offerIntent.putExtra("OffersFragment#store_url", cursor.getString(13));
                offerIntent.putExtra("OffersFragment#store_type", storeType);
                offerIntent.putExtra("OffersFragment#offer_tabs", cursor.getString(22));
                // Passes the container id the offers screen should use for its fragment.
                offerIntent.putExtra("OffersFragment#fragmentContainerId", R.id.fragment_store_root_view);
                startActivity(offerIntent);
            } else {
                ToastHelper.showToast(getActivity().getString(R.string.toast_no_offer_found), getActivity());
            }
        }
    }

    /**
     * The first call creates loader 10; later calls restart it so the query runs again. initLoader
     * alone would reuse the existing loader and redeliver its old cursor.
     */
    protected void queryStoresFromDb() {
        AppLog.info(TAG, "queryFavoriteStoresFromDB() ");
        if(getLoaderManager().getLoader(10) == null) {
            getLoaderManager().initLoader(10, null, this);
        } else {
            getLoaderManager().restartLoader(10, null, this);
        }
    }

    /**
     * Starts a full sync unless one is already marked as running in the shared isRefreshing flag.
     * Offline, it clears the flag right away and, if the adapter holds no rows, shows the empty
     * view, which may open the coupons screen the first time.
     */
    public void refreshStores(){
        if(!isRefreshing) {
            isRefreshing = true;
            AppLog.debug(TAG, "refreshStores()");
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                AppLog.debug(TAG, "refreshStores() : callStoreListFavoriteStoreWS()");
                // Shows the spinner for refreshes started from the menu; onLoadFinishedData turns
                // it off when the data arrives.
                swipeRefreshLayout.setRefreshing(true);
                syncFavoriteStores();
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                isRefreshing = false;
                if(adapter != null && adapter.getItemCount() == 0) {
                    updateEmptyView(true);
                }
            }
        }
    }

    /**
     * Pauses the ad, detaches it from its container, destroys it and clears the reference. It does
     * nothing when adContainer was never found.
     */
    public void pauseAndDestroyAd() {
        if (adContainer != null) {
            if (adView != null) {
                adView.pause();
            }
            adContainer.removeAllViews();
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Sets the same mode as setupActionBar, which has already run in onCreateView.
        setMode(14);
    }

    @Override
    public void onAdLoaded() {
        // Old children are removed first so the container holds only the current ad; it then
        // becomes visible.
        if(adContainer != null) {
            if(adContainer.getChildCount()!= 0) {
                adContainer.removeAllViews();
            }
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        initHelper(false, MODULE_NAME);
        if (AppConfig.PORTRAIT_ONLY) {
            // With PORTRAIT_ONLY set, the hosting activity is locked to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (arg0 != null) {
            restoreState(arg0);
        }
        handler = new Handler();
        // Replaces the default title used for the section headers.
        title = getResources().getString(R.string.list_section_header_favorite);
        needsTitle = false;
        if (AppConfig.restartPending) {
            // Resets the global restart flag.
            AppConfig.restartPending = false;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle arg1) {
        // Only loader 10 is served: store rows saved under chooser 24 with every column, no sort
        // order, and null for any other id.
        if(id == 10) {
            AppLog.info(TAG, " "+" onCreateLoader() : QUERY_TYPE_FETCH_FAVORITE_STORE");
            return new CursorLoader(getActivity(),
                    DataProviderContract.StoreTable.STORE_URI, null,
                    "STORE_CHOOSER=24", null, null);
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from other menus from doubling with the search menu inflated
        // here.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu_items, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        // Inflated without a parent, so the layout params are set here to fill the container.
        ViewGroup view =(ViewGroup)inflater.inflate(R.layout.fragment_store_list, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = view;
        // Wires the list, adapter and refresh views before onResume can start a sync or the loader
        // can deliver a cursor.
        setupActionBar(view);
        return view;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "onDestroy()");

        if (adView != null) {
            adView.destroy();
        }

        if ( rootView != null) {
            // Unbinds the view tree under the root container before asking the runtime for a
            // garbage collection.
            View topView = rootView.findViewById(R.id.fragment_store_root_view);
            UIUtils.unbindViews(topView);
            System.gc();
        }

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        onLoadFinishedData(arg0, (Cursor)arg1);
    }

    /**
     * Stops the spinner and hands the cursor to the adapter, then, for loader 10 with a live
     * activity, dismisses the sync dialog and chooses between the list and the empty view.
     */
    public void onLoadFinishedData(Loader loader, Cursor data) {
        AppLog.info(TAG, "  onLoadFinished() ");

        swipeRefreshLayout.setRefreshing(false);

        // The adapter gets the cursor before the checks below, so even a result that arrives while
        // detaching replaces the old rows.
        adapter.changeCursor(data);

        if (data != null) {
            if(getActivity() == null) {
                return;
            }
            if (loader.getId() == 10) {
                AppLog.info(TAG, "  onLoadFinished(): QUERY_TYPE_FETCH_FAVORITE_STORE: store count= " + data.getCount());
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                setMode(14);
                adapter.swapCursor(data);
                // Worked cases: a count of 0 with emptyCheckPending false shows the empty view; a
                // count of 0 with emptyCheckPending true does so only when forceReload is set; a
                // count of 3 shows the list.
                if((data.getCount() == 0 && !emptyCheckPending) || (data.getCount() == 0 && forceReload)) {
                    // The switch is posted to run after this callback returns, and it clears the
                    // helper's favorite store ids because none are stored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FavoriteSyncHelper.favoriteStoreIds = null;
                            updateEmptyView(true);
                        }
                    });
                } else {
                    updateEmptyView(false);
                }
                forceReload = false;
            }

        }
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Lets the adapter drop the cursor when the loader resets.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_search:
            Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
            // CLEAR_TOP brings back an existing search screen instead of stacking another one.
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(searchIntent);
            break;
        case R.id.menu_sync:{
            // The menu sync follows the same path as a pull-down refresh.
            refreshStores();
        }
        break;
        }
        // Both items fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Inside HomeActivity the ad is left alone; elsewhere it is paused and destroyed, which
        // matches onResume loading an ad only outside HomeActivity.
        if (!(getActivity() instanceof HomeActivity)) {
            pauseAndDestroyAd();
        }
        // Cancelled calls end in onFailure, where the isAdded guard may drop them once the
        // fragment has left.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad unit id is set only while it is empty.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        if(!isRefreshing) {
            // A dialog left from an earlier sync is dismissed unless a refresh is marked as
            // running.
            ProgressDialogHelper.dismissProgressDialog();
        }
        if(!skipResume) {
            // Online, a sync runs unless a refresh is already running; offline, a toast is shown
            // and the cached rows are loaded.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                if(!isRefreshing) {
                    AppLog.debug(TAG, "onResume() : callStoreListFavoriteStoreWS()");
                    syncFavoriteStores();
                } else {
                    AppLog.debug(TAG, "onResume() : pull down refresh on the way");
                }
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                queryStoresFromDb();
            }
        } else {
            skipResume = false;
        }
        // The shared flag is cleared after the branch above, so a later refresh request is
        // accepted even while the sync started here is still in flight.
        isRefreshing = false;
        if (!(getActivity() instanceof HomeActivity)) {
            loadAd();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the section header row and sets its text from the fragment's title.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
        }

        public void setTitle(String title){
            titleView.setText(title);
        }
    }

    /**
     * Binds store rows from the loader's cursor. Row taps go to onListItemClick, and heart taps go
     * to a single FavouriteClickListener shared by every row.
     */
    public class FavoriteStoresAdapter extends CursorRecyclerAdapter{

        private FavouriteClickListener favouriteListener = new FavouriteClickListener();
        private Context context;

        public FavoriteStoresAdapter(Context context, Cursor savedCursor, Cursor nearCursor, int mode) {
            super(context, savedCursor, nearCursor, mode);
            this.context = context;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
            ViewHolderStores stores = (ViewHolderStores) viewHolder;
            stores.populateView(cursor, null, position);

            stores.mRootView_RelativeLayout_stores.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Adapter positions include header rows, so the position is reduced by
                        // getSectionOffset to reach the cursor row; for example, position 3 with
                        // an offset of 1 moves the cursor to row 2.
                        cursor.moveToPosition(position - getSectionOffset(position));
                        onListItemClick(cursor);
                    } catch (Exception e) {
                        AppLog.error(TAG, "onBindItemViewHolder():onListItemClick(): " + e.getMessage());
                    }

                }
            });

            // Every row here shows the enabled favorite icon.
            stores.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));

            // The category image URL is read from preferences under the store's category key, and
            // a missing key gives an empty string, which shows the empty-URI image from the
            // display options.
            String catImgUrl = AppPreferences.getPreferences().getString(stores.mStoreCategory, "");
            getImageLoader().displayImage(catImgUrl, new ImageViewAware(stores.mImageViewStoreIcon,false), getDisplayOptions(false), null);

        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, String sectionKey) {
            ((HeaderViewHolder)viewHolder).setTitle(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent; each holder gets the same favorite listener.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_local_store, null);
            ViewHolderStores stores = new StoreViewHolder(v);
            stores.setFavClickListener(favouriteListener);
            return stores;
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
        protected String getSectionKey(Cursor cursor) {
            // The section key is read from the column whose index is held in flags.
            return cursor.getString(flags);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Inflated against the parent without attaching, so the header keeps the parent's
            // layout params.
            View v = LayoutInflater.from(FavoriteStoresFragment.this.getContext()).inflate(R.layout.list_header,parent,false);
            return new HeaderViewHolder(v);
        }
    }

    static class StoreViewHolder extends ViewHolderStores{
        public StoreViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Handles the heart icon on a row. On this screen a tap always removes the store from
     * favorites.
     */
    private class FavouriteClickListener implements BaseViewHolder.ViewHolderEventListener{

        @Override
        public void onFavouriteIconClicked(final View view, final int position, final String ID, byte choser, boolean isFavorite, final String storeName, String storeAddress, String storeType) {

            AppLog.debug(TAG, "onFavouriteIconClicked(): StoreId = " + ID);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // Passes false whatever isFavorite says, so the id goes into the pending remove
                // string and a remove request is sent.
                markOrUnmarkFavorite(ID, false);
                final String fav_ids_filter = "STORE_ID=" + ID;
                ContentValues contentValues = new ContentValues();
                contentValues.put("FAVORITE", 0);
                contentValues.put(AppConfig.NOTIFY_CHANGE, true);
                // The store's FAVORITE column is set to 0 at once, before the server replies.
                getActivity().getContentResolver().update(DataProviderContract.StoreTable.STORE_URI, contentValues, fav_ids_filter, null);

                // Off the main thread, the id is added to the saved product-id list if it is
                // absent, and then the store's chooser 24 rows in the store and coupon tables are
                // deleted.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<String> storeIds = UIUtils.loadFavoriteProductIds();
                        if(!storeIds.contains(ID+"")){
                            storeIds.add(ID+"");
                        }
                        UIUtils.saveFavoriteProductIds(storeIds);
                        getActivity().getContentResolver().delete(DataProviderContract.StoreTable.STORE_URI,
                                "STORE_ID=" + ID + " AND STORE_CHOOSER=24", null);
                        //delete coupon offers from fav coupons.
                        getActivity().getContentResolver().delete(DataProviderContract.CouponTable.COUPON_URI,
                                "STORE_ID=" + ID + " AND COUPON_CHOOSER=24", null);
                    }
                });
                t.start();
            } else {
                // Offline, nothing is changed: no pending id, no provider update.
                ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
            }
        }

        @Override
        public void onCallIconClicked(String storeId, String phoneNumber) {

        }

        @Override
        public void onMapIconClicked(String storeId, String lat, String longi, String label, String imgThumbnail, String address, String storePhoneNumber, String pixelPosition, String indoorImg) {

        }

    }
}
