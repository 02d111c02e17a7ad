/*
 * Builds one shared Retrofit client for the app's backend and hands out lazily created, cached
 * proxies for the REST endpoint interfaces declared inside this class. Every getter calls
 * buildRestAdapter, which creates the OkHttp client and Retrofit instance only on its first call,
 * so all service proxies share one client and one interceptor. That interceptor runs on each
 * request: it reads identity values from AppPreferences and device data at send time, stamps them
 * as headers, and routes the URL through AppConfig.resolveUrl. The reset methods set one cached
 * proxy field to null, so the getter reading that field builds a new proxy from the same Retrofit
 * instance. Obtain the object through getInstance, since the constructor is private.
 */
package app.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.mm.views.R;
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
import com.mm.views.model.ShoppingListResponse;
import com.mm.views.model.SponsoredStoreResponse;
import com.mm.views.model.StoreNameResponseList;
import com.mm.views.model.SubscribeTimeBasedAlertJson;
import com.mm.views.model.TopPopularBrandsListResponse;
import com.mm.views.model.UpdateAppPropertyResponse;
import com.mm.views.model.UserLoginResponse;
import com.mm.views.model.UserProfileResponse;
import com.mm.views.model.UserRegistrationResponse;
import com.mm.views.util.UiApplication;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.UIUtils;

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

public class RequestManager {

    /**
     * The single shared object, created on the first getInstance call; every cached proxy and the
     * Retrofit instance below live on it, so they are shared across all callers.
     */
    private static RequestManager instance;

    private final String TAG = "RequestManager";

    // Content-Type override applied to the next outgoing request only
    private boolean contentTypePending = true;
    /**
     * The flag starts true, so the first request sent through the shared client gets this type.
     * The interceptor then clears the flag and puts this back to application/json.
     */
    private String contentType = "application/json";

    /**
     * Built once by buildRestAdapter and reused by every service proxy; nothing in this class sets
     * it back to null, so the reset methods never rebuild the HTTP client or its interceptor.
     */
    private Retrofit retrofit;

    /**
     * Cached proxies, each null until its getter first runs; a getter fills its field from the
     * shared Retrofit instance and a reset method sets a field back to null.
     */
    private UserService userService;
    private UpdateAppPropertyService updateAppPropertiesService;
    private LocationService locationService;
    private PostCouponService postCouponService;
    private CategoryService categoryService;
    private BusinessCategoryService businessCategoryService;
    private BrandsStoreListService brandsStoreListService;
    private LocalStoreService localStoreService;
    private FavoriteStoreService favoriteStoreService;
    private FavoriteOfferService favoriteOfferService;
    private OffersListService offersListService;
    private DealListService dealListService;
    private NearbyStoreService nearbyStoreService;
    private SearchStoreService searchStoreService;
    private StoreNameService storeNameService;
    private LocateStoreService locateStoreService;
    private NearbyMallService nearbyMallService;
    private NearbyMallStoreService nearbyMallStoreService;
    private MoreTabService moreTabFragmentService;
    private PushTokenService pushTokenService;

    private InterstitialAdsService interstitialAdsService;
    private CustomAdsService customAdsService;

    private PromoTextService promoTextService;
    private TopStoreService topStoreService;
    private CouponLikeDislikeService couponLikeDislikeService;
    private UserAccountService userAccountService;
    private ShoppingListService shoppingListService;
    private SendAnalyticEventService sendAnalyticEventService;

    public static interface BrandsStoreListService {
        @GET("coupons-n/rest/stores/retailsections")
        public Call<BrandsStoreListResponse> getBrandsStoreList(@Query("etag") String etag,
                                                                @Query("coupons") boolean allCoupons);

        /**
         * Each map entry becomes one query parameter; Retrofit fails the call if the map holds a
         * null key or value, so absent options have to be left out of the map rather than stored
         * as null.
         */
        @GET("coupons-n/rest/sponsoredstores/brand")
        public Call<SponsoredStoreResponse> getSponsoredBrandStores(@QueryMap Map<String, String> options);
    }

    /**
     * Uses the same local-stores path and map handling as SearchStoreService.searchLocalStores, so
     * the two methods build identical requests from the same options.
     */
    public static interface LocalStoreService {
        @GET("coupons-n/rest/stores/local")
        public Call<LocalStoreListResponse> getLocalStores(@QueryMap Map<String, String> options);

        @GET("coupons-n/rest/sponsoredstores/local")
        public Call<SponsoredStoreResponse> getSponsoredLocalStores(@QueryMap Map<String, String> options);
    }

