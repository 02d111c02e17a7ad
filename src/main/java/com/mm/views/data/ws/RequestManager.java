/*
 * Builds one shared Retrofit client for the coupon REST backend and hands out lazily created
 * proxies for the endpoint interfaces declared at the bottom of the file. Callers get the
 * singleton through getInstance, then call a getXService method; it builds the Retrofit adapter on
 * first use and caches the proxy in its own field until the matching reset method clears it. Every
 * request passes through one OkHttp interceptor that copies account, session, device and platform
 * values from Preferences and the system into headers at send time. Changes to those values
 * therefore reach the next request without rebuilding anything. Replies are parsed from JSON by
 * Gson into the model classes.
 */
package com.mm.views.data.ws;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.mm.views.R;
import com.mm.views.common.AppLog;
import com.mm.views.common.Preferences;
import com.mm.views.model.AppUpdateResponse;
import com.mm.views.model.BarcodeResponse;
import com.mm.views.model.BrandsStoreListResponse;
import com.mm.views.model.BusinessCategoryResponse;
import com.mm.views.model.CategoryListResponse;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.CouponLikeDislikeResponse;
import com.mm.views.model.CustomAdsResponse;
import com.mm.views.model.DealsListResponse;
import com.mm.views.model.GetGeofenceResponse;
import com.mm.views.model.InterstitialAdsResponse;
import com.mm.views.model.LocalStoreListResponse;
import com.mm.views.model.LocateStoreResponse;
import com.mm.views.model.MyFavoriteCouponResponse;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.NearbyMallResponse;
import com.mm.views.model.NearbyMallStoreResponse;
import com.mm.views.model.NearbyStoreResponse;
import com.mm.views.model.OfferListResponse;
import com.mm.views.model.PromoTextResponse;
import com.mm.views.model.SendUserInfoResponse;
import com.mm.views.model.ShoppingListResponse;
import com.mm.views.model.SponsoredStoreResponse;
import com.mm.views.model.StoreNameResponseList;
import com.mm.views.model.SubscribeTimeBasedAlertJson;
import com.mm.views.model.TinyUrlResponse;
import com.mm.views.model.TopPopularBrandsListResponse;
import com.mm.views.model.UpdateAppPropertyResponse;
import com.mm.views.model.UserLoginResponse;
import com.mm.views.model.UserProfileResponse;
import com.mm.views.model.UserRegistrationResponse;
import com.mm.views.util.NetworkUtils;
import com.mm.views.util.UiApplication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Holds the single Retrofit adapter and one cached proxy per service interface, all created on
 * demand.
 */
public class RequestManager {

    /**
     * Created on the first getInstance call; nothing in the class ever clears it, so it lives as
     * long as the process.
     */
    private static RequestManager instance = null;
    /**
     * True until the interceptor has handled one request. The forced Content-Type header is added
     * only while it is true, and nothing here sets it back to true.
     */
    private boolean contentTypePending = true;
    /**
     * Value written into the forced Content-Type header. The interceptor assigns the same value
     * back after using it, so it never changes.
     */
    private String contentType = "application/json";
    private final String logTag = "RequestManager";
    /**
     * Built once by buildRestAdapter and shared by every service proxy. The reset methods leave it
     * in place, so the base URL and the interceptor never change after the first build.
     */
    private Retrofit retrofit;

    /**
     * Each service field below is null until its getter runs, and null again after its reset
     * method. A non-null field is returned as is.
     */
    private RegisterUserService registerUserService;
    private CustomAdsService customAdsService;
    private UserAccountService userAccountService;
    private MoreTabFragmentService moreTabFragmentService;
    private SendUserInfoService sendUserInfoService;
    private CouponLikeDislikeService couponLikeDislikeService;
    private InterstitialAdsService interstitialAdsService;
    private GetCategoryService categoryService;
    private SendAnalyticEventService sendAnalyticEventService;
    private GetPromoTextService promoTextService;
    private SearchFragmentService searchFragmentService;
    private UpdateAppPropertiesService updateAppPropertiesService;
    private GetStoreNameService storeNameService;
    private GetTopStoreService topStoreService;
    private NearbyMallStoreService nearbyMallStoreService;
    private OffersListService offersListService;
    private NearbyMallService nearbyMallService;
    private FavoriteStoreService favoriteStoreService;
    private ShoppingListService shoppingListService;
    private FavoriteOfferService favoriteOfferService;
    private PostCouponService postCouponService;
    private NearbyStoreService nearbyStoreService;
    private LocalStoreService localStoreService;
    private LocateStoreService locateStoreService;
    private SearchStoreService searchStoreService;
    private GetBarcodeNameService barcodeNameService;
    private DealListService dealListService;
    private BrandsStoreListService brandsStoreListService;
    private GetLocationservice locationService;


    /**
     * Private, so the only instance comes from getInstance.
     */
    private RequestManager() {
    }

    /**
     * Returns the one shared instance, creating it with a null check on the first call.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Asks for the HTTPS adapter. If an adapter already exists, the flags play no part and the
     * cached one is returned.
     */
    public Retrofit getRestAdapter(Context lContext) {
        AppLog.debug(logTag, "getRestAdapter()");
        return buildRestAdapter(lContext, true, true);
    }

