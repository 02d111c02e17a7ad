/*
 * Runs a one-time sync of the user's favorite stores before the app moves past the splash flow.
 * onCreate either starts a Retrofit download or, when offline, marks the sync done and moves on.
 * The download shows a cancellable progress dialog and keeps its call in the inherited
 * pendingCalls list. Unless the activity is already finishing, every callback outcome ends in
 * finishSync, which records the sync and launches the next activity. When a successful response
 * carries a new etag, saveStoreListInDB rewrites the store and coupon tables in one content
 * provider batch and sets the shared AppConfig.mGotSomeStoresAsFavorites flag that finishSync
 * reads.
 */
package com.mm.views.ui;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract.CouponTable;
import com.mm.views.data.provider.DataProviderContract.StoreTable;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.OfferTabInfo;

import java.util.ArrayList;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.core.AppConfig;
import app.helper.FavoriteSyncHelper;
import app.helper.LauncherHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoriteSyncActivity extends BaseActivity {
    private final String logTag = "FavoriteSyncActivity";
    /**
     * Created in onCreate before any request starts, because the progress dialog is both shown and
     * dismissed through this handler.
     */
    private Handler syncHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fav_sync);
        // Closes any progress dialog still open before this screen shows its own.
        ProgressDialogHelper.dismissProgressDialog();
        syncHandler = new Handler();
        if (NetworkUtils.isNetworkAvailable(this)) {
            callSyncFavoriteStore();
        } else {
            // When offline the sync is recorded as done without downloading anything, so this
            // screen closes at once and the next activity opens.
            AppPreferences.setFavoriteSyncDone(true);
            LauncherHelper.launchNextActivityAfterSplash(this);
            this.finish();
        }
    }

    @Override
    public void onPause() {
        // Cancels any outstanding request as soon as the screen leaves the foreground, before the
        // superclass handles the pause.
        cancelPendingCalls();
        super.onPause();
    }

    private void finishSync() {
        AppLog.debug(logTag, "favoriteStoreSyncedWithServerDoSomething");
        ProgressDialogHelper.dismissProgressOnHandler(syncHandler);
        AppPreferences.setFavoriteSyncDone(true);
        // The flag is static and is written only by saveStoreListInDB. If the etag did not change,
        // it still holds whatever an earlier save left in it.
        if (AppConfig.mGotSomeStoresAsFavorites) {
            AppLog.debug(logTag,"favoriteStoreSyncedWithServerDoSomething : AppConfig.mGotSomeStoresAsFavorites " + AppConfig.mGotSomeStoresAsFavorites);
             AppPreferences.setPopularStoresDone(true);
        }
        LauncherHelper.launchNextActivityAfterSplash(this);
        this.finish();
    }

    private void callSyncFavoriteStore() {
        // The etag is read once and captured by the callback, so the response's etag is compared
        // with the value that was actually sent.
        final String etagValFavoriteStoresDownload = AppPreferences.getEtagValFavoriteStoresDownload();
        ProgressDialogHelper.showKeyProgressRes(
                R.string.sync_msg,
                this,
                syncHandler,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.error(logTag, "ProgressBar : onCancel()");
                        // Cancelling the dialog goes through cancelPendingCalls. A cancelled
                        // Retrofit call reports to onFailure, where isCanceled selects the cancel
                        // notice.
                        cancelPendingCalls();
                    }
                },
                null);

        Call<MyFavoriteStoreResponse> call=
                RequestManager.getInstance()
                           .getFavoriteStoreService(this).getFavoriteStores(etagValFavoriteStoresDownload);

        // The call stays in pendingCalls until one of the callbacks below removes it.
        pendingCalls.add(call);

        call.enqueue(new Callback<MyFavoriteStoreResponse>() {

            @Override
            public void onFailure(Call<MyFavoriteStoreResponse> call, Throwable t) {
                // Returns early once the activity is finishing, so no dialog work, notice or
                // second launch happens for a screen that is already gone.
                if (isFinishing()) {
                    return;
                }
                AppLog.debug(logTag, "callSyncFavoriteStore: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(syncHandler);
                // The favorite-store service is reset after every outcome, whether failure, cancel
                // or response.
                RequestManager.getInstance().resetFavoriteStoreService();
                pendingCalls.remove(call);

                // Chooses between the cancel notice and the network-error notice. Both add the
                // loading-cache message, and the flow reaches finishSync either way.
                if (call.isCanceled()) {
                    showNotice(
                            getResources().getString(
                                    R.string.request_cancel)
                                    + "...\n"
                                    + getResources()
                                    .getString(
                                            R.string.toast_loading_cache_data),
                            FavoriteSyncActivity.this);
                } else {
                    showNotice(
                            getResources().getString(
                                    R.string.network_connection_error)
                                    + "...\n"
                                    + getResources()
                                    .getString(
                                            R.string.toast_loading_cache_data),
                            FavoriteSyncActivity.this);
                }
                // A failed download still ends the sync, so the app never waits on this request.
                finishSync();

            }

            @Override
            public void onResponse(
                    Call<MyFavoriteStoreResponse> call,
                    Response<MyFavoriteStoreResponse> response) {

                if (isFinishing()) {
                    return;
                }
                AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse");
                RequestManager.getInstance().resetFavoriteStoreService();
                ProgressDialogHelper.dismissProgressOnHandler(syncHandler);
                pendingCalls.remove(call);
                // Three nested checks must pass: HTTP success, a body status of 200 and a null
                // error. Any other case shows the network-error toast and falls through to
                // finishSync.
                if (response.isSuccessful()) {
                    AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response success");
                    MyFavoriteStoreResponse responseData = response.body();
                    if (responseData.status == 200) {
                        AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok");
                        if (responseData.error == null) {
                            AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok: success");
                            String responseEtagString = responseData.etag;
                            // Example: stored "abc" and returned "abc" writes nothing and keeps
                            // the earlier rows. Returned "abd" stores the new etag first and then
                            // writes the list; if that save throws, saveStoreListInDB resets the
                            // etag to "0".
                            if (!responseEtagString.equalsIgnoreCase(etagValFavoriteStoresDownload)) {
                                AppPreferences.setEtagValFavoriteStoresDownload(responseEtagString);
                                saveStoreListInDB(FavoriteSyncActivity.this,
                                        responseData.myFavoriteStores,
                                        (byte) 24);
                            } else {
                                AppLog.debug(logTag,
                                        "No favorite stores to download as no favorite store was selected.");
                            }

                        } else {
                            AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response success : status Ok: failure");
                            ToastHelper.showToast(
                                    getResources().getString(
                                            R.string.network_connection_error)
                                            + "...\n"
                                            + getResources()
                                            .getString(
                                                    R.string.toast_loading_cache_data),
                                    FavoriteSyncActivity.this);
                        }
                    } else {
                        AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response success : status false");
                        ToastHelper.showToast(
                                getResources().getString(
                                        R.string.network_connection_error)
                                        + "...\n"
                                        + getResources()
                                        .getString(
                                                R.string.toast_loading_cache_data),
                                FavoriteSyncActivity.this);
                    }
                } else {
                    AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: response failure");
                    // For a non-2xx response, ErrorParser builds an ApiError from it. Its message
                    // is only logged, and the user sees the generic toast.
                    ApiError apiError = ErrorParser.parse(response,
                            FavoriteSyncActivity.this);

                    String errorMsg = apiError.getMessage();

                    AppLog.debug(logTag, "callSyncFavoriteStore: Inside OnResponse: Failure: errorMsg" + errorMsg);
                    ToastHelper.showToast(
                            getResources().getString(
                                    R.string.network_connection_error)
                                    + "...\n"
                                    + getResources().getString(
                                    R.string.toast_loading_cache_data),
                            FavoriteSyncActivity.this);
                }
                // Runs after every response outcome in this callback, successful or not.
                finishSync();

            }

        });
    }

    /**
     * Replaces all rows for storeChooserType, plus all chooser-25 coupons, with storeList in a
     * single batch. Any exception is logged and clears the stored etag, so the next sync downloads
     * the list again; the caller carries on either way.
     */
    private void saveStoreListInDB(Context context,
                                   ArrayList<NearbyMallStore> storeList,
                                   byte storeChooserType) {
        int storeListSize = 0;
        StringBuilder offerTabs;
        ArrayList<String> favoriteStoreIdsList = new ArrayList<>();
        try {
            // Every operation is collected in cpo and applied by one applyBatch call at the end,
            // in list order, so nothing is written before that call.
            ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
            // The deletes are queued first so that the inserts below replace the rows for this
            // chooser type rather than adding to them.
            cpo.add(ContentProviderOperation.newDelete(StoreTable.STORE_URI).withSelection("STORE_CHOOSER=" + storeChooserType, null).build());
            cpo.add(ContentProviderOperation.newDelete(CouponTable.COUPON_URI).withSelection("COUPON_CHOOSER=" + storeChooserType, null).build());
            // Delete the favorite coupon list
            cpo.add(ContentProviderOperation.newDelete(CouponTable.COUPON_URI).withSelection("COUPON_CHOOSER=25", null).build());
            storeListSize = storeList.size();
            AppLog.debug(logTag, "storeListSize = " + storeListSize);
            if (storeListSize > 0) {
                AppConfig.mGotSomeStoresAsFavorites = true;
                for (int i = 0; i < storeListSize; i++) {
                    // Each downloaded store is flagged as a favorite before its insert operation
                    // is built.
                    storeList.get(i).mStoreFavoriteFlag=1;
                    favoriteStoreIdsList.add(String.valueOf(storeList.get(i).id));
                    int couponArraySize = storeList.get(i).coupons.size();
                    // Example: tabs {A, 1, u1} and {B, 2, u2} give "A#1[:]u1[,]B#2[:]u2". A tab
                    // with an empty label or url is skipped.
                    offerTabs = new StringBuilder(1);
                    if (storeList.get(i).addtabs != null) {
                        for (OfferTabInfo tabs : storeList.get(i).addtabs) {
                            if (!TextUtils.isEmpty(tabs.label) && !TextUtils.isEmpty(tabs.url)) {
                                if (offerTabs.length() > 0) {
                                    offerTabs.append("[,]");
                                }
                                offerTabs.append(tabs.label)
                                        .append("#")
                                        .append(tabs.order)
                                        .append("[:]")
                                        .append(tabs.url);
                            }
                        }
                        // A store whose addtabs is null keeps its existing mStoreOfferTabs value.
                        storeList.get(i).mStoreOfferTabs = offerTabs.toString();
                    }

                    // Adding store in store list
                    StoreTable.addInsertOperation(
                            StoreTable.STORE_URI, cpo,
                            storeList.get(i), storeChooserType,
                            couponArraySize,
                            couponArraySize > 0 ? storeList.get(i).coupons.get(0).name : null, false);

                    // Storing Top coupons detail in Coupon List
                    if (couponArraySize > 0) {
                        int offerIdSize;
                        AppLog.debug(logTag, "Prepare coupon list for storeId = " + storeList.get(i).id);

                        for (int j = 0; j < couponArraySize; j++) {
                            AppLog.debug(logTag, "fav" + "\t" + "couponId = " + storeList.get(i).coupons.get(j).id);

                            //setting the name, category and id of the store to which coupon belongs
                            storeList.get(i).coupons.get(j).mStoreName = storeList.get(i).name;
                            storeList.get(i).coupons.get(j).mStoreCategory = storeList.get(i).category;
                            storeList.get(i).coupons.get(j).mStoreId = storeList.get(i).id;
                            // Example: if a coupon's id appears in offerIds, it gets flag 1 and an
                            // extra insert with chooser 25, besides the regular insert below, and
                            // break stops after the first match. If offerIds is null, no
                            // chooser-25 rows are written, so that coupon list ends up empty after
                            // the delete above.
                            if (FavoriteSyncHelper.offerIds != null) {
                                offerIdSize = FavoriteSyncHelper.offerIds.length;
                                for (int k = 0; k < offerIdSize; k++) {
                                    if (storeList.get(i).coupons.get(j).id == FavoriteSyncHelper.offerIds[k]) {
                                        storeList.get(i).coupons.get(j).mCouponFavoriteFlag = 1;
                                        CouponTable.addInsertOperation(CouponTable.COUPON_URI, cpo,
                                                storeList.get(i).coupons.get(j),
                                                (byte) 25);
                                        break;
                                    }
                                }
                            }

                            CouponTable.addInsertOperation(CouponTable.COUPON_URI, cpo,
                                    storeList.get(i).coupons.get(j),
                                    storeChooserType);

                        }
                    }
                }
                // Reset the favorite flag of all stores
                cpo.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI)
                                .withValue("FAVORITE", 0).build()
                );

                // Example: ids [12, 34] print as "[12, 34]"; stripping the brackets gives
                // "STORE_ID IN (12, 34)". The update before this one sets FAVORITE to 0 on every
                // row, so it must come first in the batch.
                String whereCondition = "STORE_ID IN (" +
                        favoriteStoreIdsList.toString()
                                .replaceAll("\\[", "")
                                .replaceAll("\\]", "") + ")";
                AppLog.debug(logTag,"saveStoreListInDB: Sync Fav stores: " +favoriteStoreIdsList.toString() );
                //set favorite for favorite stores
                cpo.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI)
                                .withSelection(whereCondition, null)
                                .withValue("FAVORITE", 1).build()
                );

            } else {
                // An empty list clears FAVORITE on every store row and lowers the shared flag.
                cpo.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI)
                                .withValue("FAVORITE", 0).build()
                );
                AppConfig.mGotSomeStoresAsFavorites = false;
            }

            // Applies the batch to the DataProvider authority. Any exception from building or
            // applying the operations is caught below.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", cpo);
        } catch (Exception e) {
            // After any exception the flag is lowered and the etag set to "0". The next sync then
            // sees a different etag, unless the server returns "0", and downloads the list again.
            Log.w("FavoriteSyncActivity", "Exception in apply batch" + e);
            AppConfig.mGotSomeStoresAsFavorites = false;
            AppPreferences.setEtagValFavoriteStoresDownload("0");
        }
    }

}