    public static interface FavoriteStoreService {
        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/stores/remove")
        public Call<CommonResponse> removeFavoriteStores(@Field("storeId") List<Long> storeIdList);

        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/stores/add")
        public Call<CommonResponse> addFavoriteStores(@Field("storeId") List<Long> storeIdList);

        @GET("coupons-n/rest/favorites/mystores")
        public Call<MyFavoriteStoreResponse> getFavoriteStores(@Query("etag") String etag);

    }

    /**
     * Coupon ids go out as repeated couponId form fields, the same way store ids do above, and the
     * reply is parsed as the favorite-coupon list type rather than a plain status.
     */
    public static interface FavoriteOfferService {

        @FormUrlEncoded
        @POST("coupons-n/rest/favorites/coupons")
        public Call<MyFavoriteCouponResponse> addFavoriteCoupons(@Field("couponId") List<Long> couponIdList);
    }

    /**
     * sid is written as a decimal int while aid is passed as text; a null aid drops that
     * parameter, leaving only sid on the query.
     */
    public static interface OffersListService {
        @GET("coupons-n/rest/retail/store/coupons")
        public Call<OfferListResponse> getOffers(@Query("sid") int storeSid,
                                                 @Query("aid") String mallSid);
    }

    public static interface DealListService {
        @GET("https://www.product-search.example/products/appprdcts/srchproducts")
        public Call<DealsListResponse> searchDeals(@Query("query") String query,
                                                 @Query("start") String offset);
    }

    /**
     * searchLocalStores reads the same local-stores path as LocalStoreService; getRetailStores
     * reads the retail path and parses into the nearby-store response type.
     */
    public static interface SearchStoreService {
        @GET("coupons-n/rest/stores/local")
        public Call<LocalStoreListResponse> searchLocalStores(@QueryMap Map<String, String> options);

        @GET("coupons-n/rest/stores/retail")
        public Call<NearbyStoreResponse> getRetailStores(@QueryMap Map<String, String> options);
    }

    public static interface NearbyStoreService {
        @GET("coupons-n/rest/stores/nearby")
        public Call<NearbyStoreResponse> getNearbyStores(@QueryMap Map<String, String> options);

    }

    /**
     * Paths starting with a slash resolve from the host root. Since the base URL's path is just
     * the root, they land at the same place as the relative paths used elsewhere.
     */
    public static interface MoreTabService {
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/wkndalerts")
        public Call<CommonResponse> subscribeWeekendAlerts(@Field("subscribe") String subscribe);

        @POST("/coupons-n/rest/apsn/triggertime")
        public Call<CommonResponse> setTimeBasedAlert(@Body SubscribeTimeBasedAlertJson request);


    }

    /**
     * Sends the token as a single form field; a null token leaves the field out, so the form body
     * is empty.
     */
    public static interface PushTokenService {
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/pushtoken")
        public Call<CommonResponse> sendToken(@Field("token") String token);
    }

    public static interface LocateStoreService {
        @GET
        public Call<LocateStoreResponse> locateStores(@Url String url, @QueryMap Map<String, String> options);
    }

    public static interface StoreNameService {
        @GET("coupons-n/rest/stores/list/brand")
        public Call<StoreNameResponseList> getStoreNames();
    }

    public static interface PostCouponService {
        @Multipart
        @POST("/coupons-n/rest/coupons/user/create")
        public Call<CommonResponse> createCoupon(@Part("expiry_date") RequestBody expiryDate,
                                                 @Part("coupon_title") RequestBody couponTitle,
                                                 @Part("store_name") RequestBody storeName,
                                                 @Part("coupon_code") RequestBody couponCode,
                                                 @Part MultipartBody.Part image);
    }

    public static interface NearbyMallService {
        @GET("coupons-n/rest/mall/nearby")
        public Call<NearbyMallResponse> getNearbyMalls(@QueryMap Map<String, String> options);

    }

    /**
     * The mall id is sent as the id query parameter; null leaves it off.
     */
    public static interface NearbyMallStoreService {
        @GET("coupons-n/rest/mall/stores")
        public Call<NearbyMallStoreResponse> getNearbyMallStores(@Query("id") String mallId);
    }

    public static interface UpdateAppPropertyService {
        @GET
        public Call<UpdateAppPropertyResponse> getUpdateAppProperty(@Url String url);
    }

    /**
     * registerUser and updateZipCode share the user/add path and differ by HTTP method: POST with
     * the caller's full field map, PUT with only the zip field.
     */
    public static interface UserService {
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/add")
        public Call<UserRegistrationResponse> registerUser(@FieldMap Map<String, String> options);

