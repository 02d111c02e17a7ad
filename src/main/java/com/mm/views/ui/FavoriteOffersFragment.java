/*
 * Shows either the user's favorite offers or the user's own saved coupons. Two tab buttons flip
 * showingFavorites and reload the list through cursor loader 12 (favorites) or loader 24 (My
 * Coupons). A favorites sync loads the stored ids into FavoriteSyncHelper, caches each offer's
 * store data in UiApplication's shared cache, posts the ids, deletes the offers the server reports
 * removed and then requeries. handleLoadFinished hands each cursor to OffersAdapter and chooses
 * between the list, an empty message, an expired-offers dialog and the add-coupon screen. Row
 * clicks, votes, shares and favorite removal flow from the adapter back into fragment fields,
 * which dialogs and network callbacks read later.
 */
package com.mm.views.ui;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.google.android.gms.ads.AdRequest;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CouponLikeDislikeResponse;
import com.mm.views.model.DeletedOfferIds;
import com.mm.views.model.MyCoupon;
import com.mm.views.model.MyFavoriteCouponResponse;
import com.mm.views.model.ViewHolderMyCoupon;
import com.mm.views.model.ViewHolderOffers;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.FullScreenCouponActivity;
import com.mm.views.ui.phone.MyCouponsActivity;
import com.mm.views.ui.phone.OfferImageActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.mm.views.util.UiApplication;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.CachedImageLoader;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for favorite offer listing.
 */
public class FavoriteOffersFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks {
    private final String logTag = "FavoriteOffersFragment";
    /**
     * Default section header titles, used only until onCreate replaces both with the localized
     * strings from resources.
     */
    private String favoriteHeaderTitle = "Favorite offers";
    private String myCouponsHeaderTitle = "My Coupons";
    private CustomRecyclerView recyclerView = null;
    private TextView emptyView = null;
    private GeneralSwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Created once in setupViews and reused for both tabs. The loaders swap its cursor, so it must
     * exist before any loader result or reset arrives.
     */
    private OffersAdapter adapter = null;
    /**
     * Created in onCreate on the thread that runs the lifecycle. Runnables posted from loader
     * results and progress dismissals therefore run on the same thread that owns the views.
     */
    private Handler handler = null;
    private LinearLayout bottomAdContainer = null;
    // Counter to ask the user if any coupons were expired while fetching
    private long expiredOfferCount = 0;
    /**
     * Holds 11 while favorites are shown and -1 for My Coupons. setupViews passes the current
     * value to the OffersAdapter constructor.
     */
    private int adapterFlags = 0;
    /**
     * Set true when fetchFavoriteOffers starts. onActivityCreated skips the initial fetch while it
     * is true, and onResume keeps the progress dialog open while it is true.
     */
    private boolean fetchInProgress = false;
    /**
     * Static, so every instance of this fragment shares it. A refresh started in one instance
     * blocks refreshOffers in another until a sync result, a missing network or onResume clears
     * it.
     */
    private static boolean syncInProgress = false;
    private ViewGroup rootView = null;
    /**
     * Single reference for the long-press menu and the message dialogs. dismissOptionsDialog and
     * every message dialog's OK button close whichever dialog it holds at that moment.
     */
    private AlertDialog optionsDialog;
    /**
     * Delete confirmation dialog. Its button handlers dismiss it through this field, which is
     * assigned by create before show, so the field is set before any button can be pressed.
     */
    private AlertDialog confirmDialog;
    private TextView titleView;
    // True while the favorites tab is shown, false while my coupons are shown
    private boolean showingFavorites = true;
    //to check if it is first visit of fragment by the user
    private boolean firstMyCouponsVisit = true;

    /**
     * Coupon id from the last vote or share action. sendCouponVote and its response callback both
     * read it, so a second action before the response arrives changes the id the database update
     * uses.
     */
    private long selectedCouponId;
    /**
     * Copied from getFragmentType in onCreate. A value of 1 selects favorites; 2 selects My
     * Coupons and also changes the action bar title in setupViews.
     */
    private byte fragmentType;
    /**
     * Becomes true once any loaded favorites row has coupon type 2, and this class never sets it
     * back to false. onOfferClicked passes and copies coupon codes only while it is true.
     */
    private boolean hasCouponCodes = false;
    /**
     * Coupon picked by the delete icon or a long press. openEditCoupon, deleteCouponFromDb,
     * deleteCouponImageFile and the delete confirmation text all read it, so it must be set before
     * any of them runs.
     */
    private MyCoupon selectedCoupon;
    /**
     * Set just before a coupon screen is started, and cleared when showMyCoupons reloads the list.
     */
    private boolean launchingCouponActivity = false;
    // to check if favorites are just synced
    private boolean favoritesSynced = false;

    /**
     * Returns 1, which onCreate maps to the favorites tab. A subclass returning 2 opens on My
     * Coupons; any other value leaves showingFavorites at its default of true.
     */
    protected byte getFragmentType() {
        return 1;
    }

