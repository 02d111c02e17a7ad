/*
 * Runs a store search screen. A full-screen helper dialog takes either a coupon or store keyword,
 * or a business keyword with a location and a category. The fragment then either lists stores
 * found by the server or opens a web page of business results. A store search runs
 * fetchStoresFromServer and checkBusinessLogicBeforeSearchingStoresFromServer, which choose a
 * download mode from the GPS state; callSearchStoreFromServerWs then sends the request,
 * saveStoresToProvider replaces the chooser 27 rows in the content provider, and loader 16 reads
 * them back into SearchResultAdapter. A business search builds searchUrl in
 * prepareBusinessSearchUrl or prepareBusinessDataUrlForGps and passes it to CustomWebViewActivity
 * through searchBusinessProduct. locationRequestId and downloadMode are shared state that decide
 * what a location update, a permission answer or a set-location result continues with, and
 * favorite taps are held in two LongSparseArrays until onPause writes them to the provider.
 */
package com.mm.views.ui;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.BusinessCategoryResponse;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.ErrorResponse;
import com.mm.views.model.LocalStoreListResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.NearbyStoreResponse;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.Offers;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.phone.SetLocationActivity;
import com.mm.views.ui.phone.SponsoredDetailActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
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
import app.helper.CategoryListHelper;
import app.helper.FavoriteSyncHelper;
import app.helper.MailHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.StringHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SearchResultFragment.java
 * <p/>
 * Shows the search helper dialog for store and business search and lists the stores found.
 */
public class SearchResultFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener {

    /**
     * Per-store favorite state kept while this screen is open. favoriteFlag 1 means the provider
     * already holds the store as favorite, either loaded from the cursor or re-favorited after an
     * unfavorite in this visit. 0 means it was favorited only here and still has to be written by
     * updateStoresFavoriteFlags.
     */
    private class FavoriteStoreEntry {

        /**
         * Key of this entry in favoriteStores or unfavoriteStores. It is parsed from column 1 of
         * the loaded cursor, or from the store id string of the tapped row.
         */
        public long storeId;

        /**
         * Decimal text of the store's chooser. updateStoresFavoriteFlags concatenates it into the
         * COUPON_CHOOSER selection when it copies the store's coupons, so it must hold digits
         * only.
         */
        public String couponChooser;

        public int favoriteFlag;
    }

    /**
     * Inflated list layout. hideActionBar makes it invisible while the helper dialog is open,
     * showActionBar shows it again, and onDestroy unbinds its views.
     */
    private ViewGroup rootView;

    /**
     * Set only in bindSearchHelperDialogView, so it stays null until the helper dialog has been
     * built once. Its text shows the current location choice: the GPS label, a zip code, or city
     * and state.
     */
    private Button locationButton;//select location

    /**
     * Set in bindSearchHelperDialogView. showBusinessCategory writes the name of the chosen
     * category into it.
     */
    private Button categoryButton;

    /**
     * Category names from CategoryListHelper. searchBusinessProduct indexes this array with the
     * saved BusinessCategoryItemSeleccted position, so that position must be within its bounds.
     * onDestroy sets it to null.
     */
    private String[] categories;

    /**
     * Log tag, and also the prefix of each saved-state key below, so renaming it changes the keys.
     */
    private final String tag = "SearchResultFragment";

    /**
     * Each of these five keys is written in onSaveInstanceState and read back in onCreate when the
     * fragment is recreated.
     */
    private final String locationRequestIdKey = tag + "#LocationRequestId";

    private final String downloadModeKey = tag + "#CurrentDownloadMode";

    private final String gpsSettingKey = tag + "#FromGpsSettingScreen";

    private final String dealsScreenKey = tag + "#FromDealsScreen";

    private final String localScreenKey = tag + "#FromLocalScreen";

    /**
     * Set in callSearchStoreFromServerWs just before the request goes out and cleared in
     * searchStores. It selects the header mapping in getGroupHeaderTitle, and it decides whether
     * an empty or sponsored result shows dialog 12 or 13 instead of a toast.
     */
    private boolean serverSearchMode = false;

    /**
     * Keyword shared by both kinds of search. showSearchHelperDialog sets it to null each time the
     * dialog opens, callSearchStoreFromServerWs does nothing while it is empty, and loadAd adds it
     * to the ad request as a keyword.
     */
    private String searchString;

    /**
     * Business URL under construction. prepareBusinessSearchUrl resets it to the base and appends
     * the location, prepareBusinessDataUrlForGps appends coordinates instead, and
     * searchBusinessProduct appends the keyword and the category.
     */
    private String searchUrl;

    private CustomRecyclerView storeRecyclerView;

    private EditText couponSearchText;// text view to hold coupons search keyword entered by user

    private EditText businessSearchText;// text view to hold business search keyword entered by user

    /**
     * The alert dialog last built by showAlertDialog. dismissActiveDialog closes it and sets this
     * field to null.
     */
    private AlertDialog activeDialog;

    /**
     * Default headers that onCreate replaces with string resources. getGroupHeaderTitle maps the
     * store type of each section to one of these four.
     */
    private String sponsoredHeader = "Sponsored offers";

    private String brandsHeader = "Brands offers";

    private String organicHeader = "Business Listings";

    private String localHeader = "Local offers";

    private SearchResultAdapter storeAdapter;

    /**
     * Created in onCreate. Used to dismiss progress dialogs and to post the handling of an empty
     * result in handleLoadFinished.
     */
    private Handler handler;

    /**
     * The full-screen search helper dialog, or null when none has been recorded or it was
     * dismissed through hideSearchHelperDialog or dismissCancellableDialog.
     */
    private Dialog cancellableDialog;

    private LinearLayout adContainer = null;

    /**
     * Maps a store id to its FavoriteStoreEntry for every store that shows as favorite.
     * populateFavoriteStatus rebuilds it on each load, and taps change it until
     * updateStoresFavoriteFlags writes it out.
     */
    private LongSparseArray favoriteStores = new LongSparseArray();

    /**
     * Stores the provider holds as favorite but that were unfavorited during this visit.
     * updateStoresFavoriteFlags clears their FAVORITE column and deletes their chooser 24 copies.
     */
    private LongSparseArray unfavoriteStores = new LongSparseArray();

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    /**
     * Value written to the FAVORITE column and to favoriteFlag. favoriteOff is the matching 0.
     */
    private final int favoriteOn = 1;

    private final int favoriteOff = 0;

    /**
     * Location source for server and business searches: 0 uses saved coordinates, 1 the home zip
     * code, 2 an entered zip or location, and 3 city and state. See callSearchStoreFromServerWs
     * and prepareBusinessSearchUrl for how each value is sent.
     */
    private byte downloadMode;

    /**
     * When true and loader 15 returns no rows, the posted runnable in handleLoadFinished starts a
     * server search and clears the flag. searchStores also clears it.
     */
    private boolean localSearchPending = false;

    /**
     * Extras of the last successful SetLocationActivity result. Mode 3 reads the
     * setLocationUserCity and setLocationUserState entries from it.
     */
    private Bundle locationExtras;

    /**
     * Which flow is waiting for a location: searchBusiness or searchServer, or -1 for none. The
     * location observer, the permission callbacks and locationResultRunnable branch on it, and it
     * is saved across recreation.
     */
    private byte locationRequestId = -1;

    /**
     * Marks the business-search flow in locationRequestId. searchServer, just below, marks the
     * store-search flow.
     */
    private static final byte searchBusiness = 3;

    private static final byte searchServer = 4;

    /**
     * Passed as the adapterType argument when the adapter is built in bindView. It is set to 15
     * there and in handleLoadFinished.
     */
    private int listLimit;

    /**
     * Source of single location fixes. requestLocationUpdate attaches locationObserver before
     * registering, and removeLocationUpdate detaches and unregisters it.
     */
    private LocationHandler locationProvider;

    private LocationUpdateObserver locationObserver;

    /**
     * Set when the user is sent to the system location settings from dialog 9. onResume retries
     * the server search only when this flag is set, the GPS permission flag is on and the mode is
     * 0. It is cleared once location turns out to be enabled or the location screen opens.
     */
    private boolean fromGpsSettings = false;

    private final int defaultCode = 0;

    /**
     * When true, the next back key in the helper dialog does not finish the activity. The key
     * listener resets it to false on every key event.
     */
    private boolean skipHomeFinish = false;

    /**
     * When true, onResume reopens the helper dialog once and then clears the flag. It is saved and
     * restored across recreation.
     */
    private boolean fromDealsScreen = false;

    /**
     * Cleared in onCreate whenever it holds items.
     */
    private List pendingList = new LinkedList<>();

    /**
     * Set by onActivityResult for request 9000, the Play services error dialog. The next onResume
     * opens the location screen instead of loading an ad.
     */
    private boolean locationSettingsResult = false;

    /**
     * Read from the launching intent on first creation and restored after that. When true,
     * callSearchStoreFromServerWs calls the local-store endpoint; otherwise it calls the
     * retail-store endpoint.
     */
    private boolean fromLocalScreen = false;