        @GET("/coupons-n/rest/user/profile")
        public Call<UserProfileResponse> getUserProfile();

        @FormUrlEncoded
        @PUT("/coupons-n/rest/user/add")
        public Call<CommonResponse> updateZipCode(@Field("zip") String zipCode);

        /**
         * A Boolean field is written as the text true or false; a null Boolean drops the field.
         */
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/locationalerts")
        public Call<CommonResponse> subscribeLocationAlerts(@Field("subscribe") Boolean subscribe);

    }

    /**
     * Coordinates, location type and limit all travel as strings, so their format, such as the
     * number of decimal places, is whatever the caller produced.
     */
    public static interface LocationService {
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/update")
        public Call<CommonResponse> updateLocation(@Field("lat") String latitude,
                                                   @Field("lon") String longitude,
                                                   @Field("type") String locType);

        @GET("/coupons-n/rest/stores/nearby/mlocs")
        public Call<GetGeofenceResponse> getGeofences(@Query("lat") String latitude,
                                                      @Query("lon") String longitude,
                                                      @Query("limit") String limit);
    }

    public static interface PromoTextService {
        @GET("coupons-n/rest/message/appmsg")
        public Call<PromoTextResponse> getPromoText();
    }

    /**
     * Both methods hit the same path and differ only in the query: one sends zipCode, the other
     * lat and lon, for example lat=40.7&lon=-74.0.
     */
    public static interface InterstitialAdsService {
        @GET("/coupons-n/rest/ads/intad")
        public Call<InterstitialAdsResponse> getInterstitialAdsByZip(@Query("zipCode") String zipCode);

        @GET("/coupons-n/rest/ads/intad")
        public Call<InterstitialAdsResponse> getInterstitialAdsByLocation(@Query("lat") String latitude,
                                                                           @Query("lon") String longitude);
    }

    /**
     * Same split as the interstitial ads: the banner path is queried either by zipCode or by lat
     * and lon.
     */
    public static interface CustomAdsService {
        @GET("/coupons-n/rest/ads/banner")
        public Call<CustomAdsResponse> getBannerAdsByZip(@Query("zipCode") String zipCode);

        @GET("/coupons-n/rest/ads/banner")
        public Call<CustomAdsResponse> getBannerAdsByLocation(@Query("lat") String latitude,
                                                               @Query("lon") String longitude);
    }

    public static interface TopStoreService {
        @GET("coupons-n/rest/web/retail/top/stores")
        public Call<TopPopularBrandsListResponse> getTopStores();
    }

    /**
     * The type filter is fixed inside each path's query string, so type=4 and type=2 are separate
     * methods rather than a parameter.
     */
    public static interface CategoryService {
        @GET("/coupons-n/rest/stores/categories?type=4")
        public Call<CategoryListResponse> getCategoriesByType4();

        @GET("/coupons-n/rest/stores/categories?type=2")
        public Call<CategoryListResponse> getCategoriesByType2();

    }

    public static interface BusinessCategoryService {
        @GET("coupons-n/rest/find/business/categories")
        public Call<BusinessCategoryResponse> getBusinessCategories();
    }

    /**
     * Both send cid as a decimal long and value as true or false text; like and dislike are
     * separate endpoints, each taking its own on or off flag.
     */
    public static interface CouponLikeDislikeService {
        @FormUrlEncoded
        @POST("coupons-n/rest/coupons/like")
        public Call<CouponLikeDislikeResponse> likeCoupon(@Field("cid") long couponId, @Field("value") boolean value);

        @FormUrlEncoded
        @POST("coupons-n/rest/coupons/dislike")
        public Call<CouponLikeDislikeResponse> dislikeCoupon(@Field("cid") long couponId, @Field("value") boolean value);
    }

    /**
     * Login and registration send email and password in a form-encoded POST body, while
     * recoverPassword sends the email as a query parameter on a GET.
     */
    public static interface UserAccountService {
        @FormUrlEncoded
        @POST("/coupons-n/rest/user/login")
        public Call<UserLoginResponse> userEmailLogin(@Field("email") String email, @Field("password") String pwd);

        @FormUrlEncoded
        @POST("/coupons-n/rest/user/register")
        public Call<UserLoginResponse> userCreateEmailAccount(@Field("email") String email,
                                                              @Field("password") String pwd);

        @GET("/coupons-n/rest/user/forgotpassword")
        public Call<CommonResponse> recoverPassword(@Query("email") String email);
    }

