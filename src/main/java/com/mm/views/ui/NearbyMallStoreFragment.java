/*
 * Shows the stores of one mall as a list with a map of the mall above it. Mall details come from
 * the host activity's intent, or from saved state after a restore. fetchNearbyStores downloads the
 * stores and saveStores writes them to the content provider under store chooser 43. The
 * CursorLoader with id 29 reads those rows back and feeds NearbyMallStoreAdapter. Tapping a row
 * runs fetchCoupons, which saves that store's offers and opens OffersActivity when there are any.
 * Tapping a star sends the change to the server at once through markFavorite, while the database
 * changes wait in favoriteStores and unfavoriteStores until updateFavoriteFlags runs in onPause.
 */
package com.mm.views.ui;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.NearbyMallStoreResponse;
import com.mm.views.model.OfferListResponse;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.Offers;
import com.mm.views.model.ViewHolderTopPopularStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.util.UiApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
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

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before passing it to handleLoadFinished.
 */
public class NearbyMallStoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Used both as the log tag and as the name passed to initHelper in onCreate.
     */
    private final String TAG = "NearbyMallStoreFragment";

    /**
     * Filled in onCreate from extras named "NearbyMallStoreFragment#..." or from the bundle keys
     * below. mallLat and mallLon stay strings and are parsed to double only in addStoreMarker.
     */
    private String mallId, mallName, mallLat, mallLon, mallAddress, mallCity, mallState, mallZipcode, mallPhone;

    /**
     * Bundle keys shared by saveMallArgs and readMallArgs. They differ from the intent extra
     * names, so a restored fragment reads only what saveMallArgs wrote.
     */
    private final String mallIdKey = "mall_id";

    private final String mallNameKey = "mall_name";

    private final String mallLatKey = "mall_lat";

    private final String mallLonKey = "mall_lon";

    private final String mallAddressKey = "mall_address";

    private final String mallCityKey = "mall_city";
    private final String mallStateKey = "mall_state";
    private final String mallZipcodeKey = "mall_zipcode";
    private final String mallPhoneKey = "mall_phone";
    /**
     * Set by onStoreClicked from the tapped row just before fetchCoupons. saveCoupons and
     * onCouponsLoaded read these fields rather than parameters, so they always describe the store
     * tapped most recently.
     */
    private String storeId, storeName;

    /**
     * Filled lazily by getImageLoader with the library's shared instance.
     */
    private ImageLoader imageLoader;

    /**
     * Built once by getDisplayOptions and reused for every logo bind.
     */
    private DisplayImageOptions displayOptions;

    private ViewGroup rootView;

    /**
     * Created in onCreate. It is handed to ProgressDialogHelper and used to post the empty-list
     * toast, and onDestroy removes every callback still queued on it.
     */
    private Handler handler;

    private NearbyMallStoreAdapter storeAdapter;

    /**
     * viewType is set to 14 in setupViews, onActivityCreated and handleLoadFinished, and
     * setupViews passes it to the adapter constructor.
     */
    private int viewType, selectedPosition;

    /**
     * Assigned by HeaderViewHolder when the map header row is created and null until then, which
     * is why each lifecycle method checks it before forwarding.
     */
    private MapView mapView;

    /**
     * Looked up in setupViews. onAdLoaded and releaseAdView both skip their work while it is null.
     */
    private LinearLayout bottomAdContainer = null;

    /**
     * Set in onMapReady. addStoreMarker returns before touching the map while it is still null.
     */
    private GoogleMap googleMap;

    /**
     * The saved instance state, kept so HeaderViewHolder.initMapView can pass it to
     * MapView.onCreate later. It stays null when UIUtils.isAmazonDevice() is true.
     */
    private Bundle mapBundle;

    /**
     * Maps a store id to a FavoriteStore. A key being present is what makes a row show the filled
     * star. populateFavoriteStatus rebuilds it on each load, and the star click handler adds and
     * removes keys.
     */
    private LongSparseArray favoriteStores = new LongSparseArray();

    /**
     * Holds stores that were favorites when the list was loaded (favoriteState favoriteOn) and
     * were then un-starred. updateFavoriteFlags turns each entry into database deletes.
     */
    private LongSparseArray unfavoriteStores = new LongSparseArray();

    /**
     * favoriteOn marks a store that the database already lists as a favorite. favoriteOff marks
     * one starred in this session, which updateFavoriteFlags still has to write.
     */
    private final int favoriteOn = 1;

    private final int favoriteOff = 0;

    /**
     * plan_url from the store response. onCreateOptionsMenu inflates the store map item only while
     * this is non-empty.
     */
    private String storeWebUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper(true, TAG);
        AppLog.info(TAG, "onCreate");

        // Locks the host activity to portrait, not only this fragment.
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState != null) {
            readMallArgs(savedInstanceState);
        } else {
            // Reads the host activity's intent rather than fragment arguments. A missing extra
            // leaves its field null.
            Intent intent = getActivity().getIntent();
            mallId = intent.getStringExtra("NearbyMallStoreFragment#mall_id");
            mallName = intent.getStringExtra("NearbyMallStoreFragment#mall_name");
            mallLat = intent.getStringExtra("NearbyMallStoreFragment#mall_lat");
            mallLon = intent.getStringExtra("NearbyMallStoreFragment#mall_lon");
            mallAddress = intent.getStringExtra("NearbyMallStoreFragment#mall_address");
            mallCity = intent.getStringExtra("NearbyMallStoreFragment#mall_city");
            mallState = intent.getStringExtra("NearbyMallStoreFragment#mall_state");
            mallZipcode = intent.getStringExtra("NearbyMallStoreFragment#mall_zipcode");
            mallPhone = intent.getStringExtra("NearbyMallStoreFragment#mall_phone");
        }

        // Handler() binds to the looper of the calling thread, here the thread running onCreate.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.info(TAG, "onCreateView");
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        // Inflated with a null parent, so the layout's root parameters are not applied and
        // MATCH_PARENT is set explicitly on the next line.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_nearby_mallstore, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept for setupActionBar and onDestroy, which look up child views long after onCreateView
        // returns.
        rootView = root;

        if (!UIUtils.isAmazonDevice()) {
            // Only stored here. It is consumed when the header row binds and calls
            // mapView.onCreate.
            mapBundle = savedInstanceState;
        }

        setupViews(root, savedInstanceState);

        return root;
    }

    /**
     * Creates the adapter with null cursors, so the list stays empty until handleLoadFinished
     * swaps in the loaded cursor.
     */
    private void setupViews(View root, Bundle savedInstanceState) {
        super.attachView(root);
        bottomAdContainer = (LinearLayout) root.findViewById(R.id.LinearLayout_BottomAd);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        CustomRecyclerView recyclerView = (CustomRecyclerView) root.findViewById(R.id.RecyclerView_nearby_mall_store);
        recyclerView.setLayoutManager(layoutManager);
        setViewType(14);
        // The second cursor argument, offerCursor, is null here.
        storeAdapter = new NearbyMallStoreAdapter(getActivity(), null, null, getViewType());
        // The header is enabled only when UIUtils.isAmazonDevice() is false.
        if (!UIUtils.isAmazonDevice()) {
            storeAdapter.setHeaderEnabled(true);
        }
        recyclerView.setAdapter(storeAdapter);
    }

    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Loading, failed and empty-URI states all show the same light grey placeholder. Images are
     * cached both in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.color.color_light_grey)
                    .showImageOnFail(R.color.color_light_grey)
                    .showImageForEmptyUri(R.color.color_light_grey)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
        }
        return displayOptions;
    }

    /**
     * Called from onResume on every resume, so each return to the screen requests a new banner
     * into the inherited adView.
     */
    public void loadBannerAd() {
        AdRequest adRequestBuilder = new AdRequest.Builder().build();
        adView.loadAd(adRequestBuilder);
    }

    @Override
    public void onAdLoaded() {
        // removeAllViews runs first so the container holds a single child. Adding a view that
        // already has a parent throws IllegalStateException, so adView must be detached before it
        // is added again.
        if (bottomAdContainer != null) {
            if (bottomAdContainer.getChildCount() != 0) {
                bottomAdContainer.removeAllViews();
            }
            bottomAdContainer.addView(adView);
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * offerTabs is the string built in fetchCoupons, passed through unchanged. A count of zero or
     * less shows a toast and opens nothing.
     */
    public void onCouponsLoaded(int couponCount, String offerTabs) {
        AppLog.info(TAG, "nearByMallCouponDownloadedDoSomething()" + offerTabs);
        ProgressDialogHelper.dismissProgressOnHandler(handler);

        /** Let's show offers if available */
        if (couponCount > 0) {
            Intent intent = new Intent(getActivity(), OffersActivity.class);
            intent.putExtra("OffersFragment#store_id", storeId);
            intent.putExtra("OffersFragment#store_name", storeName);
            intent.putExtra("OffersFragment#offer_tabs", offerTabs);
            // The same chooser value 43 that fetchCoupons used when it saved these coupons.
            intent.putExtra("OffersFragment#coupon_chooser", (byte) 43);
            intent.putExtra("OffersFragment#store_type", "Brand");
            startActivity(intent);
        } else {
            ToastHelper.showToast(getActivity().getString(R.string.toast_no_offer_found), getActivity());
        }
    }

    public void onStoresLoaded() {
        AppLog.info(TAG, "nearByMallStoreDownloadedDoSomething()");
        // Rebuilds the options menu so onCreateOptionsMenu sees the storeWebUrl that was just
        // stored, and can add the store map item.
        getActivity().supportInvalidateOptionsMenu();
        UIUtils.isAmazonDevice();
        // The rows were already written by saveStores when this runs, so the restarted loader
        // reads the new data.
        queryStoresFromDb();
    }

    /**
     * The cursor must already be on the tapped row, as the row click listener does with
     * moveToPosition. Column 1 is read as the store id and column 2 as the name.
     */
    public void onStoreClicked(Cursor cursor) {
        AppLog.info(TAG, "onListItemClick() ");

        // When offline, nothing changes: storeId and storeName keep their old values and no
        // request is sent.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            storeId = cursor.getString(1);
            storeName = cursor.getString(2);
            fetchCoupons(storeId);
        } else {
            ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
        }
    }

    /**
     * swapCursor runs before the null and detach checks, so the adapter shows the new cursor, or
     * none, even when the rest is skipped.
     */
    public void handleLoadFinished(final Loader c, final Cursor data) {
        AppLog.info(TAG, "  onLoadFinished() ");
        storeAdapter.swapCursor(data);
        if (data != null) {
            if (getActivity() == null)
                return;
        } else {
            return;
        }

        // populateFavoriteStatus walks the whole cursor and leaves it after the last row. The
        // adapter then binds by moving the cursor to each position itself.
        populateFavoriteStatus(data);

        final int loaderId = c.getId();

        // Only the store loader, id 29 as used in queryStoresFromDb and onCreateLoader, dismisses
        // the progress dialog here.
        if (c.getId() == 29) {
            AppLog.info(TAG, "  onLoadFinished(): QUERY_TYPE_FETCH_NEAR_BY_MALLS_STORES: store count= " + data.getCount());
            ProgressDialogHelper.dismissProgressOnHandler(handler);
            setViewType(14);
            // Puts the cursor back before the first row after populateFavoriteStatus has run to
            // the end.
            data.moveToPosition(-1);
        }

        // The toast is posted rather than shown directly. onDestroy clears the handler, so a toast
        // still queued then is dropped.
        if (data.getCount() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // loaderId is copied into a final local above so the Runnable can test it
                    // after this method has returned.
                    if (loaderId == 29) {
                        ToastHelper.showCenteredToast(R.string.no_store_found, getActivity());
                    }
                }
            });
        }
    }

    /**
     * Integer.parseInt(storeId) throws NumberFormatException for a non-numeric id. That happens
     * before the call is created, so no request is sent.
     */
    private void fetchCoupons(String storeId) {
        AppLog.info(TAG, "callCouponListWS() ");
        FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
        String aidValue = AppPreferences.getAidValMalls();
        // Cancelling the progress dialog cancels every call in the inherited pendingCalls list,
        // this one included.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_loading_store_data, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(TAG, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        RequestManager.OffersListService listService = RequestManager.getInstance().getOffersListService(getActivity());
        Call<OfferListResponse> offerCall = listService.getOffers(Integer.parseInt(storeId), aidValue);
        // Added to pendingCalls so a dialog cancel or onPause can cancel it. Both callbacks remove
        // it again.
        pendingCalls.add(offerCall);
        offerCall.enqueue(new Callback<OfferListResponse>() {

            @Override
            public void onFailure(final Call<OfferListResponse> call, final Throwable t) {
                // Drops the result when the fragment is detached or its activity is finishing. In
                // that case the dialog, the service and pendingCalls are left as they are.
                if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetNearbyMallStoreService();
                pendingCalls.remove(call);
                // A cancelled call ends silently, because the cancel came from the user or from
                // onPause and needs no error toast.
                if (call.isCanceled()) {
                    return;
                }
                showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
            }

            @Override
            public void onResponse(final Call<OfferListResponse> call, final Response<OfferListResponse> response) {
                if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse");
                RequestManager.getInstance().resetOffersListService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);

                // There are three nested gates: HTTP success, status 200 in the body, and a null
                // error. Every other branch only logs, and the progress dialog has already been
                // dismissed above.
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success");
                    OfferListResponse offersResponse = response.body();
                    if (offersResponse.status == 200) {
                        AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok");
                        if (offersResponse.error == null) {
                            AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok: success");
                            int couponsCount = 0;
                            StringBuilder buffer = new StringBuilder(1);
                            // Replaces every stored coupon of chooser 43 with this response, using
                            // the storeId and storeName fields of the tapped store.
                            saveCoupons(getActivity(), offersResponse.coupons, (byte) 43);
                            if (offersResponse.coupons != null) {
                                couponsCount = offersResponse.coupons.size();
                                // Tabs are read only when coupons is non-null. Each tab with both
                                // a label and a URL becomes "label#order[:]url", and entries are
                                // joined with "[,]". For example, tabs (Deals, 1, u1) and (Web, 2,
                                // u2) give "Deals#1[:]u1[,]Web#2[:]u2".
                                if (offersResponse.addtabs != null) {
                                    for (OfferTabInfo offerTab : offersResponse.addtabs) {
                                        if (!(TextUtils.isEmpty(offerTab.label) || TextUtils.isEmpty(offerTab.url))) {
                                            if (buffer.length() > 0) {
                                                buffer.append("[,]");
                                            }
                                            buffer.append(offerTab.label);
                                            buffer.append("#");
                                            buffer.append(offerTab.order);
                                            buffer.append("[:]");
                                            buffer.append(offerTab.url);
                                        }
                                    }
                                }
                            }
                            // Runs for any successful reply. With no coupons the count stays 0, so
                            // onCouponsLoaded shows the no-offer toast.
                            onCouponsLoaded(couponsCount, buffer.toString());
                        } else {
                            AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {
                        AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response failure");
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: Failure: errorMsg" + ErrorParser.parse(response, getActivity()).getMessage());
                }
            }
        });
    }

    /**
     * Binds the store rows of the cursor and supplies the map header. It reads fixed column
     * positions, for example 1 as id, 2 as name, 14 as chooser, 16 as logo, 18 as coupon count and
     * 20 as the new flag.
     */
    public class NearbyMallStoreAdapter extends CursorRecyclerAdapter {

        private Context context;

        public NearbyMallStoreAdapter(Context context, Cursor c, Cursor offerCursor, int mViewType) {
            super(context, c, offerCursor, mViewType);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Every store row uses the same layout, whatever viewType is passed in.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_add_stores_as_favorite, parent, false);
            return new StoreViewHolder(v);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {

            // StoreViewHolder adds nothing, so the cast is only a route to the
            // ViewHolderTopPopularStores fields.
            ViewHolderTopPopularStores storeHolder = (StoreViewHolder) holder;
            storeHolder.mTextViewStoreName.setText(cursor.getString(2));

            // Passing false to ImageViewAware tells the loader not to measure the view's actual
            // size when it decodes the logo from column 16.
            getImageLoader().displayImage(cursor.getString(16), new ImageViewAware(storeHolder.mImageViewStoreLogo, false), getDisplayOptions(), null);

            final long clickedStoreId = cursor.getLong(1);
            cursor.getString(2);
            // Column 14 is the store's chooser. It is later used to find this store's coupons and
            // is stored in FavoriteStore.couponChooser.
            final String clickedChooser = cursor.getString(14);

            // The star follows favoriteStores rather than the database column, so a toggle not yet
            // saved still shows after the row rebinds.
            if (favoriteStores.get(clickedStoreId) != null) {
                storeHolder.mImageViewFavoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));
            } else {
                storeHolder.mImageViewFavoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
            }

            // favoriteFlag is 0 when the store is in favoriteStores and 1 otherwise. It is copied
            // into the NearbyMallStore that parseStore builds.
            byte favoriteFlag = (byte) (favoriteStores.get(clickedStoreId) != null ? 0 : 1);

            /** Parse store object */
            final NearbyMallStore store = parseStore(favoriteFlag, clickedStoreId, cursor, clickedChooser);

            storeHolder.mImageViewFavoriteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // storeCache is shared and static. The store is cached here so
                    // updateFavoriteFlags can later insert a full copy of it, coupons included.
                    if (FavoriteSyncHelper.storeCache == null) {
                        FavoriteSyncHelper.storeCache = new LongSparseArray();
                    }
                    /** Store this store object in cache for future use */
                    FavoriteSyncHelper.storeCache.put(clickedStoreId, store);

                    // The store is cached before this check, so an offline tap still updates
                    // storeCache but leaves both sets and the icon unchanged.
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        if (favoriteStores.get(clickedStoreId) == null) {
                            AppLog.info(TAG, "onFavouriteIconClicked(): Set FAV, \tstoreId = " + clickedStoreId);
                            // Sends the server request and queues the id in preferences right
                            // away. The database write waits for updateFavoriteFlags.
                            markFavorite("" + clickedStoreId, true);
                            ImageView imageView = (ImageView) v;
                            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));

                            FavoriteStore fvStore = new FavoriteStore();

                            /** Remove from unfav list if applicable */
                            if (unfavoriteStores.get(clickedStoreId) != null) {
                                unfavoriteStores.remove(clickedStoreId);
                                /** We are marking this store as known favorite */
                                fvStore.favoriteState = favoriteOn;
                            } else {
                                /** Mark it as possible fav status unknown */
                                fvStore.favoriteState = favoriteOff;
                            }
                            fvStore.storeId = clickedStoreId;
                            fvStore.couponChooser = clickedChooser;
                            favoriteStores.put(clickedStoreId, fvStore);
                        } else {
                            AppLog.info(TAG, "onFavouriteIconClicked(): Set UN-FAV, \tstoreId = " + clickedStoreId);
                            // Sends the removal to the server at once. The database delete waits
                            // for updateFavoriteFlags.
                            markFavorite("" + clickedStoreId, false);
                            ImageView imageView = (ImageView) v;
                            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
                            /** Add in known unfav list if it is already known as fav */
                            if (((FavoriteStore) favoriteStores.get(clickedStoreId)).favoriteState == favoriteOn) {
                                unfavoriteStores.put(clickedStoreId, (FavoriteStore) favoriteStores.get(clickedStoreId));
                            }
                            /** Remove from known fav list */
                            favoriteStores.remove(clickedStoreId);
                        }
                    } else {
                        ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
                    }
                }
            });

            /** New coupons available */
            String newCouponsStatus = cursor.getString(20);
            // Only the text "true", in any letter case, shows the new-coupons badge. Null or any
            // other value hides it.
            if (newCouponsStatus != null && newCouponsStatus.equalsIgnoreCase("true")) {
                storeHolder.mImageViewNewCoupons.setVisibility(View.VISIBLE);
            } else {
                storeHolder.mImageViewNewCoupons.setVisibility(View.GONE);
            }

            String couponCount = cursor.getString(18);
            // A null or empty count hides the label. Otherwise a count of 4 shows as "(4)".
            if (!TextUtils.isEmpty(couponCount)) {
                storeHolder.mTextViewCouponcount.setText("(" + couponCount + ")");
                storeHolder.mTextViewCouponcount.setVisibility(View.VISIBLE);
            } else {
                storeHolder.mTextViewCouponcount.setVisibility(View.GONE);
            }

            storeHolder.mRelativeLayout_add_stores.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position counts the adapter's extra rows, so getSectionOffset(position) is
                    // subtracted to get the cursor row. This moves the shared cursor, which
                    // onStoreClicked then reads.
                    cursor.moveToPosition(position - getSectionOffset(position));
                    onStoreClicked(cursor);
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, String section) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_view_map_nearbymall, parent, false);
            return new HeaderViewHolder(v);
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.initMapView();
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
                // Writes the fragment field, so the lifecycle forwarding in onResume, onPause,
                // onLowMemory, onSaveInstanceState and onDestroy reaches the most recently created
                // header map.
                mapView = (MapView) itemView.findViewById(R.id.mapview);
            }

            public void initMapView() {
                mapView.onCreate(mapBundle);

                // Without fine location permission the map is hidden and no marker is added. With
                // it, onMapReady keeps the map and runs initMap.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    mapView.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap googleMap_) {
                            googleMap = googleMap_;
                            initMap();
                        }
                    });

                } else {
                    mapView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        /**
         * Maps one coupon row to an Offers object. Byte.parseByte throws NumberFormatException
         * when column 8 is null or not numeric. Column 14 counts as new unless it is empty or
         * "false", so "1" gives true. Liked and disliked are true only for the value 1.
         */
        private Offers parseCoupon(Cursor cursor, long storeId) {
            Offers coupon = new Offers();
            coupon.couponCode = cursor.getString(9);
            coupon.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));

            coupon.id = cursor.getLong(2);
            coupon.imageurl = cursor.getString(6);
            String couponNewFlag = cursor.getString(14);
            coupon.newcoupon = !(TextUtils.isEmpty(couponNewFlag) || couponNewFlag.equalsIgnoreCase("false"));
            coupon.name = cursor.getString(3);
            coupon.couponurl = cursor.getString(13);
            coupon.enddate = cursor.getString(10);

            coupon.mStoreId = storeId;
            coupon.mStoreName = cursor.getString(12);

            coupon.redeemType = (byte) cursor.getInt(18);

            coupon.likes = cursor.getInt(16);
            coupon.dislikes = cursor.getInt(17);
            coupon.disliked = cursor.getInt(20) == 1 ? true : false;
            coupon.liked = cursor.getInt(19) == 1 ? true : false;

            return coupon;
        }

        /**
         * Builds a full NearbyMallStore from the current row plus its coupons, for
         * FavoriteSyncHelper.storeCache. Column 14 must hold a number that fits in a byte, or
         * Byte.parseByte throws.
         */
        private NearbyMallStore parseStore(byte favoriteFlag, long storeId, Cursor cursor, String couponChooser) {
            NearbyMallStore store = new NearbyMallStore();
            store.description = cursor.getString(17);
            store.streetAddress = cursor.getString(3);
            store.category = cursor.getString(11);
            store.city = cursor.getString(4);
            store.distance = cursor.getDouble(10);
            store.mStoreFavoriteFlag = favoriteFlag;
            store.id = storeId;
            store.lat = cursor.getDouble(8);
            store.logo = cursor.getString(16);
            store.lon = cursor.getDouble(9);
            store.name = cursor.getString(2);
            store.phone = cursor.getString(7);
            store.state = cursor.getString(5);
            store.url = cursor.getString(13);
            store.zip = cursor.getString(6);
            // The type is always "Brand", matching the store_type extra that onCouponsLoaded
            // sends.
            store.type = "Brand";
            store.web_offer_url = cursor.getString(21);
            store.mStoreOfferTabs = cursor.getString(22);
            store.mStoreChooser = Byte.parseByte(cursor.getString(14));

            String storeNewFlag = cursor.getString(20);
            store.newcoupon = !(TextUtils.isEmpty(storeNewFlag) || storeNewFlag.equalsIgnoreCase("false"));

            Cursor couponCursor = null;
            ArrayList<Offers> coupons = null;
            // The selection arguments bind the store id and the row's chooser, so only coupons
            // saved under that same chooser are returned.
            couponCursor = new CursorLoader(getActivity(), DataProviderContract.CouponTable.COUPON_URI,
                    null, "STORE_ID=? AND COUPON_CHOOSER=?", new String[]{"" + storeId, couponChooser}, null).loadInBackground();
            // When no coupon rows exist, store.coupons stays null rather than an empty list.
            if (couponCursor != null && couponCursor.getCount() > 0) {
                coupons = new ArrayList<Offers>();

                couponCursor.moveToPosition(-1);

                while (couponCursor.moveToNext()) {
                    Offers coupon = null;
                    coupon = parseCoupon(couponCursor, storeId);
                    coupons.add(coupon);
                }
            }
            // Closed here because this cursor is not managed by any loader.
            if (couponCursor != null) {
                couponCursor.close();
            }

            store.coupons = coupons;

            return store;
        }

    }

    /**
     * Adds nothing to ViewHolderTopPopularStores. It gives onCreateItemViewHolder a concrete class
     * to create.
     */
    private class StoreViewHolder extends ViewHolderTopPopularStores {

        public StoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected void queryStoresFromDb() {
        AppLog.info(TAG, "queryNearByStoresFromDB() ");
        ProgressDialogHelper.dismissProgressOnHandler(handler);

        // initLoader alone would reuse an existing loader with id 29 and hand back its old cursor.
        // Destroying it first forces a fresh query of the rows saveStores just wrote, and
        // onLoaderReset clears the adapter in between.
        LoaderManager.getInstance(this).destroyLoader(29);
        LoaderManager.getInstance(this).initLoader(29, null, this);
    }

    @Override
    public void onLoaderReset(Loader c) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        storeAdapter.swapCursor(null);

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader cLoader = null;
        AppLog.info(TAG, "  onCreateLoader() : QUERY_TYPE_FETCH_NEAR_BY_MALLS_STORES");
        cLoader = new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI,
                null, "STORE_CHOOSER=?",
                new String[]{43 + ""},
                "STORE_CHOOSER,_id");
        return cLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "onDestroy()");
        if (mapView != null) {
            mapView.onDestroy();
        }
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        if (rootView != null) {
            // Unbinds from a child found by id under rootView, not from rootView itself.
            UIUtils.unbindViews(rootView.findViewById(R.id.fragment_nearby_mallstore_root_view));
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * Pauses, detaches and destroys the ad, then drops the reference, so onAdLoaded and onDestroy
     * cannot reuse it.
     */
    public void releaseAdView() {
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

    @Override
    public void onPause() {
        AppLog.info(TAG, "onPause");
        if (mapView != null) {
            mapView.onPause();
        }
        releaseAdView();
        updateFavoriteFlags();
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info(TAG, "onResume()");
        if (mapView != null) {
            mapView.onResume();
        }
        // The ad unit id is set only while empty, since it can be assigned only once per ad view.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        loadBannerAd();

        // Runs on every resume and reads rootView, so onCreateView must already have run.
        setupActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mall values and map state share the outgoing bundle. readMallArgs reads the mall keys in
        // onCreate, and mapBundle carries the rest to the map.
        saveMallArgs(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.info(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        setViewType(14);
        setSelectedPosition(-1);
        fetchNearbyStores();
    }

    private void fetchNearbyStores() {
        AppLog.info(TAG, "callStoreListNearByStoreWS() ");

        // Loads favorite store ids, store choosers and favorite offer ids into
        // FavoriteSyncHelper's static fields. saveStores later reads favoriteStoreIds from there.
        FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
        FavoriteSyncHelper.loadStoreChoosers(getActivity());
        FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_loading_store_data, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(TAG, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        RequestManager.NearbyMallStoreService mallStoreService = RequestManager.getInstance().getNearbyMallStoreService(getActivity());
        // The query uses mallId. The loader is started only from onStoresLoaded, so after any
        // failure below the list stays empty.
        Call<NearbyMallStoreResponse> call = mallStoreService.getNearbyMallStores(mallId);
        pendingCalls.add(call);
        call.enqueue(new Callback<NearbyMallStoreResponse>() {

            @Override
            public void onFailure(final Call<NearbyMallStoreResponse> call, final Throwable t) {
                if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetNearbyMallStoreService();
                pendingCalls.remove(call);
                if (call.isCanceled()) {
                    return;
                }
                showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
            }

            @Override
            public void onResponse(final Call<NearbyMallStoreResponse> call, final Response<NearbyMallStoreResponse> response) {
                if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse");
                // The service is reset and the dialog dismissed on every response that reaches
                // here, before the body is checked.
                RequestManager.getInstance().resetNearbyMallStoreService();
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);

                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success");
                    NearbyMallStoreResponse offersResponse = response.body();
                    if (offersResponse.status == 200) {
                        AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok");
                        if (offersResponse.error == null) {
                            AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok: success");
                            // Stored before onStoresLoaded rebuilds the menu, so the store map
                            // item appears when the URL is non-empty.
                            storeWebUrl = offersResponse.plan_url;
                            // Replaces all stores of chooser 43 and reapplies the favorite flags,
                            // before the loader is restarted.
                            saveStores(getActivity(), offersResponse.stores, (byte) 43);
                            onStoresLoaded();
                        } else {
                            AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {
                        AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: response failure");
                    AppLog.debug(TAG, "callStoreListNearByStoreWS: Inside OnResponse: Failure: errorMsg" + ErrorParser.parse(response, getActivity()).getMessage());
                }
            }
        });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable error shows the library's
     * dialog, and cancelling it finishes the host activity. An unresolvable one only logs. Both
     * return false.
     */
    private boolean isPlayServicesAvailable() {
        AppLog.debug(TAG, "checkPlayServices()");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int googlePlayServicesCode = googleAPI.isGooglePlayServicesAvailable(UiApplication.instance);
        if (googlePlayServicesCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(googlePlayServicesCode)) {
                googleAPI.getErrorDialog(getActivity(), 9000, googlePlayServicesCode,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppLog.debug(TAG, "GooglePlay Dialog Cancel clicked");
                                getActivity().finish();
                            }
                        }).show();
            } else {
                AppLog.debug(TAG, "This device is not supported. GooglePlayServices");
            }
            return false;
        }
        return true;
    }

    /**
     * Hides the map when Play services are missing. Otherwise it initializes the maps library
     * before addStoreMarker uses BitmapDescriptorFactory, which needs that initialization.
     */
    private void initMap() {
        if (!isPlayServicesAvailable()) {
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
        } else {
            MapsInitializer.initialize(getActivity());
            addStoreMarker();
        }
    }

    /**
     * Joins the non-empty address parts with ", " for the marker snippet. For example, address "1
     * Main", city "Springfield", no state and zip "12345" give "1 Main, Springfield, 12345", while
     * city alone gives "Springfield, ".
     */
    private void addStoreMarker() {
        StringBuilder snippet = new StringBuilder();
        if (!TextUtils.isEmpty(mallAddress)) {
            snippet.append(mallAddress);
            snippet.append(", ");
        }
        if (!TextUtils.isEmpty(mallCity)) {
            snippet.append(mallCity);
            snippet.append(", ");
        }
        if (!TextUtils.isEmpty(mallState)) {
            snippet.append(mallState);
            snippet.append(", ");
        }
        if (!TextUtils.isEmpty(mallZipcode)) {
            snippet.append(mallZipcode);
        }

        // A marker needs both coordinates, so it returns without one when either is empty.
        // Double.parseDouble throws NumberFormatException for text that is not a number.
        if (TextUtils.isEmpty(mallLon) || TextUtils.isEmpty(mallLat)) {
            return;
        }
        double lat = Double.parseDouble(mallLat);
        double lng = Double.parseDouble(mallLon);

        LatLng latLng = new LatLng(lat, lng);
        String addressSnippet = snippet.toString();
        if (googleMap == null) {
            return;
        }

        googleMap.addMarker(new MarkerOptions().position(latLng).title(mallName)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .snippet(addressSnippet));
        // Centres on the mall at zoom level 15 and turns off the zoom, compass and my-location
        // buttons.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // The blue location dot is enabled only when BaseActivity reports the
                        // permission as granted. A denial only logs, and the marker and camera set
                        // above stay as they are.
                        AppLog.debug(TAG, "onGranted()");
                        googleMap.setMyLocationEnabled(true);
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.debug(TAG, "onDenied()");
                    }
                });

        // A tap anywhere on the small header map opens the full MapsActivity for the mall.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showStoreOnMap();
            }
        });
    }

    /**
     * Checks run in order: UIUtils.isAmazonDevice(), then missing or empty coordinates, then the
     * network. Each failing check shows its own toast.
     */
    public void showStoreOnMap() {
        AppLog.debug(TAG, "showStoreOnMap()");
        if (UIUtils.isAmazonDevice()) {
            ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
        } else {
            if (mallLat == null || mallLon == null || mallLat.length() <= 0 || mallLon.length() <= 0) {
                ToastHelper.showCenteredToast(R.string.toast_location_not_available, getActivity());
            } else if (NetworkUtils.isNetworkAvailable(getActivity())) {

                Intent in = new Intent(getActivity(), MapsActivity.class);
                // Sends the mall values under MapsActivity's store extra names.
                in.putExtra("com.mm.views.ui.MapsActivity#storeLat", mallLat);
                in.putExtra("com.mm.views.ui.MapsActivity#storeLon", mallLon);
                in.putExtra("com.mm.views.ui.MapsActivity#storeName", mallName);
                in.putExtra("com.mm.views.ui.MapsActivity#storeAddress", mallAddress);
                in.putExtra("com.mm.views.ui.MapsActivity#storeCity", mallCity);
                in.putExtra("com.mm.views.ui.MapsActivity#storeState", mallState);
                in.putExtra("com.mm.views.ui.MapsActivity#storeZipcode", mallZipcode);
                in.putExtra("com.mm.views.ui.MapsActivity#storePhone", mallPhone);
                startActivity(in);

            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
            }
        }
    }

    /**
     * Applies the same three checks as showStoreOnMap before any intent is built.
     */
    public void showStoreDirection() {
        AppLog.debug(TAG, "showStoreDirection()");
        if (UIUtils.isAmazonDevice()) {
            ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
        } else {
            if (mallLat == null || mallLon == null || (mallLat.length() <= 0) || (mallLon.length() <= 0)) {
                ToastHelper.showCenteredToast(R.string.toast_location_not_available, getActivity());
            } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // Uri.parse does not encode the text, so coordinates 40.1 and -73.2 give
                // "daddr=40.1, -73.2" with the space kept. Any app that handles ACTION_VIEW for
                // that URL may open it.
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mallLat + ", " + mallLon)));
            } else {
                ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_direction: {
                showStoreDirection();
                break;
            }
            case R.id.menu_store_map: {
                // storeWebUrl can be null here only if the item is present anyway.
                // onCreateOptionsMenu adds it only for a non-empty URL.
                Intent intnt = new Intent(getActivity(), CustomWebViewActivity.class);
                intnt.putExtra("CustomWebviewFragment#web_url", storeWebUrl);
                intnt.putExtra("CustomWebviewFragment#title", mallName);
                startActivity(intnt);
                break;
            }
            case android.R.id.home: {
                getActivity().finish();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu, including any the activity added, so
        // repeated invalidations do not stack duplicates.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        // When UIUtils.isAmazonDevice() is true, no items are added. Otherwise the store map item
        // needs a non-empty storeWebUrl, and directions are always added.
        if (!UIUtils.isAmazonDevice()) {
            if (!TextUtils.isEmpty(storeWebUrl)) {
                inflater.inflate(R.menu.store_map, menu);
            }
            inflater.inflate(R.menu.direction_menu, menu);
        }
    }

    private void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    private void setViewType(int mValue) {
        viewType = mValue;
    }

    private int getViewType() {
        return viewType;
    }

    /**
     * A per-session record of one store's favorite state. couponChooser is kept so
     * updateFavoriteFlags can find the store's coupons.
     */
    private class FavoriteStore {
        public long storeId;

        public String couponChooser;

        public int favoriteState;
    }

    /**
     * Replaces both sets with new empty ones, so any toggle not yet written by updateFavoriteFlags
     * is dropped. Only rows whose column 12 equals "1" are added, all as favoriteOn. A row with a
     * null column 12 throws inside the per-row try and is skipped.
     */
    private void populateFavoriteStatus(Cursor cursor) {
        if (favoriteStores != null) {
            favoriteStores.clear();
            favoriteStores = null;

            unfavoriteStores.clear();
            unfavoriteStores = null;
        }

        unfavoriteStores = new LongSparseArray();
        favoriteStores = new LongSparseArray();

        if (cursor != null) {
            cursor.moveToPosition(-1);
            AppLog.info(TAG, "populateFavoriteStatusArray()");
            while (cursor.moveToNext()) {
                try {
                    if (cursor.getString(12).equals("1")) {
                        NearbyMallStoreFragment.FavoriteStore store = new NearbyMallStoreFragment.FavoriteStore();
                        store.storeId = cursor.getLong(1);
                        store.couponChooser = cursor.getString(14);
                        store.favoriteState = favoriteOn;
                        AppLog.info(TAG, "sID: " + store.storeId);
                        favoriteStores.put(store.storeId, store);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Uses the same column mapping as the adapter's parseCoupon. It serves updateFavoriteFlags,
     * which runs outside the adapter.
     */
    private Offers parseCouponRow(Cursor cursor, long storeId) {
        Offers coupon = new Offers();
        coupon.couponCode = cursor.getString(9);
        coupon.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));

        coupon.id = cursor.getLong(2);
        coupon.imageurl = cursor.getString(6);
        String couponNewFlag = cursor.getString(14);
        coupon.newcoupon = !(TextUtils.isEmpty(couponNewFlag) || couponNewFlag.equalsIgnoreCase("false"));
        coupon.name = cursor.getString(3);
        coupon.couponurl = cursor.getString(13);
        coupon.enddate = cursor.getString(10);

        coupon.mStoreId = storeId;
        coupon.mStoreName = cursor.getString(12);

        coupon.redeemType = (byte) cursor.getInt(18);

        coupon.likes = cursor.getInt(16);
        coupon.dislikes = cursor.getInt(17);
        coupon.disliked = cursor.getInt(20) == 1;
        coupon.liked = cursor.getInt(19) == 1;

        return coupon;
    }

    /**
     * Turns this session's toggles into a single content provider batch. Each favoriteOff store
     * sets FAVORITE to 1 and gets a copy, with its coupons, inserted under chooser 24. Each
     * unfavorite store sets FAVORITE to 0 and loses its chooser 24 store and coupon rows. Any
     * exception is caught and logged, and then no batch is applied.
     */
    private void updateFavoriteFlags() {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            int size = favoriteStores.size();

            /** Update favorite flags */
            if (favoriteStores != null && size > 0) {
                String selection = null;
                // The preference list of ids is loaded once, edited for each store, and saved once
                // after the loop.
                ArrayList<String> favoriteStoreIds = UIUtils.loadFavoriteProductIds();
                for (int i = 0; i < size; i++) {
                    long iterStoreId = favoriteStores.keyAt(i);

                    NearbyMallStoreFragment.FavoriteStore store = (NearbyMallStoreFragment.FavoriteStore) favoriteStores.get(iterStoreId);

                    if (store.favoriteState == favoriteOff) {
                        /** Let's mark this as fav in db */
                        AppLog.info(TAG, "updateStoresFavoriteFlags(): Update to Fav storeId = " + store.storeId);

                        // Starring a store removes its id from this saved list, and un-starring
                        // below adds it back.
                        if (favoriteStoreIds.contains("" + store.storeId)) {
                            favoriteStoreIds.remove("" + store.storeId);
                        }
                        // Updates every row with this store id, whatever its chooser.
                        selection = "STORE_ID=" + store.storeId;
                        operations.add(ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI)
                                .withSelection(selection, null)
                                .withValue("FAVORITE", 1).build());
                        /** Get cached store */
                        NearbyMallStore nStore = (NearbyMallStore) FavoriteSyncHelper.storeCache.get(store.storeId);

                        /** Let's query coupons for the above store */
                        CursorLoader mStoreLoaderCursor = new CursorLoader(getActivity(), DataProviderContract.CouponTable.COUPON_URI,
                                    null, "STORE_ID=" + store.storeId + " AND COUPON_CHOOSER=" + store.couponChooser, null, null);
                        Cursor couponCursor = mStoreLoaderCursor.loadInBackground();
                        Offers[] couponList = null;
                        if (couponCursor != null && couponCursor.getCount() > 0) {
                            couponList = new Offers[couponCursor.getCount()];
                            couponCursor.moveToPosition(-1);
                            int j = 0;
                            Offers coupon = null;
                            while (couponCursor.moveToNext()) {
                                coupon = parseCouponRow(couponCursor, store.storeId);
                                couponList[j++] = coupon;
                            }
                        }
                        if (couponCursor != null) {
                            couponCursor.close();
                        }

                        int couponsCount = 0;
                        if (couponList != null) {
                            couponsCount = couponList.length;
                        }

                        AppLog.info(TAG, "updateStoresFavoriteFlags(): prepared coupon Size = " + couponsCount);
                        // Inserts the cached store under chooser 24 with the coupon count, plus
                        // the first coupon's name when there is one and null otherwise.
                        DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, operations, nStore, (byte) 24, couponsCount, couponsCount > 0 ? couponList[0].name : null, false);
                        if (couponsCount > 0) {
                            /** Now let's store coupons */
                            for (int j = 0; j < couponsCount; j++) {
                                DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI,
                                        operations, couponList[j],
                                        (byte) 24);
                            }
                        }
                    }
                }
                UIUtils.saveFavoriteProductIds(favoriteStoreIds);
            }

            /** Update Un-favorite flags */
            int sizeUnfav = unfavoriteStores.size();
            if (unfavoriteStores != null && sizeUnfav > 0) {
                String selection = null;
                ArrayList<String> favoriteStoreIds = UIUtils.loadFavoriteProductIds();
                for (int i = 0; i < sizeUnfav; i++) {
                    long iterStoreId = unfavoriteStores.keyAt(i);
                    NearbyMallStoreFragment.FavoriteStore fvStore = (NearbyMallStoreFragment.FavoriteStore) unfavoriteStores.get(iterStoreId);

                    AppLog.info(TAG, "updateStoresFavoriteFlags(): Delete fav storeID = " + fvStore.storeId);

                    // The contains check stops the same id from being listed twice.
                    if (!favoriteStoreIds.contains("" + fvStore.storeId)) {
                        favoriteStoreIds.add("" + fvStore.storeId);
                    }
                    selection = "STORE_ID=" + fvStore.storeId;
                    operations.add(ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(selection, null)
                            .withValue("FAVORITE", 0).build());

                    /** Now let's remove the stored store entry from Db */
                    operations.add(ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection("STORE_ID=" + fvStore.storeId + " AND STORE_CHOOSER=24", null)
                            .build());

                    /** Now let's remove stored coupons from Db */
                    operations.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI)
                            .withSelection("STORE_ID=" + fvStore.storeId + " AND COUPON_CHOOSER=24", null)
                            .build());
                }
                UIUtils.saveFavoriteProductIds(favoriteStoreIds);
            }
            if ((favoriteStores != null && size > 0)
                    || (unfavoriteStores != null && sizeUnfav > 0)) {
                // The batch is applied once, after all of its operations are built.
                // notifyDataSetChanged then redraws the rows, whose stars follow favoriteStores.
                if (operations != null && operations.size() > 0) {
                    AppLog.info(TAG, "updateStoresFavoriteFlags(): call apply batch");
                    getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
                    storeAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "updateStoresFavoriteFlags(): Exception in apply batch" + e);
        }
    }

    /**
     * Deletes every coupon of chooserId and then inserts the new list, all in one batch. A coupon
     * whose id is in FavoriteSyncHelper.offerIds gets a favorite flag of 1. Any exception, for
     * example from a null list, is caught before applyBatch, so the previous rows stay.
     */
    private void saveCoupons(Context context, ArrayList couponList, byte chooserId) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newDelete(DataProviderContract.CouponTable.COUPON_URI).withSelection("COUPON_CHOOSER=" + (int) chooserId, null).build());

            int count = couponList.size();
            /** fav update */
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (FavoriteSyncHelper.offerIds != null) {
                        for (long id : FavoriteSyncHelper.offerIds) {
                            if (((Offers) couponList.get(i)).id == id) {
                                AppLog.debug("jordan", "couponList.get(i).mCouponId" + ((Offers) couponList.get(i)).id);
                                ((Offers) couponList.get(i)).mCouponFavoriteFlag = 1;
                                break;
                            }
                        }
                    }
                    ((Offers) couponList.get(i)).mStoreId = Integer.parseInt(storeId);
                    ((Offers) couponList.get(i)).mStoreName = storeName;

                    DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, operations, (Offers) couponList.get(i), chooserId);
                }
            }
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
        } catch (Exception e) {
            AppLog.debug(TAG, "Exception in apply batch " + e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes every store of chooserId, inserts each new store with its own count, and then
     * re-marks favorites, all in one batch. With favoriteStoreIds [3, 7] and chooser 43 the
     * selection becomes "STORE_CHOOSER = 43 AND STORE_ID IN (3,7)".
     */
    private void saveStores(Context context, ArrayList storeList, byte chooserId) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newDelete(DataProviderContract.StoreTable.STORE_URI).withSelection("STORE_CHOOSER=" + (int) chooserId, null).build());
            int count = storeList.size();

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, operations, (NearbyMallStore) storeList.get(i), chooserId, ((NearbyMallStore) storeList.get(i)).count, null, false);
                }
                StringBuilder string = new StringBuilder();
                if (FavoriteSyncHelper.favoriteStoreIds != null) {
                    for (int i = 0, size = FavoriteSyncHelper.favoriteStoreIds.length; i < size; i++) {
                        if (i != 0) {
                            string.append(",");
                        }
                        string.append(FavoriteSyncHelper.favoriteStoreIds[i]);
                    }
                    String selection = "STORE_CHOOSER = " + (int) chooserId + " AND STORE_ID IN (" + string.toString() + ")";
                    /** Sync Fav */
                    AppLog.debug(TAG, "saveNearByStoreInDB(): Sync Fav: " + string.toString());
                    operations.add(ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI)
                            .withSelection(selection, null)
                            .withValue("FAVORITE", 1).build());
                }
                /** Clearing temporary data */
                storeList.clear();
            }
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
        } catch (Exception e) {
            AppLog.debug(TAG, "Exception in apply batch " + e);
            e.printStackTrace();
        }
    }

    /**
     * Any key missing from the bundle leaves its field null.
     */
    private void readMallArgs(Bundle args) {
        mallId = args.getString(mallIdKey);
        mallName = args.getString(mallNameKey);
        mallLat = args.getString(mallLatKey);
        mallLon = args.getString(mallLonKey);
        mallAddress = args.getString(mallAddressKey);
        mallCity = args.getString(mallCityKey);
        mallState = args.getString(mallStateKey);
        mallZipcode = args.getString(mallZipcodeKey);
        mallPhone = args.getString(mallPhoneKey);
    }

    /**
     * Writes the same keys that readMallArgs reads.
     */
    private void saveMallArgs(Bundle saveState) {
        AppLog.info(TAG, "saveValuesForNextLaunch ");
        saveState.putString(mallIdKey, mallId);
        saveState.putString(mallNameKey, mallName);
        saveState.putString(mallLatKey, mallLat);
        saveState.putString(mallLonKey, mallLon);
        saveState.putString(mallAddressKey, mallAddress);
        saveState.putString(mallCityKey, mallCity);
        saveState.putString(mallStateKey, mallState);
        saveState.putString(mallZipcodeKey, mallZipcode);
        saveState.putString(mallPhoneKey, mallPhone);
    }

    /**
     * Appends the id to the pending list in preferences, then asks the server to add or remove
     * every id in that list. Example: a stored "" becomes ",7," and then "7,"; a stored "3," becomes
     * "3,,7,". Whitespace is stripped before saving. The pending list is cleared only after a 200
     * reply with no error, so after a failed call the ids stay queued.
     */
    private void markFavorite(String s, final boolean isFavorite) {
        String storeIdsArray;
        if (isFavorite) {
            StringBuilder storeIds = new StringBuilder();
            storeIds.append(AppPreferences.getSelectedFavStores());
            storeIds.append(",");
            storeIds.append(s);
            storeIds.append(",");

            String currentFavStoreIdsSelected = storeIds.toString();
            if (currentFavStoreIdsSelected.startsWith(",")) {
                currentFavStoreIdsSelected = currentFavStoreIdsSelected.substring(1, storeIds.toString().length());
            }
            AppPreferences.setSelectedFavStores(currentFavStoreIdsSelected.replaceAll("\\s+", ""));
            storeIdsArray = currentFavStoreIdsSelected;
        } else {
            StringBuilder storeIds = new StringBuilder();
            storeIds.append(AppPreferences.getUnselectedFavStores());
            storeIds.append(",");
            storeIds.append(s);
            storeIds.append(",");

            String currentFavStoreIdsUnSelected = storeIds.toString();
            if (currentFavStoreIdsUnSelected.startsWith(",")) {
                currentFavStoreIdsUnSelected = currentFavStoreIdsUnSelected.substring(1, storeIds.toString().length());
            }
            AppPreferences.setUnselectedFavStores(currentFavStoreIdsUnSelected.replaceAll("\\s+", ""));
            storeIdsArray = currentFavStoreIdsUnSelected;
        }
        if (TextUtils.isEmpty(storeIdsArray)) {
            return;
        }
        // Splits storeIdsArray into ids and ignores brackets and spaces; for example "[3, 7]" gives 3 and 7. A
        // part that is not numeric throws NumberFormatException.
        List<String> myList = new ArrayList<String>(Arrays.asList(storeIdsArray.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*")));
        List<Long> storeIdsInLong = new ArrayList<Long>();
        for (int i = 0; i < myList.size(); i++) {
            if (!(TextUtils.isEmpty(myList.get(i)))) {
                storeIdsInLong.add(Long.parseLong(myList.get(i)));
            }
        }

        // Every id queued so far is sent, not only the one just toggled.
        RequestManager.FavoriteStoreService favoriteStoreService = RequestManager.getInstance().getFavoriteStoreService(getActivity());
        Call<CommonResponse> call;
        if (isFavorite) {
            call = favoriteStoreService.addFavoriteStores(storeIdsInLong);
        } else {
            call = favoriteStoreService.removeFavoriteStores(storeIdsInLong);
        }
        call.enqueue(new Callback<CommonResponse>() {

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // On failure the service is reset but the queued ids stay in preferences, so the
                // next toggle sends them again.
                AppLog.debug(TAG, "markOrUnmarkcall: Inside failure");
                RequestManager.getInstance().resetFavoriteStoreService();
            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // A reply arriving after the fragment is detached is ignored, so the queue is not
                // cleared even if the server accepted it.
                if (isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                RequestManager.getInstance().resetFavoriteStoreService();
                if (response.isSuccessful()) {
                    AppLog.debug(TAG, "markOrUnmarkcall: Inside success");
                    CommonResponse commonResponse = response.body();
                    int status = commonResponse.status;
                    if (status == 200) {
                        AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok");
                        if (commonResponse.error != null) {
                            AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : Ok : success");
                            // Only the list that matches this request is cleared, so a queued add
                            // or remove of the other kind survives.
                            if (isFavorite) {
                                AppPreferences.setSelectedFavStores("");
                            } else {
                                AppPreferences.setUnselectedFavStores("");
                            }
                        }
                    } else {
                        AppLog.debug(TAG, "markOrUnmarkcall: Inside success: response : fail");
                    }
                } else {
                    AppLog.debug(TAG, "markOrUnmarkcall: Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
                }
            }
        });
    }

    /**
     * Sets the mall name as the action bar title and hides a title view inside the layout. It
     * relies on rootView from onCreateView and on the host being an AppCompatActivity with a
     * support action bar.
     */
    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mallName);
        View actionBarTitleRef = rootView.findViewById(R.id.textView_actionbar_title_ref);
        actionBarTitleRef.setVisibility(View.GONE);
    }

}