    /**
     * Inflates the list layout, makes its toolbar the support action bar and wires the list in
     * bindView. The search helper dialog is opened later, from onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.info(tag, "onCreateView");

        // Needed so that onCreateOptionsMenu is called to add the favorite and search menu items.
        setHasOptionsMenu(true);

        // Inflated without a parent, so the full-size layout params are set by hand below.
        rootView = (ViewGroup) inflater.inflate(com.mm.views.R.layout.fragment_list, null);

        Toolbar toolbar = (Toolbar) rootView.findViewById(com.mm.views.R.id.textView_actionbar_title_ref);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        bindView(rootView);

        return rootView;
    }

    /**
     * To populate views
     *
     * @param view
     */
    private void bindView(View view) {

        // Both branches set the same action bar title. Only outside HomeActivity is the slide-menu
        // icon turned into a back arrow that finishes the host activity.
        AppLog.info(tag, "bindView");

        // initialize the ActionBar ...
        if (getActivity() instanceof HomeActivity) {

            UIUtils.createActionBarFromResource(com.mm.views.R.string.search_result, false, true, false,
                    (AppCompatActivity) getActivity());

        } else {

            UIUtils.createActionBarFromResource(com.mm.views.R.string.search_result, false, true, false,
                    (AppCompatActivity) getActivity());

            // Looks the icon up inside the custom view of the support action bar that
            // createActionBarFromResource has just set up.
            ImageView imageViewSlide = (ImageView) ((AppCompatActivity) getActivity())
                    .getSupportActionBar().getCustomView().findViewById(com.mm.views.R.id.ImageView_Slide_Menu_icon);

            imageViewSlide.setImageDrawable(getResources().getDrawable(
                    com.mm.views.R.drawable.ic_wrapper_arrow_back));

            imageViewSlide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    getActivity().finish();
                }
            });

            imageViewSlide.setVisibility(View.VISIBLE);

        }

        // Hides the toolbar view that onCreateView registered as the support action bar.
        view.findViewById(com.mm.views.R.id.textView_actionbar_title_ref).setVisibility(View.GONE);

        adContainer = (LinearLayout) view.findViewById(com.mm.views.R.id.LinearLayout_BottomAd);

        // setup list view ...
        storeRecyclerView = (CustomRecyclerView) view.findViewById(com.mm.views.R.id.RecyclerView_search_list);
        storeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setListLimit(15);

        // The adapter starts without cursors. handleLoadFinished swaps in each cursor the loader
        // returns.
        storeAdapter = new SearchResultAdapter(getActivity(), null, null, getListLimit());

        storeRecyclerView.setAdapter(storeAdapter);
    }

    private int getListLimit() {
        return listLimit;
    }

    private void setListLimit(int limit) {
        listLimit = limit;
    }

    private void setDownloadMode(byte mode) {
        downloadMode = mode;
    }

    /**
     * Fetches the shared ImageLoader singleton on first use and caches it in the field.
     */
    private ImageLoader getImageLoader() {

        if (imageLoader == null) {

            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once and shared by every row: a background color while loading, a generic category
     * image on failure or for an empty URI, and caching both in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions() {

        if (displayOptions == null) {

            displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(com.mm.views.R.color.color_list_logo_bg)
                    .showImageOnFail(com.mm.views.R.drawable.category_general).showImageForEmptyUri(com.mm.views.R.drawable.category_general)
                    .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }

        return displayOptions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        AppLog.info(tag, "onActivityCreated");

        // The helper dialog opens as soon as the screen is created, so the list stays empty until
        // a search runs.
        showSearchHelperDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initHelper(false, tag);

        AppLog.info(tag, "onCreate");

        //set the screen to portrait mode
        if (AppConfig.PORTRAIT_ONLY) {

            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Resources res = getResources();

        // On recreation, the location flow, download mode and screen flags come from the saved
        // bundle. On first creation, only fromLocalScreen is read, from the launching intent.
        if (savedInstanceState != null) {

            locationRequestId = savedInstanceState.getByte(locationRequestIdKey);

            setDownloadMode(savedInstanceState.getByte(downloadModeKey));

            fromGpsSettings = savedInstanceState.getBoolean(gpsSettingKey);

            fromDealsScreen = savedInstanceState.getBoolean(dealsScreenKey);

            fromLocalScreen = savedInstanceState.getBoolean(localScreenKey);

        } else {

            Bundle bundle = getActivity().getIntent().getExtras();

            if (bundle != null) {

                fromLocalScreen = bundle.getBoolean("SearchResultFragment#comingfromlocalscreen");
            }
        }

        // Replaces the default header texts with localized resources before any section is bound.
        sponsoredHeader = res.getString(com.mm.views.R.string.list_section_header_sponsored);

        brandsHeader = res.getString(com.mm.views.R.string.list_section_header_brands);

        organicHeader = res.getString(com.mm.views.R.string.list_section_header_organic);

        localHeader = getResources().getString(com.mm.views.R.string.list_section_header_local);

        handler = new Handler();

        locationProvider = new LocationHandler();

        locationObserver = new LocationUpdateObserver();

        // Base of the business search URL. It ends in "?", so the first field appended after it
        // needs no "&".
        searchUrl = "https://www.service.example/coupons-n/rest/find/business?";

        // Loads the category names once here; showBusinessCategory reloads them each time the list
        // is shown.
        categories = CategoryListHelper.getStoreCategories(getActivity());

        if (pendingList != null && !pendingList.isEmpty()) {
            pendingList.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Favorites opens FavoriteStoresActivity with FLAG_ACTIVITY_CLEAR_TOP, search reopens the
        // helper dialog, and home finishes the activity. Every case still passes the item on to
        // the superclass.
        switch (item.getItemId()) {

            case com.mm.views.R.id.menu_favorite_store: {

                Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                break;
            }

            case com.mm.views.R.id.menu_search: {

                showSearchHelperDialog();

                break;
            }

            case android.R.id.home: {

                getActivity().finish();

                break;
            }
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {

        super.onResume();

        AppLog.debug(tag, "onResume() mSearchString = " + searchString);

        // A return from the Play services error dialog sends the user to the location screen. On
        // that resume the GPS retry, the ad load and the deals check are all skipped.
        if (locationSettingsResult) {

            locationSettingsResult = false;

            showLocationScreen();
        }

        else {

            //check if location flag is on and user has manually enabled or disabled GPS in settings
            if (LocationUtils.getGpsPermissionFlag() && downloadMode == 0 && fromGpsSettings) {

                // Returning from system location settings with the GPS permission flag on and GPS
                // mode selected restarts the server-search location checks.
                checkBusinessLogicBeforeSearchingStoresFromServer();
            }

            // Sets the mediation unit id only when none is set yet, then requests an ad that
            // carries the current keyword.
            if (TextUtils.isEmpty(adView.getAdUnitId())) {
                adView.setAdUnitId(
                        getResources().getString(com.mm.views.R.string.banner_ads_mediation_key));
            }

            loadAd();

            if (this.fromDealsScreen) {

                showSearchHelperDialog();

                this.fromDealsScreen = false;
            }
        }
    }


    @Override
    public void onDestroy() {

        AppLog.info(tag, "onDestroy");

        // Closes the helper dialog, destroys the ad, unbinds the view tree and detaches the
        // location observer before the superclass call.
        hideSearchHelperDialog();

        if (adView != null) {
            adView.destroy();
        }

        categories = null;

        if (rootView != null) {

            //unbind views
            UIUtils.unbindViews(rootView.findViewById(com.mm.views.R.id.fragment_list_root_view));

            System.gc();
        }


        removeLocationUpdate();

        super.onDestroy();
    }


    @Override
    public void onPause() {

        AppLog.info(tag, "onPause");

        pauseAndDestroyAd();

        dismissActiveDialog();

        // Favorite changes made since the last load are written to the provider here, so they are
        // committed when the screen pauses.
        updateStoresFavoriteFlags();

        ProgressDialogHelper.dismissProgressDialog();

        // Cancels the enqueued server calls. Their failure callbacks see call.isCanceled() and
        // show no error toast.
        cancelPendingCalls();

        super.onPause();
    }


    /**
     * Acts only when the ad container exists: it pauses the banner, removes it from the container,
     * destroys it and sets adView to null.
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

    /**
     * Runs after saveStoresToProvider has written the chooser 27 rows. Both loaders are destroyed
     * so their old cursors are released, the progress dialog is closed, and loader 16 is started
     * again so it reads the new rows.
     */
    public void onSearchResultFoundFromServer() {

        AppLog.debug(tag, "searchResultFoundFromServerDoSomething()");

        LoaderManager.getInstance(this).destroyLoader(15);

        LoaderManager.getInstance(this).destroyLoader(16);

        ProgressDialogHelper.dismissProgressOnHandler(handler);

        LoaderManager.getInstance(this).initLoader(16, null, SearchResultFragment.this);

    }

    /**
     * Saves the five values that onCreate restores. The keyword, the favorite arrays and the
     * loaded rows are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        AppLog.info(tag, "onSaveInstanceState");

        outState.putByte(locationRequestIdKey, locationRequestId);

        outState.putByte(downloadModeKey, downloadMode);

        outState.putBoolean(gpsSettingKey, fromGpsSettings);

        outState.putBoolean(dealsScreenKey, fromDealsScreen);

        outState.putBoolean(localScreenKey, fromLocalScreen);

        super.onSaveInstanceState(outState);
    }

    /**
     * List adapter for the searched stores with section headers.
     */
    public class SearchResultAdapter extends CursorRecyclerAdapter {

        /**
         * One listener shared by every row. Favorite, call and map taps reach StoreEventListener
         * together with the row's store data.
         */
        private StoreEventListener favClickListener = new StoreEventListener();

        private Context context;

        public SearchResultAdapter(Context context, Cursor c, Cursor cSection, int adapterType) {
            super(context, c, cSection, adapterType);
            this.context = context;
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // Rows are grouped under a header per store type (column 15).
            return cursor.getString(15);
        }

        /**
         * Fills a store row from the cursor, which the base adapter has already moved to the
         * matching row. It then sets the favorite icon from favoriteStores and loads the category
         * image.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {
            ViewHolderStores vhStores = (ViewHolderStores) holder;
            vhStores.populateView(cursor, null, position);
            // The click handler keeps the cursor and the adapter position, and moves the shared
            // cursor again at click time, after subtracting the base adapter's section offset for
            // that position. This is needed because binding other rows has moved the cursor since.
            vhStores.mRootView_RelativeLayout_stores.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cursor.moveToPosition(position - getSectionOffset(position));
                    onListItemClick(cursor);
                }
            });

            // Column 1 holds the store id. The icon follows favoriteStores rather than the cursor,
            // so taps not yet written to the provider still show.
            long storeID = cursor.getLong(1); // store id index

            if (favoriteStores.get(storeID) != null) {

                vhStores.mImageViewFavoriteIcon
                        .setImageDrawable(context.getResources().getDrawable(com.mm.views.R.drawable.ic_wrapper_favorite_enable));
            } else {

                vhStores.mImageViewFavoriteIcon
                        .setImageDrawable(context.getResources().getDrawable(com.mm.views.R.drawable.ic_wrapper_favorite_disable));
            }

            // The image URL is read from preferences under "localStores" plus the row's category.
            // A missing key gives an empty string, which the display options turn into the generic
            // category image.
            String localArea = AppPreferences.getPreferences().getString("localStores" + vhStores.mStoreCategory, "");

            getImageLoader().displayImage(localArea, new ImageViewAware(vhStores.mImageViewStoreIcon, false),
                    getDisplayOptions(), null);

        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor) {
            //Un used
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {

        }

        /**
         * The section key, which is the store type in column 15, becomes the display title. An
         * unknown type gives an empty title.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, String title) {

            title = getGroupHeaderTitle(title);
            ((HeaderViewHolder) holder).setHeaderTitle(title);
        }

        /**
         * Rows are inflated without a parent and wrapped in StoreViewHolder, which gets the shared
         * favorite listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.mm.views.R.layout.row_for_local_store, null);

            ViewHolderStores vhStores = new StoreViewHolder(view);

            vhStores.setFavClickListener(favClickListener);

            return vhStores;
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            return null;
        }

        /**
         * Header rows use the list_header layout, inflated with the parent's layout params but not
         * attached.
         */
        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

            View view = LayoutInflater.from(SearchResultFragment.this.getContext())
                    .inflate(com.mm.views.R.layout.list_header, parent, false);

            return new HeaderViewHolder(view);
        }

        /**
         * Both modes map "Brand" and "Local" with case-sensitive matches. Only in server search
         * mode are "Daily Deals" and "xAD_Sponsored" mapped to the sponsored header and
         * "xAD_Organic" to the listings header, ignoring case. Example: "xAD_Organic" gives
         * organicHeader after a server search but an empty title after a local load. obj must be a
         * non-null String.
         */
        public String getGroupHeaderTitle(Object obj) {

            String groupName = "";

            if (serverSearchMode) {

                groupName = (String) obj;

                AppLog.info(tag, "getGroupCustomFormat(1): " + groupName);

                if (groupName.equals("Brand")) {

                    groupName = brandsHeader;

                } else if (groupName.equals("Local")) {

                    groupName = localHeader;

                } else if (groupName.equalsIgnoreCase("Daily Deals")
                        || groupName.equalsIgnoreCase("xAD_Sponsored")) {

                    groupName = sponsoredHeader;

                } else if (groupName.equalsIgnoreCase("xAD_Organic")) {

                    groupName = organicHeader;

                } else {
                    groupName = "";
                }

            } else {

                groupName = (String) obj;

                AppLog.info(tag, "getGroupCustomFormat(1): " + groupName);

                if (groupName.equals("Brand")) {

                    groupName = brandsHeader;

                } else if (groupName.equals("Local")) {

                    groupName = localHeader;

                } else {
                    groupName = "";
                }
            }

            return groupName;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView headerTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);

                headerTitle = (TextView) itemView.findViewById(com.mm.views.R.id.TextView_list_header_title);
            }

            public void setHeaderTitle(String title) {

                headerTitle.setText(title);
            }
        }
    }

    /**
     * Chooses a destination from the row data. A non-empty ad URL opens a web view; a sponsored
     * row with chooser 0 to 5 or 27 opens SponsoredDetailActivity; an organic row opens the map;
     * any other row opens OffersActivity if it has coupons. The cursor must already be on the
     * tapped row.
     */
    public void onListItemClick(Cursor cursor) {

        AppLog.debug(tag, "onListItemClick() ");


        Intent intentToCreateOffersActivity = new Intent(Intent.ACTION_VIEW);

        // Columns are read by index: 1 id, 2 name, 3 address, 4 city, 5 state, 6 zip, 7 phone, 8
        // and 9 latitude and longitude, 13 store URL, 14 chooser, 15 store type, 18 coupon count,
        // 21 ad URL and 22 offer tabs.
        String storeId = cursor.getString(1);
        String storeName = cursor.getString(2);
        String storeAddress = cursor.getString(3);
        String storeLat = cursor.getString(8);
        String storeLon = cursor.getString(9);
        String storeCity = cursor.getString(4);
        String storeState = cursor.getString(5);
        String storeZipcode = cursor.getString(6);
        String storeCallPhoneNo = cursor.getString(7);

        String storeType = cursor.getString(15);
        // Byte.parseByte and Integer.parseInt throw NumberFormatException on null or non-numeric
        // text, and Byte.parseByte also on values outside -128 to 127. So a row needs a numeric
        // chooser and coupon count before any branch runs.
        byte couponChooser = Byte.parseByte(cursor.getString(14));
        String url = cursor.getString(13);
        String adUrl = cursor.getString(21);

        int couponCount = Integer.parseInt(cursor.getString(18));


        // All extras are filled in first, so whichever activity is chosen below receives the same
        // store data.
        intentToCreateOffersActivity.putExtra("OffersFragment#store_id",
                storeId);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#coupon_chooser", couponChooser);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_name", storeName);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_address", storeAddress);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_city", storeCity);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_state", storeState);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_zip_code", storeZipcode);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_lat", storeLat);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_lon", storeLon);

        intentToCreateOffersActivity.putExtra(
                "OffersFragment#store_phone_no", storeCallPhoneNo);

        intentToCreateOffersActivity.putExtra("OffersFragment#store_id", cursor.getString(1));

        intentToCreateOffersActivity.putExtra("OffersFragment#store_category", cursor.getString(11));

        intentToCreateOffersActivity.putExtra("OffersFragment#store_description", cursor.getString(17));

        intentToCreateOffersActivity.putExtra("OffersFragment#store_url", url);

        intentToCreateOffersActivity.putExtra("OffersFragment#store_type", storeType);

        intentToCreateOffersActivity.putExtra("OffersFragment#offer_tabs", cursor.getString(22));

        // Passes this fragment's root view id so the offers screen can use it as its fragment
        // container.
        intentToCreateOffersActivity.putExtra("OffersFragment#fragmentContainerId", com.mm.views.R.id.fragment_list_root_view);

        if (!TextUtils.isEmpty(adUrl)) {
            StringBuilder urlOfStore = new StringBuilder();
            int position = adUrl.indexOf("http://");

            if (position == -1 && adUrl.indexOf("https://") == -1) {
                urlOfStore.append("http://").append(adUrl);
            } else {
                urlOfStore.append(adUrl);
            }

            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                // The list is hidden before the web view opens; handleLoadFinished makes it
                // visible again on the next load.
                storeRecyclerView.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);

                intent.putExtra("CustomWebviewFragment#web_url", urlOfStore.toString());

                intent.putExtra("CustomWebviewFragment#title", storeName);

                startActivity(intent);

            } else {

                ToastHelper.showToast(getActivity().getResources().getString(com.mm.views.R.string.toast_network_not_available),
                        getActivity());
            }

        } else if ((couponChooser == 4 ||
                couponChooser == 5 ||
                couponChooser == 3 ||
                couponChooser == 0 ||
                couponChooser == 1 ||
                couponChooser == 2 ||
                couponChooser == 27)
                && storeType.equalsIgnoreCase("xAD_Sponsored")) {

            // Clears the shared AppConfig.clickedStores list before the detail screen opens. The
            // offers path below clears it as well.
            AppConfig.clickedStores.clear();

            intentToCreateOffersActivity.setClass(getActivity(), SponsoredDetailActivity.class);

            startActivity(intentToCreateOffersActivity);

        } else if (storeType.equalsIgnoreCase("xAD_Organic")) {

            openMapForStore(storeId, storeName, storeAddress, storeLat, storeLon, storeCity,
                    storeState, storeZipcode, storeCallPhoneNo);

        } else {

            if (couponChooser == 4 ||
                    couponChooser == 5 ||
                    couponChooser == 3 ||
                    couponChooser == 0 ||
                    couponChooser == 1 ||
                    couponChooser == 2) {

                AppConfig.clickedStores.clear();

            } else {

                AppConfig.clickedStores.clear();
            }


            // A row with zero coupons shows a toast instead of opening an empty offers screen.
            if (couponCount != 0) {

                // Brand choosers open the offers screen in brand mode
                if (couponChooser >= 6 && couponChooser <= 19) {

                    intentToCreateOffersActivity.putExtra(
                            "OffersFragment#isComingFromBrandsScreen", true);
                }

                intentToCreateOffersActivity.setClass(getActivity(),
                        OffersActivity.class);

                startActivity(intentToCreateOffersActivity);

            } else {

                ToastHelper.showToast(getActivity().getString(com.mm.views.R.string.toast_no_offer_found),
                        getActivity());
            }
        }


        final String store = storeType;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (store != null) {

                    store.equalsIgnoreCase("Local");
                }

            }

        };

        new Thread(runnable).start();
    }

    // called when a new Loader needs to be created
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Creates loader 15, a local search over an id list, or loader 16, the stored server
        // results. Any other id gets null.
        AppLog.info(tag, "onCreateLoader");

        switch (id) {

            case 15: {

                AppLog.info(tag, "  onCreateLoader() : QUERY_TYPE_SEARCH_STORE_RESULT");

                // Loader 15 needs a non-null args bundle whose "store_id_list" is a
                // comma-separated id list, which is placed directly into the IN clause. Example:
                // "5,42" selects STORE_ID IN (5,42). Only choosers 6 to 23 are kept, GROUP BY
                // keeps one row per store, and rows are sorted by chooser and then by name.
                return new CursorLoader(
                        getActivity(),
                        DataProviderContract.StoreTable.STORE_URI,
                        null,
                        "STORE_ID IN ("
                                + args.getString("store_id_list")
                                + ") AND ((STORE_CHOOSER BETWEEN 20 AND 23) OR (STORE_CHOOSER BETWEEN 6 AND 19)) GROUP BY STORE_ID",
                        null,
                        "STORE_CHOOSER,STORE_NAME");

            }

            case 16: {

                AppLog.info(tag, "  onCreateLoader() : QUERY_TYPE_SEARCHED_STORES");

                // Loader 16 reads every store saved with chooser 27. Both server callbacks write
                // their results under that chooser through saveStoresToProvider.
                return new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI,
                        null, "STORE_CHOOSER= ?", new String[]{"27"},
                        "STORE_CHOOSER");
            }
        }
        return null;
    }

    // called when a previously created loader has finished loading
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        handleLoadFinished(loader, (Cursor) data);
    }


    /**
     * Swaps the cursor in first, so the list always shows the latest load. Then it rebuilds the
     * favorite state, closes progress, and decides on a result dialog, a toast or a fallback
     * server search.
     */
    public void handleLoadFinished(Loader loader, final Cursor cursor) {

        AppLog.debug(tag, "  onLoadFinished() ");

        storeAdapter.swapCursor(cursor);

        // A null cursor leaves the list empty and only closes the progress dialog.
        if (cursor == null) {

            ProgressDialogHelper.dismissProgressOnHandler(handler);
            return;
        }

        // Stops here once the fragment has no activity, because the steps below show views,
        // dialogs and toasts.
        if (getActivity() == null) {

            return;
        }

        if (storeRecyclerView.getVisibility() == View.GONE) {

            storeRecyclerView.setVisibility(View.VISIBLE);
        }

        // Rebuilds favoriteStores and unfavoriteStores from this cursor, discarding the entries of
        // earlier loads.
        populateFavoriteStatus(cursor);

        final int loaderId = loader.getId();

        // Copied for the posted runnable, which may run after serverSearchMode has changed.
        final boolean serverSearch = serverSearchMode;

        if (loaderId == 15 || loaderId == 16) {

            AppLog.debug(tag, "  onLoadFinished(): QUERY_TYPE_SEARCH_STORE_RESULT or "
                    + "_SEARCHED_STORES: store count= " + cursor.getCount());

            if (serverSearchMode)
                setListLimit(15);
            else
                setListLimit(15);

            // A non-empty server result with a keyword shows dialog 12 when its first row is
            // sponsored or organic. Only the first row's type is checked.
            if (serverSearchMode && cursor.getCount() > 0 && !TextUtils.isEmpty(searchString)) {

                cursor.moveToFirst();

                String storeType = cursor.getString(15);

                if (storeType.equalsIgnoreCase("xAD_Sponsored")
                        || storeType.equalsIgnoreCase("xAD_Organic")) {
                    showAlertDialog(12);
                }
            }

            ProgressDialogHelper.dismissProgressOnHandler(handler);

        } else {

            ProgressDialogHelper.dismissProgressOnHandler(handler);
        }

        // An empty result is handled in a runnable posted to the handler, so it runs after this
        // loader callback returns.
        if (cursor.getCount() == 0) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // A pending local search with no rows falls back to the server. Otherwise an
                    // empty server search with a keyword shows dialog 13, and an empty local
                    // result shows a toast.
                    if (localSearchPending && loaderId == 15) {

                        localSearchPending = false;

                        AppLog.info(tag, "onLoadFinished(): Store localy not found, make server search : " + searchString);

                        fetchStoresFromServer();
                    } else {

                        if (loaderId == 15 || loaderId == 16) {
                            if (serverSearch) {
                                if (!TextUtils.isEmpty(searchString)) {
                                    showAlertDialog(13);
                                }
                            } else {
                                ToastHelper.showCenteredToast(com.mm.views.R.string.no_store_found, getActivity());
                            }
                        }
                    }
                }

            });
        }
    }


    // called when a previously created loader is being reset, and thus making its data unavailable
    @Override
    public void onLoaderReset(Loader loader) {

        AppLog.info(tag, "onLoaderReset");

        // Releases the cursor the loader is about to close, so the adapter never reads a closed
        // cursor.
        storeAdapter.swapCursor(null);

    }


    /**
     * Shows the location consent dialog only when the app's GPS permission flag is off on a device
     * that has GPS. Devices without GPS go straight to the checks, which then use the home zip
     * code.
     */
    private void fetchStoresFromServer() {

        if (LocationUtils.getGpsPermissionFlag() || !UIUtils.hasGps(getActivity())) {

            AppLog.debug(tag, "fetchSearchStorefromServer(): checkBusinessLogicBeforeSearchingStoresFromServer()");

            checkBusinessLogicBeforeSearchingStoresFromServer();

        } else {

            AppLog.debug(tag, "fetchSearchStorefromServer(): askForLocationAccessPermission()");

            askForLocationPermission();
        }
    }

    /**
     * To capture click listeners for favorite, call and map events
     */
    private class StoreEventListener implements BaseViewHolder.ViewHolderEventListener {

        /**
         * Opens the dialer with the number filled in. A device without telephony, or a row without
         * a number, gets a toast instead.
         */
        @Override
        public void onCallIconClicked(String phoneNo, String storeName) {

            if (!UIUtils.hasTelephony(getActivity())) {

                ToastHelper.showCenteredToast(com.mm.views.R.string.toast_call_feature_not_supported,
                        getActivity());

            } else {

                if (!TextUtils.isEmpty(phoneNo)) {

                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                            + phoneNo));

                    startActivity(dialIntent);

                } else {

                    ToastHelper.showCenteredToast(com.mm.views.R.string.phone_number_not_available,
                            getActivity());
                }

            }

        }

        /**
         * Needs a network connection because markFavoriteStore calls the server at once. The
         * provider itself is only updated on pause by updateStoresFavoriteFlags.
         */
        @Override
        public void onFavouriteIconClicked(View view, int position, String storeId, byte couponChooser,
                                           boolean alreadyFavorite, String storeName, String type, String localInfo) {

            AppLog.debug(tag, "onFavouriteIconClicked(): StoreId = " + storeId);

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {

                ToastHelper.showCenteredToast(com.mm.views.R.string.network_not_available_message, getActivity());

                return;
            }

            // Integer.parseInt limits ids to the int range and throws on non-numeric text. The
            // value is widened to long to key both sparse arrays.
            long sID = Integer.parseInt(storeId);

            Resources res = getActivity().getResources();

            // No entry means the row currently shows as not favorite, so this tap favorites it.
            if (favoriteStores.get(sID) == null) {

                AppLog.debug(tag, "onFavouriteIconClicked(): Set FAV, \tstoreId = " + sID + ", mPosition = " + position);

                markFavoriteStore(storeId, true);

                ImageView imageView = (ImageView) view;

                imageView.setImageDrawable(res.getDrawable(com.mm.views.R.drawable.ic_wrapper_favorite_enable));

                FavoriteStoreEntry favoriteStoreEntry = new FavoriteStoreEntry();

                // Example: a store loaded as favorite is tapped off, which moves it to
                // unfavoriteStores, then tapped on again. The pending unfavorite is dropped and
                // the flag becomes 1, so nothing is written on pause. A store that was never
                // favorite gets flag 0 and is inserted on pause.
                if (unfavoriteStores.get(sID) != null) {

                    unfavoriteStores.remove(sID);

                    favoriteStoreEntry.favoriteFlag = (favoriteOn);

                } else {

                    favoriteStoreEntry.favoriteFlag = (favoriteOff);

                }


                favoriteStoreEntry.storeId = sID;

                // Stored as decimal text, so chooser 27 becomes "27", because it is concatenated
                // into the coupon query in updateStoresFavoriteFlags.
                favoriteStoreEntry.couponChooser = "" + (int) couponChooser;

                favoriteStores.put(sID, favoriteStoreEntry);

            } else {

                AppLog.debug(tag, "onFavouriteIconClicked(): Set UN-FAV, \tstoreId = " + sID + ", mPosition = " + position);

                markFavoriteStore(storeId, false);

                ImageView imageView = (ImageView) view;

                imageView.setImageDrawable(getActivity().getResources().getDrawable(com.mm.views.R.drawable.ic_wrapper_favorite_disable));

                // Only entries the provider already holds, flag 1, need undoing on pause. An entry
                // added during this visit, flag 0, is simply removed.
                if (((FavoriteStoreEntry) favoriteStores.get(sID)).favoriteFlag == favoriteOn) {

                    unfavoriteStores.put(sID, (FavoriteStoreEntry) favoriteStores.get(sID));
                }

                favoriteStores.remove(sID);

            }

        }

        /**
         * Map taps use the same checks and intent as an organic row click.
         */
        @Override
        public void onMapIconClicked(String storeId, String storeName, String storeAddress, String latString,
                                     String lngString, String city, String state, String storeZipCodeString, String phoneNo) {

            openMapForStore(storeId, storeName, storeAddress, latString, lngString, city, state,
                    storeZipCodeString, phoneNo);

        }

    }

    private static class StoreViewHolder extends ViewHolderStores {

        StoreViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Handles one location answer and detaches itself first, so later updates are ignored. A
     * Location continues the waiting flow. A String or an ApiException sends a business search to
     * the location screen with a toast, and sends a store search to the server in home zip mode 1.
     */
    private class LocationUpdateObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {

            removeLocationUpdate();

            ProgressDialogHelper.dismissProgressOnHandler(handler);

            if (data instanceof Location) {

                onLocationUpdated((LocationHandler) observable, (Location) data);

            } else if (data instanceof String) {

                if (locationRequestId == searchBusiness) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showCenteredToast(com.mm.views.R.string.toast_location_not_available, getActivity());
                        }
                    });
                    showLocationScreen();

                } else if (locationRequestId == searchServer) {

                    setDownloadMode((byte) 1);

                    callSearchStoreFromServerWs();
                }

            } else if (data instanceof ApiException) {

                AppLog.debug(tag, ": LocationUpdateListener: location update(): ApiException");

                if (locationRequestId == searchBusiness) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showCenteredToast(com.mm.views.R.string.toast_location_not_available, getActivity());
                        }
                    });
                    showLocationScreen();

                } else if (locationRequestId == searchServer) {

                    setDownloadMode((byte) 1);

                    callSearchStoreFromServerWs();
                }
            }

            // Reset only after the branches above, and onLocationUpdated, have read it.
            locationRequestId = -1;
        }
    }


    /**
     * With a fresh fix, a business search appends the saved coordinates to the URL and runs, while
     * a store search runs in GPS mode 0.
     */
    private void onLocationUpdated(LocationHandler obLocationHandler, final Location location) {

        AppLog.debug(tag, "  locationUpdated(): " + location);

        if (locationRequestId == searchBusiness) {

            prepareBusinessDataUrlForGps();

        } else if (locationRequestId == searchServer) {

            setDownloadMode((byte) 0);

            callSearchStoreFromServerWs();
        }
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it removes the observer and
     * unregisters the provider.
     */
    private void removeLocationUpdate() {

        AppLog.debug(tag, "removeLocationUpdate()");

        if (locationProvider != null && getActivity() != null) {

            locationProvider.deleteObserver(locationObserver);

            locationProvider.unregister();
        }
    }

    /**
     * Asks for fine location through BaseActivity. If granted, it shows a cancellable progress
     * dialog and registers the observer. If denied, it continues the way the observer does for a
     * failed fix and resets locationRequestId.
     */
    private void requestLocationUpdate() {

        AppLog.debug(tag, "requestLocationUpdate()");

        ((BaseActivity) getActivity()).requestPermissions(com.mm.views.R.string.need_to_allow_access_to_location,
                com.mm.views.R.string.permission_toast_for_location,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},

                new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AppLog.info(tag, "requestLocationUpdate() : Location granted by user.");

                        ProgressDialogHelper.showProgressWithCancelRes(
                                com.mm.views.R.string.progress_bar_message_getting_current_location,
                                getActivity(), handler, cancelListener);

                        // The observer is added before register is called. When register returns
                        // a non-zero code, both are undone below.
                        locationProvider.addObserver(locationObserver);

                        // A non-zero return code is treated as a Google Play services status. A
                        // resolvable status shows the Play services error dialog with request code
                        // 9000, which onActivityResult turns into locationSettingsResult for the
                        // next resume.
                        int responseCode = locationProvider.register(getActivity().getApplicationContext(), 1, true, false);

                        if (responseCode != 0) {

                            ProgressDialogHelper.dismissProgressOnHandler(handler);

                            removeLocationUpdate();

                            if (GoogleApiAvailability.getInstance().isUserResolvableError(responseCode)) {

                                GoogleApiAvailability.getInstance().getErrorDialog(
                                        getActivity(), 9000, responseCode, new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        AppLog.info(tag, "GooglePlay Dialog Cancel clicked");

                                        // Cancelling the Play services dialog sends the user to
                                        // choose a location by hand.
                                        showLocationScreen();

                                        locationSettingsResult = false;
                                    }
                                }).show();

                            } else {

                                AppLog.info(tag, "This device is not supported. GooglePlayServices");
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.info(tag, "requestLocationUpdate() : Location denied by user.");

                        if (locationRequestId == searchBusiness) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showCenteredToast(com.mm.views.R.string.toast_location_not_available, getActivity());
                                }
                            });
                            showLocationScreen();

                        } else if (locationRequestId == searchServer) {

                            setDownloadMode((byte) 1);
                            callSearchStoreFromServerWs();
                        }

                        locationRequestId = -1;

                    }

                });

    }

    /**
     * Cancelling the "getting location" progress dialog stops listening and opens the manual
     * location screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            AppLog.debug(tag, "ProgressBar : onCancel()");

            removeLocationUpdate();

            showLocationScreen();
        }
    };

    /**
     * Appends the id to the pending list kept in preferences and sends only this id to the server.
     * Example: a stored "5" and storeID "42" give "5,42,", and an empty stored value gives ",42,".
     * The id is taken off the pending list only when the server answers status 200 without an
     * error; other pending ids stay for the next sync.
     */
    private void markFavoriteStore(String storeID, final boolean isFav) {

        String selectedFavStoresString = null;

        String unselectedFavStoresString = null;

        if (isFav) {

            selectedFavStoresString = AppPreferences.getSelectedFavStores();

            StringBuilder selectedFavStores = new StringBuilder();

            selectedFavStores.append(selectedFavStoresString).append(",").append(storeID).append(",");

            if (selectedFavStores.toString().startsWith(",")) {
                selectedFavStores.toString().substring(1, selectedFavStores.toString().length());
            }

            // To remove unnecessary space from string
            selectedFavStoresString = selectedFavStores.toString().replaceAll("\\s+", "");

            AppPreferences.setSelectedFavStores(selectedFavStoresString);

        } else {

            unselectedFavStoresString = AppPreferences.getUnselectedFavStores();

            StringBuilder unselectedFavStores = new StringBuilder();

            unselectedFavStores.append(unselectedFavStoresString).append(",").append(storeID)
                    .append(",");

            if (unselectedFavStores.toString().startsWith(",")) {
                unselectedFavStores.toString().substring(1,
                        unselectedFavStores.toString().length());
            }

            // To remove unnecessary space from string
            unselectedFavStoresString = unselectedFavStores.toString().replaceAll("\\s+", "");

            AppPreferences.setUnselectedFavStores(unselectedFavStoresString);

        }

        String storeCategory;

        if (isFav) {

            storeCategory = selectedFavStoresString;

        } else {

            storeCategory = unselectedFavStoresString;
        }

        // If storeCategory is not empty or null then only call the service
        if (TextUtils.isEmpty(storeCategory)) {

            return;
        }

        // To split the store id list by "," without square braces
        List<String> myList = Arrays.asList(storeID.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*"));

        // storeID holds a single id here, so the list usually has one element; blank parts are
        // skipped. Example: "42" gives [42]. A non-numeric part throws NumberFormatException from
        // Long.parseLong.
        int size = myList.size();

        List<Long> idList = new ArrayList<Long>();

        for (int i = 0; i < size; i++) {

            String productId = myList.get(i);

            if (!TextUtils.isEmpty(productId)) {

                long id = Long.parseLong(productId);

                idList.add(id);
            }
        }

        RequestManager.FavoriteStoreService favoriteStoreService = RequestManager.getInstance().getFavoriteStoreService(getActivity());

        // call the service according to select stores and unselect stores
        Call favoriteCall = null;

        // The same id list goes to the add or the remove endpoint, depending on isFav.
        if (isFav) {

            favoriteCall = favoriteStoreService.addFavoriteStores(idList);

        } else {

            favoriteCall = favoriteStoreService.removeFavoriteStores(idList);
        }

        favoriteCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {

                AppLog.info(tag, "markOrUnmarkcall: Inside failure");

                // If data fetching is failed we need to reset the service
                RequestManager.getInstance().resetFavoriteStoreService();
            }

            @Override
            public void onResponse(Call call, Response response) {

                // An answer that arrives after detachment, or while the activity finishes, is
                // ignored, and the id stays in the pending preference list.
                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {

                    return;
                }

                // Reset the service after getting the data
                RequestManager.getInstance().resetFavoriteStoreService();

                if (response.isSuccessful()) {

                    AppLog.info(tag, "markOrUnmarkcall: Inside success");

                    CommonResponse commonResponse = (CommonResponse) response.body();

                    if (commonResponse.status == 200) {

                        AppLog.info(tag, "markOrUnmarkcall: Inside success: response : Ok");

                        if (commonResponse.error != null) {

                            AppLog.info(tag,
                                    "markOrUnmarkcall: Inside success: response : Ok : failure");

                        } else {

                            AppLog.info(tag,
                                    "markOrUnmarkcall: Inside success: response : Ok : success");

                            if (isFav) {

                                // Removes ",id," from the pending list. Example: "5,42," with id
                                // 42 becomes "5", so the next append of id 7 gives "5,7,".
                                AppPreferences.setSelectedFavStores(AppPreferences.getSelectedFavStores().replace("," + storeID + ",", ""));

                            } else {

                                AppPreferences.setUnselectedFavStores(AppPreferences.getUnselectedFavStores().replace("," + storeID + ",", ""));
                            }
                        }

                    } else {

                        AppLog.info(tag,
                                "markOrUnmarkcall: Inside success: response : fail");
                    }

                } else {

                    AppLog.info(tag, "markOrUnmarkcall: Inside Success: failure"
                            + ErrorParser.parseError(response, getActivity()).getMessage());
                }

            }
        });
    }

    /**
     * Does nothing for an empty searchString. The request fields depend on downloadMode: 0 sends
     * saved lat and lon, 1 the home zip code, 2 StringHelper.enteredZipCode as zipCode, and 3 city and
     * state. Any other mode sends only searchString.
     */
    private void callSearchStoreFromServerWs() {

        AppLog.debug(tag, "callSearchStoreFromServerWS(): " + searchString + ", mode = " + (int) downloadMode);

        if (TextUtils.isEmpty(searchString)) {

            return;
        }

        // Dismisses the dialog, drops both loaders and loads the FavoriteSyncHelper data that
        // saveStoresToProvider reads. runOnUiThread runs this at once when the caller is already
        // on the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dismissActiveDialog();

                getLoaderManager().destroyLoader(15);

                getLoaderManager().destroyLoader(16);

                FavoriteSyncHelper.loadFavoriteStoreId(SearchResultFragment.this.getActivity());

                FavoriteSyncHelper.loadStoreChoosers(SearchResultFragment.this.getActivity());

                FavoriteSyncHelper.loadFavoriteOfferIds(SearchResultFragment.this.getActivity());
            }
        };

        getActivity().runOnUiThread(runnable);

        // Without network the search stops after this cleanup, and serverSearchMode is left
        // unchanged.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showCenteredToast(com.mm.views.R.string.toast_network_not_available, getActivity());
                }
            });

            return;
        }

        // Set before the request so the loaded result uses the server header mapping and the
        // server result dialogs.
        serverSearchMode = true;

        // Cancelling the progress dialog cancels the enqueued search call.
        ProgressDialogHelper.showKeyProgressRes(com.mm.views.R.string.progress_bar_message_searching_stores_from_server,
                getActivity(), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        AppLog.debug(tag, "ProgressBar : onCancel()");

                        cancelPendingCalls();
                    }
                }, null);

        HashMap<String, String> searchStoreParams = new HashMap<String, String>();

        switch (downloadMode) {

            case 0:

                // Index 0 is the latitude and index 1 the longitude, each sent as Java's decimal
                // string of the double.
                double latlong[] = LocationUtils.getSavedCoordinates(true, getActivity());

                searchStoreParams.put("lat", String.valueOf(latlong[0]));

                searchStoreParams.put("lon", String.valueOf(latlong[1]));

                break;

            case 1:

                searchStoreParams.put("zipCode", AppPreferences.getHomeZipCode());

                break;

            case 2:

                searchStoreParams.put("zipCode", StringHelper.enteredZipCode);

                break;

            case 3:

                searchStoreParams.put("city", StringHelper.enteredCity);

                searchStoreParams.put("state", StringHelper.enteredState);

                break;

            default:
                break;
        }

        searchStoreParams.put("searchString", searchString);

        RequestManager.SearchStoreService searchStoreService = RequestManager.getInstance()
                .getSearchStoreService(getActivity());

        // The endpoint depends only on fromLocalScreen. Both endpoints take the same parameter map
        // and store their results under chooser 27.
        if (fromLocalScreen) {

            callLocalSearch(searchStoreService, searchStoreParams);

        } else {

            callBrandsSearch(searchStoreService, searchStoreParams);
        }
    }

    /**
     * Replaces the stores and coupons of the given chooser in the provider with the server result
     */
    private void saveStoresToProvider(Context context, ArrayList stores, byte chooser) {

        try {

            // All deletes, inserts and the favorite update go into one list that is passed to a
            // single applyBatch call at the end.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // Old rows of this chooser are deleted even when the server returns no stores, so an
            // empty answer leaves an empty list.
            operations.add(ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI)
                    .withSelection("STORE_CHOOSER=" + (int) chooser, null).build());

            operations.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI)
                    .withSelection("COUPON_CHOOSER=" + (int) chooser, null).build());

            int size = 0;

            if (stores != null) {

                size = stores.size();
            }

            if (size > 0) {

                AppLog.debug("SearchStoreListOperation", "storeListSize " + size);

                for (int i = 0; i < size; i++) {

                    NearbyMallStore mallStore = (NearbyMallStore) stores.get(i);

                    int couponSize = 0;

                    if (mallStore.coupons != null) {

                        couponSize = mallStore.coupons.size();
                    }

                    // Tabs are joined as label#order[:]url with [,] between tabs, and tabs missing
                    // a label or a URL are skipped. Example: (Deals, 1, u1) and (Menu, 2, u2) give
                    // Deals#1[:]u1[,]Menu#2[:]u2.
                    StringBuilder offerTabs = new StringBuilder(1);

                    if (mallStore.addtabs != null) {

                        for (OfferTabInfo tabInfo : mallStore.addtabs) {

                            if (!TextUtils.isEmpty(tabInfo.label) && !TextUtils.isEmpty(tabInfo.url)) {

                                if (offerTabs.length() > 0) {
                                    offerTabs.append("[,]");
                                }

                                offerTabs.append(tabInfo.label);
                                offerTabs.append("#");
                                offerTabs.append(tabInfo.order);
                                offerTabs.append("[:]");
                                offerTabs.append(tabInfo.url);
                            }
                        }

                        // Assigned only when addtabs is not null.
                        mallStore.mStoreOfferTabs = offerTabs.toString();
                    }

                    // The store row is inserted with its coupon count and the name of its first
                    // coupon, or null when it has no coupons.
                    DataProviderContract.StoreTable.addInsertOperation(
                            DataProviderContract.StoreTable.STORE_URI, operations, mallStore, chooser, couponSize,
                            couponSize > 0 ? mallStore.coupons.get(0).name : null, false);

                    if (couponSize > 0) {

                        for (int index = 0; index < couponSize; index++) {

                            // A coupon whose id appears in FavoriteSyncHelper.offerIds is inserted
                            // with favorite flag 1; the inner loop stops at the first match.
                            long[] favoriteOfferIds = FavoriteSyncHelper.offerIds;

                            if (favoriteOfferIds != null) {

                                int length = favoriteOfferIds.length;

                                for (int x = 0; x < length; x++) {

                                    if (mallStore.coupons.get(index).id == FavoriteSyncHelper.offerIds[x]) {

                                        mallStore.coupons.get(index).mCouponFavoriteFlag = 1;

                                        break;
                                    }
                                }
                            }

                            // Each coupon carries its store's name, category and id, so coupon
                            // rows can be read without the store row.
                            mallStore.coupons.get(index).mStoreName = mallStore.name;

                            mallStore.coupons.get(index).mStoreCategory = mallStore.category;

                            mallStore.coupons.get(index).mStoreId = mallStore.id;

                            DataProviderContract.CouponTable.addInsertOperation(
                                    DataProviderContract.CouponTable.COUPON_URI, operations,
                                    mallStore.coupons.get(index), chooser);
                        }
                    }
                }

                // Empties the caller's list once all its stores have been turned into operations.
                if (stores != null) {

                    stores.clear();
                }

                // Stores of this chooser whose ids are in favoriteStoreIds get FAVORITE=1, added
                // after their inserts in the same batch. Example: ids 5 and 42 with chooser 27
                // give STORE_CHOOSER = 27 AND STORE_ID IN (5,42).
                StringBuilder favoriteIds = new StringBuilder();

                long[] favoriteStoreIds = FavoriteSyncHelper.favoriteStoreIds;

                if (favoriteStoreIds != null) {

                    int length = favoriteStoreIds.length;

                    for (int i = 0; i < length; i++) {

                        if (i != 0) {
                            favoriteIds.append(",");
                        }

                        favoriteIds.append(FavoriteSyncHelper.favoriteStoreIds[i]);
                    }

                    String selection = "STORE_CHOOSER = " + (int) chooser + " AND STORE_ID IN (" + favoriteIds.toString() + ")";

                    AppLog.info(tag, "start(): Sync Fav stores: " + favoriteIds.toString());

                    operations.add(ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(selection, null).withValue("FAVORITE", Integer.valueOf(1)).build());
                }
            }

            // Any exception while building or applying the batch is logged and not rethrown. The
            // callers go on to onSearchResultFoundFromServer either way.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);

        } catch (Exception e) {

            AppLog.error(tag, "Exception in apply batch " + e);

            e.getStackTrace();
        }
    }

    /**
     * To do business search and show list of result
     */
    private void searchBusinessProduct() {

        AppLog.info(tag, "searchBusinessProduct");

        // An empty keyword clears the business box and focuses it again instead of searching.
        if (TextUtils.isEmpty(searchString)) {

            ToastHelper.showCenteredToast(com.mm.views.R.string.toast_please_enter_some_text, getActivity());
            businessSearchText.setText(null);
            businessSearchText.requestFocus();

        } else {

            //Get the selected category item from the dialog
            int pos = AppPreferences.getPreferences().getInt("BusinessCategoryItemSeleccted", 0);

            // Appends to the location fields already put in searchUrl by prepareBusinessSearchUrl
            // or prepareBusinessDataUrlForGps. The base ends in "?", so the location follows
            // directly and this field starts with "&". Example: base, then zipCode=12345, then
            // &searchString=pizza%20place.
            String businessUrl = searchUrl + "&searchString=" + Uri.encode(searchString);

            // Uses the category index saved by showBusinessCategory, 0 by default, which must be
            // within the categories array.
            businessUrl += "&category=" + Uri.encode(categories[pos]);

            // Appending the platform as params
            businessUrl += "&platform=Android";

            businessUrl += "&app-version=8.0.9";

            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                storeRecyclerView.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);

                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.resolveUrl(businessUrl));

                intent.putExtra("CustomWebviewFragment#adSearchText", searchString);

                intent.putExtra("CustomWebviewFragment#title", getResources().getString(com.mm.views.R.string.app_name));

                startActivity(intent);

            } else {

                ToastHelper.showToast(getActivity().getResources().getString(com.mm.views.R.string.toast_network_not_available),
                        getActivity());
            }

            // Closes the helper dialog and, outside HomeActivity, finishes the host activity, even
            // when there was no network.
            hideSearchHelperDialog();

            if (!(getActivity() instanceof HomeActivity)) {
                getActivity().finish();
            }

        }

    }


    //Show alert dialogs
    private void showAlertDialog(final int dialogId) {

        // Builds one of the numbered dialogs and keeps it in activeDialog. Dialog 9 offers the
        // system location settings, 4 asks for location consent, 20 reports that no location
        // provider was found, 12 reports a server result, and 13 reports none. Any other id shows
        // a dialog with only the icon.
        AppLog.info(tag, "showDialog " + dialogId);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Consumes the first press of the search key so it does not reach the activity while the
        // dialog is shown.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        }).setIcon(com.mm.views.R.mipmap.ic_launcher);


        switch (dialogId) {

            case 9:
                alertDialog.setMessage(com.mm.views.R.string.gps_setting_msg);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                // Marks the trip to the settings screen so onResume can retry the
                                // server search on return.
                                fromGpsSettings = true;

                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                alertDialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                showLocationScreen();
                            }
                        });
                break;


            case 4:
                alertDialog.setMessage(com.mm.views.R.string.dialog_location_access_permission_message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(com.mm.views.R.string.btn_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                // Allow turns the app's GPS permission flag on and continues with
                                // the server-search location checks.
                                LocationUtils.setGpsPermissionFlag(true);
                                updateLocationAlert(true);
                                checkBusinessLogicBeforeSearchingStoresFromServer();
                            }
                        });
                alertDialog.setNegativeButton(com.mm.views.R.string.btn_dont_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                showLocationScreen();
                            }
                        });

                break;

            case 20:
                alertDialog.setMessage(com.mm.views.R.string.toast_no_location_provider_found);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                showLocationScreen();
                            }
                        });
                break;

            case 12:
                alertDialog.setMessage(com.mm.views.R.string.toast_server_search_result);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();
                            }
                        });
                break;

            case 13:
                alertDialog.setMessage(com.mm.views.R.string.toast_no_server_search_result);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissActiveDialog();

                                // Outside HomeActivity, confirming an empty result reopens the
                                // helper dialog for a new keyword.
                                if (!(getActivity() instanceof HomeActivity)) {
                                    showSearchHelperDialog();
                                }
                            }
                        });
                break;

            default:
                break;

        }

        activeDialog = alertDialog.create();

        activeDialog.show();

    }

    /**
     * Builds an Offers from one coupon row by column index: 2 id, 3 name, 6 image, 8 favorite
     * flag, 9 code, 10 end date, 12 store name, 13 URL, 14 new flag, 16 and 17 likes and dislikes,
     * 18 redeem type, 19 and 20 liked and disliked. The store id comes from the caller.
     */
    private Offers buildOffer(Cursor cursor, long storeId) {

        Offers offer = new Offers();

        offer.couponCode = cursor.getString(9);

        offer.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));

        offer.id = cursor.getLong(2);

        offer.imageurl = cursor.getString(6);

        String newCouponFlag = cursor.getString(14);

        // Any non-empty text other than "false", ignoring case, counts as new; null or empty text
        // counts as not new.
        offer.newcoupon = !TextUtils.isEmpty(newCouponFlag)
                && !newCouponFlag.equalsIgnoreCase("false");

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

    /**
     * Replaces both sparse arrays. favoriteStores is rebuilt from rows whose column 12 is "1",
     * each with flag 1 and the chooser text from column 14, while unfavoriteStores starts empty. A
     * null cursor leaves both empty.
     */
    private void populateFavoriteStatus(Cursor cursor) {

        AppLog.info(tag, "populateFavoriteStatusArray");

        if (favoriteStores != null) {

            favoriteStores.clear();

            favoriteStores = null;

            unfavoriteStores.clear();

            unfavoriteStores = null;
        }

        unfavoriteStores = new LongSparseArray();

        favoriteStores = new LongSparseArray();

        if (cursor == null) {

            return;
        }

        // Rewinds before the loop, because the adapter and earlier reads may have moved the
        // cursor. The loop leaves it after the last row.
        cursor.moveToPosition(-1);

        AppLog.debug(tag, "populateFavoriteStatusArray()");

        while (cursor.moveToNext()) {


            // Errors in one row, such as a null column 12 or a non-numeric id, are printed, and
            // that row is skipped.
            try {

                if (cursor.getString(12).equals("1")) {//COLUMN_NAME_STORE_FAV_FLAG

                    FavoriteStoreEntry favoriteStoreEntry = new FavoriteStoreEntry();

                    favoriteStoreEntry.storeId = Integer.parseInt(cursor.getString(1));//STORE ID

                    favoriteStoreEntry.couponChooser = cursor.getString(14);//STORE CHOOSER

                    favoriteStoreEntry.favoriteFlag = favoriteOn;// Selected favorites flag

                    AppLog.debug(tag, "sID: " + favoriteStoreEntry.storeId);


                    favoriteStores.put(favoriteStoreEntry.storeId, favoriteStoreEntry);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Marks the waiting flow as a business search. Without the GPS permission flag it shows dialog
     * 4; with it, it runs the business location checks.
     */
    private void performGpsChecksBeforeBusinessSearch() {

        AppLog.info(tag, "performGPSChecksBeforeBusinessSearch");

        locationRequestId = searchBusiness;

        if (!LocationUtils.getGpsPermissionFlag()) {

            askForLocationPermission();

        }

        else checkBusinessLogicBeforeDoingBusinessSearch();
    }

    /**
     * Opens SetLocationActivity with request 12, and onActivityResult acts only on result code 2.
     * Clearing fromGpsSettings stops onResume from retrying the server search.
     */
    private void showLocationScreen() {

        AppLog.info(tag, "showLocationScreen");

        fromGpsSettings = false;

        startActivityForResult(new Intent(getActivity(), SetLocationActivity.class), 12);
    }

    //shows the search helper dialog
    private void showSearchHelperDialog() {

        // Hides the action bar and the list, then shows a full-screen helper dialog; cancelling or
        // dismissing it restores both. searchString is cleared after the dialog is shown, so the
        // next search takes its keyword from the dialog.
        AppLog.info(tag, "showSearchHelperDialog");

        hideActionBar();

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(tag, "showSearchHelperDialog: onCancel");
                showActionBar();
            }

        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                AppLog.info(tag, "showSearchHelperDialog: onDismiss");
                // Show action bar
                showActionBar();

            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (!skipHomeFinish) {

                        if (!(getActivity() instanceof HomeActivity)) {
                            getActivity().finish();

                        }
                    }

                }

                // Reset on every key event, so skipHomeFinish only affects the next key.
                skipHomeFinish = false;
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        final View helperView = layoutInflater.inflate(com.mm.views.R.layout.layout_search_helper, null);

        // Touching the dialog background hides the keyboard and returns false, so the touch is
        // still handled normally.
        helperView.findViewById(com.mm.views.R.id.root_view_layout_search_helper).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                AppLog.info(tag, "onTouch()");

                UIUtils.hideSoftKeyboard(getActivity(), helperView);

                return false;
            }
        });

        dialog.setContentView(helperView);

        dialog.setCancelable(true);

        bindSearchHelperDialogView(helperView);

        // Kept so the search actions, the close button and onDestroy can dismiss this dialog.
        cancellableDialog = dialog;

        // Resizes the dialog when the keyboard opens, so the inputs stay visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cancellableDialog.show();

        searchString = null;

    }


    /**
     * Reopens the helper dialog and destroys both loaders, which releases their cursors.
     */
    public void relaunchFragment() {

        AppLog.info(tag, "relaunchingOfFragment");

        showSearchHelperDialog();

        getLoaderManager().destroyLoader(15);

        getLoaderManager().destroyLoader(16);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        AppLog.info(tag, "onActivityResult");

        // Result 2 from the location screen carries the chosen download mode and, for mode 3, the
        // city and state. A null data intent would throw here.
        if (requestCode == 12 && resultCode == 2) {

            locationExtras = data.getExtras();

            setDownloadMode(data.getExtras().getByte("currentDownloadMode"));

            AppLog.debug(tag, "onActivityResult(): mCurrentDownloadModeServerSearch= " + (int) downloadMode);

            // The new thread only hands locationResultRunnable to runOnUiThread. Called from a
            // background thread, that posts the runnable, so it runs after this callback returns.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    getActivity().runOnUiThread(locationResultRunnable);
                }

            });

            thread.start();

        }
        else if (requestCode == 9000) {
            locationSettingsResult = true;
        }

    }

    /**
     * Continues the flow that opened the location screen. A business search updates the location
     * button and runs the search; any other flow restarts the store search with the new mode.
     */
    private Runnable locationResultRunnable = new Runnable() {

        @Override
        public void run() {

            // Dismiss the dialog
            if (!TextUtils.isEmpty(searchString)) {

                // A keyword already present means a search is in progress, so any open alert is
                // closed first.
                dismissActiveDialog();
            }


            if (locationRequestId == searchBusiness) {

                // Mode 0 shows the GPS label, 1 the home zip code, 3 "city, state" and 2 the
                // entered location.
                if (downloadMode == 0) {

                    locationButton.setText(getResources().getString(com.mm.views.R.string.label_gps));

                } else if (downloadMode == 1) {

                    String str = AppPreferences.getPreferences().getString("homeZipCode", "");
                    locationButton.setText(str);

                } else if (downloadMode == 3) {

                    String locatedCity = locationExtras.getString("setLocationUserCity");

                    String locatedState = locationExtras.getString("setLocationUserState");

                    locationButton.setText(locatedCity + ", " + locatedState);

                } else if (downloadMode == 2) {

                    String str = AppPreferences.getPreferences().getString("userEnteredLocation", "");
                    locationButton.setText(str);
                }

                // prepareBusinessSearchUrl returns false in mode 0, because the GPS checks then
                // take over and call searchBusinessProduct through prepareBusinessDataUrlForGps
                // themselves.
                if (prepareBusinessSearchUrl()) {
                    searchBusinessProduct();
                }

            } else {

                if (downloadMode == 0) {

                    AppLog.debug(tag, "mRunnableHandleSetLocationResult: fetchSearchStorefromServer()");

                    if (locationProvider != null) {

                        // Resets the saved GPS time stamp to 0 before the store search checks
                        // location again.
                        LocationUtils.setGpsTimeStamp(getActivity(), 0L);
                    }

                    fetchStoresFromServer();

                } else if (downloadMode == 1
                        || downloadMode == 2 || downloadMode == 3) {

                    AppLog.debug(tag, "mRunnableHandleSetLocationResult: callSearchStoreFromServerWS()");

                    callSearchStoreFromServerWs();

                }

            }

        }

    };

    /**
     * Writes pending favorite changes, turns off server search mode and the local fallback, marks
     * the store-search flow and takes the server path.
     */
    private void searchStores() {

        AppLog.debug(tag, "searchStores()");

        dismissActiveDialog();

        updateStoresFavoriteFlags();

        serverSearchMode = false;

        localSearchPending = false;

        AppLog.debug(tag, "searchStores(): Store localy not found, make server search : " + searchString);

        locationRequestId = searchServer;

        fetchStoresFromServer();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the menu first, then adds the favorite and search items that
        // onOptionsItemSelected handles.
        menu.clear();

        inflater.inflate(com.mm.views.R.menu.favorite_store_menu_items, menu);
        inflater.inflate(com.mm.views.R.menu.search_menu_items, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Trims the keyword into searchString. An empty result shows a toast instead of searching.
     */
    private void doStoreSearch(String newSearchText) {

        AppLog.debug(tag, "doStoreSearch() : search text = " + newSearchText);

        searchString = newSearchText.trim();

        if (!TextUtils.isEmpty(searchString)) {

            searchStores();

        } else {

            ToastHelper.showCenteredToast(com.mm.views.R.string.enter_search_text, getActivity());
        }

    }

    /**
     * Opens MapsActivity with the store's details. It shows a toast and returns instead when
     * UIUtils reports the device type without map support, when there is no network, or when
     * either coordinate is null or empty.
     */
    public void openMapForStore(String storeId, String storeName, String storeAddress, String latString,
                                String lngString, String city, String state, String storeZipCodeString, String phoneNo) {

        Resources res = getResources();

        if (UIUtils.isAmazonDevice()) {

            ToastHelper.showCenteredToast(com.mm.views.R.string.toast_map_feature_not_supported,
                    getActivity());
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {

            ToastHelper.showCenteredToast(com.mm.views.R.string.toast_network_not_available,
                    getActivity());
            return;
        }

        if (latString == null || lngString == null || latString.length() <= 0
                || lngString.length() <= 0) {

            ToastHelper.showToast(res.getString(com.mm.views.R.string.location_not_available),
                    getActivity());
            return;
        }

        Intent intent = new Intent(getActivity(), MapsActivity.class);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeLat", latString);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeLon", lngString);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeName", storeName);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeAddress", storeAddress);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeCity", city);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeState", state);

        intent.putExtra("com.mm.views.ui.MapsActivity#storeZipcode", storeZipCodeString);

        intent.putExtra("com.mm.views.ui.MapsActivity#storePhone", phoneNo);


        startActivity(intent);
    }


    /**
     * Puts the loaded banner into the bottom container, replacing any earlier child, and makes the
     * container visible.
     */
    @Override
    public void onAdLoaded() {

        AppLog.info(tag, "onAdLoaded");

        if (adContainer != null) {

            if (adContainer.getChildCount() != 0) {

                adContainer.removeAllViews();
            }

            adContainer.addView(adView);

            adContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reloads the categories and shows them as a list. The chosen index is saved under
     * BusinessCategoryItemSeleccted, which searchBusinessProduct uses to pick the category text.
     */
    private void showBusinessCategory() {

        AppLog.info(tag, "showBusinessCategory");

        categories = CategoryListHelper.getStoreCategories(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(com.mm.views.R.string.lbl_select_category);

        // add a list
        builder.setItems(categories, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichStore) {

                dialog.dismiss();

                // commit() writes synchronously, so the index is stored before any later search
                // reads it.
                AppPreferences.getPreferences().edit().putInt("BusinessCategoryItemSeleccted", whichStore).commit();

                categoryButton.setText(categories[whichStore]);
            }
        });

        // create the alert dialog
        Dialog dialog = builder.create();

        // disable the search key
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        // show the dialog
        dialog.show();
    }


    /**
     * With location off it shows dialog 9. With location on and an old last fix, it requests a new
     * fix for the business flow; with a recent fix, it builds the GPS URL and searches at once.
     */
    public void checkBusinessLogicBeforeDoingBusinessSearch() {

        AppLog.debug(tag, "checkBusinessLogicBeforeDoingBusinessSearch()");

        // If gps is on & got location updates then do following ...
        if (!LocationUtils.isLocationEnabled(getActivity())) {

            AppLog.debug(tag, "checkBusinessLogicBeforeDoingBusinessSearch(): Location provider is OFF");

            showAlertDialog(9);

        } else {

            fromGpsSettings = false;

            if (LocationHandler.isLastFixOld(getActivity())) {

                AppLog.debug(tag, "checkBusinessLogicBeforeDoingBusinessSearch(): Location is expire");

                locationRequestId = searchBusiness;

                requestLocationUpdate();

            } else {

                prepareBusinessDataUrlForGps();
            }
        }
    }


    /**
     * Shows the action bar and the list again, only when the bar is currently hidden.
     */
    private void showActionBar() {

        if (getActivity() == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {

            if (!actionBar.isShowing()) {

                if (rootView != null) {
                    rootView.setVisibility(View.VISIBLE);
                }

                actionBar.show();
            }
        }
    }


    /**
     * Hides the list and the action bar while the helper dialog covers the screen; showActionBar
     * undoes this.
     */
    private void hideActionBar() {

        if (getActivity() == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {

            if (actionBar.isShowing()) {

                if (rootView != null) {
                    rootView.setVisibility(View.INVISIBLE);
                }

                actionBar.hide();
            }
        }

    }

    /**
     * Adds the current keyword to the ad request when there is one; otherwise the request is
     * plain.
     */
    public void loadAd() {

        AdRequest adRequest;

        if (!TextUtils.isEmpty(searchString)) {

            adRequest = new AdRequest.Builder().addKeyword(searchString).build();

        } else {

            adRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(adRequest);
    }

    /**
     * Binds the helper dialog's views and keeps the location and category buttons and both text
     * boxes in fields for the click handlers. Each button routes to onClick, and the icon
     * container finishes the host activity.
     */
    private void bindSearchHelperDialogView(View view) {

        AppLog.info(tag, "bindSearchHelperDialogView");

        Button closeDialogSearch = (Button) view.findViewById(com.mm.views.R.id.button_close_dialog);

        couponSearchText = (EditText) view.findViewById(com.mm.views.R.id.edittext_search_coupons);

        Button searchCouponsGoButton = (Button) view.findViewById(com.mm.views.R.id.button_search_coupons_go);

        Button businessLocationButton = (Button) view.findViewById(com.mm.views.R.id.Button_Select_Location);

        locationButton = businessLocationButton;

        Button businessCategoryButton = (Button) view.findViewById(com.mm.views.R.id.Button_Select_Catagory);

        categoryButton = businessCategoryButton;

        Button businessSearchButton = (Button) view.findViewById(com.mm.views.R.id.Button_Search_Business);

        businessSearchText = (EditText) view.findViewById(com.mm.views.R.id.EditText_Search_Business_Name);

        // SRC mode makes the button background show only the tint color.
        searchCouponsGoButton.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);

        businessSearchButton.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);

        searchCouponsGoButton.setOnClickListener(this);

        businessLocationButton.setOnClickListener(this);

        businessCategoryButton.setOnClickListener(this);

        businessSearchButton.setOnClickListener(this);

        closeDialogSearch.setOnClickListener(this);

        LinearLayout iconContainer = (LinearLayout) view.findViewById(com.mm.views.R.id.LinearLayout_icon_container);

        iconContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getActivity().finish();
            }
        });

        // Without GPS the mode starts as home zip code, and the button shows that zip; otherwise
        // it starts in GPS mode. This overrides any mode chosen before the dialog was rebuilt.
        if (!UIUtils.hasGps(getActivity())) {

            downloadMode = 1;

            String locatedZipCode = AppPreferences.getPreferences().getString("homeZipCode", "");

            locationButton.setText(locatedZipCode);

        } else {

            downloadMode = 0;
        }

        // Updating category based on the selected category index
        int pos = AppPreferences.getPreferences().getInt("BusinessCategoryItemSeleccted", 0);

        if (categories != null && pos > categories.length) {

            categoryButton.setText(categories[0]);
        }


        businessSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // GO in the business box runs the same business flow as the search button.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    searchString = businessSearchText.getText().toString().trim();

                    if (!TextUtils.isEmpty(searchString)) {

                        hideSearchHelperDialog();

                    }

                    if (prepareBusinessSearchUrl()) {

                        searchBusinessProduct();
                    }


                    return true;
                }

                return false;
            }
        });


        couponSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {

                    String newSearchText = couponSearchText.getText().toString().trim();

                    // A fixed keyword typed into the coupon box mails the app log contents instead
                    // of searching.
                    if (newSearchText.equalsIgnoreCase("pppppp")) {

                        String[] emailIds = {"logs@mail.example"};

                        MailHelper.sendEmail
                                (getActivity(), emailIds, null, null, "App Logs", AppLog.getLogContents());

                        return true;
                    }

                    if (!TextUtils.isEmpty(newSearchText)) {

                        // Saves the keyword under search_coupon_text before the search starts.
                        AppPreferences.getPreferences().edit().putString("search_coupon_text", newSearchText).commit();

                        doStoreSearch(newSearchText);

                        // The helper dialog is dismissed after the search has started, and its
                        // dismiss listener restores the action bar.
                        dismissCancellableDialog();

                    } else {

                        ToastHelper.showCenteredToast(com.mm.views.R.string.enter_search_text, getActivity());
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Dismisses the helper dialog if it is shown and forgets it. dismissCancellableDialog does the
     * same and also logs.
     */
    private void hideSearchHelperDialog() {

        if (cancellableDialog != null) {

            cancellableDialog.dismiss();
            cancellableDialog = null;
        }
    }

    /**
     * Closes the alert from showAlertDialog, if any, so a later alert does not stack on top of it.
     */
    private void dismissActiveDialog() {

        AppLog.info(tag, "dismissActiveDialog");

        if (activeDialog != null) {

            activeDialog.dismiss();

            activeDialog = null;
        }
    }

    private void dismissCancellableDialog() {

        AppLog.info(tag, "dismissCancellableDialog");

        if (cancellableDialog != null) {

            cancellableDialog.dismiss();
            cancellableDialog = null;
        }
    }

    @Override
    public void onClick(View v) {

        // Handles the helper dialog buttons: close, coupon search, location choice, category
        // choice and business search.
        switch (v.getId()) {

            case com.mm.views.R.id.button_close_dialog:

                dismissCancellableDialog();

                // Outside HomeActivity, closing the helper also finishes the activity, because the
                // screen has nothing to show without a search.
                if (!(getActivity() instanceof HomeActivity)) {

                    getActivity().finish();
                }

                break;

            case com.mm.views.R.id.button_search_coupons_go:

                String newSearchText = couponSearchText.getText().toString().trim();

                if (newSearchText.equalsIgnoreCase("pppppp")) {

                    String[] emailIds = {"logs@mail.example"};

                    MailHelper.sendEmail
                            (getActivity(), emailIds, null, null, "App Logs", AppLog.getLogContents());

                    return;
                }

                if (!TextUtils.isEmpty(newSearchText)) {

                    // store text (this is to set edit box with ad search text)
                    AppPreferences.getPreferences().edit().putString("search_coupon_text", newSearchText).commit();

                    doStoreSearch(newSearchText);

                    dismissCancellableDialog();

                } else {

                    ToastHelper.showCenteredToast(com.mm.views.R.string.enter_search_text, getActivity());
                }

                break;

            case com.mm.views.R.id.Button_Select_Location:

                // Choosing a location marks the business flow and keeps the typed keyword, so the
                // location result can run the search.
                locationRequestId = searchBusiness;

                searchString = businessSearchText.getText().toString().trim();

                showLocationScreen();

                break;


            case com.mm.views.R.id.Button_Select_Catagory:

                SharedPreferences preferences = AppPreferences.getPreferences();

                // Fetches categories from the server when AppConfig.isIntervalElapsed with 600
                // says enough time has passed since the stored TimestampBusinessSearch; otherwise
                // the stored list is shown.
                long last = preferences.getLong("TimestampBusinessSearch", 0L);

                if (AppConfig.isIntervalElapsed(System.currentTimeMillis(), last, 600)) {

                    callGetBusinessCategoriesWs();

                } else {

                    showBusinessCategory();
                }
                break;


            case com.mm.views.R.id.Button_Search_Business:

                searchString = businessSearchText.getText().toString().trim();

                // A non-empty keyword closes the helper dialog before the search runs.
                if (!TextUtils.isEmpty(searchString)) {

                    dismissCancellableDialog();
                }

                if (TextUtils.isEmpty(searchString)) {

                    ToastHelper.showCenteredToast(com.mm.views.R.string.toast_please_enter_some_text, getActivity());
                    businessSearchText.setText(null);
                    businessSearchText.requestFocus();

                } else {

                    if (prepareBusinessSearchUrl()) {

                        searchBusinessProduct();

                    }
                }

                break;

        }

    }

    /**
     * Resets searchUrl to the base and, for modes 1 to 3, appends the location and updates the
     * location button. Mode 0 hands off to the GPS checks and returns false, so the caller does
     * not search yet. Example: mode 1 with home zip 12345 gives the base followed by
     * zipCode=12345.
     */
    private boolean prepareBusinessSearchUrl() {

        AppLog.debug(tag, "prepareBusinessSearchUrl()");

        searchUrl = "https://www.service.example/coupons-n/rest/find/business?";

        if (downloadMode == 0) {

            performGpsChecksBeforeBusinessSearch();

            return false;

        } else if (downloadMode == 1) {

            String str = AppPreferences.getPreferences().getString("homeZipCode", "");

            searchUrl += "zipCode=" + str;

            locationButton.setText(str);

        } else if (downloadMode == 3) {

            // Mode 3 needs locationExtras from an earlier set-location result. City and state are
            // URL-encoded, and an encoding error is logged and leaves the location out.
            String locatedCity = locationExtras.getString("setLocationUserCity");

            String locatedState = locationExtras.getString("setLocationUserState");

            try {

                searchUrl += "city=" + URLEncoder.encode(locatedCity, "UTF-8") + "&state="
                        + URLEncoder.encode(locatedState, "UTF-8");

                locationButton.setText(locatedCity + ", " + locatedState);

            } catch (Exception e) {

                AppLog.error(tag, "prepareBusinessSearchUrl(): Exception: " + e);

            }

        } else if (downloadMode == 2) {

            // Mode 2 sends the user-entered location under the zipCode field.
            String str = AppPreferences.getPreferences().getString("userEnteredLocation", "");

            searchUrl += "zipCode=" + str;
            locationButton.setText(str);
        }

        return true;

    }


    /**
     * Chooses how the store search gets its location. A device without GPS uses the home zip code,
     * mode 1. With location on and a recent fix it searches in mode 0; an old fix requests a new
     * one in the store-search flow. With location off it shows dialog 9.
     */
    private void checkBusinessLogicBeforeSearchingStoresFromServer() {

        AppLog.debug(tag, "checkBusinessLogicBeforeSearchingStoresFromServer()");

        // If phone don't have gps then ...
        if (!UIUtils.hasGps(getActivity())) {

            // no location provider found, switch to saved locations
            setDownloadMode((byte) 1);

            callSearchStoreFromServerWs();

        } else {
            // If gps is on & got location updates then do following ...
            if (LocationUtils.isLocationEnabled(getActivity())) {

                fromGpsSettings = false;

                if (LocationHandler.isLastFixOld(getActivity())) {

                    AppLog.debug(tag, "checkBusinessLogicBeforeSearchingStoresFromServer(): Location is expire");

                    locationRequestId = searchServer;

                    requestLocationUpdate();

                } else {

                    setDownloadMode((byte) 0);

                    callSearchStoreFromServerWs();
                }
            } else {

                AppLog.debug(tag, "checkBusinessLogicBeforeSearchingStoresFromServer(): Location provider is OFF");

                showAlertDialog(9);

            }

        }

    }

    /**
     * To update favorite and unfavorite store
     */
    private void updateStoresFavoriteFlags() {

        AppLog.debug(tag, "updateStoresFavoriteFlags()");

        // Collects every provider change in one batch and applies it only when at least one entry
        // produced operations. Any exception is logged, and nothing after it runs.
        try {

            FavoriteStoreEntry favoriteStoreEntry;

            long sID;

            String selection;

            Cursor cursor;

            ArrayList<String> list;

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            int favoriteStoresSize = 0;

            int unfavoriteStoresSize = 0;

            favoriteStoresSize = favoriteStores.size();

            if (favoriteStores != null && favoriteStoresSize > 0) {// favoriteStores

                // The favorite product id list from UIUtils is edited alongside the provider:
                // newly favorited store ids are removed from it and unfavorited ones are added,
                // then it is saved back.
                list = UIUtils.loadFavoriteProductIds();

                for (int i = 0; i < favoriteStoresSize; i++) {

                    sID = favoriteStores.keyAt(i);

                    favoriteStoreEntry = (FavoriteStoreEntry) favoriteStores.get(sID);

                    // Only entries added during this visit, flag 0, are written; flag 1 entries
                    // are already favorite in the provider.
                    if (favoriteStoreEntry.favoriteFlag == favoriteOff) {

                        AppLog.debug(tag, "updateStoresFavoriteFlags(): Update to Fav storeId = " + favoriteStoreEntry.storeId);

                        if (list.contains("" + favoriteStoreEntry.storeId)) {
                            list.remove("" + favoriteStoreEntry.storeId);
                        }

                        selection = "STORE_ID=" + favoriteStoreEntry.storeId;

                        // Sets FAVORITE on every provider row with this store id and adds the
                        // NOTIFY_CHANGE value.
                        operations.add(
                                ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI)
                                        .withSelection(selection, null).withValue("FAVORITE",
                                        favoriteOn).withValue(AppConfig.NOTIFY_CHANGE, true).build());

                        // The store record comes from FavoriteSyncHelper.storeCache keyed by store
                        // id. Its coupons are read back from the provider under the chooser
                        // remembered for the entry.
                        NearbyMallStore mallStore = (NearbyMallStore) FavoriteSyncHelper.storeCache.get(favoriteStoreEntry.storeId);

                        // The store's coupons are read synchronously through loadInBackground on
                        // the calling thread, which is the UI thread when this runs from onPause
                        // or searchStores.
                        cursor = new CursorLoader(
                                getActivity(),
                                DataProviderContract.CouponTable.COUPON_URI,
                                null,
                                "STORE_ID=" + favoriteStoreEntry.storeId
                                        + " AND COUPON_CHOOSER=" + favoriteStoreEntry.couponChooser, null, null).loadInBackground();

                        Offers[] couponList = null;

                        if (cursor != null && cursor.getCount() > 0) {

                            couponList = new Offers[cursor.getCount()];

                            cursor.moveToPosition(-1);

                            int index = 0;

                            while (cursor.moveToNext()) {

                                couponList[index] = buildOffer(cursor, favoriteStoreEntry.storeId);

                                index++;
                            }

                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                        int couponSize = 0;

                        if (couponList != null) {

                            couponSize = couponList.length;
                        }

                        AppLog.debug(tag, "updateStoresFavoriteFlags(): prepared coupon Size = " + couponSize);

                        // A copy of the store and its coupons is inserted under chooser 24. A
                        // later unfavorite deletes the chooser 24 rows for that id.
                        DataProviderContract.StoreTable.addInsertOperation(
                                DataProviderContract.StoreTable.STORE_URI, operations, mallStore,
                                (byte) 24, couponSize,
                                couponSize > 0 ? couponList[0].name : null, false);

                        if (couponSize > 0) {

                            for (int index = 0; index < couponSize; index++) {

                                DataProviderContract.CouponTable.addInsertOperation(
                                        DataProviderContract.CouponTable.COUPON_URI, operations,
                                        couponList[index], (byte) 24);
                            }
                        }
                    }
                }

                UIUtils.saveFavoriteProductIds(list);
            }


            unfavoriteStoresSize = unfavoriteStores.size();

            // Update local db favorite status as disable and prepare string for update in server
            if (unfavoriteStores != null && unfavoriteStoresSize > 0) {

                list = UIUtils.loadFavoriteProductIds();

                for (int i = 0; i < unfavoriteStoresSize; i++) {

                    sID = unfavoriteStores.keyAt(i);

                    favoriteStoreEntry = (FavoriteStoreEntry) unfavoriteStores.get(sID);

                    AppLog.debug(tag, "updateStoresFavoriteFlags(): Delete fav storeID = " + favoriteStoreEntry.storeId);

                    // To delete the sync stores from the local provider ...
                    if (!list.contains("" + favoriteStoreEntry.storeId)) {

                        // The id is added to the saved list only once, however many times it is
                        // unfavorited.
                        list.add("" + favoriteStoreEntry.storeId);
                    }

                    // Clears FAVORITE on all rows with this id, then deletes its chooser 24 store
                    // and coupon copies.
                    selection = "STORE_ID=" + favoriteStoreEntry.storeId;

                    operations.add(ContentProviderOperation
                            .newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(selection, null)
                            .withValue("FAVORITE",
                                    favoriteOff).withValue(AppConfig.NOTIFY_CHANGE, true).build());

                    // Delete Favorite stores
                    operations.add(ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection("STORE_ID=" + favoriteStoreEntry.storeId + " AND STORE_CHOOSER=24", null).build());

                    // Delete coupons
                    operations.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI)
                            .withSelection("STORE_ID=" + favoriteStoreEntry.storeId + " AND COUPON_CHOOSER=24", null).build());
                }

                UIUtils.saveFavoriteProductIds(list);
            }

            // Applies the batch only when one of the arrays held entries and at least one
            // operation was built.
            if ((favoriteStoresSize > 0 || unfavoriteStoresSize > 0) && operations.size() > 0) {

                AppLog.debug(tag, "updateStoresFavoriteFlags(): call apply batch");

                getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
            }

        } catch (Exception e) {

            AppLog.error(tag, "updateStoresFavoriteFlags(): Exception : " + e);

        }

    }

    /**
     * Shows dialog 4. Allow sets the GPS flag and continues the store-search checks; Don't allow
     * opens the location screen.
     */
    private void askForLocationPermission() {

        showAlertDialog(4);
    }

    /**
     * Appends to searchUrl as left by prepareBusinessSearchUrl, which resets it to the base
     * before the GPS path is taken. Example: 40.7 and -74.0 give lat=40.7&lon=-74.0.
     */
    private void prepareBusinessDataUrlForGps() {

        AppLog.info(tag, "prepareBusinessDataUrlforGPS");

        // Saved coordinates: index 0 is the latitude and index 1 the longitude, each turned into a
        // string by Java's double concatenation.
        double[] latLong = LocationUtils.getSavedCoordinates(true, getActivity());

        String searchUrlLatitude = "" + latLong[0];

        String searchUrlLongitude = "" + latLong[1];

        searchUrl += "lat=" + searchUrlLatitude + "&lon=" + searchUrlLongitude;

        locationButton.setText(getResources().getString(com.mm.views.R.string.label_gps));

        // Runs the business search right away with the URL completed here.
        searchBusinessProduct();
    }

    /**
     * Sends the search to the retail-store endpoint and tracks the call in pendingCalls so
     * cancelPendingCalls can stop it. Status 200 without an error saves retailStores under chooser
     * 27 and restarts loader 16. Error code 2106 shows the server's message and opens the location
     * screen.
     */
    private void callBrandsSearch(RequestManager.SearchStoreService searchStoreService, HashMap<String, String> searchStoreParams) {

        Call searchCall = searchStoreService.getRetailStores(searchStoreParams);

        pendingCalls.add(searchCall);

        searchCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {

                // A callback after detachment returns at once, without touching pendingCalls, the
                // service or the progress dialog.
                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {
                    return;
                }

                AppLog.info(tag, "callBrandsSearch(): Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                // The search service is reset after each answer that arrives while attached,
                // failed or not.
                RequestManager.getInstance().resetSearchStoreService();

                pendingCalls.remove(call);

                // A cancelled call fails without a toast; any other failure shows a network error
                // toast.
                if (!call.isCanceled()) {

                    showErrorToast(getResources().getString(com.mm.views.R.string.network_connection_error), getActivity());
                }

            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {

                    return;
                }

                AppLog.info(tag, "callBrandsSearch(): Inside OnResponse");

                RequestManager.getInstance().resetSearchStoreService();

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.info(tag, "callBrandsSearch(): Inside OnResponse: response success");

                    NearbyStoreResponse nearbyStoreResponse = (NearbyStoreResponse) response.body();

                    if (nearbyStoreResponse.status == 200) {

                        AppLog.info(tag, "callBrandsSearch(): Inside OnResponse: response success : status Ok");

                        if (nearbyStoreResponse.error == null) {

                            AppLog.info(tag,
                                    "callBrandsSearch(): Inside OnResponse: response success : status Ok: success");

                            // The provider batch is applied inside this callback, before loader 16
                            // restarts, so the loader reads the new rows.
                            saveStoresToProvider(getActivity(), nearbyStoreResponse.retailStores, (byte) 27);

                            AppLog.info(tag,
                                    "callBrandsSearch(): Inside OnResponse: response success : status Ok: success: after save");

                            onSearchResultFoundFromServer();

                        } else {

                            AppLog.info(tag,
                                    "callBrandsSearch(): Inside OnResponse: response success : status Ok: failure");

                            // Status 200 with an error object shows an invalid-response toast, and
                            // nothing is saved.
                            ToastHelper.showToast(
                                    getActivity().getResources().getString(com.mm.views.R.string.msg_invalid_response_error),
                                    getActivity());

                        }
                    } else {


                        AppLog.info(tag,
                                "callBrandsSearch(): Inside OnResponse: response success : status false");

                        ProgressDialogHelper.dismissProgressOnHandler(handler);

                        ErrorResponse errorResponse = nearbyStoreResponse.error;

                        // Any other non-200 status closes the progress dialog without a message.
                        if (errorResponse != null && errorResponse.code == 2106) {
                            ToastHelper.showToast(errorResponse.msg, getActivity());
                            showLocationScreen();
                        }

                    }

                } else {

                    AppLog.info(tag, "callBrandsSearch(): Inside OnResponse: response failure");

                    AppLog.info(tag, "callBrandsSearch(): Inside OnResponse: Failure: errorMsg"
                            + ErrorParser.parseError(response, getActivity()).getMessage());

                    ProgressDialogHelper.dismissProgressOnHandler(handler);

                    ToastHelper.showToast(
                            getActivity().getResources().getString(com.mm.views.R.string.msg_invalid_response_error),
                            getActivity());

                }
            }
        });
    }

    /**
     * Same flow as callBrandsSearch, using the local store endpoint and its response type.
     */
    private void callLocalSearch(RequestManager.SearchStoreService searchStoreService, HashMap<String, String> searchStoreParams) {

        // Uses the local-store endpoint; its pending-call, reset and error handling match
        // callBrandsSearch.
        Call searchCall = searchStoreService.searchLocalStores(searchStoreParams);

        pendingCalls.add(searchCall);

        searchCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {

                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {
                    return;
                }

                AppLog.info(tag, "callLocalSearch(): Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                RequestManager.getInstance().resetSearchStoreService();

                pendingCalls.remove(call);

                if (!call.isCanceled()) {

                    showErrorToast(getResources().getString(com.mm.views.R.string.network_connection_error), getActivity());
                }

            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {
                    return;
                }

                AppLog.info(tag, "callLocalSearch(): Inside OnResponse");

                RequestManager.getInstance().resetSearchStoreService();

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.info(tag, "callLocalSearch(): Inside OnResponse: response success");

                    LocalStoreListResponse localStoresListResponse = (LocalStoreListResponse) response.body();

                    if (localStoresListResponse.status == 200) {

                        AppLog.info(tag, "callLocalSearch(): Inside OnResponse: response success : status Ok");

                        if (localStoresListResponse.error == null) {

                            AppLog.info(tag, "callLocalSearch(): Inside OnResponse: response success : status Ok: success");

                            // Local results come from localStores but use the same chooser 27, so
                            // loader 16 shows them the same way as retail results.
                            saveStoresToProvider(getActivity(), localStoresListResponse.localStores, (byte) 27);

                            AppLog.info(tag,
                                    "callLocalSearch(): Inside OnResponse: response success : status Ok: success: after save");

                            onSearchResultFoundFromServer();

                        } else {

                            AppLog.info(tag,
                                    "callLocalSearch(): Inside OnResponse: response success : status Ok: failure");

                            ToastHelper.showToast(
                                    getActivity().getResources().getString(com.mm.views.R.string.msg_invalid_response_error),
                                    getActivity());

                        }

                    } else {


                        AppLog.info(tag,
                                "callLocalSearch(): Inside OnResponse: response success : status false");

                        ProgressDialogHelper.dismissProgressOnHandler(handler);

                        ErrorResponse errorResponse = localStoresListResponse.error;

                        if (errorResponse != null && errorResponse.code == 2106) {

                            ToastHelper.showToast(errorResponse.msg, getActivity());

                            showLocationScreen();
                        }
                    }
                } else {

                    AppLog.info(tag, "callLocalSearch(): Inside OnResponse: response failure");

                    AppLog.info(tag, "callLocalSearch(): Inside OnResponse: Failure: errorMsg"
                            + ErrorParser.parseError(response, getActivity()).getMessage());

                    ProgressDialogHelper.dismissProgressOnHandler(handler);

                    ToastHelper.showToast(
                            getActivity().getResources().getString(com.mm.views.R.string.msg_invalid_response_error),
                            getActivity());

                }
            }
        });


    }

    /**
     * Fetches business categories behind a cancellable progress dialog. On success the list is
     * saved through AppPreferences, and on every answer that arrives while attached the category
     * list is shown from what CategoryListHelper returns at that point.
     */
    private void callGetBusinessCategoriesWs() {

        AppLog.info(tag, "callGetBusinessCategoriesItemWS()");

        ProgressDialogHelper.showKeyProgressRes(com.mm.views.R.string.progress_bar_message_please_wait, getActivity(), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        AppLog.debug(tag, "ProgressBar : onCancel()");

                        cancelPendingCalls();
                    }
                }, null);

        Call categoryCall = RequestManager.getInstance().getBusinessCategoryService(getActivity()).getBusinessCategories();

        pendingCalls.add(categoryCall);

        categoryCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {

                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {
                    return;
                }

                AppLog.info(tag, "callGetBusinessCategoriesItemWS: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                // If data fetching is failed we need to reset the service
                RequestManager.getInstance().resetbusinessCategoryService();


                pendingCalls.remove(call);

                if (!call.isCanceled()) {

                    showErrorToast(getResources().getString(com.mm.views.R.string.network_connection_error), getActivity());
                }

                // The list is shown even after a failure, using whatever categories
                // CategoryListHelper still returns.
                showBusinessCategory();

            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!(isAdded() && getActivity() != null && !getActivity()
                        .isFinishing())) {
                    return;
                }

                AppLog.info(tag, "callGetBusinessCategoriesItemWS: Inside OnResponse");

                // Reset the service after getting the data
                RequestManager.getInstance().resetbusinessCategoryService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.info(tag,
                            "callGetBusinessCategoriesItemWS: Inside OnResponse: response success");

                    BusinessCategoryResponse businessCategoryResponse = (BusinessCategoryResponse) response.body();

                    if (businessCategoryResponse.status == 200) {

                        AppLog.info(tag,
                                "callGetBusinessCategoriesItemWS: Inside OnResponse: response success : status Ok");

                        if (businessCategoryResponse.error == null) {

                            AppLog.info(tag,
                                    "callGetBusinessCategoriesItemWS: Inside OnResponse: response success : status Ok: success");

                            // Stores the fetched categories before showBusinessCategory reloads
                            // the list, so the new names appear in this same dialog.
                            AppPreferences.saveBusinessCategoryData(businessCategoryResponse.categories);

                        } else {

                            AppLog.info(tag,
                                    "callGetBusinessCategoriesItemWS: Inside OnResponse: response success : status Ok: failure");

                        }

                    } else {


                        AppLog.info(tag,
                                "callGetBusinessCategoriesItemWS: Inside OnResponse: response success : status false");

                    }
                } else {

                    AppLog.info(tag, "callGetBusinessCategoriesItemWS: Inside OnResponse: response failure");

                    AppLog.info(tag, "callGetBusinessCategoriesItemWS: Inside OnResponse: Failure: errorMsg"
                            + ErrorParser.parseError(response, getActivity()).getMessage());

                }

                showBusinessCategory();

            }
        });

    }

}