    /**
     * postShoppingListDetails sends the named shopping_list part first, then each element of the
     * list as an already-built part in list order; an empty list sends only the named part.
     */
    public static interface ShoppingListService {
        @Multipart
        @POST("coupons-n/rest/shoppinglist/sync")
        public Call<ShoppingListResponse> postShoppingListDetails(@Part("shopping_list") RequestBody shoppingListName,
                                                                  @Part List<MultipartBody.Part> shoppingJson);

        @GET("coupons-n/rest/shoppinglist")
        public Call<ShoppingListResponse> getShoppingListDetails();
    }

    /**
     * The target URL is chosen per call, and each param field is dropped when null, so an event
     * with three values sends eventType and param1 to param3 only.
     */
    public static interface SendAnalyticEventService {
        @FormUrlEncoded
        @POST
        public Call<CommonResponse> sendAnalyticEvent(@Url String url,
                                                      @Field("eventType") String eventType,
                                                      @Field("param1") String param1,
                                                      @Field("param2") String param2,
                                                      @Field("param3") String param3,
                                                      @Field("param4") String param4,
                                                      @Field("param5") String param5);
    }

    /**
     * Creates the instance on the first call; every later call returns that same object, together
     * with its cached Retrofit instance and proxies.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private RequestManager() {
    }

    /**
     * Returns the shared Retrofit instance, building it with this context if none exists yet; once
     * it is built, the context passed here or to any getter no longer changes anything.
     */
    public Retrofit getRestAdapter(final Context context) {
        AppLog.e(TAG,"getRestAdapter()");
        return buildRestAdapter(context, false, true);
    }