    /**
     * Creates the adapter only when none exists yet. The useHttps choice and the context passed on
     * that first call stay in effect for the life of the instance. Later calls get the cached
     * adapter, whatever arguments they pass.
     */
    public Retrofit buildRestAdapter(final Context lContext, boolean useHttps, boolean aggressiveInterval) {
        AppLog.debug(logTag, "getRestAdapter()");
        if (retrofit == null) {
            AppLog.debug(logTag, "getRestAdapter() create adapter");
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // The interceptor captures lContext from the first build. Resource strings and the
            // ANDROID_ID lookup therefore always use that context.
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // newBuilder copies the URL, method, headers and body, so only the headers set
                    // below differ on the request that is sent.
                    Request request = chain.request();
                    Request.Builder builderOfRequest = request.newBuilder();
                    // Identifying values are left off requests to the deals search host.
                    boolean dealsHost = "www.deals.example".equals(request.url().host());
                    // Read from Preferences on every request rather than cached. A new login or
                    // session is picked up by the very next call, with no rebuild of the adapter.
                    String secretId = Preferences.getSecretId();
                    String appCode = lContext.getResources().getString(R.string.app_code);
                    String serviceCode = lContext.getResources().getString(R.string.service_version);
                    String pOSVersion = android.os.Build.VERSION.RELEASE;
                    int pOSAPIVersion = android.os.Build.VERSION.SDK_INT;
                    // The device kind is chosen in order: isTablet wins, then isPhone, then the
                    // screen-size test. A device where isTablet and isPhone are false but
                    // isTabletScreen is true is reported as Android Tablet. A device failing all
                    // three is reported as Android Phone.
                    String pOWorF = NetworkUtils.isTablet(lContext) ? "Android Tablet" : NetworkUtils.isPhone() ? "Android Phone" : NetworkUtils.isTabletScreen(lContext) ? "Android Tablet" : "Android Phone";
                    StringBuilder platformBuilder = new StringBuilder();
                    // Joins the app version string, OS release, device kind and API level with
                    // single spaces. Release 13 on a phone at API 33 gives a value ending in "13
                    // Android Phone 33".
                    platformBuilder.append("6.4.0").append(" ").append(pOSVersion).append(" ").append(pOWorF).append(" ").append(pOSAPIVersion);

                    // Logs only whether a secret id exists, never its value.
                    AppLog.info("BaseOperation", "secret id set = " + !TextUtils.isEmpty(secretId));
                    if (!dealsHost && !TextUtils.isEmpty(secretId)) {
                        // header() replaces any value already on the request. The same secret id
                        // is sent under two header names.
                        builderOfRequest.header("secretId", secretId);
                        builderOfRequest.header("user-code", secretId);
                    }
                    String userProfileId = Preferences.getProfileId();
                    // Sent only off the deals host and only when a profile id has been stored; an
                    // empty string counts as absent.
                    if (!dealsHost && !TextUtils.isEmpty(userProfileId)) {
                        builderOfRequest.header("profileId", userProfileId);
                    }
                    String sessionId = Preferences.getSessionId();
                    // The session header follows the same rule: it is left off when no session id
                    // is stored.
                    if (!dealsHost && !TextUtils.isEmpty(sessionId)) {
                        builderOfRequest.header("session", sessionId);
                    }

                    // This header and the three after it go on every request, deals host included,
                    // because they do not check dealsHost.
                    builderOfRequest.header("Platform-Id",  platformBuilder.toString());
                    builderOfRequest.header("App-Ver", "6.4.0");
                    builderOfRequest.header("app-code", appCode);
                    builderOfRequest.header("version", serviceCode);
                    String uniqueId = Preferences.getUniqueId();
                    if (!dealsHost && !TextUtils.isEmpty(uniqueId)) {
                        // addHeader appends rather than replaces. device-id is the unique id,
                        // followed by a colon and the advertising id when that id is non-null. For
                        // example, unique id "u1" with ad id "a9" gives "u1:a9", and a null ad id
                        // gives just "u1".
                        builderOfRequest.addHeader("device-id", uniqueId + (UiApplication.advertisingId != null ? ":" + UiApplication.advertisingId : ""));
                        builderOfRequest.addHeader("unique-id", uniqueId);
                    }
                    if (!dealsHost && !TextUtils.isEmpty(UiApplication.advertisingId)) {
                        // Sent only when the advertising id is non-empty. The same id can also
                        // appear inside device-id above.
                        builderOfRequest.addHeader("google-ad-id", UiApplication.advertisingId);
                    }
                    // ANDROID_ID can come back null; in that case the header is left off.
                    String androidId = Settings.Secure.getString(lContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (!dealsHost && androidId != null) {
                        builderOfRequest.addHeader("android-id", androidId);
                    }

                    // Sent on every request, including to the deals host. The offset value is
                    // turned into text by string concatenation.
                    builderOfRequest.header("utc-offset", "" + NetworkUtils.getUtcOffset());

                    // The content type header is sent only on the first request
                    if (contentTypePending) {
                        // The flag is cleared inside the interceptor, so the forced header goes
                        // only on whichever request first reaches this point, whatever its
                        // endpoint.
                        builderOfRequest.header("Content-Type", contentType);
                        contentTypePending = false;
                        contentType = "application/json";
                    }

                    // Reapplies the original method and body, so the rebuilt request differs from
                    // the caller's only in its headers.
                    builderOfRequest.method(request.method(), request.body());
                    request = builderOfRequest.build();
                    // Continues the chain with the rebuilt request and returns its response
                    // unchanged.
                    return chain.proceed(request);
                }
            });
            // Both choices point at the same host; only the scheme differs. The trailing slash
            // matters because Retrofit rejects a base URL that does not end in "/".
            String url = useHttps ? "https://www.coupons.example/" : "http://www.coupons.example/";
            OkHttpClient client = clientBuilder.build();
            // Gson converts JSON replies and @Body objects. The client built above carries the
            // header interceptor to every proxy made from this adapter.
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }
        return retrofit;
    }

    /**
     * Creates the proxy from the shared adapter on first use. The useHttps argument has an effect
     * only if no adapter exists yet.
     */
    public RegisterUserService getRegisterUserService(Context lContext) {
        AppLog.debug(logTag, "getRegisterUserService()");
        if (registerUserService == null) {
            AppLog.debug(logTag, "getRegisterUserService() create new ");
            Retrofit uiAdapter = buildRestAdapter(lContext, true, false);
            registerUserService = uiAdapter.create(RegisterUserService.class);
        }
        return registerUserService;
    }

    /**
     * Drops only the cached proxy. The next getter call creates a new one from the same adapter,
     * so headers, base URL and scheme stay as they were.
     */
    public void resetRegisterUserService() {
        AppLog.debug(logTag, "resetUserLoginService()");
        registerUserService = null;
    }


    /**
     * Follows the same lazy pattern: one proxy, created from the shared adapter on the first call
     * and reused until reset.
     */
    public CustomAdsService getCustomAdsService(Context lContext) {
        AppLog.debug(logTag, "getCustomAdsService()");
        if (customAdsService == null) {
            AppLog.debug(logTag, "getCustomAdsService() create new ");
            customAdsService = buildRestAdapter(lContext, true, false).create(CustomAdsService.class);
        }
        return customAdsService;
    }

    /**
     * After this, getCustomAdsService builds a fresh proxy; requests made earlier are not
     * affected.
     */
    public void resetCustomAdsService() {
        AppLog.debug(logTag, "resetGetCustomAdsService()");
        customAdsService = null;
    }

    /**
     * Login, password and logout calls all share this one proxy, so resetting it affects all of
     * them together.
     */
    public UserAccountService getUserAccountService(Context lContext) {
        AppLog.debug(logTag, "getUserAccountService");
        if (userAccountService == null) {
            AppLog.debug(logTag, "getUserAccountService() create new ");
            userAccountService = buildRestAdapter(lContext, true, false).create(UserAccountService.class);
        }
        return userAccountService;
    }

    public void resetUserAccountService() {
        AppLog.debug(logTag, "resetUserAccountService()");
        userAccountService = null;
    }

    public MoreTabFragmentService getMoreTabFragmentService(Context lContext) {
        AppLog.debug(logTag, "getMoreTabFragmentService");
        if (moreTabFragmentService == null) {
            AppLog.debug(logTag, "getMoreTabFragmentService() create new ");
            moreTabFragmentService = buildRestAdapter(lContext, true, false).create(MoreTabFragmentService.class);
        }
        return moreTabFragmentService;
    }

    public void resetMoreTabFragmentService() {
        AppLog.debug(logTag, "resetMoreTabFragmentService()");
        moreTabFragmentService = null;
    }

    /**
     * The profile-upload proxy is cached like the others; the context matters only if this is the
     * call that first builds the adapter.
     */
    public SendUserInfoService getSendUserInfoService(Context lContext) {
        AppLog.debug(logTag, "getSendUserInfoService");
        if (sendUserInfoService == null) {
            AppLog.debug(logTag, "getSendUserInfoService() create new ");
            sendUserInfoService = buildRestAdapter(lContext, true, false).create(SendUserInfoService.class);
        }
        return sendUserInfoService;
    }

    public void resetSendUserInfoService() {
        AppLog.debug(logTag, "resetSendUserInfoService()");
        sendUserInfoService = null;
    }

    /**
     * One proxy serves both location updates and geofence lookups.
     */
    public GetLocationservice  getLocationService(Context lContext) {
        AppLog.debug(logTag, "getLocationservice");
        if (locationService == null) {
            AppLog.debug(logTag, "getLocationservice() create new ");
            locationService = buildRestAdapter(lContext, true, false).create(GetLocationservice.class);
        }
        return locationService;
    }

    public void resetLocationService(){
        AppLog.debug(logTag, "resetLocationservice()");
        locationService= null;
    }

    /**
     * Like and dislike share this proxy; their relative paths resolve against the same base URL.
     */
    public CouponLikeDislikeService getCouponLikeDislikeService(Context lContext) {
        AppLog.debug(logTag, "getCouponLikeDislikeService");
        if (couponLikeDislikeService == null) {
            AppLog.debug(logTag, "getCouponLikeDislikeService() create new ");
            couponLikeDislikeService = buildRestAdapter(lContext, true, false).create(CouponLikeDislikeService.class);
        }
        return couponLikeDislikeService;
    }

    public void resetCouponLikeDislikeService() {
        AppLog.debug(logTag, "resetCouponLikeDislikeService()");
        couponLikeDislikeService = null;
    }

    public InterstitialAdsService getInterstitialAdsService(Context lContext) {
        AppLog.debug(logTag, "getInterstitialAdsService");
        if (interstitialAdsService == null) {
            AppLog.debug(logTag, "getInterstitialAdsService() create new ");
            interstitialAdsService = buildRestAdapter(lContext, true, false).create(InterstitialAdsService.class);
        }
        return interstitialAdsService;
    }

    public void resetInterstitialAdsService() {
        AppLog.debug(logTag, "resetInterstitialAdsService()");
        interstitialAdsService = null;
    }

    /**
     * Both category list calls go through this single cached proxy.
     */
    public GetCategoryService getCategoryService(Context lContext) {
        AppLog.debug(logTag, "getGetCategoryService");
        if (categoryService == null) {
            AppLog.debug(logTag, "getGetCategoryService() create new ");
            categoryService = buildRestAdapter(lContext, true, false).create(GetCategoryService.class);
        }
        return categoryService;
    }

    public void resetCategoryService() {
        AppLog.debug(logTag, "resetGetCategoryService()");
        categoryService = null;
    }

    /**
     * The analytics proxy is built on the shared adapter, so event posts also carry the
     * interceptor's headers.
     */
    public SendAnalyticEventService getSendAnalyticEventService(Context lContext) {
        AppLog.debug(logTag, "getSendAnalyticEventService");
        if (sendAnalyticEventService == null) {
            AppLog.debug(logTag, "getSendAnalyticEventService() create new ");
            sendAnalyticEventService = buildRestAdapter(lContext, true, false).create(SendAnalyticEventService.class);
        }
        return sendAnalyticEventService;
    }

    public void resetSendAnalyticEventService() {
        AppLog.debug(logTag, "resetSendAnalyticEventService");
        sendAnalyticEventService = null;
    }

    public GetPromoTextService getPromoTextService(Context lContext) {
        AppLog.debug(logTag, "getGetPromoTextService");
        if (promoTextService == null) {
            AppLog.debug(logTag, "getGetPromoTextService() create new ");
            promoTextService = buildRestAdapter(lContext, true, false).create(GetPromoTextService.class);
        }
        return promoTextService;
    }

    public void resetPromoTextService() {
        AppLog.debug(logTag, "resetGetPromoTextService");
        promoTextService = null;
    }

    public SearchFragmentService getSearchFragmentService(Context lContext) {
        AppLog.debug(logTag, "getSearchFragmentService");
        if (searchFragmentService == null) {
            AppLog.debug(logTag, "getSearchFragmentService() create new ");
            searchFragmentService = buildRestAdapter(lContext, true, false).create(SearchFragmentService.class);
        }
        return searchFragmentService;
    }

    public void resetSearchFragmentService() {
        AppLog.debug(logTag, "resetSearchFragmentService");
        searchFragmentService = null;
    }

    /**
     * The properties URL is given per call, but the proxy still comes from the shared adapter and
     * its interceptor.
     */
    public UpdateAppPropertiesService getUpdateAppPropertiesService(Context context) {
        AppLog.debug(logTag, "getUpdateAppPropertiesService");
        if (updateAppPropertiesService == null) {
            AppLog.debug(logTag, "getUpdateAppPropertiesService() create new ");
            updateAppPropertiesService = buildRestAdapter(context, true, false).create(UpdateAppPropertiesService.class);
        }
        return updateAppPropertiesService;
    }

    public void resetUpdateAppPropertiesService() {
        AppLog.debug(logTag, "resetUpdateAppPropertiesService");
        updateAppPropertiesService = null;
    }

    public GetStoreNameService getStoreNameService(Context lContext) {
        AppLog.debug(logTag, "getGetStoreNameService");
        if (storeNameService == null) {
            AppLog.debug(logTag, "getGetStoreNameService() create new ");
            storeNameService = buildRestAdapter(lContext, true, false).create(GetStoreNameService.class);
        }
        return storeNameService;
    }

    public void resetStoreNameService() {
        AppLog.debug(logTag, "resetGetStoreNameService");
        storeNameService = null;
    }

    public GetTopStoreService getTopStoreService(Context lContext) {
        AppLog.debug(logTag, "getGetTopStoreService");
        if (topStoreService == null) {
            AppLog.debug(logTag, "getGetTopStoreService() create new ");
            topStoreService = buildRestAdapter(lContext, true, false).create(GetTopStoreService.class);
        }
        return topStoreService;
    }

    public void resetTopStoreService() {
        AppLog.debug(logTag, "resetGetTopStoreService");
        topStoreService = null;
    }

    public NearbyMallStoreService getNearbyMallStoreService(Context lContext) {
        AppLog.debug(logTag, "getNearbyMallStoreService");
        if (nearbyMallStoreService == null) {
            AppLog.debug(logTag, "getNearbyMallStoreService() create new ");
            nearbyMallStoreService = buildRestAdapter(lContext, true, false).create(NearbyMallStoreService.class);
        }
        return nearbyMallStoreService;
    }

    public void resetNearbyMallStoreService() {
        AppLog.debug(logTag, "resetNearbyMallStoreService");
        nearbyMallStoreService = null;
    }

    /**
     * The returned proxy fetches a store's offer list; it is cached until resetOffersListService.
     */
    public OffersListService getOffersListService(Context context) {
        AppLog.debug(logTag, "getOffersListService");
        if (offersListService == null) {
            AppLog.debug(logTag, "getOffersListService() create new ");
            offersListService = buildRestAdapter(context, true, false).create(OffersListService.class);
        }
        return offersListService;
    }

    public void resetOffersListService() {
        AppLog.debug(logTag, "resetOffersListService");
        offersListService = null;
    }

    public NearbyMallService getNearbyMallService(Context lContext) {
        AppLog.debug(logTag, "getNearbyMallService");
        if (nearbyMallService == null) {
            AppLog.debug(logTag, "getNearbyMallService() create new ");
            nearbyMallService = buildRestAdapter(lContext, true, false).create(NearbyMallService.class);
        }
        return nearbyMallService;
    }

    public void resetNearbyMallService() {
        AppLog.debug(logTag, "resetNearbyMallService");
        nearbyMallService = null;
    }

    public FavoriteStoreService getFavoriteStoreService(Context lContext) {
        AppLog.debug(logTag, "getFavoriteStoreService");
        if (favoriteStoreService == null) {
            AppLog.debug(logTag, "getFavoriteStoreService() create new ");
            favoriteStoreService = buildRestAdapter(lContext, true, false).create(FavoriteStoreService.class);
        }
        return favoriteStoreService;
    }

    public void resetFavoriteStoreService() {
        AppLog.debug(logTag, "resetFavoriteStoreService");
        favoriteStoreService = null;
    }

    /**
     * The shopping list proxy serves both the multipart sync and the plain fetch.
     */
    public ShoppingListService getShoppingListService(Context lContext) {
        AppLog.debug(logTag, "getShoppingListService");
        if (shoppingListService == null) {
            AppLog.debug(logTag, "getShoppingListService() create new ");
            shoppingListService = buildRestAdapter(lContext, true, false).create(ShoppingListService.class);
        }
        return shoppingListService;
    }

    public void resetShoppingListService() {
        AppLog.debug(logTag, "resetShoppingListService");
        shoppingListService = null;
    }

    public FavoriteOfferService getFavoriteOfferService(Context lContext) {
        AppLog.debug(logTag, "getFavoriteOfferService");
        if (favoriteOfferService == null) {
            AppLog.debug(logTag, "getFavoriteOfferService() create new ");
            favoriteOfferService = buildRestAdapter(lContext, true, false).create(FavoriteOfferService.class);
        }
        return favoriteOfferService;
    }

    public void resetFavoriteOfferService() {
        AppLog.debug(logTag, "resetFavoriteOfferService");
        favoriteOfferService = null;
    }

    /**
     * The proxy for multipart coupon uploads is cached here until resetPostCouponService.
     */
    public PostCouponService getPostCouponService(Context context) {
        AppLog.debug(logTag, "getPostCouponService");
        if (postCouponService == null) {
            AppLog.debug(logTag, "getPostCouponService() create new ");
            postCouponService = buildRestAdapter(context, true, false).create(PostCouponService.class);
        }
        return postCouponService;
    }

    public void resetPostCouponService() {
        AppLog.debug(logTag, "resetPostCouponService");
        postCouponService = null;
    }

    public NearbyStoreService getNearbyStoreService(Context context) {
        AppLog.debug(logTag, "getNearbyStoreService");
        if (nearbyStoreService == null) {
            AppLog.debug(logTag, "getNearbyStoreService() create new ");
            nearbyStoreService = buildRestAdapter(context, true, false).create(NearbyStoreService.class);
        }
        return nearbyStoreService;
    }

    public void resetNearbyStoreService() {
        AppLog.debug(logTag, "resetNearbyStoreService");
        nearbyStoreService = null;
    }

    public LocalStoreService getLocalStoreService(Context context) {
        AppLog.debug(logTag, "getLocalStoreService");
        if (localStoreService == null) {
            AppLog.debug(logTag, "getLocalStoreService() create new ");
            localStoreService = buildRestAdapter(context, true, false).create(LocalStoreService.class);
        }
        return localStoreService;
    }

    public void resetLocalStoreService() {
        AppLog.debug(logTag, "resetLocalStoreService");
        localStoreService = null;
    }

    public LocateStoreService getLocateStoreService(Context context) {
        AppLog.debug(logTag, "getLocateStoreService");
        if (locateStoreService == null) {
            AppLog.debug(logTag, "getLocateStoreService() create new ");
            locateStoreService = buildRestAdapter(context, true, false).create(LocateStoreService.class);
        }
        return locateStoreService;
    }

    public void resetLocateStoreService() {
        AppLog.debug(logTag, "resetLocateStoreService");
        locateStoreService = null;
    }

    public SearchStoreService getSearchStoreService(Context context) {
        AppLog.debug(logTag, "getSearchStoreService");
        if (searchStoreService == null) {
            AppLog.debug(logTag, "getSearchStoreService() create new ");
            searchStoreService = buildRestAdapter(context, true, false).create(SearchStoreService.class);
        }
        return searchStoreService;
    }

    public void resetSearchStoreService() {
        AppLog.debug(logTag, "resetSearchStoreService");
        searchStoreService = null;
    }

    public GetBarcodeNameService getBarcodeNameService(Context lContext) {
        AppLog.debug(logTag, "getGetBarcodeNameService");
        if (barcodeNameService == null) {
            AppLog.debug(logTag, "getGetBarcodeNameService() create new ");
            barcodeNameService = buildRestAdapter(lContext, true, false).create(GetBarcodeNameService.class);
        }
        return barcodeNameService;
    }

    public void resetBarcodeNameService() {
        AppLog.debug(logTag, "resetGetBarcodeNameService");
        barcodeNameService = null;
    }

    /**
     * Even though its endpoint uses an absolute URL on another host, this proxy comes from the
     * shared adapter. Its requests pass through the interceptor's deals-host branch.
     */
    public DealListService getDealListService(Context context) {
        AppLog.debug(logTag, "getDealListService");
        if (dealListService == null) {
            AppLog.debug(logTag, "getDealListService() create new ");
            dealListService = buildRestAdapter(context, true, false).create(DealListService.class);
        }
        return dealListService;
    }

    public void resetDealListService() {
        AppLog.debug(logTag, "resetDealListService");
        dealListService = null;
    }

    /**
     * The brands proxy returns both the section list and the sponsored list.
     */
    public BrandsStoreListService getBrandsStoreListService(Context context) {
        AppLog.debug(logTag, "getBrandsStoreListService");
        if (brandsStoreListService == null) {
            AppLog.debug(logTag, "getBrandsStoreListService() create new ");
            brandsStoreListService = buildRestAdapter(context, true, false).create(BrandsStoreListService.class);
        }
        return brandsStoreListService;
    }

    public void resetBrandsStoreListService() {
        AppLog.debug(logTag, "resetBrandsStoreListService");
        brandsStoreListService = null;
    }

    public interface GoogleUserAuthService {
        @GET
        Call<UserProfileResponse> getGoogleUserProfile(@Url String url);
    }

    /**
     * Paths here start with "/", which Retrofit resolves from the host root. With a base URL whose
     * path is only "/", that gives the same result as the relative paths used in later interfaces.
     */
    public interface RegisterUserService {
        /**
         * The same user/add path is used twice. updateHomeZipcode sends a PUT with only zip, while
         * registerUser sends a POST with the whole map as form fields.
         */
        @PUT("/coupons-n/rest/user/add")
        @FormUrlEncoded
        Call<CommonResponse> updateHomeZipcode(@Field("zip") String zipcode);

        /**
         * No parameters: the server can tell whose profile is wanted only from the headers the
         * interceptor adds.
         */
        @GET("/coupons-n/rest/user/profile")
        Call<UserProfileResponse> getUserProfile();

        @FormUrlEncoded
        @POST("/coupons-n/rest/user/locationalerts")
        Call<CommonResponse> setAlert(@Field("subscribe") Boolean isSubscribe);

        @FormUrlEncoded
        @POST("/coupons-n/rest/user/add")
        Call<UserRegistrationResponse> registerUser(@FieldMap Map<String, String> requestParams);
    }

    /**
     * Two overloads hit the same banner endpoint, one keyed by zip code and one by latitude and
     * longitude passed as strings.
     */
    public interface CustomAdsService {
        @GET("/coupons-n/rest/ads/banner")
        Call<CustomAdsResponse> getCustomAds(@Query("zipCode") String zipcode);

        @GET("/coupons-n/rest/ads/banner")
        Call<CustomAdsResponse> getCustomAds(@Query("lat") String latitude,
                                             @Query("lon") String longitude);
    }

    /**
     * Credentials travel as form fields over the shared client, so the interceptor's identity
     * headers come along with them.
     */
    public interface UserAccountService {
        /**
         * @param email String
         * @return UserLoginResponse
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/login")
        Call<UserLoginResponse> userEmailLogin(@Field("email") String email, @Field("password") String pwd);

        /**
         * Sends both passwords as form fields. Which account is changed is not in the body, so it
         * can only come from the headers.
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/changepassword")
        Call<UserLoginResponse> userEmailChangePassword(@Field("oldpassword") String oldPassword,
                                                        @Field("newpassword") String newPassword);

        /**
         * @param email String
         * @return UserLoginResponse
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/register")
        Call<UserLoginResponse> userCreateEmailAccount(@Field("email") String email,
                                                       @Field("password") String pwd);

        /**
         * @param email String
         * @return CommonResponse
         */
        @GET("/coupons-n/rest/user/forgotpassword")
        Call<CommonResponse> recoverPassword(@Query("email") String email);

        /**
         * @return CommonResponse
         */
        @POST("/coupons-n/rest/user/logout")
        Call<CommonResponse> userLogout();

    }

    /**
     * The subscribe flags are typed differently per method: int for email alerts, String for
     * weekend alerts. Each is sent as its text form.
     */
    public interface MoreTabFragmentService {
        /**
         * @return AppUpdateResponse
         */
        @GET("/coupons-n/rest/newapp")
        Call<AppUpdateResponse> checkForUpdatedVersion();

        /**
         * @param email String
         * @return CommonResponse
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/alerts")
        Call<CommonResponse> subscribeEmailAlerts(@Field("subscribe") int isSubsribe,
                                                  @Field("email") String email);

        /**
         * @return CommonResponse
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/wkndalerts")
        Call<CommonResponse> setWeekendDealsAlerts(@Field("subscribe") String isSubsribe);

        /**
         * Not form-encoded: Gson serializes the object into a JSON request body.
         */
        @POST("/coupons-n/rest/apsn/triggertime")
        Call<CommonResponse> subscribeTimeBasedAlert(@Body SubscribeTimeBasedAlertJson jsonObj);
    }

    /**
     * A single form post; the caller builds every field in the map.
     */
    public interface SendUserInfoService {
        /**
         * @param requestParams Map<String, String>
         * @return SendUserInfoResponse
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/addprofile")
        Call<SendUserInfoResponse> sendUserInfo(@FieldMap Map<String, String> requestParams);
    }

    public interface GetLocationservice {


        /**
         * All three values are sent as text form fields. Retrofit leaves a null argument out of
         * the body.
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/update")
        Call<CommonResponse> updateUserLocation(@Field("lat") String latitude,
                                                @Field("lon") String longitude,
                                                @Field("type") String locAcc);


        /**
         * limit is passed as a String and goes into the query exactly as given.
         */
        @GET("/coupons-n/rest/stores/nearby/mlocs")
        Call<GetGeofenceResponse> getGeofenceResponse(@Query("lat") String lat,
                                                      @Query("lon") String lon,
                                                      @Query("limit") String count);
    }
    /**
     * These paths lack the leading slash, so they resolve relative to the base URL. With a base
     * path of "/", the result equals the slash form.
     */
    public interface CouponLikeDislikeService {

        /**
         * The boolean value is sent as "true" or "false", and cid carries the numeric coupon id as
         * text.
         */
        @FormUrlEncoded
        @POST("coupons-n/rest/coupons/like")
        Call<CouponLikeDislikeResponse> setCouponStatusAsLike(@Field("cid") long couponId,
                                                              @Field("value") boolean value);


        @FormUrlEncoded
        @POST("coupons-n/rest/coupons/dislike")
        Call<CouponLikeDislikeResponse> setCouponStatusAsDislike(@Field("cid") long couponId,
                                                                 @Field("value") boolean value);
    }

    /**
     * The same endpoint is reached two ways, as with banner ads: by zip code or by coordinates.
     */
    public interface InterstitialAdsService {
        @GET("/coupons-n/rest/ads/intad")

        Call<InterstitialAdsResponse> getInterstitalAdZIPBased(@Query("zipCode") String zipcode);

        @GET("/coupons-n/rest/ads/intad")

        Call<InterstitialAdsResponse> getInterstitalAdGPSBased(@Query("lat") String latitude,
                                                               @Query("lon") String longitude);

    }

    public interface GetCategoryService {
        /**
         * The type is fixed inside the path string, so each method always sends one value: 2 for
         * the local list, 4 for brands.
         */
        @GET("/coupons-n/rest/stores/categories?type=2")
        Call<CategoryListResponse> getCategoryListLocal();

        @GET("/coupons-n/rest/stores/categories?type=4")
        Call<CategoryListResponse> getCategoryListBrands();
    }

    public interface SendAnalyticEventService {
        @FormUrlEncoded
        @POST
        Call<CommonResponse> sendAnalyticEvent(@Url String url,
                                               @Field("eventType") String eventType,
                                               @Field("param1") String param1,
                                               @Field("param2") String param2,
                                               @Field("param3") String param3,
                                               @Field("param4") String param4,
                                               @Field("param5") String param5);
    }

    public interface GetPromoTextService {
        /**
         * Takes no parameters; any targeting can come only from the headers.
         */
        @GET("coupons-n/rest/message/appmsg")
        Call<PromoTextResponse> getPromoText();
    }

    public interface SearchFragmentService {
        /**
         * A plain GET with no arguments, resolved relative to the base URL.
         */
        @GET("coupons-n/rest/find/business/categories")
        Call<BusinessCategoryResponse> getBusinessCategoryList();
    }

    /**
     * The full properties URL is supplied per call.
     */
    public interface UpdateAppPropertiesService {
        @GET
        Call<UpdateAppPropertyResponse> getUpdatedAppProperties(@Url String url);
    }

    public interface GetStoreNameService {
        /**
         * The reply is parsed as StoreNameResponseList; the request takes no arguments.
         */
        @GET("coupons-n/rest/stores/list/brand")
        Call<StoreNameResponseList> getStoreNameList();
    }

    public interface GetTopStoreService {
        /**
         * Also argument-free; the path is relative to the base URL.
         */
        @GET("coupons-n/rest/web/retail/top/stores")
        Call<TopPopularBrandsListResponse> getTopBrandsStore();
    }

    public interface NearbyMallStoreService {
        /**
         * The mall id is passed as text in the id query parameter.
         */
        @GET("coupons-n/rest/mall/stores")
        Call<NearbyMallStoreResponse> getNearbyMallStores(@Query("id") String mallId);
    }

    /**
     * The store id is an int sent as sid, and the second value goes in aid.
     */
    public interface OffersListService {
        @GET("coupons-n/rest/retail/store/coupons")
        Call<OfferListResponse> getOfferList(@Query("sid") int storeId,
                                             @Query("aid") String cellNumber);
    }

    /**
     * Every map entry becomes a query parameter, so the caller decides the whole query string.
     */
    public interface NearbyMallService {
        @GET("coupons-n/rest/mall/nearby")
        Call<NearbyMallResponse> getNearbyMall(@QueryMap Map<String, String> requestParams);
    }

    public interface FavoriteStoreService {
        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/stores/add")
        Call<CommonResponse> addFavoriteStores(@Field("storeId") List<Long> storeIds);

        /**
         * etag is passed as a query value. Retrofit drops a null etag from the URL.
         */
        @GET("coupons-n/rest/favorites/mystores")
        Call<MyFavoriteStoreResponse> getMyFavoriteStoreList(@Query("etag") String etag);

        /**
         * Uses the same repeated storeId encoding as addFavoriteStores, but on the remove path.
         */
        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/stores/remove")
        Call<CommonResponse> removeFavoriteStores(@Field("storeId") List<Long> storeIds);
    }

    public interface ShoppingListService {
        /**
         * Multipart upload: the named part carries the list name, and each MultipartBody.Part in
         * the list is added as its own part with its own headers.
         */
        @Multipart
        @POST("coupons-n/rest/shoppinglist/sync")
        Call<ShoppingListResponse> postShoppingListDetails(@Part("shopping_list") RequestBody
                                                                   shoppingListName,
                                                           @Part List<MultipartBody.Part> shoppingJson);

        /**
         * Fetches the list with a plain GET; the parsed type is the same as for the sync reply.
         */
        @GET("coupons-n/rest/shoppinglist")
        Call<ShoppingListResponse> getShoppingListDetails();
    }

    public interface FavoriteOfferService {
        /**
         * Sends the coupon ids as repeated couponId fields and parses the reply as
         * MyFavoriteCouponResponse.
         */
        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/coupons")
        Call<MyFavoriteCouponResponse> syncMyFavoriteOfferList(@Field("couponId") List<Long> couponId);
    }

    public interface PostCouponService {
        @Multipart
        @POST("/coupons-n/rest/coupons/user/create")
        Call<CommonResponse> postCouponDetail(@Part("expiry_date") RequestBody expiryDate,
                                              @Part("coupon_title") RequestBody couponTitle,
                                              @Part("store_name") RequestBody storeName,
                                              @Part("coupon_code") RequestBody couponCode,
                                              @Part MultipartBody.Part image);
    }

    public interface NearbyStoreService {
        /**
         * The caller's map supplies every query parameter for the nearby lookup.
         */
        @GET("coupons-n/rest/stores/nearby")
        Call<NearbyStoreResponse> getNearbyStore(@QueryMap Map<String, String> requestParams);

    }

    public interface LocalStoreService {
        /**
         * Local stores and sponsored local stores take the same kind of caller-built query map.
         */
        @GET("coupons-n/rest/stores/local")
        Call<LocalStoreListResponse> getLocalStore(@QueryMap Map<String, String> requestParams);

        @GET("coupons-n/rest/sponsoredstores/local")
        Call<SponsoredStoreResponse> getLocalSponsoredStore
        (@QueryMap Map<String, String> requestParams);
    }

    public interface LocateStoreService {
        /**
         * Both the URL and all query parameters come from the caller. The map's entries are
         * appended to that URL's query.
         */
        @GET
        Call<LocateStoreResponse> getLocatedStoreList(@Url String url,
                                                      @QueryMap Map<String, String> requestParams);
    }

    public interface SearchStoreService {
        /**
         * Retail search returns the same response type as NearbyStoreService.getNearbyStore.
         */
        @GET("coupons-n/rest/stores/retail")
        Call<NearbyStoreResponse> searchRetailStores(@QueryMap Map<String, String> requestParams);

        /**
         * Hits the same path as LocalStoreService.getLocalStore, with the same map-driven query.
         */
        @GET("coupons-n/rest/stores/local")
        Call<LocalStoreListResponse> searchLocalStores(@QueryMap Map<String, String> requestParams);
    }

    public interface GetBarcodeNameService {
        /**
         * The full lookup URL, code included, is built by the caller.
         */
        @GET
        Call<BarcodeResponse> getBarcodeName(@Url String url);

    }

    public interface DealListService {
        /**
         * An absolute URL in the annotation overrides the base URL's scheme and host. That is why
         * this is the request the interceptor recognizes as the deals host, leaving off the
         * identifying headers.
         */
        @GET("http://www.deals.example/products/appprdcts/srchproducts")
        Call<DealsListResponse> getDealsList(@Query("query") String query,
                                             @Query("start") String start);

    }


    public interface BrandsStoreListService {

        /**
         * etag goes in as given, and the coupons boolean becomes "true" or "false" in the query.
         */
        @GET("coupons-n/rest/stores/retailsections")
        Call<BrandsStoreListResponse> getBrandsStoreList(@Query("etag") String etag, @Query("coupons") boolean coupons);

        /**
         * The sponsored list is fetched with a caller-built query map, alongside the section list
         * on this proxy.
         */
        @GET("coupons-n/rest/sponsoredstores/brand")
        Call<SponsoredStoreResponse> getSponsoredStoreList(@QueryMap Map<String, String> requestParams);
    }

    /**
     * The service URL comes per call, and the long link goes in the link query parameter, which
     * Retrofit URL-encodes.
     */
    public interface GetTinyUrlService {
        @GET
        Call<TinyUrlResponse> getTinyUrl(@Url String url, @Query("link") String longURL);
    }
}