    /**
     * Requests a fresh banner on the adView held by the base class. onAdLoaded later moves the
     * loaded view into the bottom container.
     */
    public void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reads the row by fixed column index, so the column order of the table behind the current
     * loader must stay as it is. Favorites open the offer image screen with store, coupon, expiry
     * and vote data. My Coupons open the saved image full screen, using column 6, the same image
     * path column that cursorToMyCoupon reads.
     */
    public void onOfferClicked(Cursor cursor) {
        AppLog.logError(logTag, "onListItemClick() ");
        if(showingFavorites) {
            long couponId = cursor.getLong(2);
            String code = cursor.getString(9);
            long storeId = cursor.getLong(1);
            String storeName = cursor.getString(12);
            String couponName = cursor.getString(3);
            int couponType = cursor.getInt(18);

            // The image screen opens only when a network is available. Offline, a centered toast
            // is shown and nothing is started.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                Intent intent = new Intent(getActivity(), OfferImageActivity.class);
                intent.putExtra("OffersFragment#store_id", storeId);
                intent.putExtra("OffersFragment#store_name", storeName);
                intent.putExtra("OffersFragment#store_category", cursor.getString(15));
                intent.putExtra("OffersFragment#coupon_id", couponId);
                intent.putExtra("OffersFragment#coupon_image_url", cursor.getString(6));
                intent.putExtra("OffersFragment#coupon_url", cursor.getString(13));
                intent.putExtra("OffersFragment#coupon_name", couponName);
                intent.putExtra("OffersFragment#coupon_expiry_date", cursor.getString(10));
                intent.putExtra("OffersFragment#liked_status", cursor.getInt(19));
                intent.putExtra("OffersFragment#disliked_status", cursor.getInt(20));
                // The code is attached and copied to the clipboard only for a coupon of type 2
                // with a non-empty code, and only after some loaded row has shown that type. A
                // type 1 row that has a code opens without it.
                if (hasCouponCodes && code != null && !TextUtils.isEmpty(code) && couponType == 2) {
                    intent.putExtra("OffersFragment#coupon_code", code);
                    UIUtils.copyToClipboard(cursor.getString(9), getActivity());
                }
                startActivity(intent);
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
            }
        } else {
            // An empty or null path means the coupon was saved without an image, so message dialog
            // 57 is shown instead of an empty full-screen view.
            String path=cursor.getString(6);
            if(TextUtils.isEmpty(path)){
                showMessageDialog(57);
            }
            else {
                // Marks that a coupon screen is being launched; showMyCoupons clears the mark on
                // the next reload.
                launchingCouponActivity = true;
                Intent intent = new Intent(getActivity(), FullScreenCouponActivity.class);
                intent.putExtra(FullScreenCouponFragment.COUPON_PATH, path);
                startActivity(intent);
            }
        }
    }

    /**
     * Acts only while attached, because it touches views and resources after an asynchronous load.
     * It stops the refresh spinner and the progress dialog, gives the cursor to the adapter, and
     * then chooses what to show from the loader id. The loader owns the cursor, and this method
     * does not close it.
     */
    public void handleLoadFinished(Loader loader, Cursor data) {
        // Dismissing progressbar
        if (getActivity() == null || !isAdded()) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        ProgressDialogHelper.dismissProgressOnHandler(handler);
        if (data != null) {
            AppLog.logDebug(logTag, "  onLoadFinished(): count = " + data.getCount());
            // Id 12 is the favorites loader and id 24 is the My Coupons loader, as used by
            // queryFavoriteOffers and showMyCoupons.
            final int mainTokenId = loader.getId();
            if (mainTokenId == 12) {
                // Showing no events msg if not
                adapter.changeCursor(data);
                // An empty favorites list is handled in a posted runnable, so the dialog or
                // message appears after this load callback returns. The attach check is repeated
                // inside because the fragment can be detached before the runnable runs.
                if (data.getCount() == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && isAdded()) {
                                //show dialog just after sync
                                if (favoritesSynced){
                                    showMessageDialog(25);
                                    favoritesSynced = false;
                                }
                                else {
                                    // With no favorites, pull to refresh is turned off and the
                                    // empty text is shown. The favorites tab button and a
                                    // non-empty load turn refreshing back on.
                                    swipeRefreshLayout.setEnabled(false);
                                    emptyView.setVisibility(TextView.VISIBLE);
                                    emptyView.setText(getResources().getString(R.string.no_fav_coupons));
                                }
                                // Clears the shared id array once the favorites list is known to
                                // be empty. syncFavoriteOffersWithWs fills it again through
                                // loadFavoriteOfferIds before anything reads it.
                                FavoriteSyncHelper.offerIds = null;
                            }
                        }
                    });

                } else {
                    // A non-empty favorites list re-enables pull to refresh, which the empty case
                    // turned off, and hides the empty message.
                    swipeRefreshLayout.setEnabled(true);
                    emptyView.setVisibility(TextView.GONE);
                    setListHidden(false);
                    //show dialog just after sync
                    if (favoritesSynced){
                        // expiredOfferCount holds the count loadFavoriteOfferIds returned before
                        // the sync. Subtracting the rows left afterwards gives the number shown in
                        // dialog 25. With 10 before and 7 rows now, 3 remains and the dialog
                        // reports 3; with 7 before and 7 now, 0 remains and no dialog appears.
                        expiredOfferCount -= data.getCount();
                        if (expiredOfferCount > 0) {
                            showMessageDialog(25);
                        }
                        // Reset here so that only the first favorites load after a sync can show
                        // the expired dialog.
                        favoritesSynced = false;
                    }
                }
            } else if (mainTokenId == 24) {
                adapter.changeCursor(data);
                // An empty My Coupons list opens the add-coupon screen the first time and shows
                // the empty message on later loads. The My Coupons tab button sets
                // firstMyCouponsVisit back to true on every switch.
                if (data.getCount() == 0) {
                    setListHidden(true);
                    if (firstMyCouponsVisit) {
                        firstMyCouponsVisit = false;
                        // Opens MyCouponsActivity in add mode, with the extra asking it to show
                        // only the add form.
                        Intent intent = new Intent(getActivity(), MyCouponsActivity.class);
                        intent.putExtra(MyCouponsFragment.KEY_LAUNCH_MODE, MyCouponsFragment.MODE_ADD);
                        intent.putExtra(MyCouponsFragment.KEY_SHOW_ADD_COUPON_ONLY, true);
                        startActivity(intent);
                    } else {
                        emptyView.setVisibility(TextView.VISIBLE);
                        emptyView.setText(getResources().getString(R.string.no_my_coupons));
                    }
                } else {
                    emptyView.setVisibility(TextView.GONE);
                    setListHidden(false);
                }
            }

            // Scans the favorites rows from the start until a coupon of type 2 (column 18) is
            // found. moveToPosition(-1) rewinds the cursor first, since the adapter and earlier
            // reads may have left it at any row.
            if(showingFavorites) {
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    if (!hasCouponCodes && data.getInt(18) == 2) {
                        hasCouponCodes = true;
                    }
                    if (hasCouponCodes) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts a server sync of favorites unless one is already running. The static flag is set
     * before the network check and cleared again when there is no network, so a second tap during
     * a running sync does nothing.
     */
    public void refreshOffers() {
        // Check if refresh is already in progress
        if (!syncInProgress) {
            syncInProgress = true;
            AppLog.logDebug(logTag, "refreshOffers()");
            // Check for network
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // The spinner stays visible until handleLoadFinished stops it after the favorites
                // requery.
                swipeRefreshLayout.setRefreshing(true);
                syncFavoriteOffersWithWs();
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                syncInProgress = false;
            }
        }
    }

    /**
     * onCreateView has already run and built the adapter by this point. This method keeps
     * adapterFlags in step with the current tab and starts the first favorites fetch; My Coupons
     * are loaded from onResume instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logDebug(logTag, "onActivityCreated() : mStoresFetchInProgress = " + fetchInProgress);
        if (showingFavorites) {
            setAdapterFlags(11);
        } else {
            setAdapterFlags(-1);
        }
        /*Fetching Favorites initially*/
        if (!fetchInProgress && showingFavorites) {
            fetchFavoriteOffers();
        }
    }

    @Override
    public void onAdLoaded() {
        // The container exists only after setupViews. Clearing it first keeps a single banner even
        // if an ad loads more than once.
        if (bottomAdContainer != null) {
            /*
             * Clear any existing views if it has any.
             */
            if (bottomAdContainer.getChildCount() != 0) {
                bottomAdContainer.removeAllViews();
            }
            bottomAdContainer.addView(adView);
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides the starting tab before any view exists, because setupViews and onCreateLoader both
     * read showingFavorites.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper(false, logTag);
        AppLog.logDebug(logTag, "onCreate()");
        // In UI if portrait mode set - lock orientation.
        if (AppConfig.PORTRAIT_ONLY)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Initialize handler
        handler = new Handler();
        favoriteHeaderTitle = getResources().getString(R.string.list_section_header_favorite_offers);
        myCouponsHeaderTitle = getResources().getString(R.string.list_section_header_my_coupons);
        fragmentType = getFragmentType();
        if (fragmentType == 1) {
            showingFavorites = true;
        } else if (fragmentType == 2) {
            showingFavorites = false;
        }
    }

    /**
     * The tokenId is ignored and the query follows showingFavorites, so callers must set the tab
     * flag before they init or restart a loader. Favorites are coupon rows whose COUPON_CHOOSER is
     * 25. My Coupons are all rows of that table, highest _id first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int tokenId, Bundle args) {
        Loader<Cursor> offerLoader;
        if (showingFavorites) {
        offerLoader = new CursorLoader(getActivity(),
                DataProviderContract.CouponTable.COUPON_URI, null,
                "(COUPON_CHOOSER=25)", null, null);
        }
        else{
            offerLoader = new CursorLoader(getActivity(), DataProviderContract.MyCouponTable.MY_COUPON_URI, null, null, null,
                    "_id DESC ");
        }
        return offerLoader;
    }

    /**
     * Clears whatever the host has already added, so only the search menu items remain.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.search_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The layout is inflated without a parent, so layout params that fill the container are set
     * explicitly. setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(logTag, "onCreateView()");
        setHasOptionsMenu(true);
        // Inflating the fragment layout consisting of the list.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_favorite_offers_list, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupViews(rootView);
        return rootView;
    }

    /**
     * Destroys the banner and unbinds the views under the root layout so their bitmaps can be
     * released before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(logTag, "onDestroy()");
        // Cleaning up the adView.
        if (adView != null)
            adView.destroy();

        // rootView is null if onCreateView never ran, and in that case there is nothing to unbind.
        if (rootView != null) {
            // Unbinding all the bitmaps and freeing the memory used.
            UIUtils.unbindViews(rootView.findViewById(R.id.fragment_local_offer_root_view));

            // Garbage collecting.
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * The callbacks interface is raw, so the result arrives as Object and is cast to the Cursor
     * produced by the loaders from onCreateLoader.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    /**
     * Drops the adapter's reference to the cursor the loader is releasing, so rows are no longer
     * bound from it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    /**
     * Search and favorite stores open with FLAG_ACTIVITY_CLEAR_TOP, which brings forward an
     * instance already in the back stack; the sync item starts refreshOffers. The base class
     * result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_search:
                intent = new Intent(getActivity(), SearchResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menu_favorite_store:
                intent = new Intent(getActivity(), FavoriteStoresActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menu_sync:
                refreshOffers();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the My Coupons marker and releases the banner unless HomeActivity hosts the fragment.
     * It also cancels the pending sync and vote requests; their callbacks additionally check
     * isAdded themselves.
     */
    @Override
    public void onPause() {
        if (AppConfig.isMyCouponsShown) {
            AppConfig.isMyCouponsShown = false;
        }
        // Pause ad
        if (!(getActivity() instanceof HomeActivity)) {
            pauseAndReleaseAd();
        }
        cancelPendingCalls();
        super.onPause();
    }

    /**
     * Restores the ad unit id if the banner has none, reloads My Coupons when that tab is active,
     * and records the tab in AppConfig.isMyCouponsShown, which onPause clears. The progress dialog
     * is dismissed only when neither a sync nor a fetch is marked as running.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        AppLog.logDebug(logTag, "onResume()");
        if (!syncInProgress && !fetchInProgress) {
            ProgressDialogHelper.dismissProgressDialog();
        }
        // Cleared on every resume, so a sync whose calls were cancelled in onPause does not keep
        // refreshOffers blocked.
        syncInProgress = false;
        if (!showingFavorites) {
            showMyCoupons();
        }
        if(showingFavorites){
            AppConfig.isMyCouponsShown = false;
        }
        else {
            AppConfig.isMyCouponsShown = true;
        }
        // Pairs with onPause: when HomeActivity hosts the fragment, neither method touches the
        // banner.
        if (!(getActivity() instanceof HomeActivity)) {
            loadAd();
        }
    }

    /**
     * Pause the bottom ad banner
     * <p>
     * Removing the ad to avoid asynchronous call backs.
     */
    public void pauseAndReleaseAd() {
        // Does nothing until setupViews has found the container. After destroy the field is set to
        // null, so onDestroy, which checks for null, does not destroy the same banner again.
        if (bottomAdContainer != null) {
            if (adView != null) {
                adView.pause();
            }
            bottomAdContainer.removeAllViews();
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        }
    }

    /**
     * Writes the server's new count and the user's status (1 or 0) into either the like or the
     * dislike columns. The selection matches every coupon row with this id, favorites included.
     * NOTIFY_CHANGE is set true here, while the store updates in removeDeletedOffers set it false.
     */
    private void updateLikeDislikeInDatabase(final int countResult, final Context context, final long couponId, final int status, final boolean isLikeCall) {
        ContentValues contentValues = new ContentValues();  // contains values to update in the row
        if (isLikeCall) {
            contentValues.put("COUPON_LIKES", countResult); // result from the server
            contentValues.put("IS_COUPON_LIKED", status); // 1 or 0
        } else {
            contentValues.put("COUPON_DISLIKES", countResult); // result from the server
            contentValues.put("IS_COUPON_DISLIKED", status); // 1 or 0
        }
        contentValues.put(AppConfig.NOTIFY_CHANGE, Boolean.TRUE);
        AppLog.logError(logTag, "updateLikeDislikeInDatabase(): Count =  " + countResult);
        context.getContentResolver().update(DataProviderContract.CouponTable.COUPON_URI, contentValues, "COUPON_ID = " + couponId, null);
    }

    /**
     * Initializing and setting up the views.
     */
    private void setupViews(View root) {
        // Creating new instance of linear layout manager.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        recyclerView = (CustomRecyclerView) root.findViewById(R.id.RecyclerView_fav_offers_list);
        recyclerView.setLayoutManager(llm);
        // The flags are set before the adapter is built, because the adapter receives them at
        // construction.
        if (showingFavorites) {
            setAdapterFlags(11);
        } else {
            setAdapterFlags(-1);
        }
        // The adapter starts without cursors; the first loader result supplies the rows through
        // changeCursor.
        adapter = new OffersAdapter(getActivity(), null, null, getAdapterFlags());
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout_fav_offers_list);
        // Pulling down re-syncs favorites with the server, but on My Coupons it only requeries the
        // local table.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (showingFavorites) {
                    refreshOffers();
                } else {
                    showMyCoupons();
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        emptyView = (TextView) root.findViewById(R.id.TextView_noFavoriteOffer);

        // Both branches build the same action bar with an add button that opens MyCouponsActivity
        // in add mode. Inside HomeActivity the slide menu icon is hidden; anywhere else it becomes
        // a back arrow that finishes the host activity.
        if (getActivity() instanceof HomeActivity) {
            View actionBar = UIUtils.createActionBarFromResource(R.string.title_favourite_coupons, false, true, false,(AppCompatActivity) getActivity());

            if (actionBar != null) {
                titleView = (TextView) actionBar.findViewById(R.id.textView_actionbar_title);
                // For fragment type 2 the title changes to My Coupons; otherwise the favourite
                // coupons title passed to createActionBarFromResource stays.
                if (fragmentType == 2) {
                    titleView.setText(R.string.title_header_my_coupons);
                }
                actionBar.findViewById(R.id.ImageView_Slide_Menu_icon).setVisibility(View.GONE);
                ImageView addIcon = (ImageView) actionBar.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon);
                addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_add));
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchingCouponActivity = true;
                        Intent intent = new Intent(getActivity(), MyCouponsActivity.class);
                        intent.putExtra(MyCouponsFragment.KEY_LAUNCH_MODE, MyCouponsFragment.MODE_ADD);
                        startActivity(intent);
                    }
                });
                addIcon.setVisibility(View.VISIBLE);
            }
        } else {
            View actionBar = UIUtils.createActionBarFromResource(R.string.title_favourite_coupons, false, true, false,(AppCompatActivity) getActivity());

            if (actionBar != null) {
                titleView = (TextView) actionBar.findViewById(R.id.textView_actionbar_title);
                if (fragmentType == 2) {
                    titleView.setText(R.string.title_header_my_coupons);
                }
                ImageView addIcon = (ImageView) actionBar.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon);
                addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_add));
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchingCouponActivity = true;
                        Intent intent = new Intent(getActivity(), MyCouponsActivity.class);
                        intent.putExtra(MyCouponsFragment.KEY_LAUNCH_MODE, MyCouponsFragment.MODE_ADD);
                        startActivity(intent);
                    }
                });
                addIcon.setVisibility(View.VISIBLE);
                ImageView menuIcon = (ImageView) actionBar.findViewById(R.id.ImageView_Slide_Menu_icon);
                menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_arrow_back));
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling activity back.
                        getActivity().finish();
                    }
                });
                menuIcon.setVisibility(View.VISIBLE);
            }
        }
        root.findViewById(R.id.textView_actionbar_title_ref).setVisibility(View.GONE);
        bottomAdContainer = (LinearLayout) root.findViewById(R.id.LinearLayout_BottomAd);
        // The buttons are looked up in rootView, which onCreateView assigned before it called
        // setupViews with the same view.
        final Button favoriteButton = (Button) rootView.findViewById(R.id.button_favorite_offer);
        favoriteButton.setSelected(true);
        final Button myCouponButton = (Button) rootView.findViewById(R.id.button_my_coupon);
        // Each tab button acts only when its tab is not already active. showingFavorites is
        // flipped before loading, because onCreateLoader and the adapter read it to choose the
        // query and the row layout.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!showingFavorites) {
                    showingFavorites = true;
                    swipeRefreshLayout.setEnabled(true);
                    favoriteButton.setSelected(true);
                    myCouponButton.setSelected(false);
                    setAdapterFlags(11);
                    UIUtils.setTextFromResource(R.string.title_favourite_coupons, titleView);
                    // fetchFavoriteOffers either runs a server sync or only requeries, depending
                    // on isOffersExpired.
                    fetchFavoriteOffers();
                }
            }
        });
        myCouponButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (showingFavorites) {
                    emptyView.setVisibility(View.GONE);
                    // Reset on every switch, so an empty My Coupons list opens the add screen
                    // again each time the user comes to this tab.
                    firstMyCouponsVisit = true;
                    showingFavorites = false;
                    swipeRefreshLayout.setEnabled(false);
                    favoriteButton.setSelected(false);
                    myCouponButton.setSelected(true);
                    setAdapterFlags(-1);
                    UIUtils.setTextFromResource(R.string.label_my_coupons, titleView);
                    showMyCoupons();
                }
            }
        });
    }

    /**
     * Sends the stored favorite offer ids to the server and removes the offers
     * the server reports as deleted.
     */
    private void requestFavoriteOffersSync() {
        // show progress bar
        ProgressDialogHelper.showKeyProgressRes(R.string.sync_msg, getActivity(), handler, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancel all the pending service calls.
                AppLog.logError(logTag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        // FavoriteSyncHelper.offerIds must be non-null here; syncFavoriteOffersWithWs calls this
        // method only after checking that.
        ArrayList<Long> offerIdList = new ArrayList<Long>();

        for (int i = 0, m = FavoriteSyncHelper.offerIds.length; i < m; ++i) {
            offerIdList.add(FavoriteSyncHelper.offerIds[i]);
            AppLog.logDebug(logTag, "Fav CouponId = " + FavoriteSyncHelper.offerIds[i]);
        }

        // The call is added to pendingCalls so that cancelPendingCalls, run from onPause or from
        // the progress dialog's cancel, can stop it. Each callback removes the call again.
        Call<MyFavoriteCouponResponse> call = RequestManager.getInstance()
                .getFavoriteOfferService(getActivity())
                .addFavoriteCoupons(offerIdList);
        pendingCalls.add(call);
        call.enqueue(new Callback<MyFavoriteCouponResponse>() {
            @Override
            public void onFailure(final Call<MyFavoriteCouponResponse> call, Throwable t) {
                // Every failure falls back to the favorites already stored locally. A toast tells
                // whether the request was cancelled or failed on the network.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return; // fragment not attached or activity is finishing
                }
                AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetFavoriteOfferService();
                pendingCalls.remove(call);

                // Network problem
                if (call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.request_cancel) + "...\n" + getResources().getString(R.string.toast_loading_cache_data), getActivity());
                } else {
                    showErrorToast(getResources().getString(R.string.network_connection_error) + "...\n" + getResources().getString(R.string.toast_loading_cache_data), getActivity());
                }
                queryFavoriteOffers();
            }

            @Override
            public void onResponse(Call<MyFavoriteCouponResponse> call, Response<MyFavoriteCouponResponse> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return; // fragment not attached or activity is finishing
                }
                AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse");
                RequestManager.getInstance().resetFavoriteOfferService();
                // Success case
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);
                // Only an HTTP success whose body has status 200 and no error counts as synced.
                // Every other outcome shows the connection toast, requeries the cached favorites
                // and clears syncInProgress.
                if (response.isSuccessful()) {
                    AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response success");
                    MyFavoriteCouponResponse value = response.body();
                    if (value.status == 200) {
                        AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response success : status Ok");
                        if (value.error == null) {
                            AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response success : status Ok: success");
                            // Deleted offers are removed before onFavoriteOffersSynced requeries,
                            // so the reloaded list and the expired-offer count already reflect the
                            // server's deletions.
                            removeDeletedOffers(getActivity(), value.deletedCouponIds);
                            onFavoriteOffersSynced();
                            syncInProgress = false;
                        } else {
                            AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response success : status Ok: failure");
                            ToastHelper.showToast(getActivity().getResources().getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
                            queryFavoriteOffers();
                            syncInProgress = false;
                        }
                    } else {
                        AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response success : status false");
                        ToastHelper.showToast(getActivity().getResources().getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
                        queryFavoriteOffers();
                        syncInProgress = false;
                    }
                } else {
                    AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: response failure");
                    AppLog.logDebug(logTag, "callSyncFavoriteOffers: Inside OnResponse: Failure: errorMsg" + ErrorParser.parse(response, getActivity()).getMessage());
                    ToastHelper.showToast(getActivity().getResources().getString(R.string.network_connection_error) + "...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
                    queryFavoriteOffers();
                    syncInProgress = false;
                }
            }
        });
    }

    private void syncFavoriteOffersWithWs() {
        // The count returned by loadFavoriteOfferIds is kept in expiredOfferCount, and
        // handleLoadFinished later compares it with the rows left after the sync.
        AppLog.logError(logTag, "callSyncFavoriteOffersWS() ");

        // The ids must be loaded first. prepareForOffersSync reads FavoriteSyncHelper.offerIds,
        // and the server call sends the same array.
        expiredOfferCount = FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
        prepareForOffersSync();

        // Server call only when there is at-least 1 offer
        if (FavoriteSyncHelper.offerIds != null) {
            requestFavoriteOffersSync();
        } else {
            queryFavoriteOffers();
            // Hide list view
            setListHidden(true);
            syncInProgress = false;
        }
    }

    /**
     * Dismissing existing option dialog.
     */
    private void dismissOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Marks the sync as just finished so the next favorites load may report expired offers. It
     * also stores the current time as the last sync time that isOffersExpired compares against.
     */
    private void onFavoriteOffersSynced() {
        AppLog.logDebug(logTag, "favoriteOffersSyncedDoSomething()");
        favoritesSynced = true;
        saveSyncTimestamp(System.currentTimeMillis());
        queryFavoriteOffers();
    }

    /**
     * Method for fetching the favorite offers
     */
    private void fetchFavoriteOffers() {
        AppLog.logDebug(logTag, "fetchFavoriteOffers()");
        // Marked as running here; onActivityCreated reads the flag so it does not start a second
        // fetch.
        fetchInProgress = true;
        // Check for expiry
        if (isOffersExpired()) {
            AppLog.logDebug(logTag, "fetchFavoriteOffers(): Offers expired");
            // Check for network
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                syncFavoriteOffersWithWs();
            } else {
                // Show loading cache data
                AppLog.logDebug(logTag, "fetchFavoriteOffers(): No N/W");
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                queryFavoriteOffers();
            }
        } else {
            // Not expired
            AppLog.logDebug(logTag, "fetchFavoriteOffers(): Offers Valid just do query");
            queryFavoriteOffers();
        }
    }

    /**
     * Uses the same preference key that saveSyncTimestamp writes; the value is 0 when nothing has
     * been saved.
     */
    private long getFavoriteOffersTimestamp() {
        return AppPreferences.getPreferences().getLong("timeStampFavoriteCoupons", 0L);
    }

    private int getAdapterFlags() {
        return adapterFlags;
    }

    /**
     * Checks if offers list has expired.
     *
     * @return true if expired else false
     */
    private boolean isOffersExpired() {
        // Compares the current time with the last saved sync time. When nothing has been synced,
        // the stored 0 makes the difference equal to the whole current time in milliseconds, which
        // is above 0, so fetchFavoriteOffers attempts a sync.
        return (System.currentTimeMillis() - getFavoriteOffersTimestamp()) > 0;
    }

    /**
     * Passes every field of selectedCoupon to MyCouponsActivity in edit mode. It is reached only
     * from the Edit item of the long-press menu, which sets selectedCoupon first.
     */
    private void openEditCoupon() {
        // opening new screen
        launchingCouponActivity = true;
        Intent intent = new Intent(getActivity(), MyCouponsActivity.class);
        intent.putExtra(MyCouponsFragment.KEY_ID, selectedCoupon.mId);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_ID, selectedCoupon.mCouponId);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_NAME, selectedCoupon.mCouponName);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_STORE_NAME, selectedCoupon.mCouponStoreName);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_COUPON_EXPIRY_DATE, selectedCoupon.mCouponExpiryDate);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_CODE, selectedCoupon.mCouponCode);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_IMAGE_PATH, selectedCoupon.mCouponImagePath);
        intent.putExtra(MyCouponsFragment.KEY_COUPON_IMAGE_NAME, selectedCoupon.mCouponImageName);
        intent.putExtra(MyCouponsFragment.KEY_LAUNCH_MODE, MyCouponsFragment.MODE_EDIT);
        startActivity(intent);
    }

    /**
     * Builds a map from every favorite offer id in {@link FavoriteSyncHelper} to a bundle
     * holding the offer's store id and that store's coupon count reduced by one.
     * The map is used while removing the offers deleted on the server.
     */
    private void prepareForOffersSync() {
        if (FavoriteSyncHelper.offerIds == null) {
            return;
        }

        AppLog.logError(logTag, "prepareForOffersSync()");

        int size = FavoriteSyncHelper.offerIds.length;
        // Map for holding sync pair for all queried offers
        LongSparseArray favSyncObject = null;

        // With no ids the map stays null, the loop does not run, and null is stored as the shared
        // cache.
        if (size > 0) {
            favSyncObject = new LongSparseArray();
        }
        Bundle bundle = null;
        for (int i = 0; i < size; i++) {
            bundle = new Bundle();
            final long offerId = FavoriteSyncHelper.offerIds[i];
            bundle.putLong("CommonConfig#KEY_COUPON_ID", offerId);

            // Getting store Id from coupon
            String storeId = null;
            // loadInBackground is called directly, so each lookup runs synchronously on the
            // calling thread: one query for the coupon's store, then one for that store's coupon
            // count.
            CursorLoader loader = new CursorLoader(getActivity(),
                    DataProviderContract.CouponTable.COUPON_URI, new String[]{"STORE_ID"},
                    "COUPON_ID=" + offerId, null, "false");
            Cursor cursor = loader.loadInBackground();
            // If the coupon row is absent, the bundle keeps only the coupon id, with no store id
            // or count.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                storeId = cursor.getString(0);
                bundle.putString("CommonConfig#KEY_STORE_ID", storeId);

                AppLog.logDebug(logTag, "prepareForOffersSync(): got storeId= " + storeId + " for CouponId = " + offerId);

                // Getting count from store
                CursorLoader loaderOffer = new CursorLoader(getActivity(),
                        DataProviderContract.StoreTable.STORE_URI, new String[]{"COUPON_COUNT"},
                        "STORE_ID=" + storeId, null, "false");
                Cursor cursorOffer = loaderOffer.loadInBackground();
                int couponCount = 0;
                if (cursorOffer != null && cursorOffer.getCount() > 0) {
                    cursorOffer.moveToFirst();
                    // The stored count is one below the current value, anticipating the offer's
                    // removal; a store with COUPON_COUNT 5 gives 4. If the store row is missing,
                    // the count stays 0.
                    couponCount = (cursorOffer.getInt(0) - 1);
                }
                bundle.putInt("CommonConfig#KEY_COUPON_COUNT", couponCount);

                if (cursorOffer != null) {
                    cursorOffer.close();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            favSyncObject.put(offerId, bundle);
        }
        // The map replaces whatever the shared cache held; removeDeletedOffers reads it back and
        // then clears it.
        UiApplication.setSharedCache(favSyncObject);
    }

    /**
     * Columns 0 to 7 of the my-coupon rows map in order to id, coupon id, name, store name, expiry
     * date, code, image path and image name. onBindItemViewHolder repeats the same mapping, so a
     * change to the columns must update both places.
     */
    private MyCoupon cursorToMyCoupon(Cursor cursor) {
        MyCoupon myCoupon = new MyCoupon();
        myCoupon.mId = cursor.getInt(0);
        myCoupon.mCouponId = cursor.getString(1);
        myCoupon.mCouponName = cursor.getString(2);
        myCoupon.mCouponStoreName = cursor.getString(3);
        myCoupon.mCouponExpiryDate = cursor.getString(4);
        myCoupon.mCouponCode = cursor.getString(5);
        myCoupon.mCouponImagePath = cursor.getString(6);
        myCoupon.mCouponImageName = cursor.getString(7);
        return myCoupon;
    }

    /**
     * Switches the loaders to favorites. Loader 24 is destroyed so only one list source stays
     * active, and loader 12 is restarted if it exists, which re-queries, or created otherwise.
     * Nothing happens while the fragment is detached or the activity is finishing, because
     * LoaderManager and the progress dialog need a live activity.
     */
    private void queryFavoriteOffers() {
        AppLog.logDebug(logTag, "queryFavoriteOffersFromDB()");
        if (getActivity() != null && isAdded() && !getActivity().isFinishing()) {
            ProgressDialogHelper.dismissProgressOnHandler(handler);
            LoaderManager.getInstance(this).destroyLoader(24);
            if (LoaderManager.getInstance(this).getLoader(12) != null) {
                LoaderManager.getInstance(this).restartLoader(12, null, this);
            } else {
                LoaderManager.getInstance(this).destroyLoader(12);
                LoaderManager.getInstance(this).initLoader(12, null, this);
            }
        }
    }

    /**
     * Removes the image file only if a path was stored and the file still exists; the result of
     * delete is not checked.
     */
    private void deleteCouponImageFile() {
        // removing coupon image
        if (!TextUtils.isEmpty(selectedCoupon.mCouponImagePath)) {
            File file = new File(selectedCoupon.mCouponImagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes the selected coupon's row by its _id, which cursorToMyCoupon read from column 0.
     */
    private void deleteCouponFromDb() {
        // removing coupon from db
        getActivity().getContentResolver().delete(DataProviderContract.MyCouponTable.MY_COUPON_URI, "_id = " + selectedCoupon.mId, null);
    }

    /**
     * Builds one batch from the server's deleted ids: for each id, a store update writing the
     * count cached by prepareForOffersSync, then a single delete of all those coupons through an
     * IN list. For ids 4 and 9 the delete selection reads COUPON_ID IN (4, 9). A null or empty
     * list changes nothing and leaves the cache in place.
     */
    private void removeDeletedOffers(final Context context, ArrayList deletedOfferList) {
        int deletedOfferListSize = 0;
        if (deletedOfferList != null) {
            deletedOfferListSize = deletedOfferList.size();
        }

        AppLog.logDebug(logTag, "saveFavoriteOffersInDB(): deletedOfferListSize = " + deletedOfferListSize);
        if (deletedOfferListSize > 0) {
            try {
                LongSparseArray sharedCache = UiApplication.getSharedCache();
                ArrayList ops = new ArrayList();
                String deletedOfferIds = "";
                String tempId = "";
                Bundle bundle = null;
                int bundleIntValue = 0;
                // A missing cache entry leaves bundle null. The resulting exception is caught
                // below and logged, and none of the batch is applied, because applyBatch is never
                // reached.
                for (int i = 0; i < deletedOfferListSize; i++) {
                    if (i != 0) {
                        deletedOfferIds += ", ";
                    }
                    tempId = "" + ((DeletedOfferIds) deletedOfferList.get(i)).id;
                    deletedOfferIds += tempId;
                    bundle = (Bundle) sharedCache.get(Integer.parseInt(tempId));
                    // This count was already reduced by one in prepareForOffersSync. A store that
                    // had 0 gives -1, which the update below clamps to 0.
                    bundleIntValue = bundle.getInt("CommonConfig#KEY_COUPON_COUNT");

                    // Updating the offer count.
                    ops.add(ContentProviderOperation
                            .newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(
                                    "STORE_ID=" + bundle.getString("CommonConfig#KEY_STORE_ID"),
                                    null)
                            .withValue("COUPON_COUNT", bundleIntValue < 0 ? 0 : bundleIntValue)
                            .withValue(AppConfig.NOTIFY_CHANGE, Boolean.FALSE).build());
                }

                AppLog.logDebug(logTag, "delete normal and fav offers for CouponIDs = " + deletedOfferIds);

                // Deleting the offers with these coupon ids.
                ops.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection(
                        "COUPON_ID IN (" + deletedOfferIds + ")", null).build());

                // applyBatch runs every store update and the delete through the provider
                // registered under that authority. Any failure there is logged and not rethrown.
                context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", ops);
            } catch (Exception e) {
                AppLog.logError(logTag, " Exception in apply batch : throws DataException : " + e);
            }
            // Removing the cache reference.
            UiApplication.setSharedCache(null);
        }
    }

    /**
     * Sends a like or dislike for selectedCouponId. A vote of 0 sends true and, on success, stores
     * status 1; any other vote sends false and stores 0. For example, thumb up with vote 0 posts
     * likeCoupon(id, true) and then sets IS_COUPON_LIKED to 1 along with the returned count.
     */
    private void sendCouponVote(final boolean isLikeCall, final int vote) {
        // show progress bar
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancel all the pending service calls.
                AppLog.logError(logTag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        RequestManager.CouponLikeDislikeService likeDislikeCoupon = RequestManager.getInstance().getCouponLikeDislikeService(getActivity());
        Call<CouponLikeDislikeResponse> call = null;
        if (isLikeCall) {
            call = likeDislikeCoupon.likeCoupon(selectedCouponId, vote == 0);
        } else {
            call = likeDislikeCoupon.dislikeCoupon(selectedCouponId, vote == 0);
        }
        pendingCalls.add(call);
        call.enqueue(new Callback<CouponLikeDislikeResponse>() {
            @Override
            public void onFailure(Call<CouponLikeDislikeResponse> call, Throwable throwable) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return; // fragment not attached or activity is finishing
                }
                AppLog.logDebug(logTag, "Inside failure");
                pendingCalls.remove(call);

                // A cancelled call, such as one stopped by the progress dialog or by onPause, ends
                // with no message; any other failure shows a connection error.
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetMoreTabFragmentService();
                // Network problem
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }
            }

            @Override
            public void onResponse(Call<CouponLikeDislikeResponse> call, Response<CouponLikeDislikeResponse> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return; // fragment not attached or activity is finishing
                }
                pendingCalls.remove(call);
                // Success case
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetCouponLikeDislikeService();
                // A successful vote writes the new count to the database, thanks the user with
                // dialog 61 and redraws the list. An error in the body, a non-200 status and an
                // HTTP error each end in a toast with the most specific message available.
                if (response.isSuccessful()) {
                    AppLog.logDebug(logTag, "Inside success");
                    final CouponLikeDislikeResponse voteResponse = response.body();
                    if (voteResponse.status == 200) {
                        AppLog.logDebug(logTag, "Inside success: response : Ok");
                        if (voteResponse.error != null) {
                            AppLog.logDebug(logTag, "Inside success: response : Ok : failure");
                            showErrorToast(voteResponse.error.msg, getActivity());
                        } else {
                            AppLog.logDebug(logTag, "Inside success: response : Ok : success");
                            updateLikeDislikeInDatabase(voteResponse.count, getActivity(), selectedCouponId, vote == 0 ? 1 : 0, isLikeCall);
                            showMessageDialog(61);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        AppLog.logDebug(logTag, "Inside success: response : fail");
                        showErrorToast(voteResponse.error != null ? voteResponse.error.msg
                                : getResources().getString(R.string.network_connection_error), getActivity());
                    }
                } else {
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    AppLog.logDebug(logTag, "Inside Success: failure" + apiError.getMessage());
                    showErrorToast(apiError.getMessage(), getActivity());
                }
            }
        });
    }

    /**
     * commit writes synchronously and returns only once the time is stored.
     */
    private void saveSyncTimestamp(long syncTimestamp) {
        AppPreferences.getPreferences().edit()
                .putLong("timeStampFavoriteCoupons", syncTimestamp).commit();
    }

    private void setAdapterFlags(int flags) {
        adapterFlags = flags;
    }

    /**
     * Hides the list when the flag is true and shows it otherwise.
     *
     * @param hidden true to hide the list
     */
    private void setListHidden(boolean hidden) {
        if (hidden) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only type 22 configures content: a delete confirmation naming selectedCoupon. Confirming
     * deletes the row, reloads My Coupons and then removes the image file; the path comes from
     * selectedCoupon, so deleting the row first does not lose it. Any other type builds a dialog
     * with no title, message or buttons.
     */
    private void showConfirmDialog(int dialogType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // the search key is consumed without action
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.getRepeatCount();
                }
                // Back and every key other than the first search press return false, which leaves
                // the dialog's default key handling in place.
                return false;
            }
        });

        if (dialogType == 22) {
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setMessage(getResources().getString(R.string.msg_delete_confirmation) + " " + selectedCoupon.mCouponName + "?");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteCouponFromDb();
                    showMyCoupons();
                    deleteCouponImageFile();
                    // The dialog dismisses itself through confirmDialog, which holds this dialog
                    // because it was assigned right after create.
                    confirmDialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    confirmDialog.dismiss();
                }
            });
        }
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Shows a message dialog of the given type with one OK button.
     *
     * @param dialogType Dialog type that has to be displayed
     */
    private void showMessageDialog(final int dialogType) {
        // The dialog is stored in optionsDialog, so its OK button closes it through
        // dismissOptionsDialog. Dialogs 25 and 57 cannot be cancelled and need the OK button;
        // dialog 61 keeps the default cancelable behaviour.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Disable the search hardware key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true only for the first search key press, which consumes it; every other
                // key keeps the default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        switch (dialogType) {
            case 61:
                builder.setMessage(R.string.msg_thanks_for_feedback);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissOptionsDialog();
                    }
                });
                break;
            case 25:
                // expiredOfferCount is formatted into the text when the dialog is built, for
                // example 3 after the subtraction in handleLoadFinished.
                builder.setMessage(String.format(getActivity().getResources().getString(R.string.dialog_some_offers_expired), expiredOfferCount + ""));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissOptionsDialog();
                    }
                });
                break;
            case 57:
                builder.setMessage(R.string.msg_no_image_added_for_coupon);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissOptionsDialog();
                    }
                });
                break;
        }

        optionsDialog = builder.create();
        optionsDialog.show();
    }

    /**
     * Counterpart of queryFavoriteOffers for the My Coupons tab. It shows a progress message,
     * destroys favorites loader 12, and restarts or creates loader 24. handleLoadFinished
     * dismisses the progress once the rows arrive.
     */
    private void showMyCoupons() {
        AppLog.logError(logTag, "showMyCoupons() ");
        ProgressDialogHelper.showMessageProgressRes(R.string.progress_bar_message_please_wait, false, handler, getActivity());
        if (launchingCouponActivity) {
            launchingCouponActivity = false;
        }
        LoaderManager.getInstance(this).destroyLoader(12);
        if (LoaderManager.getInstance(this).getLoader(24) != null) {
            LoaderManager.getInstance(this).restartLoader(24, null, this);
        } else {
            LoaderManager.getInstance(this).destroyLoader(24);
            LoaderManager.getInstance(this).initLoader(24, null, this);
        }
    }

    /***
     * Adapter for the favorite offers and my coupons list.
     */
    public class OffersAdapter extends CursorRecyclerAdapter {

        /**
         * A single listener instance is shared by every favorites row holder.
         */
        private OfferActionListener eventListener = new OfferActionListener();
        private Context context = null;

        public OffersAdapter(Context context, Cursor cursor, Cursor headerCursor, int flags) {
            super(context, cursor, headerCursor, flags);
            this.context = context;
        }

        /**
         * Binds favorites rows through ViewHolderOffers and My Coupons rows through
         * ViewHolderMyCoupon. A holder of the other kind, created before a tab switch, fails the
         * instanceof check and is left as it is. Click handlers capture the shared cursor and move
         * it back to the row's position when tapped, because later binds will have moved it.
         */
        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder,
                                           final Cursor cursor,
                                           final int i) {
            if (showingFavorites) {
                if (holder instanceof ViewHolderOffers) {
                    ViewHolderOffers viewHolderOffers = (ViewHolderOffers) holder;
                    viewHolderOffers.populateView(cursor, context);
                    // The favorite icon is drawn as enabled, since every row in this tab comes
                    // from the favorites query.
                    viewHolderOffers.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));
                    viewHolderOffers.mRelativeLayout_root_offer_list.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cursor.moveToPosition(i - getSectionOffset(i));
                            onOfferClicked(cursor);
                        }
                    });
                }

            } else {
                if (holder instanceof ViewHolderMyCoupon) {
                    // The row is copied into a MyCoupon now and stored as the delete icon's tag.
                    // The delete handler then uses this row's values without reading the cursor
                    // later.
                    MyCoupon myCoupon = new MyCoupon();
                    myCoupon.mId = cursor.getInt(0);
                    myCoupon.mCouponId = cursor.getString(1);
                    myCoupon.mCouponName = cursor.getString(2);
                    myCoupon.mCouponStoreName = cursor.getString(3);
                    myCoupon.mCouponExpiryDate = cursor.getString(4);
                    myCoupon.mCouponCode = cursor.getString(5);
                    myCoupon.mCouponImagePath = cursor.getString(6);
                    myCoupon.mCouponImageName = cursor.getString(7);

                    ViewHolderMyCoupon viewHolderMyCoupon = (ViewHolderMyCoupon) holder;
                    viewHolderMyCoupon.mImageViewDeleteCoupon.setTag(myCoupon);
                    viewHolderMyCoupon.mImageViewDeleteCoupon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            selectedCoupon = (MyCoupon) view.getTag();
                            showConfirmDialog(22);
                        }
                    });
                    viewHolderMyCoupon.populateView(cursor, context);
                    viewHolderMyCoupon.mRelativeLayout_row_my_coupon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cursor.moveToPosition(i - getSectionOffset(i));
                            onOfferClicked(cursor);
                        }
                    });
                    viewHolderMyCoupon.mRelativeLayout_row_my_coupon.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press selects the row, then offers Edit and Delete. The
                            // choice is matched by its label text rather than its index, and any
                            // open options dialog is dismissed first so only one is shown.
                            cursor.moveToPosition(i - getSectionOffset(i));
                            selectedCoupon = cursorToMyCoupon(cursor);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    // the search key is consumed
                                    // without action
                                    return keyCode == KeyEvent.KEYCODE_SEARCH
                                            && event.getRepeatCount() == 0;
                                }
                            });
                            final Resources res = getActivity().getResources();
                            ArrayList<String> itemList = new ArrayList<String>();
                            itemList.add(res.getString(R.string.label_edit));
                            itemList.add(res.getString(R.string.label_delete));

                            final String[] items = itemList
                                    .toArray(new String[itemList.size()]);
                            builder.setItems(items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            dialog.dismiss();
                                            if (items[whichButton].equals(res
                                                    .getString(R.string.label_edit))) {
                                                openEditCoupon();
                                            } else if (items[whichButton]
                                                    .equals(res.getString(R.string.label_delete))) {
                                                showConfirmDialog(22);
                                            }
                                        }
                                    });
                            if (optionsDialog != null) {
                                optionsDialog.dismiss();
                            }
                            optionsDialog = builder.create();
                            // Touching outside closes the menu without choosing anything.
                            optionsDialog
                                    .setCanceledOnTouchOutside(true);
                            optionsDialog.show();
                            return true;
                        }
                    });
                }
            }
        }

        /**
         * The row layout follows the tab that is active when the holder is created. Only favorites
         * holders receive the shared action listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Inflating the row layout of the current tab.
            View row;
            RecyclerView.ViewHolder holder = null;

            if (showingFavorites) {
                row = LayoutInflater
                        .from(parent.getContext()).inflate(
                                R.layout.row_for_offers_list, null);

                ViewHolderOffers offerFavHolder = new ViewHolderOffers(row);

                offerFavHolder.setFavClickListener(eventListener);
                holder = offerFavHolder;
            } else {
                row = LayoutInflater
                        .from(parent.getContext()).inflate(
                                R.layout.row_for_my_coupon, null);
                ViewHolderMyCoupon viewHolderMyCoupon = new ViewHolderMyCoupon(row);
                holder = viewHolderMyCoupon;
            }

            return holder;
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder holder, Cursor cur) {

        }

        /**
         * The title argument is ignored; the header text comes from the current tab, using the
         * strings loaded in onCreate.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, String title) {
            // Section title depends on the current tab
            if (showingFavorites) {
                ((HeaderViewHolder) holder).setTitle(favoriteHeaderTitle);
            } else {
                ((HeaderViewHolder) holder).setTitle(myCouponsHeaderTitle);
            }

        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // The header is inflated against the parent for its layout params but not attached, so
            // the RecyclerView can add it itself.
            View view = LayoutInflater.from(FavoriteOffersFragment.this.getContext()).inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // The favourites are grouped by their chooser column (flags 11); My Coupons rows have no such column.
            return showingFavorites && flags >= 0 ? cursor.getString(flags) : null;
        }

        /**
         * ViewHolder for the section title of the list.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                this.titleText = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String title) {
                titleText.setText(title);
            }
        }

        /**
         * Receives actions from favorites rows. The vote handlers store the coupon id in the
         * fragment before sending, because the network callback reads selectedCouponId.
         */
        private class OfferActionListener implements ViewHolderOffers.ViewHolderOffersEventListener {

            @Override
            public void onActionMenuClicked(Cursor cursor, View view, int position, long couponId, boolean isFavorite, long storeId, String storeName, String expiryDate, String couponUrl, String couponOrgUrl, String expireDate, String couponCode, String couponThumbUrl, String expDate) {
                // Shares couponOrgUrl with a message formatted from expiryDate and storeName,
                // using the cached image loader.
                selectedCouponId = couponId;
                ShareHelper.shareMessage(couponOrgUrl, String.format(getActivity().getResources().getString(R.string.share_coupons_msg), expiryDate, storeName), CachedImageLoader.getInstance(), getActivity());

            }

            /**
             * Removing a favorite takes two steps: every matching coupon row gets FAVORITE 0 on
             * the calling thread, then the favorites copy (COUPON_CHOOSER 25) is deleted on a new
             * thread. Both selections combine the store id and the coupon id, so the same coupon
             * under another store is untouched.
             */
            @Override
            public void onFavouriteIconClicked(Cursor cursor, View view, int position, final long couponId, boolean isFavorite, final long storeId, String storeName, String couponName) {
                AppLog.logError(logTag, " >> onFavouriteIconClicked(): inCouponId = " + couponId);
                String selection = "STORE_ID=" + storeId + " AND COUPON_ID=" + couponId;
                final ContentValues values = new ContentValues();
                // Передаем новое значение
                values.put("FAVORITE", 0);
                // Устанавливаем флаг синхронизации
                values.put(AppConfig.NOTIFY_CHANGE, Boolean.TRUE);
                // Сохраняеи новое значение во всех записях с этим купоном
                getActivity().getContentResolver().update(DataProviderContract.CouponTable.COUPON_URI, values, selection, null);
                // Теперь удаляем запись из избранного
                new Thread(new Runnable() {
                    public void run() {
                        // deleting record from favorites.
                        getActivity().getContentResolver().delete(DataProviderContract.CouponTable.COUPON_URI, "STORE_ID=" + storeId + " AND COUPON_CHOOSER=25 AND COUPON_ID=" + couponId, null);
                    }
                }).start();
            }

            @Override
            public void onThumbDownIconClicked(Cursor cursor, View view, int position, long couponId, int vote) {
                selectedCouponId = couponId;
                sendCouponVote(false, vote);
            }

            @Override
            public void onThumbUpIconClicked(Cursor cursor, View view, int position, long couponId, int vote) {
                selectedCouponId = couponId;
                sendCouponVote(true, vote);
            }
        }
    }
}