    /**
     * Builds the OkHttp client and Retrofit instance only while retrofit is null, then returns the
     * cached one. The interceptor keeps the Context from that first call and reads its resources
     * and content resolver on every later request.
     */
    public Retrofit buildRestAdapter(final Context context, final boolean useCache, final boolean logRequests) {
        AppLog.e(TAG,"getRestAdapter()");

        if (retrofit == null) {
            AppLog.e(TAG,"getRestAdapter() create adapter");

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Runs once per call before the request is sent; it rebuilds the request with the
            // headers below and a resolved URL.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request original = chain.request();

                    Request.Builder requestBuilder = original.newBuilder();
                    // Preference values are read at send time, not when the client is built, so a
                    // secret, profile or session stored later shows up on the next request without
                    // rebuilding the client.
                    String secretId = AppPreferences.getSecretId();

                    // App code and service version come from string resources of the captured
                    // Context.
                    String appCode = context.getResources().getString(R.string.app_code);
                    String version = context.getResources().getString(R.string.service_version);
                    String osVersion = Build.VERSION.RELEASE;
                    int osApiVersion = Build.VERSION.SDK_INT;

                    String platformName = "Android Phone";
                    // Reported as a tablet on a TV, or on a tablet when phone mode is not forced;
                    // a tablet with phone mode forced still reports Android Phone.
                    if (UIUtils.isTv(context) || (!UIUtils.isPhoneModeForced() && UIUtils.isTablet(context)))
                        platformName = "Android Tablet";

                    // For example, Android release 13 at API level 33 on a phone gives the
                    // Platform-Id 8.0.9 13 Android Phone 33.
                    StringBuilder platformId = new StringBuilder();
                    platformId.append("8.0.9").append(" ").append(osVersion)
                            .append(" ").append(platformName).append(" ").append(osApiVersion);

                    // header() replaces any existing value, so the secret is sent exactly once
                    // under secretId and once under user-code; a null or empty secret sends
                    // neither.
                    if (!TextUtils.isEmpty(secretId)) {
                        requestBuilder.header("secretId", secretId);
                        requestBuilder.header("user-code", secretId);
                    }

                    String userProfileId = AppPreferences.getUserProfileId();
                    // Profile and session headers follow the same rule: each is set only when the
                    // stored value is non-empty.
                    if(!TextUtils.isEmpty(userProfileId)) {
                        requestBuilder.header("profileId", userProfileId);
                    }

                    String sessionId = AppPreferences.getUserSession();
                    if(!TextUtils.isEmpty(sessionId)) {
                        requestBuilder.header("session", sessionId);
                    }

                    // Platform-Id and App-Ver both carry the version text 8.0.9 written here,
                    // which is separate from the service_version resource sent as version.
                    requestBuilder.header("Platform-Id", platformId.toString());
                    requestBuilder.header("App-Ver", "8.0.9");

                    requestBuilder.header("app-code", appCode);
                    requestBuilder.header("version", version);

                    //Adding advertising id to request header
                    String adId = AppPreferences.getUserDeviceId();
                    // Unlike the header() calls above, addHeader appends, so a request that
                    // already has one of these names carries both values. For device-id, an id
                    // "abc" with advertisingId "xyz" gives "abc:xyz", and with advertisingId null it gives
                    // "abc". An empty but non-null advertisingId still adds the colon, giving "abc:".
                    if(!TextUtils.isEmpty(adId)) {
                        requestBuilder.addHeader("device-id", adId + (UiApplication.advertisingId != null ? ":" + UiApplication.advertisingId : ""));
                        // unique-id gets the bare stored id, without the advertising-id suffix
                        // that device-id carries.
                        requestBuilder.addHeader("unique-id", adId);
                    }
                    // This is skipped when advertisingId is null or empty, while the suffix on
                    // device-id above is skipped only when it is null.
                    if(!TextUtils.isEmpty(UiApplication.advertisingId)) {
                        requestBuilder.addHeader("google-ad-id", UiApplication.advertisingId);
                    }
                    // ANDROID_ID is read on every request. Only null is skipped here, so an empty
                    // id would still be sent as an empty android-id header.
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (androidId != null) {
                        requestBuilder.addHeader("android-id", androidId);
                    }
                    // header() replaces, so exactly one utc-offset header is sent, holding the
                    // helper's hour value turned into text by string concatenation.
                    requestBuilder.header("utc-offset", ""+UIUtils.getTimezoneOffsetHours());

                    // One-shot override: only the request that finds the flag raised gets this
                    // Content-Type, then the flag drops and the type returns to application/json.
                    // Both values are plain fields on the shared instance, so whichever request
                    // reaches this point first takes the override.
                    if(contentTypePending) {
                        requestBuilder.header("Content-Type",contentType);
                        contentTypePending = false;
                        contentType = "application/json";
                    }
                    // Keeps the original method and body, so form, multipart and JSON bodies go
                    // out unchanged; only the headers and the URL differ from the original
                    // request.
                    requestBuilder.method(original.method(), original.body());
                    // Every request's full URL string goes through AppConfig.resolveUrl, so any
                    // rewriting done there applies to all services, including the ones built from
                    // absolute or @Url addresses.
                    requestBuilder.url(AppConfig.resolveUrl(original.url().toString()));

                    Request request = requestBuilder.build();

                    // Sends the rebuilt request on and returns the response without changing it.
                    return chain.proceed(request);
                }
            });

            // Only the interceptor above is added; timeouts and other client settings keep
            // OkHttp's defaults.
            OkHttpClient client = builder.build();

            // Relative interface paths resolve under this base. Because its path is just the root,
            // coupons-n/rest/mall/stores and /coupons-n/rest/user/add both end up directly under
            // the host, and Gson parses each response body into the declared model class.
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://www.app-backend.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    // Callbacks touch views and loaders: they run on the main thread, as Retrofit
                    // does by itself only where it recognises the VM as Android's.
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }

    /**
     * Each getter follows the same pattern: build or reuse the shared adapter, create the proxy
     * once, and cache it in its field. This one returns the UserService proxy used for
     * registration, profile, zip and location-alert calls.
     */
    public UserService getRegisterUserService(Context context) {
        AppLog.e(TAG, "getRegisterUserService()");

        if (userService == null) {
            AppLog.e(TAG, "getRegisterUserService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            userService = adapter.create(UserService.class);
        }
        return userService;
    }

    /**
     * The same lazy pattern without logging; nothing in this class clears this field, so the first
     * proxy is kept for as long as the instance.
     */
    public PushTokenService getPushTokenService(Context context) {
        if (pushTokenService == null) {
            pushTokenService = buildRestAdapter(context, false, false).create(PushTokenService.class);
        }
        return pushTokenService;
    }

    /**
     * Returns the proxy for whole-URL GET calls, creating it on first use.
     */
    public UpdateAppPropertyService getUpdateAppPropertiesService(Context context) {
        AppLog.e(TAG, "getUpdateAppPropertiesService");

        if (updateAppPropertiesService == null) {
            AppLog.e(TAG, "getUpdateAppPropertiesService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            updateAppPropertiesService = adapter.create(UpdateAppPropertyService.class);
        }
        return updateAppPropertiesService;
    }

    /**
     * Only the proxy is dropped: the next getter call builds a new one on the same Retrofit
     * instance, with the same client and interceptor.
     */
    public void resetUpdateAppPropertiesService() {
        AppLog.e(TAG, "resetUpdateAppPropertiesService");
        updateAppPropertiesService = null;
    }

    /**
     * Returns the location update and geofence proxy, created once from the shared adapter.
     */
    public LocationService getLocationService(Context context) {
        AppLog.e(TAG, "getLocationservice");

        if (locationService == null) {
            AppLog.e(TAG, "getLocationservice() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            locationService = adapter.create(LocationService.class);
        }
        return locationService;
    }

    /**
     * Cleared so the next getLocationService call builds a new proxy on the unchanged shared
     * client.
     */
    public void resetLocationService() {
        AppLog.e(TAG, "resetLocationservice()");
        locationService = null;
    }

    /**
     * Clears the field that getRegisterUserService fills, so its next call creates a new
     * UserService proxy.
     */
    public void resetUserService() {
        AppLog.e(TAG, "resetUserLoginService()");
        userService = null;
    }

    /**
     * Returns the multipart coupon-creation proxy; the caller builds every part for each call.
     */
    public PostCouponService getPostCouponService(Context context) {
        AppLog.e(TAG, "getPostCouponService");

        if (postCouponService == null) {
            AppLog.e(TAG, "getPostCouponService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            postCouponService = adapter.create(PostCouponService.class);
        }
        return postCouponService;
    }

    public void resetPostCouponService() {
        AppLog.e(TAG, "resetPostCouponService");
        postCouponService = null;
    }

    /**
     * Returns the category proxy, whose two methods differ only in the fixed type filter.
     */
    public CategoryService getCategoryService(Context context) {
        AppLog.e(TAG, "getGetCategoryService");

        if (categoryService == null) {
            AppLog.e(TAG, "getGetCategoryService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            categoryService = adapter.create(CategoryService.class);
        }
        return categoryService;
    }

    public void resetCategoryService() {
        AppLog.e(TAG, "resetGetCategoryService()");
        categoryService = null;
    }

    /**
     * Returns the BusinessCategoryService proxy, cached like the others.
     */
    public BusinessCategoryService getBusinessCategoryService(Context context) {
        AppLog.e(TAG, "getSearchFragmentService");

        if (businessCategoryService == null) {
            AppLog.e(TAG, "getSearchFragmentService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            businessCategoryService = adapter.create(BusinessCategoryService.class);
        }
        return businessCategoryService;
    }

    public void resetbusinessCategoryService() {
        AppLog.e(TAG, "resetSearchFragmentService");
        businessCategoryService = null;
    }

    /**
     * Returns the proxy for the parameterless promo-text GET.
     */
    public PromoTextService getPromoTextService(Context context) {
        AppLog.e(TAG, "getGetPromoTextService");

        if (promoTextService == null) {
            AppLog.e(TAG, "getGetPromoTextService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            promoTextService = adapter.create(PromoTextService.class);
        }
        return promoTextService;
    }

    public void resetPromoTextService() {
        AppLog.e(TAG, "resetGetPromoTextService");
        promoTextService = null;
    }

    /**
     * Returns the proxy for the brand list and sponsored-brand calls.
     */
    public BrandsStoreListService getBrandsStoreListService(Context context) {
        AppLog.e(TAG, "getBrandsStoreListService");

        if (brandsStoreListService == null) {
            AppLog.e(TAG, "getBrandsStoreListService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            brandsStoreListService = adapter.create(BrandsStoreListService.class);
        }
        return brandsStoreListService;
    }

    public void resetBrandsStoreListService() {
        AppLog.e(TAG, "resetBrandsStoreListService");
        brandsStoreListService = null;
    }

    /**
     * Returns the proxy for the local and sponsored-local store calls.
     */
    public LocalStoreService getLocalStoreService(Context context) {
        AppLog.e(TAG, "getLocalStoreService");

        if (localStoreService == null) {
            AppLog.e(TAG, "getLocalStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            localStoreService = adapter.create(LocalStoreService.class);
        }
        return localStoreService;
    }

    public void resetLocalStoreService() {
        AppLog.e(TAG, "resetLocalStoreService");
        localStoreService = null;
    }

    /**
     * Returns the favorite-coupon proxy, created on first use.
     */
    public FavoriteOfferService getFavoriteOfferService(Context context) {
        AppLog.e(TAG, "getFavoriteOfferService");

        if (favoriteOfferService == null) {
            AppLog.e(TAG, "getFavoriteOfferService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            favoriteOfferService = adapter.create(FavoriteOfferService.class);
        }
        return favoriteOfferService;
    }

    public void resetFavoriteOfferService() {
        AppLog.e(TAG, "resetFavoriteOfferService");
        favoriteOfferService = null;
    }

    /**
     * Returns the proxy for adding, removing and listing favorite stores.
     */
    public FavoriteStoreService getFavoriteStoreService(Context context) {
        AppLog.e(TAG, "getFavoriteStoreService");

        if (favoriteStoreService == null) {
            AppLog.e(TAG, "getFavoriteStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            favoriteStoreService = adapter.create(FavoriteStoreService.class);
        }
        return favoriteStoreService;
    }

    public void resetFavoriteStoreService() {
        AppLog.e(TAG, "resetFavoriteStoreService");
        favoriteStoreService = null;
    }

    /**
     * Returns the store-offers proxy, created on first use.
     */
    public OffersListService getOffersListService(Context context) {
        AppLog.e(TAG, "getOffersListService");

        if (offersListService == null) {
            AppLog.e(TAG, "getOffersListService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            offersListService = adapter.create(OffersListService.class);
        }
        return offersListService;
    }

    public void resetDealListService() {
        AppLog.e(TAG, "resetDealListService");
        dealListService = null;
    }

    /**
     * Returns the proxy whose absolute URL points away from the base host; it still shares the
     * client and interceptor.
     */
    public DealListService getDealListService(Context context) {
        AppLog.e(TAG, "getDealListService");

        if (dealListService == null) {
            AppLog.e(TAG, "getDealListService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            dealListService = adapter.create(DealListService.class);
        }
        return dealListService;
    }

    public void resetOffersListService() {
        AppLog.e(TAG, "resetOffersListService");
        offersListService = null;
    }

    /**
     * Returns the nearby-store proxy, built from the shared adapter on first call.
     */
    public NearbyStoreService getNearbyStoreService(final Context context) {
        AppLog.e(TAG, "getNearbyStoreService");

        if (nearbyStoreService == null) {
            AppLog.e(TAG, "getNearbyStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            nearbyStoreService = adapter.create(NearbyStoreService.class);
        }

        return nearbyStoreService;
    }

    public void resetNearbyStoreService() {
        AppLog.e(TAG, "resetNearbyStoreService");
        nearbyStoreService = null;
    }

    /**
     * Returns the proxy for local-store search and the retail store list.
     */
    public SearchStoreService getSearchStoreService(Context context) {
        AppLog.e(TAG, "getSearchStoreService");

        if (searchStoreService == null) {
            AppLog.e(TAG, "getSearchStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            searchStoreService = adapter.create(SearchStoreService.class);
        }

        return searchStoreService;
    }

    public void resetSearchStoreService() {
        AppLog.e(TAG, "resetSearchStoreService");
        localStoreService = null;
    }

    /**
     * Returns the proxy for the brand store-name list.
     */
    public StoreNameService getStoreNameService(Context context) {
        AppLog.e(TAG, "getGetStoreNameService");

        if (storeNameService == null) {
            AppLog.e(TAG, "getGetStoreNameService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            storeNameService = adapter.create(StoreNameService.class);
        }
        return storeNameService;
    }

    public void resetStoreNameService() {
        AppLog.e(TAG, "resetGetStoreNameService");
        storeNameService = null;
    }

    public LocateStoreService getLocateStoreService(Context context) {
        AppLog.e(TAG, "getLocateStoreService");

        if (locateStoreService == null) {
            AppLog.e(TAG, "getLocateStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            locateStoreService = adapter.create(LocateStoreService.class);
        }
        return locateStoreService;
    }

    public void resetLocateStoreService() {
        AppLog.e(TAG, "resetLocateStoreService");
        localStoreService = null;
    }

    /**
     * Returns the nearby-mall proxy, created on first use.
     */
    public NearbyMallService getNearbyMallService(Context context) {
        AppLog.e(TAG, "getNearbyMallService");

        if (nearbyMallService == null) {
            AppLog.e(TAG, "getNearbyMallService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            nearbyMallService = adapter.create(NearbyMallService.class);
        }
        return nearbyMallService;
    }

    public void resetNearbyMallService() {
        AppLog.e(TAG, "resetNearbyMallService");
        nearbyMallService = null;
    }

    /**
     * Returns the proxy for the stores of a single mall.
     */
    public NearbyMallStoreService getNearbyMallStoreService(Context context) {
        AppLog.e(TAG, "getNearbyMallStoreService");

        if (nearbyMallStoreService == null) {
            AppLog.e(TAG, "getNearbyMallStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            nearbyMallStoreService = adapter.create(NearbyMallStoreService.class);
        }
        return nearbyMallStoreService;
    }

    public void resetNearbyMallStoreService() {
        AppLog.e(TAG, "resetNearbyMallStoreService");
        nearbyMallStoreService = null;
    }

    /**
     * Returns the proxy for weekend alerts and the JSON time-based alert call.
     */
    public MoreTabService getMoreTabFragmentService(Context context) {
        AppLog.e(TAG, "getMoreTabFragmentService");

        if (moreTabFragmentService == null) {
            AppLog.e(TAG, "getMoreTabFragmentService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            moreTabFragmentService = adapter.create(MoreTabService.class);
        }
        return moreTabFragmentService;
    }

    public void resetMoreTabFragmentService() {
        AppLog.e(TAG, "resetMoreTabFragmentService()");
        moreTabFragmentService = null;
    }

    /**
     * Returns the interstitial ads proxy, queried either by zip or by coordinates.
     */
    public InterstitialAdsService getInterstitialAdsService(Context context) {
        AppLog.e(TAG, "getInterstitialAdsService");

        if (interstitialAdsService == null) {
            AppLog.e(TAG, "getInterstitialAdsService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            interstitialAdsService = adapter.create(InterstitialAdsService.class);
        }
        return interstitialAdsService;
    }

    public void resetInterstitialAdsService() {
        AppLog.e(TAG, "resetInterstitialAdsService()");
        interstitialAdsService = null;
    }

    /**
     * Returns the banner ads proxy, with the same zip or coordinate choice.
     */
    public CustomAdsService getCustomAdsService(Context context) {
        AppLog.e(TAG, "getCustomAdsService()");

        if (customAdsService == null) {
            AppLog.e(TAG, "getCustomAdsService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            customAdsService = adapter.create(CustomAdsService.class);
        }
        return customAdsService;
    }

    public void resetCustomAdsService() {
        AppLog.e(TAG, "resetGetCustomAdsService()");
        customAdsService = null;
    }

    /**
     * Returns the top-stores proxy, created on first use.
     */
    public TopStoreService getTopStoreService(Context context) {
        AppLog.e(TAG, "getGetTopStoreService");

        if (topStoreService == null) {
            AppLog.e(TAG, "getGetTopStoreService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            topStoreService = adapter.create(TopStoreService.class);
        }
        return topStoreService;
    }

    public void resetTopStoreService() {
        AppLog.e(TAG, "resetGetTopStoreService");
        topStoreService = null;
    }

    /**
     * Returns the like and dislike proxy, created on first use.
     */
    public CouponLikeDislikeService getCouponLikeDislikeService(Context context) {
        AppLog.e(TAG, "getCouponLikeDislikeService");

        if (couponLikeDislikeService == null) {
            AppLog.e(TAG, "getCouponLikeDislikeService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            couponLikeDislikeService = adapter.create(CouponLikeDislikeService.class);
        }
        return couponLikeDislikeService;
    }

    public void resetCouponLikeDislikeService() {
        AppLog.e(TAG, "resetCouponLikeDislikeService()");
        couponLikeDislikeService = null;
    }

    /**
     * Returns the proxy for email login, account creation and password recovery.
     */
    public UserAccountService getUserAccountService(Context context) {
        AppLog.e(TAG, "getUserAccountService");

        if (userAccountService == null) {
            AppLog.e(TAG, "getUserAccountService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            userAccountService = adapter.create(UserAccountService.class);
        }
        return userAccountService;
    }

    public void resetUserAccountService() {
        AppLog.e(TAG, "resetUserAccountService()");
        userAccountService = null;
    }

    /**
     * Returns the shopping-list sync and fetch proxy.
     */
    public ShoppingListService getShoppingListService(Context context) {
        AppLog.e(TAG, "getShoppingListService");

        if (shoppingListService == null) {
            AppLog.e(TAG, "getShoppingListService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            shoppingListService = adapter.create(ShoppingListService.class);
        }
        return shoppingListService;
    }

    public void resetShoppingListService() {
        AppLog.e(TAG, "resetShoppingListService");
        shoppingListService = null;
    }

    /**
     * Returns the analytics proxy; each event call carries its own target URL.
     */
    public SendAnalyticEventService getSendAnalyticEventService(Context context) {
        AppLog.e(TAG, "getSendAnalyticEventService");

        if (sendAnalyticEventService == null) {
            AppLog.e(TAG, "getSendAnalyticEventService() create new ");
            Retrofit adapter = buildRestAdapter(context, false, false);
            sendAnalyticEventService = adapter.create(SendAnalyticEventService.class);
        }
        return sendAnalyticEventService;
    }

    /**
     * Drops only the cached proxy; the next getter call creates a new one on the same shared
     * client.
     */
    public void resetSendAnalyticEventService() {
        AppLog.e(TAG, "resetSendAnalyticEventService");
        sendAnalyticEventService = null;
    }

}
