/*
 * Shows one store's offers as a sectioned list read from the local coupon table through a Loader,
 * with in-store/online tabs, favorite toggles, like/dislike voting, sharing, a banner ad and
 * actions to call, map or open the store. Store details come from the fragment arguments (or the
 * activity's intent extras) and are saved and restored across recreation. Brand screens first
 * fetch offers from the server and write them with saveOffersToDb; every load then runs through
 * loadOffersFromDb, which learns which offer types exist, builds the tab panel and restarts the
 * loader. Favorite taps stay in memory until onPause writes them through
 * updateOffersFavoriteFlags.
 */
package com.mm.views.ui;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CouponLikeDislikeResponse;
import com.mm.views.model.OfferListResponse;
import com.mm.views.model.Offers;
import com.mm.views.model.ViewHolderOffers;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.LocateStoreActivity;
import com.mm.views.ui.phone.OfferImageActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CustomRecyclerView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LoaderCallbacks so that the LoaderManager started in startOffersQuery calls back into
 * onCreateLoader, onLoadFinished and onLoaderReset of this fragment.
 */
public class OffersFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set once in the constructor and used as the log tag by this class and by the inner adapter
     * and listeners.
     */
    private final String logTag;
    /**
     * Adapter for Offers List
     */
    private OffersAdapter offersAdapter;

    /**
     * Read from the arguments as a byte. It is part of the loader's selection, it is stamped on
     * every row saveOffersToDb inserts, and in loadBrandOffers a value from 6 to 17 selects the
     * brands aid value instead of the sponsored one.
     */
    private byte couponChooser;
    private String storeId;
    private String storeName;
    private String storeAddress;
    private String storeCity;
    private String storeState;
    private String storeZipCode;
    private String storeLat;
    private String storeLon;
    private String storePhone;
    private String storeCategory;
    private String storeUrl;
    private String storeType;
    /**
     * Raw tab description parsed by parseOfferTabsData, made of "label[:]value" pairs joined by
     * "[,]"; an empty value means renderOfferTypePanel adds no extra tabs.
     */
    private String offerTabs;
    /**
     * Cursor column whose value groups rows under section headers; both onActivityCreated and
     * bindViews set it to 18.
     */
    private int sectionGroupColumn;

    // Offer Type Tab's label
    private String offersTabLabel = "Offers";
    /**
     * The defaults hold only until onCreate replaces all three labels with localized resource
     * strings; getCustomGroupFormat uses them as section header titles.
     */
    private String onlineTabLabel = "Online";
    private String instoreTabLabel = "In-store";

    /**
     * Keys used only for the saved-state bundle; the store fields use literal keys shared with the
     * argument bundle, so callers must use the same literals when building arguments.
     */
    private final String comingFromDetailsKey = "OffersFragment#isComingfromDetails";
    private final String hasInstoreOffersKey = "OffersFragment#hasInstoreOffers";
    private final String hasOnlineOffersKey = "OffersFragment#hasOnlineOffers";
    private final String currentOfferTypeKey = "OffersFragment#currentOfferType";

    private TextView storeNameView;
    private TextView storeAddressView1;
    private TextView storeAddressView2;
    private TextView phoneView;
    private RelativeLayout headerLayout;
    /**
     * Not used for layout here; it is read from the arguments and passed on to OfferImageActivity.
     */
    private int fragmentContainerId;
    /**
     * Created in onCreate and handed to ProgressDialogHelper, which shows and dismisses the
     * progress dialog through it; onDestroy drops any messages still queued on it.
     */
    private Handler handler;

    /**
     * Coupon of the last share, like or dislike tap; sendLikeDislikeStatus reads this field both
     * when building the request and again when the response arrives.
     */
    private long selectedCouponId;

    /**
     * Holds the last dialog built by showDialog so that dismissActiveDialog can close it on resume
     * or when OK is pressed.
     */
    private AlertDialog activeDialog;
    // Ad Views
    private LinearLayout bottomAdContainer = null;

    // favorite states keyed by offer id
    private LongSparseArray favoriteOffers = new LongSparseArray();
    /**
     * Offers that were favorites in the database and were un-favorited in this session;
     * updateOffersFavoriteFlags deletes their favorite copies and clears their flag on pause.
     */
    private LongSparseArray deletedFavorites = new LongSparseArray();

    /**
     * Value 1 marks in-store offers in currentOfferType and in the grouping column; online offers
     * use the literal 2 throughout the class.
     */
    private final int instoreOfferType = 1;
    private final int noneOfferType = 0;
    /**
     * Set in onCreate so that onActivityCreated loads from the database once per creation and then
     * clears it.
     */
    private boolean needsReload = false;
    /**
     * -1 means no type is chosen yet, 1 in-store, 2 online; the loader filters on this value, so
     * every change is followed by startOffersQuery to take effect.
     */
    private int currentOfferType = -1;
    /**
     * Set by openOfferImage before opening the detail screen so the next onResume keeps the
     * current tab instead of picking a default; onResume then clears it.
     */
    private boolean comingFromDetails = false;

    /**
     * These two flags are only ever switched on by loadOffersFromDb (or restored from saved state)
     * and decide which tabs exist and which type is chosen by default.
     */
    private boolean hasInstoreOffers = false;
    private boolean hasOnlineOffers = false;
    /**
     * When true the store header is hidden and offers are fetched from the server before the
     * database is read.
     */
    private boolean comingFromBrandsScreen = false;
    /**
     * Inflated in onCreateView; renderOfferTypePanel, onResume and the tab listener look up the
     * tab container through it, and onDestroy unbinds it.
     */
    private ViewGroup rootView;

    /**
     * Sets the tag before any lifecycle callback can log with it.
     */
    public OffersFragment() {
        super();
        logTag = "OffersFragment";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        AppLog.debug(logTag, "onCreateLoader()");
        String selection = "STORE_ID=? AND COUPON_CHOOSER=? AND COUPON_REDEEM_TYPE=?";
        // Arguments are strings, so a chooser byte of 7 becomes "7" and an unchosen type of -1
        // becomes "-1", which matches no redeem type.
        String selectionArg[] = {storeId, "" + couponChooser, "" + currentOfferType};
        return new CursorLoader(getActivity(), DataProviderContract.CouponTable.COUPON_URI, null, selection, selectionArg, null);
    }

    /**
     * Restores the values from previous launch.
     *
     * @param bundle The bundle.
     */
    private void restoreSavedValues(Bundle bundle) {
        AppLog.debug(logTag, "initValuesFromLastLaunch()");
        storeId = bundle.getString("OffersFragment#store_id");
        couponChooser = bundle.getByte("OffersFragment#coupon_chooser");
        storeName = bundle.getString("OffersFragment#store_name");
        storeAddress = bundle.getString("OffersFragment#store_address");
        storeCity = bundle.getString("OffersFragment#store_city");
        storeState = bundle.getString("OffersFragment#store_state");
        storeZipCode = bundle.getString("OffersFragment#store_zip_code");
        storeLat = bundle.getString("OffersFragment#store_lat");
        storeLon = bundle.getString("OffersFragment#store_lon");
        storePhone = bundle.getString("OffersFragment#store_phone_no");
        storeCategory = bundle.getString("OffersFragment#store_category");
        storeUrl = bundle.getString("OffersFragment#store_url");
        storeType = bundle.getString("OffersFragment#store_type");
        offerTabs = bundle.getString("OffersFragment#offer_tabs");
        fragmentContainerId = bundle.getInt("OffersFragment#fragmentContainerId");
        comingFromDetails = bundle.getBoolean(comingFromDetailsKey);
        hasInstoreOffers = bundle.getBoolean(hasInstoreOffersKey);
        hasOnlineOffers = bundle.getBoolean(hasOnlineOffersKey);
        // Restoring the chosen type keeps the selected tab across recreation; onResume only picks
        // a default when this is -1.
        currentOfferType = bundle.getInt(currentOfferTypeKey);
        comingFromBrandsScreen = bundle.getBoolean("OffersFragment#isComingFromBrandsScreen");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Setting the section group column = 18
        setSectionGroupColumn(18);
        // Brand screens fetch from the server first; loadBrandOffers ends by calling
        // loadOffersFromDb itself, so needsReload is not consulted on this path.
        if (comingFromBrandsScreen) {
            headerLayout.setVisibility(View.GONE);
            loadBrandOffers(); //Call brand webservice
        } else {
            // Called on the main thread, runOnUiThread runs the task immediately, so the database
            // scan and tab rendering finish before onResume.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Clearing the flag before loading keeps a second onActivityCreated for the
                    // same creation from scanning the database again.
                    if (needsReload == true) {
                        needsReload = false;
                        loadOffersFromDb();
                    }
                }
            });
        }

    }

    @Override
    public void onAdLoaded() {
        if (bottomAdContainer != null) {
            // Emptying the container first keeps adView from being added while it is still
            // attached from an earlier load.
            if (bottomAdContainer.getChildCount() != 0) {
                bottomAdContainer.removeAllViews();
            }
            bottomAdContainer.addView(adView);
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        initHelper(false, logTag);
        // Orientation is locked only when the app-wide portrait setting is on.
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        handler = new Handler();

        // The dialog shown here stays up until a load finishes: handleLoadFinished, the no-offers
        // branch of loadOffersFromDb or a server callback dismisses it.
        ProgressDialogHelper.showMessageProgressRes(R.string.progress_bar_message_loading_offers, false, handler, getActivity());
        // If the fragment is recreated (such as from screen rotate), restore
        // the values saved by onSaveInstanceState().
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            // Without fragment arguments the hosting activity's intent extras are used, so the
            // fragment also works when the activity forwards its own extras.
            if (bundle == null) {
                bundle = getActivity().getIntent().getExtras();
            }
            if (bundle != null) {
                AppLog.info(logTag, "onCreate(): Fragment bundle Valid");
                storeId = bundle.getString("OffersFragment#store_id");
                couponChooser = bundle.getByte("OffersFragment#coupon_chooser");
                storeName = bundle.getString("OffersFragment#store_name");
                storeAddress = bundle.getString("OffersFragment#store_address");
                storeCity = bundle.getString("OffersFragment#store_city");
                storeState = bundle.getString("OffersFragment#store_state");
                storeZipCode = bundle.getString("OffersFragment#store_zip_code");
                storeLat = bundle.getString("OffersFragment#store_lat");
                storeLon = bundle.getString("OffersFragment#store_lon");
                storePhone = bundle.getString("OffersFragment#store_phone_no");
                storeCategory = bundle.getString("OffersFragment#store_category");
                storeUrl = bundle.getString("OffersFragment#store_url");
                storeType = bundle.getString("OffersFragment#store_type");
                offerTabs = bundle.getString("OffersFragment#offer_tabs");
                fragmentContainerId = bundle.getInt("OffersFragment#fragmentContainerId");
                comingFromBrandsScreen = bundle.getBoolean("OffersFragment#isComingFromBrandsScreen");
            }
        } else {
            // After recreation the saved bundle also restores tab state and offer-type flags, not
            // just the store fields.
            restoreSavedValues(savedInstanceState);
        }
        Resources resources = getResources();
        offersTabLabel = resources.getString(R.string.label_offers);
        instoreTabLabel = resources.getString(R.string.label_instore);
        onlineTabLabel = resources.getString(R.string.label_online);

        // Set on every creation so onActivityCreated reloads from the database after rotation as
        // well as on first start.
        needsReload = true;

        ((BaseActivity) getActivity()).initializeAdmobInterstitialAds();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(logTag, "onResume()");
        // Clearing first removes items contributed by the activity so only this fragment's items
        // remain.
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        if (!TextUtils.isEmpty(storeType)) {
            inflater.inflate(R.menu.favorite_store_menu_items, menu);
            bindFavoriteStoreMenu(menu);
            inflater.inflate(R.menu.search_menu_items, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreateView()");
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected of this fragment are
        // called.
        setHasOptionsMenu(true);
        // Inflated without a parent, so the layout's own root parameters are not applied; the
        // MATCH_PARENT parameters below replace them.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_local_offer, null);
        final Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.textView_actionbar_title_ref);
        (((AppCompatActivity) getActivity())).setSupportActionBar(toolBar);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        // populateViews writes into the header text views that bindViews looks up, so the two
        // calls must stay in this order.
        bindViews(rootView);
        populateViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy()");
        // Remove all handler callbacks
        handler.removeCallbacksAndMessages(null);
        // Destroy AdView
        if (adView != null) {
            adView.destroy();
        }
        // Unbind views
        if (rootView != null) {
            // Unbinding the root view's children releases references held by the view tree before
            // the fragment goes away.
            UIUtils.unbindViews(rootView.findViewById(R.id.fragment_local_offer_root_view));
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        AppLog.debug(logTag, "onLoaderReset()");
        // Passing null makes the adapter drop the cursor the loader is about to close.
        offersAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // Each branch starts a screen or shows the map; unmatched items fall through to the
        // superclass.
        if (itemId == R.id.menu_favorite_store) {
            intent = new Intent(getActivity(), FavoriteStoresActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == R.id.menu_map) {
            showStoreOnMap();
        } else if (itemId == R.id.menu_search) {
            intent = new Intent(getActivity(), SearchResultActivity.class);
            // The search screen is told it came from a local store only when the store type is
            // "Local", compared without case.
            if (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Local")) {
                intent.putExtra("SearchResultFragment#comingfromlocalscreen", true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The superclass result is returned even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause()");
        // Refreshes the rows so their favorite icons reflect the in-memory maps before those maps
        // are written out.
        if (offersAdapter != null) {
            offersAdapter.notifyDataSetChanged();
        }
        // Save the all Offer's Favorite status in database
        updateOffersFavoriteFlags();
        // Remove Ads
        removeAds();
        // Cancel all the pending calls
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // set BottomAd Unit Id
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        AppLog.debug(logTag, "onResume()");
        // A feedback dialog left open is closed whenever the screen comes back.
        dismissActiveDialog();
        // After returning from the offer detail screen the current tab and list are kept
        // unchanged.
        if (!comingFromDetails) {
            // First display with in-store offers selects the in-store tab, restarts the query with
            // type 1 and highlights the matching button.
            if (hasInstoreOffers && currentOfferType == -1) {
                AppLog.info(logTag, "onResume(): HasInStoreOffers, current = None");
                currentOfferType = instoreOfferType;
                startOffersQuery();
                // update UI
                ViewGroup categoryPanelView = rootView.findViewById(R.id.LinearLayout_offer_type_panel_container);
                if (categoryPanelView != null) {
                    int childViewCount = categoryPanelView.getChildCount();
                    Resources res = getResources();
                    for (int i = 0; i < childViewCount; i++) {
                        // Buttons are matched by their visible label, so a tab whose label equals
                        // the in-store text would also be highlighted.
                        if (((Button) (categoryPanelView.getChildAt(i))).getText().toString().equalsIgnoreCase(getResources().getString(R.string.label_instore))) {
                            categoryPanelView.getChildAt(i).setSelected(true);
                            ((Button) (categoryPanelView.getChildAt(i))).setTextColor(res.getColor(R.color.color_white));
                        } else {
                            categoryPanelView.getChildAt(i).setSelected(false);
                            ((Button) (categoryPanelView.getChildAt(i))).setTextColor(res.getColor(R.color.color_grey));
                        }
                    }
                }
            } else if (!hasInstoreOffers && hasOnlineOffers && currentOfferType == -1) {
                AppLog.info(logTag, "onResume(): HasOnlineOffers, current = None");
                currentOfferType = 2;
                startOffersQuery();
                // update UI
                ViewGroup categoryPanelView = rootView.findViewById(R.id.LinearLayout_offer_type_panel_container);
                if (categoryPanelView != null) {
                    Resources res = getResources();
                    int childViewCount = categoryPanelView.getChildCount();
                    for (int i = 0; i < childViewCount; i++) {
                        if (((Button) (categoryPanelView.getChildAt(i))).getText().toString().equalsIgnoreCase(getResources().getString(R.string.label_online))) {
                            categoryPanelView.getChildAt(i).setSelected(true);
                            ((Button) (categoryPanelView.getChildAt(i))).setTextColor(res.getColor(R.color.color_white));
                        } else {
                            categoryPanelView.getChildAt(i).setSelected(false);
                            ((Button) (categoryPanelView.getChildAt(i))).setTextColor(res.getColor(R.color.color_grey));
                        }
                    }
                }
            }
        } else {
            // Clearing the flag makes the next resume, after any other screen, apply the
            // default-tab logic again.
            comingFromDetails = false;
        }
        // A new ad request is sent on every resume; onPause's removeAds takes the banner down
        // again.
        displayAds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.debug(logTag, "onSaveInstanceState()");
        // State is written before the superclass saves its own, so restoreSavedValues finds every
        // key in the same bundle.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // All work is done in handleLoadFinished, which checks attachment before touching views.
        handleLoadFinished(loader, data);
    }

    /**
     * One instance, owned by the adapter, receives share, favorite and vote taps from every row.
     */
    private class ViewHolderEventHandler implements ViewHolderOffers.ViewHolderOffersEventListener {

        @Override
        public void onActionMenuClicked(
                Cursor cursor,
                View view,
                int position,
                long couponId,
                boolean isShareBtnClick,
                long storeId,
                String store,
                String couponName,
                String couponDescription,
                String storeAndCoupons,
                String expirtTime,
                String couponImageUrl,
                String couponCode,
                String couponUrl) {
            AppLog.debug("ViewHolderEventHandler", "onActionMenuClicked()");
            // Stored so other handlers can refer to the coupon last acted on.
            selectedCouponId = couponId;
            String fullCouponName = getActivity().getResources().getString(R.string.share_coupons_msg);
            // The resource is a format string filled with the coupon name and then the store name,
            // in that order.
            String message = String.format(fullCouponName, couponName, store);
            ShareHelper.shareMessage(storeAndCoupons, message, CachedImageLoader.getInstance(), getActivity());
        }

        @Override
        public void onFavouriteIconClicked(
                Cursor cursor,
                View view,
                int position,
                long couponId,
                boolean isFavouriteEnabled,
                long storeId,
                String couponName,
                String couponDescription) {
            AppLog.debug("ViewHolderEventHandler", "onFavouriteIconClicked()");
            AppLog.info(logTag, " >> onFavouriteIconClicked() inCouponId" + couponId);
            // A coupon absent from favoriteOffers becomes a favorite; a present one is removed.
            // The icon is switched immediately while the database waits until onPause.
            if (favoriteOffers.get(couponId) == null) {
                AppLog.debug(logTag, "onFavouriteIconClicked(): Set FAV, " + "\tofferId = " + couponId + ", mPosition = " + position);
                ((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));
                FavoriteState fs = new FavoriteState();
                // A coupon un-favorited earlier in this session is still a favorite in the
                // database, so it leaves the delete list and keeps fromDatabase 1, which means no
                // new insert on pause.
                if (deletedFavorites.get(couponId) != null) {
                    // remove it from delete list
                    deletedFavorites.remove(couponId);
                    fs.fromDatabase = 1;
                } else {
                    // add it to fav list
                    fs.fromDatabase = 0;
                }
                fs.couponId = couponId;
                favoriteOffers.put(couponId, fs);
            } else {
                AppLog.debug(logTag, "onFavouriteIconClicked(): Set UN-FAV, " + "\tofferId = " + couponId + ", mPosition = " + position);
                ((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
                // Only favorites that came from the database need a delete on pause; a favorite
                // added and removed in the same session just disappears.
                if (((FavoriteState) favoriteOffers.get(couponId)).fromDatabase == 1) {
                    deletedFavorites.put(couponId, (FavoriteState) favoriteOffers.get(couponId));
                }
                favoriteOffers.remove(couponId);
            }
        }

        @Override
        public void onThumbDownIconClicked(Cursor cursor, View view, int position, long couponId, int status) {
            // Without a network a toast is shown and no request is made, so the vote is not
            // recorded anywhere.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                return;
            }
            AppLog.debug("ViewHolderEventHandler", "onThumbDownIconClicked()");
            selectedCouponId = couponId;
            boolean isLike = false;
            // The row's status is passed as the previous state, which decides whether the vote is
            // set or unset.
            sendLikeDislikeStatus(isLike, status);
        }

        @Override
        public void onThumbUpIconClicked(Cursor cursor, View view, int position, long couponId, int status) {
            AppLog.debug("ViewHolderEventHandler", "onThumbUpIconClicked()");
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                return;
            }
            selectedCouponId = couponId;
            boolean isLike = true;
            // Same flow as the dislike handler with isLike true, so likes update the like columns
            // instead.
            sendLikeDislikeStatus(isLike, status);
        }

    }

    /**
     * Offer clicked
     */
    public void openOfferImage(Cursor cursor) {
        AppLog.debug(logTag, "onListItemClick() ");
        comingFromDetails = true;
        Intent intent;
        // Columns are read by fixed index, so these positions depend on the column order of the
        // coupon table.
        long couponId = cursor.getLong(2);
        String couponCode = cursor.getString(9);
        long couponUsageType = cursor.getLong(1);
        String couponImage = cursor.getString(12);
        cursor.getString(3);

        intent = new Intent(getActivity(), OfferImageActivity.class);
        intent.putExtra("OffersFragment#store_id", storeId);
        intent.putExtra("OffersFragment#store_name", storeName);
        intent.putExtra("OffersFragment#store_category", storeCategory);
        intent.putExtra("OffersFragment#coupon_id", couponId);
        intent.putExtra("OffersFragment#coupon_image_url", cursor.getString(6));
        intent.putExtra("OffersFragment#coupon_url", cursor.getString(13));
        intent.putExtra("OffersFragment#coupon_name", cursor.getString(3));
        intent.putExtra("OffersFragment#coupon_expiry_date", cursor.getString(10));
        intent.putExtra("OffersFragment#fragmentContainerId", fragmentContainerId);
        intent.putExtra("OffersFragment#liked_status", cursor.getInt(19));
        intent.putExtra("OffersFragment#disliked_status", cursor.getInt(20));
        // The coupon code is passed on and copied to the clipboard only for the online tab, when
        // online offers exist and the code is not empty.
        if (hasOnlineOffers && couponCode != null && !TextUtils.isEmpty(couponCode) && currentOfferType == 2) {
            intent.putExtra("OffersFragment#coupon_code", couponCode);
            UIUtils.copyToClipboard(couponCode, getActivity());
        }
        startActivity(intent);
        // The shared clicked-stores list in AppConfig is emptied after an offer is opened.
        AppConfig.clickedStores.clear();
    }

    /**
     * Offers adapter
     */
    public class OffersAdapter extends CursorRecyclerAdapter {
        private Context context;
        /**
         * One handler is shared by every view holder, so all rows report into the same fragment
         * state.
         */
        private ViewHolderEventHandler eventHandler = new ViewHolderEventHandler();

        public OffersAdapter(Context context, Cursor cursor, Cursor groupCursor, int sectionGroupColumn) {
            super(context, cursor, groupCursor, sectionGroupColumn);
            this.context = context;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
            // Get the data item for this position
            ViewHolderOffers viewHolderOffers = (ViewHolderOffers) viewHolder;
            // Fills the row from the cursor, which the base adapter has already moved to this
            // item's row.
            viewHolderOffers.populateView(cursor, context);
            viewHolderOffers.mRelativeLayout_root_offer_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Adapter positions include header rows; with one header above, adapter
                        // position 3 maps to cursor row 2.
                        int cursorPosition = position - getSectionOffset(position);  // position minus no. of header
                        cursor.moveToPosition(cursorPosition);
                        openOfferImage(cursor);
                    } catch (Exception e) {
                        AppLog.error(logTag, "onBindItemViewHolder():onListItemClick(): " + e.getMessage());
                    }
                }
            });

            // Check the Favorite
            int couponId = Integer.parseInt(cursor.getString(2));
            AppLog.error(logTag, "onBindItemViewHolder(): list coupon id = " + couponId);
            if (favoriteOffers != null && favoriteOffers.get(couponId) != null) {
                AppLog.error(logTag, "onBindItemViewHolder(): mark favorite");
                viewHolderOffers.mImageViewFavoriteIcon.setImageDrawable(UIUtils.getDrawableCompat(requireContext(), R.drawable.ic_wrapper_favorite_enable));
            } else {
                AppLog.error(logTag, "onBindItemViewHolder(): remove favorite");
                viewHolderOffers.mImageViewFavoriteIcon.setImageDrawable(UIUtils.getDrawableCompat(requireContext(), R.drawable.ic_wrapper_favorite_disable));
            }
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerViewHolder, String item) {
            // The section key is the raw column text, turned into a tab label before it is shown.
            String groupItem = getCustomGroupFormat(item);
            ((HeaderViewHolder) headerViewHolder).setTitle(groupItem);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row layout's root parameters are not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_offers_list, null);
            ViewHolderOffers vh = new ViewHolderOffers(view);
            vh.setFavClickListener(eventHandler);
            return vh;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup viewGroup) {
            // Header-cursor and footer holders are not created here, and their bind methods are
            // empty.
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(OffersFragment.this.getContext()).inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            return cursor.getString(flags);
        }

        /**
         * Returns the formatted offer list group.
         *
         * @param object The object.
         * @return The formatted group.
         */
        public String getCustomGroupFormat(Object object) {
            AppLog.debug(logTag, "getGroupCustomFormat()");
            String value = "";
            byte couponType = Byte.parseByte((String) object);
            if (couponType == instoreOfferType) {
                value = instoreTabLabel;
            } else if (couponType == 2) {// Online offer type
                value = onlineTabLabel;
            } else {
                value = offersTabLabel;
            }
            return value;
        }

        /**
         * Holds the title view of a section header so each bind only sets its text.
         */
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

    }

    /**
     * Shows the Store/Brand Offers/Coupons from database.
     */
    private void loadOffersFromDb() {
        // Without a store id nothing is scanned, rendered or queried.
        if (!TextUtils.isEmpty(storeId)) {
            AppLog.debug(logTag, "loadOffersFromDb()");
            String selection = "STORE_ID=? AND COUPON_CHOOSER=?";
            String selectionArg[] = {storeId, "" + couponChooser};
            // loadInBackground is called directly, so this query runs synchronously on the calling
            // thread; unlike the loader it does not filter by redeem type.
            Cursor cursor = new CursorLoader(
                    getActivity(),
                    DataProviderContract.CouponTable.COUPON_URI,
                    null,
                    selection,
                    selectionArg,
                    "COUPON_REDEEM_TYPE"
            ).loadInBackground();
            if (cursor != null) {
                // Rewinds before the loop so the scan starts at the first row whatever position
                // the cursor was at.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // Column 18 holding 1 marks an in-store offer and 2 an online offer; flags
                    // only turn on, and the scan stops once both are found.
                    if (!hasInstoreOffers) {
                        if (cursor.getInt(18) == 1) {
                            hasInstoreOffers = true;
                        }
                    }

                    if (!hasOnlineOffers) {
                        if (cursor.getInt(18) == 2) {
                            hasOnlineOffers = true;
                        }
                    }

                    if (hasInstoreOffers && hasOnlineOffers) {
                        break;
                    }
                }
            }

            if (cursor != null)
                cursor.close();

            AppLog.info(logTag, "loadOffersFromDb(): mHasInStoreOffers = " + hasInstoreOffers + ", mHasOnlineOffers =" + hasOnlineOffers);

            // The tab panel is built only for a known store type other than "Local"; local stores
            // keep the type chosen in onResume.
            if (!TextUtils.isEmpty(storeType) && !storeType.equalsIgnoreCase("Local")) {
                renderOfferTypePanel(offerTabs);
            }


            // With no offer of either type a toast is shown and the progress dialog closed,
            // because no loader will finish to close it.
            if (hasInstoreOffers || hasOnlineOffers) {
                startOffersQuery();
            } else {
                ToastHelper.showCenteredToast(R.string.toast_no_offer_found, getActivity());
                ProgressDialogHelper.dismissProgressOnHandler(handler);
            }
        }
    }

    /**
     * Updates the favorite list of Offers/Coupons
     */
    private void populateFavoriteStatus(Cursor cursor) {
        AppLog.debug(logTag, "populateFavoriteStatusArray()");
        // This loop only logs the pending deletions; it does not change the maps.
        if (deletedFavorites != null) {
            int liSize = deletedFavorites.size();
            for (int i = 0; i < liSize; i++) {
                AppLog.info(logTag, "Del OfferIds : " + deletedFavorites.keyAt(i));
            }
        }

        if (cursor != null) {
            cursor.moveToPosition(-1);
            AppLog.debug(logTag, "populateFavoriteStatusArray():cursor not null");
            while (cursor.moveToNext()) {
                try {
                    // A row already in the map is replaced, so a session favorite with
                    // fromDatabase 0 becomes 1 once the database row shows the flag.
                    if (cursor.getString(8).equals("1")) {
                        FavoriteState fs = new FavoriteState();
                        fs.couponId = Integer.parseInt(cursor.getString(2));
                        fs.fromDatabase = 1;
                        AppLog.debug(logTag, "oID: " + fs.couponId);
                        favoriteOffers.put(fs.couponId, fs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Binds each XML view with object reference.
     *
     * @param view The Root View reference of XML.
     */
    private void bindViews(View view) {
        // Besides finding views, this sets up the action bar and creates the adapter, so it must
        // run before any loader result arrives.
        AppLog.debug(logTag, "bindViews()");
        /*Action Bar*/
        String name = getResources().getString(R.string.title_local_offers);
        // The action bar shows the store name, or the generic local-offers title when no name was
        // passed.
        View customActionBarView = UIUtils.createActionBar(!TextUtils.isEmpty(storeName)? storeName:name, false, true, false, (AppCompatActivity)getActivity());
        /*Get the CustomActionBar View Controls*/
        if (customActionBarView != null) {
            ImageView slideMenuImage = (ImageView) customActionBarView.findViewById(R.id.ImageView_Slide_Menu_icon);
            ImageView slideMenuAdjImage = (ImageView) customActionBarView.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon);
            slideMenuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The left icon opens the store website only for "Brand" and "Daily Deals"
                    // store types; for other types the tap does nothing.
                    if ((!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Brand")) || (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Daily Deals"))) {
                        displayWebsiteOfStore();
                    }
                }
            });
            slideMenuAdjImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The second icon opens the store locator only for the same two types and only
                    // with a network connection.
                    if ((!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Brand")) || (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Daily Deals"))) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            locateStore();
                        } else {
                            ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                        }
                    }
                }
            });
            // Local stores hide both action bar icons and show the map icon in the layout instead.
            if (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Local")) {
                slideMenuImage.setVisibility(View.INVISIBLE);
                slideMenuAdjImage.setVisibility(View.INVISIBLE);
                view.findViewById(R.id.ImageViewMap).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ImageViewMap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStoreOnMap();
                    }
                });
            } else if ((!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Brand")) || (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Daily Deals"))) {
                slideMenuImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_website));
                slideMenuAdjImage.setImageDrawable(getResources().getDrawable(R.drawable.viewstores));
                slideMenuImage.setVisibility(View.VISIBLE);
                slideMenuAdjImage.setVisibility(View.VISIBLE);
            }
        }

        headerLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout02);
        storeNameView = (TextView) view.findViewById(R.id.TextViewStoreName);
        storeAddressView1 = (TextView) view.findViewById(R.id.TextViewStoreAddress1);
        storeAddressView2 = (TextView) view.findViewById(R.id.TextViewStoreAddress2);
        phoneView = (TextView) view.findViewById(R.id.TextViewPhoneNumber);

        ImageView phoneCallImageView = (ImageView) view.findViewById(R.id.ImageViewPhoneCall);
        // The ad container is kept so onAdLoaded and removeAds can attach and detach the banner.
        this.bottomAdContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_BottomAd);

        phoneCallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callStore();
            }
        });

        // Brands and Daily Deals have no call button, whatever phone number is present.
        if ((!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Brand")) || (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("Daily Deals"))) {
            phoneCallImageView.setVisibility(View.GONE);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        CustomRecyclerView offersListRecyclerView = (CustomRecyclerView) view.findViewById(R.id.RecyclerView_brands_list);
        offersListRecyclerView.setLayoutManager(layoutManager);

        // The column must be set before the adapter is created because the adapter receives it in
        // its constructor.
        this.setSectionGroupColumn(18);
        // The adapter starts with no cursors; handleLoadFinished swaps the loader's cursor in.
        offersAdapter = new OffersAdapter(getActivity(), null, null, getSectionGroupColumn());
        offersListRecyclerView.setAdapter(offersAdapter);
    }

    /**
     * Fetches this brand's offers from the server, writes them to the database and then shows them
     * through loadOffersFromDb; the call is registered so it can be cancelled.
     */
    private void loadBrandOffers() {
        AppLog.info(logTag, "callOfferListBrandsStoreWS()");
        ProgressDialogHelper.showKeyProgress(getResources().getString(R.string.progress_bar_message_please_wait), getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(logTag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);
        // The aid value depends on the coupon chooser
        String aidVal;
        // Choosers 6 through 17 use the brands aid value; 5, 18 and any other value use the
        // sponsored one.
        if ((couponChooser > 5) && (couponChooser < 18)) {
            aidVal = AppPreferences.getAidValBrands();
        } else {
            aidVal = AppPreferences.getAidValSponsored();
        }
        // Called before the request is sent; saveOffersToDb later reads
        // FavoriteSyncHelper.offerIds to mark favorites among the fetched offers.
        FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(logTag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);
        // The store id must be numeric on this path, because Integer.parseInt throws before any
        // request is made otherwise.
        Call<OfferListResponse> resultCall = RequestManager.getInstance().getOffersListService(getActivity()).getOffers(Integer.parseInt(storeId), aidVal);
        // Registered so cancelPendingCalls (progress-dialog cancel or onPause) can cancel it.
        // Each callback removes its own call again.
        pendingCalls.add(resultCall);
        resultCall.enqueue(new Callback<OfferListResponse>() {
            @Override
            public void onResponse(Call<OfferListResponse> call, Response<OfferListResponse> response) {
                // Callbacks can arrive after the fragment was removed or the activity is
                // finishing; then nothing is touched.
                if ((isAdded() == false) || (getActivity() == null) || (getActivity().isFinishing() == true)) {
                    return;
                }
                AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse");
                RequestManager.getInstance().resetOffersListService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                // The call is removed only after the attachment check, so a detached fragment
                // leaves it in pendingCalls.
                pendingCalls.remove(call);
                if (response.isSuccessful()) {
                    AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response success");
                    OfferListResponse responseObj = response.body();
                    // Offers are saved only for a successful HTTP response whose body has status
                    // 200 and no error object.
                    if (responseObj.status == 200) {
                        AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response success : status Ok");
                        if (responseObj.error == null) {
                            AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response success : status Ok: success");
                            saveOffersToDb(getActivity(), responseObj.coupons, couponChooser);

                        } else {
                            AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response success : status Ok: failure");
                        }

                    } else {
                        AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: response failure");
                    ApiError error = ErrorParser.parse(response, getActivity());
                    AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside OnResponse: Failure: errorMsg" + error.getMessage());
                }

                // Runs after success and after every server-side failure, so the screen falls back
                // to whatever the database already holds.
                loadOffersFromDb();
            }

            @Override
            public void onFailure(Call<OfferListResponse> call, Throwable t) {
                if ((isAdded() == false) || (getActivity() == null) || (getActivity().isFinishing() == true)) {
                    return;
                }
                AppLog.debug(logTag, "callOfferListBrandsStoreWS: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetNearbyMallStoreService();
                pendingCalls.remove(call);
                // A cancelled request only shows a toast; any other failure also shows the stored
                // offers.
                if (call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.request_cancel), getActivity());
                } else {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                    // Retrieve data from local db when error
                    loadOffersFromDb();
                }
            }
        });
    }

    /**
     * Safe to call at any time; it closes the dialog only when one exists and is showing.
     */
    private void dismissActiveDialog() {
        AppLog.debug(logTag, "dismissActiveDialog()");
        if (activeDialog != null) {
            if (activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
        }
    }
    private int getSectionGroupColumn() {
        AppLog.debug(logTag, "getSectionGroupColumn()");
        return sectionGroupColumn;
    }

    /**
     * Restarts the loader that queries the offers of the current offer type
     * from the local database.
     */
    private void startOffersQuery() {
        AppLog.debug(logTag, "queryOffersFromDb()");
        // Destroying first forces a new loader, because initLoader on an existing id would reuse
        // the old loader and its old selection arguments.
        LoaderManager.getInstance(this).destroyLoader(21);
        LoaderManager.getInstance(this).initLoader(21, null, this);
    }

    /**
     * Dynamically renders the Offer Type (Instore/Online) panels
     */
    private void renderOfferTypePanel(String offerTabs) {
        AppLog.debug(logTag, "renderOfferTypePanel()");
        // Without the root view or without any offer type, the panel is left untouched.
        if (rootView != null && (hasInstoreOffers || hasOnlineOffers)) {
            LinearLayout categoryTabContainerView = rootView.findViewById(R.id.LinearLayout_offer_type_panel_container);
            if (categoryTabContainerView == null) {
                return;
            }
            // Rendering resets the chosen type to in-store when available, otherwise to online, so
            // the loader started afterwards uses that type.
            if (hasInstoreOffers) {
                currentOfferType = instoreOfferType;
            } else {
                currentOfferType = 2;
            }
            // Earlier buttons are removed so repeated renders do not stack tabs.
            categoryTabContainerView.removeAllViews();
            categoryTabContainerView.setVisibility(View.VISIBLE);
            categoryTabContainerView.setBackgroundResource(R.color.color_category_panel);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            View categoryButtonLayout;
            Button categoryButtonView;
            Resources res = getResources();
            // Slot numbers in priorityList are one-based; slot 1 is kept for in-store, and each
            // number is removed once a tab claims it.
            int panelSlots = 4;
            List<Integer> priorityList = new ArrayList<Integer>();
            priorityList.add(2);
            priorityList.add(3);
            priorityList.add(4);
            for (int i = 0; i < panelSlots; i++) {
                categoryButtonLayout = inflater.inflate(R.layout.category_panel_button_layout, null);
                categoryButtonView = (Button) categoryButtonLayout.findViewById(R.id.Button_category_panel);
                categoryButtonView.setTag(null);
                // Ids 0 to 3 let offerTypeClickListener tell the clicked button apart from the
                // others.
                categoryButtonView.setId(i);
                categoryButtonView.setEllipsize(TextUtils.TruncateAt.END);
                categoryButtonView.setTextColor(res.getColor(R.color.color_white));
                categoryButtonView.setLayoutParams(layoutParams);
                categoryButtonView.setLongClickable(false);
                // Every slot starts hidden; only slots filled below become visible.
                categoryButtonView.setVisibility(View.GONE);
                categoryTabContainerView.addView(categoryButtonLayout, i);
            }
            // Display In-store button at the initial leftmost slot
            if (hasInstoreOffers) {
                Button instoreButton = (Button) categoryTabContainerView.getChildAt(0);
                instoreButton.setVisibility(View.VISIBLE);
                instoreButton.setText(R.string.label_instore);
                instoreButton.setTag(null);
                instoreButton.setEllipsize(TextUtils.TruncateAt.END);
                instoreButton.setTextColor(res.getColor(R.color.color_white));
                // When in-store is the only type its button gets the selected color and no click
                // listener; otherwise it uses the selector and can switch back from online.
                if (hasOnlineOffers == false) {
                    instoreButton.setBackgroundColor(res.getColor(R.color.colorOfferTabSelected));
                } else {
                    instoreButton.setBackground((res.getDrawable(R.drawable.selector_offer_type_panel_btn)));
                    instoreButton.setOnClickListener(offerTypeClickListener);
                }
                instoreButton.setLayoutParams(layoutParams);
                instoreButton.setSelected(true);
                instoreButton.setLongClickable(false);
            }
            // Display sorted categories
            // Check Offer Tabs Data from server is available or not
            if (!TextUtils.isEmpty(offerTabs)) {
                // Each map entry becomes one tab whose key gives label and slot and whose value
                // becomes the tab's tag.
                HashMap offerTabsHashMap = parseOfferTabsData(offerTabs);
                if (offerTabsHashMap != null && offerTabsHashMap.size() > 0) {
                    int priority = 3;
                    for (Map.Entry<String, String> offerTabsEntry : (Set<Map.Entry>) offerTabsHashMap.entrySet()) {
                        try {
                            String offerTypeOrdr = "";
                            // Keys look like "Label#N"; for "Deals#3" the order text is "3", the
                            // tab goes to child 2 and shows "Deals". A key without "#" makes
                            // Integer.valueOf fail and the catch skips that tab.
                            if (offerTabsEntry.getKey().contains("#") == true) {
                                offerTypeOrdr = offerTabsEntry.getKey().substring(offerTabsEntry.getKey().indexOf("#"), offerTabsEntry.getKey().length());
                                if (offerTypeOrdr.startsWith("#")) {
                                    offerTypeOrdr = offerTypeOrdr.substring(1);
                                }
                            }
                            // An order number not in priorityList keeps the previous priority,
                            // which starts at 3.
                            if (priorityList.contains(Integer.valueOf(offerTypeOrdr))) {
                                priority = Integer.valueOf(offerTypeOrdr);
                                priorityList.remove(Integer.valueOf(offerTypeOrdr));
                            }
                            Button category = (Button) categoryTabContainerView.getChildAt(priority - 1);
                            category.setText(offerTabsEntry.getKey().substring(0, offerTabsEntry.getKey().indexOf("#")));
                            category.setVisibility(View.VISIBLE);
                            category.setEllipsize(TextUtils.TruncateAt.END);
                            // A non-null tag marks a web tab: offerTypeClickListener opens this
                            // value as a URL instead of switching the list.
                            category.setTag(offerTabsEntry.getValue());
                            category.setOnClickListener(offerTypeClickListener);
                            category.setTextColor(res.getColor(R.color.colorTextOfferTabNotSelected));
                            category.setBackground((res.getDrawable(R.drawable.selector_offer_type_panel_btn)));
                            category.setLayoutParams(layoutParams);
                            category.setLongClickable(false);
                        } catch (Exception e) {
                            AppLog.error(logTag, "Exception in Offer Tab Order:  " + e.getMessage());
                        }
                    }
                }
            }

            // Display Online button
            if (hasOnlineOffers) {
                Button onlineButton = null;
                // Without in-store offers the online button takes the first slot,
                // otherwise the first slot left free by the offer tabs
                int onlineFilterPosition = 0;
                // Example with in-store offers: if tabs "#2" and "#3" were placed, priorityList is
                // [4] and online goes to child 3. Without in-store offers it stays at child 0.
                // With in-store offers and all of 2..4 taken, priorityList is empty and online
                // takes the last slot.
                if (hasInstoreOffers || !TextUtils.isEmpty(offerTabs)) {
                    if (hasInstoreOffers == true) {
                        onlineFilterPosition = priorityList.isEmpty() ? panelSlots - 1 : priorityList.get(0) - 1;
                    }
                }
                onlineButton = (Button) categoryTabContainerView.getChildAt(onlineFilterPosition);
                onlineButton.setText(R.string.label_online);
                onlineButton.setVisibility(View.VISIBLE);
                onlineButton.setTag(null);
                onlineButton.setEllipsize(TextUtils.TruncateAt.END);
                onlineButton.setBackground((res.getDrawable(R.drawable.selector_offer_type_panel_btn)));
                onlineButton.setLayoutParams(layoutParams);
                if (hasInstoreOffers == false) {
                    onlineButton.setSelected(true);
                    onlineButton.setTextColor(res.getColor(R.color.color_white));
                    onlineButton.setBackgroundColor(res.getColor(R.color.colorOfferTabSelected));
                } else {
                    onlineButton.setTextColor(res.getColor(R.color.color_grey));
                    onlineButton.setBackground((res.getDrawable(R.drawable.selector_offer_type_panel_btn)));
                    onlineButton.setOnClickListener(offerTypeClickListener);
                }
                onlineButton.setLongClickable(false);
            }

        }
    }

    /**
     * Saves the offers list to database.
     *
     * @param context      The context.
     * @param offersList   The offers list.
     * @param couponChooser   The Offers/Local Type/Brands.
     */
    private void saveOffersToDb(Context context, ArrayList<Offers> offersList, byte couponChooser) {
        try {
            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
            // Deletes existing offers entry from this store
            batchOperations.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection("STORE_ID=" + storeId + " AND COUPON_CHOOSER BETWEEN 6 AND 19", null).build());
            // A null list counts as empty, so the batch then only deletes the store's existing
            // rows.
            int size = (offersList != null) ? offersList.size() : 0;
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    // Check favourite id is in the list and update the favorite flag
                    if (FavoriteSyncHelper.offerIds != null) {
                        int offerIdLen = FavoriteSyncHelper.offerIds.length;
                        for (int idx=0; idx<offerIdLen; idx++) {
                            if (offersList.get(i).id == FavoriteSyncHelper.offerIds[idx]) {
                                AppLog.debug("alex", "couponList.get(i).mCouponId" + offersList.get(i).id);
                                offersList.get(i).mCouponFavoriteFlag = 1;
                                break;
                            }
                        }
                    }
                    // Each offer is stamped with this store's id, name and category before
                    // insertion; a non-numeric store id throws and the catch skips the whole
                    // batch.
                    offersList.get(i).mStoreId = Integer.parseInt(storeId);
                    offersList.get(i).mStoreName = storeName;
                    offersList.get(i).mStoreCategory = storeCategory;

                    // Each insert is appended to the same batch after the delete and carries the
                    // given chooser value.
                    DataProviderContract.CouponTable.addInsertOperation(

                            DataProviderContract.CouponTable.COUPON_URI,
                            batchOperations,
                            offersList.get(i),
                            couponChooser
                    );
                }
            }
            // The batch goes to the provider with this authority in one applyBatch call; any
            // exception is logged and the database is left as the provider leaves it.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", batchOperations);
        } catch (Exception e) {
            AppLog.debug(logTag, "Exception in apply batch " + e);
            e.printStackTrace();
        }

    }

    /**
     * Saves the current values so that while restarting this activity, it
     * can loaded from the last launch status.
     *
     * @param bundle The bundle.
     */
    private void saveState(Bundle bundle) {
        // Null strings are saved as empty strings; the later TextUtils.isEmpty checks treat both
        // the same.
        AppLog.debug(logTag, "saveValuesForNextLaunch()");
        bundle.putString("OffersFragment#store_id", TextUtils.isEmpty(storeId) ? "" : storeId);
        bundle.putByte("OffersFragment#coupon_chooser", couponChooser);
        bundle.putString("OffersFragment#store_name", TextUtils.isEmpty(storeName) ? "" : storeName);
        bundle.putString("OffersFragment#store_address", TextUtils.isEmpty(storeAddress) ? "" : storeAddress);
        bundle.putString("OffersFragment#store_city", TextUtils.isEmpty(storeCity) ? "" : storeCity);
        bundle.putString("OffersFragment#store_state", TextUtils.isEmpty(storeState) ? "" : storeState);
        bundle.putString("OffersFragment#store_zip_code", TextUtils.isEmpty(storeZipCode) ? "" : storeZipCode);
        bundle.putString("OffersFragment#store_lat", TextUtils.isEmpty(storeLat) ? "" : storeLat);
        bundle.putString("OffersFragment#store_lon", TextUtils.isEmpty(storeLon) ? "" : storeLon);
        bundle.putString("OffersFragment#store_phone_no", TextUtils.isEmpty(storePhone) ? "" : storePhone);
        bundle.putString("OffersFragment#store_url", TextUtils.isEmpty(storeUrl) ? "" : storeUrl);
        bundle.putString("OffersFragment#store_type", TextUtils.isEmpty(storeType) ? "" : storeType);
        bundle.putString("OffersFragment#offer_tabs", TextUtils.isEmpty(offerTabs) ? "" : offerTabs);
        bundle.putInt("OffersFragment#fragmentContainerId", fragmentContainerId);
        bundle.putBoolean(comingFromDetailsKey, comingFromDetails);
        bundle.putBoolean(hasInstoreOffersKey, hasInstoreOffers);
        bundle.putBoolean(hasOnlineOffersKey, hasOnlineOffers);
        bundle.putInt(currentOfferTypeKey, currentOfferType);
        bundle.putBoolean("OffersFragment#isComingFromBrandsScreen", comingFromBrandsScreen);
    }

    /**
     * Sends the Like/Dislike status to server.
     *
     * @param isLike           Like(true) DisLike (false).
     * @param previousOppState To confirm the Offer does not like and dislike
     *                         simultaneously.
     */
    private void sendLikeDislikeStatus(boolean isLike, int previousOppState) {
        AppLog.debug(logTag, "sendLikeDisLikeStatus()");
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(logTag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);
        // unset like or dislike depending on previous state
        boolean unset = (previousOppState == 0) ? true : false;
        RequestManager.CouponLikeDislikeService service = RequestManager.getInstance().getCouponLikeDislikeService(getActivity());
        Call<CouponLikeDislikeResponse> resultCall = null;
        if (isLike) {
            resultCall = service.likeCoupon(selectedCouponId, unset);
        } else {
            resultCall = service.dislikeCoupon(selectedCouponId, unset);
        }
        // Registered so onPause or a cancelled progress dialog can cancel it; both callbacks
        // remove it again once attached.
        pendingCalls.add(resultCall);
        resultCall.enqueue(new Callback<CouponLikeDislikeResponse>() {

            @Override
            public void onResponse(Call<CouponLikeDislikeResponse> call, Response<CouponLikeDislikeResponse> response) {
                if ((isAdded() == false) || (getActivity() == null) || (getActivity().isFinishing() == true)) {
                    return;
                }
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetCouponLikeDislikeService();
                if (response.isSuccessful()) {
                    AppLog.debug(logTag, "Inside success");
                    CouponLikeDislikeResponse wrapperResponse = response.body();
                    if (wrapperResponse.status == 200) {
                        AppLog.debug(logTag, "Inside success: response : Ok");
                        if (wrapperResponse.error != null) {
                            AppLog.debug(logTag, "Inside success: response : Ok : failure");
                            showErrorToast(wrapperResponse.error.msg, getActivity());
                        } else {
                            AppLog.debug(logTag, "Inside success: response : Ok : success");
                            // The stored status is 1 when the previous state was 0 and 0
                            // otherwise, together with the count returned by the server.
                            updateLikeDislikeInDatabase(wrapperResponse.count, getActivity(), selectedCouponId, (previousOppState == 0) ? 1 : 0, isLike);
                            // Display thank you dialog
                            showDialog(61);
                            if (offersAdapter != null) {
                                offersAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        AppLog.debug(logTag, "Inside success: response : fail");
                        // When the server reports a non-200 status without an error object, the
                        // generic network error text is shown.
                        showErrorToast(wrapperResponse.error != null ? wrapperResponse.error.msg
                                : getResources().getString(R.string.network_connection_error), getActivity());

                    }
                } else {
                    ApiError error = ErrorParser.parse(response, getActivity());
                    AppLog.debug(logTag, "Inside Success: failure" + error.getMessage());
                    showErrorToast(error.getMessage(), getActivity());
                }
            }

            @Override
            public void onFailure(Call<CouponLikeDislikeResponse> call, Throwable t) {
                if ((isAdded() == false) || (getActivity() == null) || (getActivity().isFinishing() == true)) {
                    return;
                }
                AppLog.debug(logTag, "Inside failure");
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetCouponLikeDislikeService();
                if (call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.request_cancel), getActivity());
                } else {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }
            }
        });
    }

    /**
     * Sets the section group column.
     *
     * @param sectionGroupColumn The group column.
     */
    private void setSectionGroupColumn(int sectionGroupColumn) {
        AppLog.debug(logTag, "setSectionGroupColumn()");
        this.sectionGroupColumn = sectionGroupColumn;
    }

    /**
     * Show the Alert Dialog.
     *
     * @param dialogType The dialog type.
     */
    private void showDialog(int dialogType) {
        AppLog.debug(logTag, "showDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed so it cannot leave the dialog;
                // repeats and other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        // Only type 61 gets a message and an OK button that closes the dialog.
        if (dialogType == 61) {
            builder.setMessage(getResources().getString(R.string.msg_thanks_for_feedback));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismissActiveDialog();

                }
            });
        }

        // Kept in activeDialog so it can be dismissed later from onResume.
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Updates the Like/DisLike status in local Database.
     *
     * @param count   The Like/DisLike count.
     * @param context The context.
     * @param offerId The offer id.
     * @param isLike  Like(true) or DisLike (false).
     */
    private void updateLikeDislikeInDatabase(int count, Context context, long offerId, int status, boolean isLike) {
        // Only the columns of the chosen vote kind are written; the other vote's count and status
        // stay unchanged.
        ContentValues cv = new ContentValues();
        if (isLike) {
            cv.put("COUPON_LIKES", count);
            cv.put("IS_COUPON_LIKED", status);
        } else {
            cv.put("COUPON_DISLIKES", count);
            cv.put("IS_COUPON_DISLIKED", status);
        }
        // Set sync flag
        cv.put(AppConfig.NOTIFY_CHANGE, true);
        AppLog.info(logTag, "updateLikeDislikeInDatabase(): Count =  " + count);
        // Selects by coupon id alone, so every row with this id is updated, whatever its store or
        // chooser.
        context.getContentResolver().update(DataProviderContract.CouponTable.COUPON_URI, cv, "COUPON_ID = " + offerId, null);
    }

    /**
     * Updates the OFFER/COUPON Follow/Favorite status in Local database.
     */
    private void updateOffersFavoriteFlags() {
        AppLog.debug(logTag, "updateOffersFavoriteFlags()");
        try {
            FavoriteState fs;
            long offerId;
            int liSize;
            String where;
            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
            liSize = favoriteOffers.size();
            // Writes new favorites: each fromDatabase 0 entry gets its favorite flag set and a
            // favorite copy inserted with chooser 25 from FavoriteSyncHelper.offerCache.
            if (favoriteOffers != null && liSize > 0) {
                for (int i = 0; i < liSize; i++) {
                    offerId = favoriteOffers.keyAt(i);
                    fs = (FavoriteState) favoriteOffers.get(offerId);
                    // Entries loaded from the database already have the flag, so they add no
                    // operations.
                    if (fs.fromDatabase == 0) {
                        AppLog.debug(logTag, "updateOffersFavoriteFlags(): Update to Fav offerId = " + fs.couponId);

                        where = "STORE_ID=" + storeId + " AND COUPON_ID=" + fs.couponId;

                        // Mark the coupon as favorite and add its favorite copy
                        batchOperations.add(
                                ContentProviderOperation.newUpdate(DataProviderContract.CouponTable.COUPON_URI)
                                        .withSelection(where, null).withValue("FAVORITE", 1)
                                        .withValue(AppConfig.NOTIFY_CHANGE, true)
                                        .build()
                        );
                        DataProviderContract.CouponTable.addInsertOperation(
                                DataProviderContract.CouponTable.COUPON_URI,
                                batchOperations,
                                (Offers) FavoriteSyncHelper.offerCache.get(fs.couponId),
                                (byte) 25
                        );
                    }
                }
            }

            // Remove all the coupon which is in delete list
            liSize = deletedFavorites.size();
            // Each removed favorite gets two operations: its chooser 25 copy is deleted, then the
            // flag on its remaining rows is cleared.
            if (deletedFavorites != null && liSize > 0) {
                for (int i = 0; i < liSize; i++) {
                    offerId = deletedFavorites.keyAt(i);
                    fs = (FavoriteState) deletedFavorites.get(offerId);
                    AppLog.debug(logTag, "updateOffersFavoriteFlags(): Delete fav offerID = " + fs.couponId);
                    where = "STORE_ID=" + storeId + " AND COUPON_ID=" + fs.couponId;

                    // Delete the favorite copy of the coupon
                    batchOperations.add(
                            ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI)
                                    .withSelection(where + " AND COUPON_CHOOSER=25", null)
                                    .build()
                    );

                    batchOperations.add(
                            ContentProviderOperation.newUpdate(DataProviderContract.CouponTable.COUPON_URI)
                                    .withSelection(where, null)
                                    .withValue("FAVORITE", 0)
                                    .withValue(AppConfig.NOTIFY_CHANGE, true)
                                    .build()
                    );
                }
            }

            // The batch is sent only when there are operations, so favorites that only came from
            // the database cause no write.
            if ((favoriteOffers.size() > 0 || deletedFavorites.size() > 0) && batchOperations.size() > 0) {
                AppLog.debug(logTag, "updateOffersFavoriteFlags(): call apply batch");
                getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", batchOperations);
            }
        } catch (Exception e) {
            AppLog.error(logTag, "updateOffersFavoriteFlags(): Exception in apply batch");
            e.printStackTrace();
        }
    }

    /**
     * The offer list type click listener.
     */
    private final View.OnClickListener offerTypeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Resources res = getResources();
            Button offerTypeButton;
            ViewGroup categoryPanelView = rootView.findViewById(R.id.LinearLayout_offer_type_panel_container);

            // A null tag marks the built-in in-store and online buttons, which switch the list;
            // tagged buttons are web tabs.
            if (view.getTag() == null) {
                // In-store is switched to only if it is not already current and the clicked label
                // is the in-store text.
                if (currentOfferType != instoreOfferType
                        && ((Button) view).getText().toString().equalsIgnoreCase(res.getString(R.string.label_instore))) {
                    offerTypeButton = (Button) view;
                    // Process Instore Offer type Panel Button
                    offerTypeButton.setSelected(!offerTypeButton.isSelected());
                    offerTypeButton.setTextColor(res.getColor(R.color.color_white));
                    currentOfferType = instoreOfferType;
                    startOffersQuery();
                } else if (currentOfferType != 2) {
                    offerTypeButton = (Button) view;
                    // Process Online Offer type Panel Button
                    if (offerTypeButton.getText().toString().equalsIgnoreCase(res.getString(R.string.label_online))) {
                        offerTypeButton.setSelected(!offerTypeButton.isSelected());
                        offerTypeButton.setTextColor(res.getColor(R.color.color_white));
                        currentOfferType = 2;
                        startOffersQuery();
                    }
                }
            } else {

                // Web tabs need a network connection; without one, a toast is shown and no button
                // state changes.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
                    return;
                }
                // Nullify Offer Type when processing offer
                currentOfferType = -1;
                Intent intent;
                offerTypeButton = (Button) view;
                offerTypeButton.setSelected(!offerTypeButton.isSelected());
                offerTypeButton.setTextColor(res.getColor(R.color.color_white));
                intent = new Intent(getActivity(), CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#web_url", offerTypeButton.getTag().toString());
                intent.putExtra("CustomWebviewFragment#title", storeName);
                intent.putExtra("CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_OFFER", true);
                startActivity(intent);
            }

            // All buttons other than the clicked one are deselected and greyed, compared by the
            // ids set in renderOfferTypePanel.
            if (categoryPanelView != null) {
                int childCount = categoryPanelView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    if (view.getId() != categoryPanelView.getChildAt(i).getId()) {
                        categoryPanelView.getChildAt(i).setSelected(false);
                        ((Button) (categoryPanelView.getChildAt(i))).setTextColor(res.getColor(R.color.color_grey));
                    }
                }
            }

        }
    };

    /**
     * Per-coupon favorite record stored in the two maps; couponId repeats the map key.
     */
    private class FavoriteState {

        public long couponId;
        /**
         * 1 when the favorite flag is already in the database, 0 when it was set in this session
         * and still has to be written.
         */
        public int fromDatabase;
    }

    /**
     * Handles the back key press to dismiss the current screen.
     */
    public void handleBackKey() {
        AppLog.debug(logTag, "backKeyPressEvent()");
        // If admob interstitial ads loaded, then display it.
        ((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded();
        getActivity().finish();

    }

    /**
     * Calls the store number.
     */
    public void callStore() {
        AppLog.debug(logTag, "callStore()");
        // Devices without telephony get a toast, as do stores with no phone number.
        if (!UIUtils.hasTelephony(getActivity())) {
            ToastHelper.showCenteredToast(R.string.toast_call_feature_not_supported, getActivity());
        } else if (!TextUtils.isEmpty(storePhone)) {
            // For the "sponsoredStores" type the shared clicked-stores list is emptied before
            // calling.
            if (!TextUtils.isEmpty(storeType) && storeType.equalsIgnoreCase("sponsoredStores")) {
                // Clear the clicked stores on call store
                AppConfig.clickedStores.clear();
            }
            AppLog.debug("CallHelper", "requestForCall()");
            // ACTION_CALL dials the number directly instead of opening the dialer with it.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + storePhone)));
        } else {
            ToastHelper.showCenteredToast(R.string.toast_phone_number_not_available, getActivity());
        }
    }

    /**
     * Displays the banner ad in the bottom.
     */
    public void displayAds() {
        AppLog.debug(logTag, "displayAds()");
        // A new empty request is built each time; onAdLoaded places the banner once it arrives.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load admob Ads
        adView.loadAd(adRequest);
    }

    /**
     * Displays the website of store if website url is avaialble.
     */
    public void displayWebsiteOfStore() {
        AppLog.debug(logTag, "displayWebsiteOfStore()");
        StringBuilder url = new StringBuilder();
        if (!TextUtils.isEmpty(storeUrl)) {

            if (storeUrl.indexOf("http://") == -1 && storeUrl.indexOf("https://") == -1) {
                url.append("http://");
                url.append(storeUrl);
            } else {
                url.append(storeUrl);
            }
            Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#web_url", url.toString());
            intent.putExtra("CustomWebviewFragment#title", storeName);
            startActivity(intent);
        } else {
            ToastHelper.showCenteredToast(R.string.toast_store_url_not_available, getActivity());
        }
    }

    /**
     * Show the store in Map.
     */
    public void locateStore() {
        // The locator screen receives only the store id.
        AppLog.debug(logTag, "locateStore()");
        Intent intent = new Intent(getActivity(), LocateStoreActivity.class);
        intent.putExtra("OffersFragment#store_id", storeId);
        startActivity(intent);
    }

    /**
     * Handles the onLoadFinished event of loader.
     *
     * @param loader The loader.
     * @param cursor The cursor holding loaded data.
     */
    public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        AppLog.debug(logTag, "onLoadFinished()");
        // A load can finish after the fragment is detached; then neither views nor dialogs are
        // touched.
        if (getActivity() == null) {
            return;
        }

        ProgressDialogHelper.dismissProgressOnHandler(handler);
        // The adapter gets the cursor first, then favorites are read from the same cursor before
        // any row is redrawn.
        offersAdapter.swapCursor(cursor);
        if (cursor != null) {
            AppLog.debug(logTag, "  onLoadFinished() " + cursor.getCount());
            populateFavoriteStatus(cursor);
            // An empty result for the chosen type shows a toast but leaves the list empty.
            if (cursor.getCount() <= 0) {
                ToastHelper.showCenteredToast(R.string.toast_no_offer_found, getActivity());
            }
        }
    }

    /**
     * Parse the offertabs data from server to HashMap
     */
    HashMap parseOfferTabsData(String offerTabsData) {

        AppLog.debug(logTag, "parseOfferTabsData() offerTabsData = " + offerTabsData);

        if (TextUtils.isEmpty(offerTabsData)) {
            return null;
        }
        HashMap hashMapOfferTabs = new HashMap<String, String>();
        String label = "";
        String value = "";
        while (!TextUtils.isEmpty(offerTabsData)) {
            int startPos = offerTabsData.indexOf("[:]");
            label = offerTabsData.substring(0, startPos);
            int endPos = offerTabsData.indexOf("[,]");
            // Each separator is three characters long, hence the offsets of 3 after each index.
            if (endPos != -1) {
                // 3 is the no of character, used for splitting 'key' and 'value' in data
                value = offerTabsData.substring(startPos + 3, endPos);
                // 3 is the no of character, used for splitting offer tabs in data
                offerTabsData = offerTabsData.substring(endPos + 3);
            } else {
                value = offerTabsData.substring(startPos + 3);
                offerTabsData = null;
            }
            // A repeated label replaces the earlier value, so it yields a single tab.
            hashMapOfferTabs.put(label, value);
        }
        return hashMapOfferTabs;
    }

    /**
     * Removes all the Advertisements if any.
     */
    public void removeAds() {
        // Runs only once the container is bound; the banner is paused, detached and destroyed, and
        // adView is set to null.
        AppLog.debug(logTag, "removeAds()");
        if (bottomAdContainer != null) {
            if (adView != null) {
                adView.pause();
            }
            bottomAdContainer.removeAllViews();
            // Destroy AdMob Ads
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        }
    }

    /**
     * Show the store location in MAP.
     */
    public void showStoreOnMap() {
        AppLog.debug(logTag, "showStoreOnMap()");

        /*Check If it is Amazon Devices*/
        if (UIUtils.isAmazonDevice()) {
            // When UIUtils.isAmazonDevice reports true, a not-supported toast replaces the map.
            ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
        } else {

            // Both coordinates must be non-empty, and a network connection is needed before the
            // map screen opens.
            if (storeLat != null && storeLon != null && storeLat.length() > 0 && storeLon.length() > 0) {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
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
                    ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                }
            } else {
                ToastHelper.showCenteredToast(R.string.toast_location_not_available, getActivity());
            }
        }
    }

    /**
     * Populates the Fragment views.
     */
    private void populateViews() {
        AppLog.debug(logTag, "populateViews()");
        // Each header line is hidden when it has nothing to show rather than being shown empty.
        if (!TextUtils.isEmpty(storeAddress)) {
            storeAddressView1.setText(storeAddress);
        } else {
            storeAddressView1.setVisibility(View.GONE);
        }
        // set City, State & Zipcode
        StringBuffer storeCityStateZip = new StringBuffer();
        if (!TextUtils.isEmpty(storeCity)) {
            storeCityStateZip.append(storeCity);
            if (!TextUtils.isEmpty(storeState)) {
                storeCityStateZip.append(", " + storeState);
                if (!TextUtils.isEmpty(storeZipCode)) {
                    storeCityStateZip.append(" " + storeZipCode);
                }
            }
        } else if (!TextUtils.isEmpty(storeState)) {
            storeCityStateZip.append(storeState);
        } else if (!TextUtils.isEmpty(storeZipCode)) {
            storeCityStateZip.append(storeZipCode);
        }
        if (storeCityStateZip.length() > 0) {
            storeAddressView2.setText(storeCityStateZip.toString());
        } else {
            storeAddressView2.setVisibility(View.GONE);
        }
        // set Phone-number
        if (!TextUtils.isEmpty(storePhone)) {
            phoneView.setText(storePhone);
        } else {
            phoneView.setVisibility(View.GONE);
        }
        // set Store name
        if (!TextUtils.isEmpty(storeName)
                && (!TextUtils.isEmpty(storeAddress)
                || !TextUtils.isEmpty(storePhone) || storeCityStateZip
                .length() > 0)) {
            storeNameView.setText(storeName);
        } else {
            storeNameView.setVisibility(View.GONE);
        }
    }

}
