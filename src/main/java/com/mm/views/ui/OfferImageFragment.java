/*
 * Shows one coupon image full screen in a zoomable view and lets the user like, dislike, share and
 * print it. onCreate reads the coupon fields from the fragment arguments, from the host activity's
 * intent extras, or from saved state. When there is no image URL but there is a coupon link, it
 * opens that link in CustomWebViewActivity and finishes the host instead. Otherwise onCreateView
 * binds the views and calls showImage, which either loads a remote image through Universal Image
 * Loader with a listener or shows a local file directly; a finished remote load records the coupon
 * in the cached coupon table, reveals the share panel and hints, and wires the print icon. Like
 * and dislike clicks send a Retrofit call whose reply toggles the stored status, updates the
 * coupon table and shows a feedback dialog, while the bottom banner is loaded in onResume, placed
 * in onAdLoaded and torn down in onPause.
 */
package com.mm.views.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.google.android.gms.ads.AdRequest;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CouponLikeDislikeResponse;
import com.mm.views.model.OfferImage;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.imagezoom.ImageViewTouch;
import com.mm.views.ui.widget.imagezoom.ImageViewTouchBase;
import com.mm.views.util.UiApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.helper.FileHelper;
import app.helper.CachedImageLoader;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 
 * It Displays Offer Image as full screen of a coupon, user can like,
 * dislike, share and print an coupon.
 *
 */
public class OfferImageFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Log tag passed to initHelper in onCreate and used by every AppLog call in this class.
	 */
	private final String tag = "OfferImageFragment";
	/**
	 * Bundle key under which saveState writes offerUri as a string (empty when null) and
	 * restoreState reads it back.
	 */
	private final String offerUriKey = "OfferFragment#offerUri";
	private ImageView likeImageView;
	private ImageView dislikeImageView;
	private ImageView shareImageView;
	/**
	 * Zoomable view that shows the coupon; bindView makes it visible and showImage sets
	 * fit-to-screen display and loads the bitmap into it through an ImageViewAware wrapper.
	 */
	private ImageViewTouch fullImageView;

	/**
	 * Spinner over the image, shown when a remote load starts and hidden on completion, failure or
	 * cancel; for a local image it is simply hidden.
	 */
	private ProgressBar progressBar;

	/**
	 * Row key for the cached-coupon insert and the like and dislike updates, and the id sent with
	 * the like and dislike calls; 0 when no bundle supplied it.
	 */
	private long couponId;
	private String storeCategory;
	private String couponImageUrl;
	private boolean isRemoteImage;
	private String couponUrl;
	private String couponName;
	private String storeName;
	private String couponExpiryDate;
	/**
	 * 0 means not liked and any other value shows as liked; a successful like call toggles it
	 * between 0 and 1.
	 */
	private int likedStatus;
	/**
	 * Same convention as likedStatus, toggled by a successful dislike call.
	 */
	private int dislikedStatus;
	private String couponCode;

	private int containerId;
	/**
	 * Uri handed to PrintHelper by printCoupon; the print menu item is offered only when it is
	 * non-null. A fresh start sets it to null and restoreState rebuilds it from the saved string.
	 */
	private Uri offerUri;
	/**
	 * Filled lazily by getImageLoader with the shared CachedImageLoader instance.
	 */
	private CachedImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Created in onCreate on the main thread; passed to ProgressDialogHelper so the like and
	 * dislike progress dialog is shown and dismissed through it.
	 */
	private Handler handler;
	/**
	 * Kept so the loader callbacks, showShareViews and onDestroy can find child views after
	 * onCreateView has returned.
	 */
	private ViewGroup rootView;
	/**
	 * Texts shown above and below the image once a remote load succeeds; set in onCreate to string
	 * resources for the Dining category and to empty strings otherwise.
	 */
	private String topHintText;
	private String bottomHintText;

	/**
	 * isImageReady becomes true once a remote load completes, or at once for a local image, and
	 * gates the disk-cache lookup when printing. When isDisplayedFromCache is true, showImage uses
	 * cachedImageFile's name instead of couponImageUrl.
	 */
	private boolean isDisplayedFromCache, isImageReady;
	private File cachedImageFile;
	/**
	 * Last dialog built by showFeedbackDialog; closed in onResume and by its OK button.
	 */
	private AlertDialog alertDialog;

	/**
	 * Holds the banner ad; null until bindView runs, which is why onAdLoaded and destroyBannerAd
	 * check it.
	 */
	private LinearLayout bottomAdContainer = null;

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them, which is
	 * why all data comes in through arguments or saved state.
	 */
	public OfferImageFragment() {
		super();
	}

	/**
	 * Fills the coupon fields, picks the hint texts and decides between showing an image and
	 * redirecting to a web page. On a fresh start the argument bundle is preferred; after
	 * recreation only the saved bundle is read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper(false, tag);
		AppLog.info(tag, "onCreate()");
		// A Handler built with no arguments binds to the looper of the calling thread, which is
		// the main thread here because onCreate runs there.
		handler = new Handler();

		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			// When the fragment was added without arguments, the host activity's intent extras are
			// read with the same keys.
			if (bundle == null && getActivity() != null
					&& getActivity().getIntent() != null) {
				bundle = getActivity().getIntent().getExtras();
			}
			if (bundle != null) {
				AppLog.info(tag, "onCreate(): Fragment bundle Valid");
				// Missing keys give null for the strings and 0 for couponId, likedStatus and
				// dislikedStatus, so the coupon then reads as neither liked nor disliked.
				storeCategory = bundle.getString("OffersFragment#store_category");
				couponId = bundle.getLong("OffersFragment#coupon_id");
				couponImageUrl = bundle.getString("OffersFragment#coupon_image_url");
				couponUrl = bundle.getString("OffersFragment#coupon_url");
				couponName = bundle.getString("OffersFragment#coupon_name");
				storeName = bundle.getString("OffersFragment#store_name");
				couponExpiryDate = bundle.getString("OffersFragment#coupon_expiry_date");
				containerId = bundle.getInt("com.mm.views.ui.OfferImageFragment#fragmentContainerId");
				likedStatus = bundle.getInt("OffersFragment#liked_status");
				dislikedStatus = bundle.getInt("OffersFragment#disliked_status");
				couponCode = bundle.getString("OffersFragment#coupon_code");
			}
			// A fresh start has no print Uri, so the print menu item stays hidden unless one is
			// later restored.
			offerUri = null;
		} else {
			// The fields come from the bundle that saveState filled, so every key read there must
			// match a key written there.
			restoreState(savedInstanceState);
		}

		// Set top and bottom hint text
		if (storeCategory != null && storeCategory.equalsIgnoreCase("Dining")) {
			// Both hints are only made visible after a successful remote load, so for local images
			// these texts are never shown.
			topHintText = getString(R.string.printed_copy_msg);
			bottomHintText = getString(R.string.business_reserve_right_text);
		} else {
			topHintText = "";
			bottomHintText = "";
		}

		// Check coupon image path and Coupon path
		if (TextUtils.isEmpty(couponImageUrl)) {
			// No image but a coupon link: the coupon is shown as a web page in
			// CustomWebViewActivity and this screen is closed.
			if (!TextUtils.isEmpty(couponUrl)) {
				AppLog.info(tag, "oncreate() : link is web site");
				StringBuilder couponWebSiteUrl = new StringBuilder();
				if (couponUrl.indexOf("http://") == -1 && couponUrl.indexOf("https://") == -1)
					couponWebSiteUrl.append("http://").append(couponUrl);
				else
					couponWebSiteUrl.append(couponUrl);
				try {
					// Without a network only a toast is shown; the activity is not finished and
					// the view is still built with nothing to display.
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						Intent bannerAdIntent = new Intent(getActivity(), CustomWebViewActivity.class);
						bannerAdIntent.putExtra("CustomWebviewFragment#web_url", couponWebSiteUrl.toString());
						// With a coupon code the web page title is the code and is marked
						// clickable; otherwise the store name becomes the title.
						if (couponCode != null) {
							bannerAdIntent.putExtra("CustomWebviewFragment#title", couponCode);
							bannerAdIntent.putExtra("CustomWebviewFragment#isActionBarTitleClickable", true);
						} else {
							bannerAdIntent.putExtra("CustomWebviewFragment#title", storeName);
						}
						bannerAdIntent.putExtra("CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_OFFER", true);
						startActivity(bannerAdIntent);
						// Finishing right after starting the web activity means going back from
						// the web page does not return to this empty coupon screen.
						getActivity().finish();
					} else {
						ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
					}
				} catch (Exception e) {

				}
			}
		} else {

			// contains, not startsWith, is used, so any URL holding a scheme text counts as
			// remote; everything else is treated as a local file path.
			if (couponImageUrl.contains("http://") || couponImageUrl.contains("https://")) {
				isRemoteImage = true;
			} else {
				isRemoteImage = false;
			}
			((BaseActivity) getActivity()).initializeAdmobInterstitialAds();
		}

	}

	/**
	 * Called from each onResume. The ad unit id is set only while empty, because the Mobile Ads
	 * SDK does not allow changing it once set; a new AdRequest is then loaded and onAdLoaded
	 * places the view when it arrives.
	 */
	public void loadBannerAd() {

		 if (TextUtils.isEmpty(adView.getAdUnitId())) {
			 adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
		 }
		  AdRequest bannerAdRequest = new AdRequest.Builder()
			  .build();
		  adView.loadAd(bannerAdRequest);
	 }

	/**
	 * Only logs; this callback runs only when the host activity handles configuration changes
	 * itself, otherwise the fragment is recreated and restoreState runs.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	    AppLog.info(tag, "onConfigurationChanged()");
	}

	/**
	 * Moves the loaded ad into the bottom container. Existing children are removed first so a
	 * second load does not stack ad views, and so adding adView never fails because it already has
	 * this parent.
	 */
	@Override
	public void onAdLoaded() {

		 if (bottomAdContainer != null) {
			  if (bottomAdContainer.getChildCount() != 0) {
				  bottomAdContainer.removeAllViews();
			  }
			  bottomAdContainer.addView(adView);
			  bottomAdContainer.setVisibility(View.VISIBLE);
		  }

	}

	/**
	 * Called from onPause: pauses the ad, detaches it from the container, destroys it and clears
	 * adView, so onDestroy does not destroy it a second time.
	 */
	public void destroyBannerAd() {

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
	 * Closes any progress or feedback dialog left from before the pause, then requests a new
	 * banner because onPause destroyed the previous one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.info(tag, "onResume()");
		ProgressDialogHelper.dismissProgressDialog();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		loadBannerAd();
	}

	/**
	 * saveState writes the fields before the superclass call; restoreState in onCreate reads the
	 * same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Null or empty strings are stored as "", so after a restore they come back as empty strings
	 * rather than null; couponCode is stored as it is and can stay null.
	 */
	private void saveState(Bundle outState) {
		outState.putString("OffersFragment#store_category", (TextUtils.isEmpty(storeCategory) ? "" : storeCategory));
		outState.putLong("OffersFragment#coupon_id", couponId);
		outState.putString("OffersFragment#coupon_image_url", TextUtils.isEmpty(couponImageUrl) ? "" : couponImageUrl);
		outState.putString("OffersFragment#coupon_url", (TextUtils.isEmpty(couponUrl) ? "" : couponUrl));
		outState.putString("OffersFragment#coupon_name", (TextUtils.isEmpty(couponName) ? "" : couponName));
		outState.putString("OffersFragment#store_name", (TextUtils.isEmpty(storeName) ? "" : storeName));
		outState.putString("OffersFragment#coupon_expiry_date", (TextUtils.isEmpty(couponExpiryDate) ? "" : couponExpiryDate));
		outState.putInt("OffersFragment#fragmentContainerId", containerId);
		outState.putInt("OffersFragment#liked_status", likedStatus);
		outState.putInt("OffersFragment#disliked_status", dislikedStatus);
		outState.putString("OffersFragment#coupon_code", couponCode);
		// A null offerUri is stored as an empty string, which restoreState turns back into null.
		outState.putString(offerUriKey, offerUri != null ? offerUri.toString() : "");
	}

	/**
	 * Reverses saveState key by key; the only conversion is the offer Uri, which stays null for a
	 * missing or empty value.
	 */
	private void restoreState(Bundle savedInstanceState) {
		AppLog.debug(tag, "initValuesFromLastLaunch");
		storeCategory = savedInstanceState.getString("OffersFragment#store_category");
		couponId = savedInstanceState.getLong("OffersFragment#coupon_id");
		couponImageUrl = savedInstanceState.getString("OffersFragment#coupon_image_url");
		couponUrl = savedInstanceState.getString("OffersFragment#coupon_url");
		couponName = savedInstanceState.getString("OffersFragment#coupon_name");
		storeName = savedInstanceState.getString("OffersFragment#store_name");
		couponExpiryDate = savedInstanceState.getString("OffersFragment#coupon_expiry_date");
		containerId = savedInstanceState.getInt("OffersFragment#fragmentContainerId");
		likedStatus = savedInstanceState.getInt("OffersFragment#liked_status");
		dislikedStatus = savedInstanceState.getInt("OffersFragment#disliked_status");
		couponCode = savedInstanceState.getString("OffersFragment#coupon_code");

		String uriString = savedInstanceState.getString(offerUriKey);
		if (TextUtils.isEmpty(uriString)) {
			offerUri = null;
		} else {
			offerUri = Uri.parse(uriString);
		}
	}

	/**
	 * Called for the action bar home button from onOptionsItemSelected; shows the interstitial
	 * prepared in onCreate if it has loaded, then finishes the host activity.
	 */
	public void handleBackKeyPress() {
		AppLog.debug(tag, "backKeyPressEvent()");
		((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded();
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Turns on the options menu callbacks, so onCreateOptionsMenu adds the print, favorite and
		// search items.
		setHasOptionsMenu(true);

		// This reuses the custom web view layout. bindView hides its WebView, title and loading
		// bar and shows the zoomable image view instead.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_custom_webview, null);
		// Layout params are set by hand because inflating with a null parent drops the root's own
		// layout params.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.rootView = rootView;
		// bindView must run before showImage, because showImage uses fullImageView and
		// progressBar, which are only assigned there.
		bindView(rootView);
		// A remote load runs asynchronously, so the view returns with only the spinner showing and
		// the loader listener fills in the rest later.
		showImage();

		return rootView;
	}

	/**
	 * 
	 * @param rootView
	 *            it sets action bar title and bind the components
	 */
	private void bindView(View rootView) {
		// Casts the host to AppCompatActivity for its support action bar, which shows the store
		// name and an up arrow handled as android.R.id.home.
		AppLog.info(tag, "bindView()");
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setTitle(storeName);

		TextView titleTextView = (TextView) rootView.findViewById(R.id.textView_actionbar_title_ref);
		// The web layout's own title and loading bar are hidden; the action bar title set above
		// takes their place.
		titleTextView.setVisibility(View.GONE);
		rootView.findViewById(R.id.progressbar_loading).setVisibility(
				View.GONE);

		likeImageView = (ImageView) rootView
				.findViewById(R.id.ImageView_like);
		dislikeImageView = (ImageView) rootView
				.findViewById(R.id.ImageView_dislike);
		shareImageView = (ImageView) rootView
				.findViewById(R.id.ImageView_share);

		// All three icons route to this fragment's onClick, which switches on the view id.
		likeImageView.setOnClickListener(this);
		dislikeImageView.setOnClickListener(this);
		shareImageView.setOnClickListener(this);

		// Icons reflect likedStatus and dislikedStatus as read in onCreate, before any server
		// call.
		updateLikeIcon();
		updateDislikeIcon();

		fullImageView = (ImageViewTouch) rootView
				.findViewById(R.id.ImageViewTouch_full_image);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.ProgressBar_image_load);
		// Assigned here, so onAdLoaded and destroyBannerAd have nothing to do before the view
		// exists.
		bottomAdContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);

		View webView = rootView.findViewById(R.id.WebView);
		webView.setVisibility(View.GONE);

		fullImageView.setVisibility(View.VISIBLE);

	}

	/**
	 * Like and dislike need a network and show a centered toast without one; share does not check
	 * the network.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.ImageView_like:
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available,
						getActivity());
				return;
			}
			sendLikeDislikeStatus(true);
			break;

		case R.id.ImageView_dislike:
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available,
						getActivity());
				return;
			}
			sendLikeDislikeStatus(false);
			break;

		case R.id.ImageView_share:
			// The format string takes storeName first and couponName second, so this order must
			// match the placeholders in share_coupons_msg.
			String messageToBeShared = String.format(getActivity().getResources().getString(R.string.share_coupons_msg), storeName,
					couponName);
			ShareHelper.shareMessage(couponImageUrl, messageToBeShared, CachedImageLoader
					.getInstance(), getActivity());
			break;
		}

	}

	/**
	 * Show Offer in full view
	 */
	private void showImage() {
		// Picks the URL to show, then splits on isRemoteImage: remote URLs go through the loader
		// with a listener that drives the spinner, hints, share panel and print icon, while local
		// paths are shown with no listener.
		AppLog.info(tag, "showImage(): isDisplayedFromCache " + isDisplayedFromCache);

		// Returns early once the fragment has left its activity, because the code below and its
		// callbacks rely on getActivity().
		if (getActivity() == null) {
			return;
		}

		// When isDisplayedFromCache is true, cachedImageFile must be non-null, as its name
		// replaces the coupon URL.
		final String imageUrl = isDisplayedFromCache ? cachedImageFile.getName()
				: couponImageUrl;
		fullImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		// The false argument stops UIL from reading the view's current measured size when it
		// chooses the decode size.
		ImageViewAware imageAware = new ImageViewAware(
				fullImageView, false);

		if (isRemoteImage) {
			AppLog.info(tag, "showImage(): get from url via UIL");
			// getDisplayOptions turns on memory and disk caching; the disk copy is what the print
			// handler later looks up by couponImageUrl.
			getImageLoader().displayImage(imageUrl, imageAware,
					getDisplayOptions(), new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							super.onLoadingStarted(imageUri, view);
							// Each callback first checks that the view and activity are still
							// alive, because UIL can call back after the user has left the screen.
							if (view != null
									&& view.getContext() != null
									&& getActivity() != null
									&& !getActivity()
											.isFinishing()) {
								if (progressBar != null) {
									progressBar
											.setVisibility(View.VISIBLE);
								}
								if (rootView != null) {
									// The bottom hint also carries the failure message, so a new
									// load first hides it and drops its click handler.
									TextView bottomHintTextView = (TextView) rootView
											.findViewById(R.id.TextView_bottom_hint);
									bottomHintTextView
											.setVisibility(View.GONE);
									bottomHintTextView
											.setOnClickListener(null);
								}
							}
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							if (view != null
									&& view.getContext() != null
									&& getActivity() != null
									&& !getActivity()
											.isFinishing()) {

								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								if (rootView != null) {
									TextView bottomHintTextView = (TextView) rootView
											.findViewById(R.id.TextView_bottom_hint);
									// On failure the bottom hint becomes a large orange banner,
									// and tapping it opens the image URL in an external viewer
									// through ACTION_VIEW.
									bottomHintTextView
											.setText(R.string.unable_to_load_offer_try_in_phone_browser);
									bottomHintTextView
											.setVisibility(View.VISIBLE);
									bottomHintTextView
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(
														View view) {
													// imageUrl is the final local captured above, so the
													// tap opens the same URL that failed to load.
													startActivity(new Intent(
															android.content.Intent.ACTION_VIEW,
															Uri.parse(imageUrl)));
												}

											});

									// setPadding takes raw pixels, so 16 here is pixels, not dp,
									// while the text size below is given in sp.
									bottomHintTextView.setPadding(16, 16, 16,
											16);
									bottomHintTextView
											.setBackgroundColor(getResources()
													.getColor(R.color.orange));
									bottomHintTextView
											.setTextSize(TypedValue.COMPLEX_UNIT_SP,
													24.0f);

								}
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (view != null
									&& view.getContext() != null
									&& getActivity() != null
									&& !getActivity()
											.isFinishing()) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}

								// Each successful load inserts a row for couponId into the cached
								// coupon table with the current time in milliseconds and the URI
								// the loader used.
								saveCouponDetailInDb(getActivity(), couponId,
										"Dummy url", System.currentTimeMillis(),
										imageUri);

								// From here on the print handler may look in the disk cache.
								isImageReady = true;

									// Rebuilding the menu runs onCreateOptionsMenu again, which
									// clears the menu before inflating, so items are not doubled.
									getActivity().supportInvalidateOptionsMenu();

								// The share panel and its like, dislike and share icons are made
								// visible only here, after a successful load.
								rootView.findViewById(
										R.id.RelativeLayout_share_panel)
										.setVisibility(View.VISIBLE);
								showShareViews();

								TextView topTextView = (TextView) rootView
										.findViewById(R.id.TextView_top_hint);
								// For non-Dining stores the hints are empty strings, but the views
								// are still made visible.
								topTextView.setText(topHintText);
								topTextView.setVisibility(View.VISIBLE);

								TextView bottomTextView = (TextView) rootView
										.findViewById(R.id.TextView_bottom_hint);
								bottomTextView.setText(bottomHintText);
								bottomTextView.setVisibility(View.VISIBLE);

								// The print icon is wired only after a successful remote load,
								// when the image can be found in UIL's disk cache.
								final ImageView printImageView = (ImageView) rootView
										.findViewById(R.id.ImageView_print);

								// The print icon appears only when PrintHelper.systemSupportsPrint() returns true, and
								// onPermissionGranted checks it again before printing.
								if (PrintHelper.systemSupportsPrint()) {
									printImageView
											.setVisibility(View.VISIBLE);
									printImageView
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(
														View clickedView) {
													((BaseActivity)getActivity()).requestPermissions(
															R.string.need_to_allow_access_to_storage,
															R.string.permission_toast_for_storage,
															new String[] { UIUtils
																	.getReadImagesPermission() },
															new BaseActivity.PermissionCallback() {
                                                                // Runs once the read-images permission named by
                                                                // UIUtils is granted; builds a Uri for the coupon
                                                                // file and hands it to PrintHelper.
                                                                @Override
                                                                public void onPermissionGranted() {
                                                                    AppLog.debug(
                                                                            tag,
                                                                            "onPermissionGranted()");

                                                                    if (PrintHelper
                                                                            .systemSupportsPrint()) {

                                                                        // uri stays null when a remote image is not ready or
                                                                        // not found in the disk cache, and then nothing is
                                                                        // printed and no message appears.
                                                                        File imageFile = null;
                                                                        Uri uri = null;
                                                                        if (!isRemoteImage) {
                                                                            // Image is showing from local cache
                                                                            String imageFileUrl = new String(
                                                                                    couponImageUrl);
                                                                            if (imageFileUrl
                                                                                    .contains("file://")) {
                                                                                imageFileUrl = imageFileUrl
                                                                                        .replace(
                                                                                                "file://",
                                                                                                "");
                                                                            }

											               if(Build.VERSION.SDK_INT >= 24) {
												              uri = FileProvider.getUriForFile(
														            UiApplication.instance, "com.mm.views.provider", new File(imageFileUrl));
											               } else {
												              uri = Uri.fromFile(new File(imageFileUrl));
                                                                            }
                                                                        } else if (isImageReady) {
                                                                            // Find out image using UIL disk cache

                                                                            imageFile = FileHelper
                                                                                    .createFile(
                                                                                            getActivity(),
                                                                                            "ShareImage",
                                                                                            "jpg");

                                                                            // The disk-cache file is copied into this new file,
                                                                            // and the Uri below is built for the copy.
                                                                            if (imageFile != null) {
                                                                                File cacheImageFile = null;
                                                                                try {
                                                                                    DiskCache imageFileCache =
                                                                                            getImageLoader()
                                                                                                    .getDiskCache();

                                                                                    // findInCache returns null when the URL has no
                                                                                    // cached file, so get is only called for a URL that
                                                                                    // is actually cached.
                                                                                    if (imageFileCache != null
                                                                                            && DiskCacheUtils
                                                                                            .findInCache(
                                                                                                    couponImageUrl,
                                                                                                    imageFileCache) != null) {
                                                                                        cacheImageFile =
                                                                                                imageFileCache
                                                                                                        .get(couponImageUrl);
                                                                                        AppLog.debug(
                                                                                                tag,
                                                                                                "printImage: "
                                                                                                        + "Inside image loader storage cache");
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    // A cache error is only logged; cacheImageFile stays
                                                                                    // null, so uri stays null and nothing is printed.
                                                                                    AppLog.error(
                                                                                            tag,
                                                                                            "printImage : "
                                                                                                    + e);
                                                                                }

                                                                                // copyFile must return true; a failed copy leaves
                                                                                // uri null.
                                                                                if (cacheImageFile != null
                                                                                        && FileHelper.copyFile(
                                                                                        cacheImageFile.getAbsolutePath(),
                                                                                        imageFile
                                                                                                .getAbsolutePath())) {
                                               	                                    // Same API 24 split as in the local branch.
                                               	                                    if(Build.VERSION.SDK_INT >= 24) {
												                                          uri = FileProvider.getUriForFile(
                                                                                                  UiApplication.instance, "com.mm.views.provider", imageFile);
                                               } else {
                                                                                        uri = Uri.fromFile(imageFile);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }


                                                                        // printBitmap with a Uri decodes the image itself
                                                                        // and can throw FileNotFoundException, which is
                                                                        // caught and logged.
                                                                        if (uri != null) {
                                                                            PrintHelper printObj = new PrintHelper(
                                                                                    getActivity());
                                                                            printObj.setScaleMode(
                                                                                    1);
                                                                            printObj.setOrientation(
                                                                                    2);

                                                                            try {
                                                                                printObj.printBitmap(
                                                                                        "Print ",
                                                                                        uri);
                                                                            } catch (Exception e) {
                                                                                AppLog.error(
                                                                                        tag,
                                                                                        "Error printing: "
                                                                                                + e);
                                                                            }
                                                                        }

                                                                    }

                                                                }

                                                                // Denial is only logged; the print icon stays and
                                                                // can be tapped again to ask once more.
                                                                @Override
                                                                public void onPermissionDenied() {
                                                                    AppLog.debug(
                                                                            tag,
                                                                            "onPermissionDenied()");
                                                                }

                                                            });
												}

											});
								} else {
									printImageView.setVisibility(View.GONE);
								}

							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							// A cancelled load only hides the spinner; the hints and share panel
							// stay as they were.
							super.onLoadingCancelled(imageUri, view);
							if (view != null
									&& view.getContext() != null
									&& getActivity() != null
									&& !getActivity()
											.isFinishing() && progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}

					});
		} else {
			// A local image counts as ready at once, so printing does not wait for any load
			// callback.
			AppLog.info(tag, "showImage(): get from cache via UIL");
			isImageReady = true;

			if (couponImageUrl != null) {
				if (!couponImageUrl.startsWith("file://")) {
					couponImageUrl = "file://" + couponImageUrl;
				}
				// No options or listener are passed, so the loader's defaults apply and no hint,
				// share panel or print icon is set up on this path.
				getImageLoader().displayImage(couponImageUrl, imageAware);
			}

			progressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Save Coupon image detail in database
	 */
	private void saveCouponDetailInDb(Context context, long offer_id,
			String image_url, long offerImageTimeStamp,
			String mOfferImageServerPath) {

		// Wraps one OfferImage in a single-element array for bulkInsert; with a null context the
		// values are built but nothing is written. image_url goes to mCouponPath and the last
		// parameter to mOfferImageServerPath.
		AppLog.info(tag, "saveCouponDetailInDB()");
		OfferImage offerImage = new OfferImage();
		offerImage.mCouponId = offer_id;
		offerImage.mCouponPath = image_url;
		offerImage.mOfferImageServerPath = mOfferImageServerPath;
		offerImage.mOfferImageTimeStamp = offerImageTimeStamp;
				ContentValues[] ContentValueArray = new ContentValues[1];
				ContentValueArray[0] = DataProviderContract.CachedCouponTable.buildValues(offerImage);
		if (context != null) {
			context.getContentResolver().bulkInsert(DataProviderContract.CachedCouponTable.CACHED_COUPON_URI,
					ContentValueArray);
		}
	}

	/**
	 * @return ImageLoader instance
	 */
	private ImageLoader getImageLoader() {
		// Fetches the shared loader once and reuses it for display calls and the print handler's
		// disk-cache lookup.
		if (imageLoader == null) {
			imageLoader = CachedImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * @return Display image options
	 */
	private DisplayImageOptions getDisplayOptions() {
		// Built once and reused for every remote load; ARGB_8888 uses 4 bytes per pixel, so a
		// 1000x1500 coupon takes about 6 MB in the memory cache.
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
		}
		return displayOptions;
	}

	/**
	 * Prints the coupon image
	 */
	private void printCoupon() {
		// Reached only through the print menu item, which onCreateOptionsMenu adds only when
		// offerUri is non-null. The job title is "Coupon " plus couponId, e.g. "Coupon 42", and a
		// FileNotFoundException from reading the Uri is logged.
		PrintHelper printObj = new PrintHelper(getActivity());
		if (PrintHelper.systemSupportsPrint()) {
			printObj.setScaleMode(1);
			printObj.setOrientation(2);

			try {
				printObj.printBitmap("Coupon " + couponId, offerUri);
			} catch (FileNotFoundException exp) {
				AppLog.error(tag, "Error print coupon" + exp);
			}
		}
	}

	/**
	 * Shows the like, dislike and share icons
	 */
	private void showShareViews() {

		// Called only from onLoadingComplete, once a remote image is on screen.
		likeImageView.setVisibility(View.VISIBLE);
		dislikeImageView.setVisibility(View.VISIBLE);
		shareImageView.setVisibility(View.VISIBLE);
		if (rootView != null) {
			rootView.findViewById(R.id.View_separator1).setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first, so items added elsewhere do not appear twice. The print item
		// is added only when offerUri is set and PrintHelper.systemSupportsPrint() returns true.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		if (offerUri != null && PrintHelper.systemSupportsPrint()) {
			inflater.inflate(R.menu.print_menu, menu);
		}

		// Favorite and search items are added every time; bindFavoriteStoreMenu works on the
		// favorite item just inflated, so it must follow that inflate.
		inflater.inflate(R.menu.favorite_store_menu_items, menu);
		bindFavoriteStoreMenu(menu);
		inflater.inflate(R.menu.search_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled here or not, is also passed to the superclass, whose return value is
		// returned.
		switch (item.getItemId()) {
		case R.id.printMenu:
			printCoupon();
			break;

		case R.id.menu_favorite_store:
			Intent favoriteStoreIntent = new Intent(getActivity(),
					FavoriteStoresActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward and closes
			// the activities above it, instead of stacking a new one.
			favoriteStoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(favoriteStoreIntent);
			break;

		case R.id.menu_search:
			Intent startSearchResultActivity = new Intent(getActivity(),
					SearchResultActivity.class);
			startSearchResultActivity
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startSearchResultActivity);
			break;

		case android.R.id.home:
			// The last case, so the missing break causes no fall-through.
			handleBackKeyPress();

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		AppLog.info(tag, "onPause()");
		// Pending like and dislike calls are cancelled before the superclass pause; their
		// onFailure then sees isCanceled() and shows no error toast.
		cancelPendingCalls();
		destroyBannerAd();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		AppLog.info(tag, "onDestroy()");
		// After onPause's destroyBannerAd, adView is already null, so this destroy only runs if
		// that teardown did not clear it.
		if (adView != null) {
			adView.destroy();
		}

		if (rootView != null) {
			// The layout's root view is passed to UIUtils.unbindViews; System.gc is only a request
			// that the runtime may ignore.
			UIUtils.unbindViews(rootView.findViewById(R.id.root_view_custom_webview_fragment));
			System.gc();
		}
		super.onDestroy();
	}

	/**
	 * This will set the enabled or disabled like drawable icon
	 */
	private void updateLikeIcon() {
		// Any nonzero likedStatus shows the enabled drawable; it needs getActivity() to be
		// non-null, so it is only called while the fragment is attached.
		if (likedStatus == 0)
			likeImageView.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.coupon_like_disable));
		else
			likeImageView.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.coupon_like_enable));

	}

	/**
	 * Same rule as updateLikeIcon, applied to dislikedStatus and the dislike drawables.
	 */
	private void updateDislikeIcon() {
		if (dislikedStatus == 0)
			dislikeImageView.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.coupon_dislike_disable));
		else
			dislikeImageView.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.coupon_dislike_enable));
	}

	/**
	 * Shows a cancellable progress dialog, sends a like or dislike call, and on a confirmed
	 * success toggles the matching status, updates the coupon row and thanks the user.
	 */
	private void sendLikeDislikeStatus(final boolean isLiked) {
		AppLog.debug(tag, "sendLikeDisLikeStatus()");
		// Cancelling the dialog cancels all pending calls, so the user can abandon a slow request.
		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait,
				getActivity(), handler, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						AppLog.info(tag, "ProgressBar : onCancel()");
						cancelPendingCalls();
					}
				}, null);

		RequestManager.CouponLikeDislikeService likeDislikeService = RequestManager.getInstance()
				.getCouponLikeDislikeService(getActivity());

		Call<CouponLikeDislikeResponse> call = null;
		// The flag sent is likedStatus == 0, so an unliked coupon sends true and a liked one sends
		// false; e.g. likedStatus 1 sends likeCoupon(id, false) and on success likedStatus becomes
		// 0.
		if (isLiked) {
			call = likeDislikeService.likeCoupon(couponId,
					likedStatus == 0);

		} else {
			call = likeDislikeService.dislikeCoupon(couponId,
					dislikedStatus == 0);
		}
		// Kept in pendingCalls so onPause and the dialog cancel can stop it; both callbacks remove
		// it again while the fragment is attached.
		pendingCalls.add(call);
		call.enqueue(new Callback<CouponLikeDislikeResponse>() {

			@Override
			public void onResponse(Call<CouponLikeDislikeResponse> call,
					Response<CouponLikeDislikeResponse> response) {

				// Replies that arrive after the fragment is detached or the activity is finishing
				// are dropped without touching the UI.
				if (isAdded() && getActivity() != null
						&& !getActivity().isFinishing()) {
					pendingCalls.remove(call);
					ProgressDialogHelper.dismissProgressOnHandler(handler);
					RequestManager.getInstance().resetCouponLikeDislikeService();

					if (response.isSuccessful()) {
						AppLog.debug(tag, "Inside success");
						CouponLikeDislikeResponse responseData = response.body();
						// HTTP success is not enough: the body's status must be 200 and its error
						// must be null before anything changes.
						if (responseData.status == 200) {
							AppLog.debug(tag, "Inside success: response : Ok");

							if (responseData.error != null) {
								AppLog.debug(tag,
										"Inside success: response : Ok : failure");
								showErrorToast(responseData.error.msg, getActivity());
							} else {
								AppLog.debug(tag,
										"Inside success: response : Ok : success");
								// status is the value before the toggle, so 0 is written as 1 and
								// any nonzero value as 0, matching the flip that follows; count is
								// the server's new total.
								int status = 0;
								if (isLiked) {
									status = likedStatus;
								} else {
									status = dislikedStatus;
								}
								updateLikeDislikeInDatabase(responseData.count,
										getActivity(), couponId,
										status == 0 ? 1 : 0, isLiked);

								// The field is toggled after the database write using the same
								// rule, so the icon and the stored row agree.
								if (isLiked) {
									if (likedStatus == 0)
										likedStatus = 1;
									else
										likedStatus = 0;
									updateLikeIcon();
									// 61 is the only value showFeedbackDialog handles with a
									// message and an OK button.
									showFeedbackDialog(61);

								} else {
									if (dislikedStatus == 0)
										dislikedStatus = 1;
									else
										dislikedStatus = 0;
									updateDislikeIcon();
									showFeedbackDialog(61);
								}

							}

						} else {
							AppLog.debug(tag, "Inside success: response : fail");
							// A non-200 status shows the server's error message when there is one,
							// otherwise the generic network error text.
							showErrorToast(responseData.error != null ? responseData.error.msg
									: getResources().getString(R.string.network_connection_error), getActivity());
						}

					} else {

						// A non-2xx HTTP reply is turned into an ApiError by ErrorParser and its
						// message is shown.
						ApiError apiError = ErrorParser.parseError(response, getActivity());
						AppLog.debug(tag,
								"Inside Success: failure" + apiError.getMessage());
						showErrorToast(apiError.getMessage(), getActivity());
					}

				}

			}

			@Override
			public void onFailure(Call<CouponLikeDislikeResponse> call, Throwable t) {

				if (isAdded() && getActivity() != null
						&& !getActivity().isFinishing()) {
					AppLog.debug(tag, "Inside failure");
					pendingCalls.remove(call);
					ProgressDialogHelper.dismissProgressOnHandler(handler);
					RequestManager.getInstance().resetCouponLikeDislikeService();
					// A failure caused by cancelling, from onPause or the dialog, shows no toast;
					// only real network failures do.
					if (!call.isCanceled()) {
						showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
					}
				}

			}
		});
	}

	/**
	 * Updates only the like columns or only the dislike columns of one coupon row; e.g. a like
	 * with count 12 and status 1 writes COUPON_LIKES=12 and IS_COUPON_LIKED=1 for the row whose
	 * COUPON_ID is couponId.
	 */
	private void updateLikeDislikeInDatabase(int count, Context context,
			long couponId, int status, boolean isLike) {
		ContentValues contentValue = new ContentValues();

		if (isLike) {
			contentValue.put("COUPON_LIKES", count);
			contentValue.put("IS_COUPON_LIKED", status);
		} else {
			contentValue.put("COUPON_DISLIKES", count);
			contentValue.put("IS_COUPON_DISLIKED", status);
		}
		contentValue.put(AppConfig.NOTIFY_CHANGE, true);

		AppLog.info(tag, "updateLikeDislikeInDatabase(): Count =  " + count);

		// couponId is a long, so the concatenated selection is a plain number such as COUPON_ID =
		// 42, passed with no selection arguments.
		context.getContentResolver().update(
				DataProviderContract.CouponTable.COUPON_URI, contentValue,
				"COUPON_ID = " + couponId, null);
	}

	/**
	 * Show the feedback dialog after a coupon like or dis-like
	 * 
	 */
	private void showFeedbackDialog(int which) {

		// Builds and shows a message dialog and keeps it in alertDialog so onResume and
		// dismissDialog can close it; any value other than 61 gives a dialog with no message or
		// button.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		// The first press of the search key is consumed while the dialog is up; repeats and every
		// other key, back included, pass through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		DialogInterface.OnClickListener dialogClickListener = null;

		switch (which) {
		case 61:
			builder.setMessage(getResources().getString(R.string.msg_thanks_for_feedback));
			dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog();
				}
			};
			builder.setPositiveButton(android.R.string.ok, dialogClickListener);
			break;
		}

		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Dismiss the dialog
	 */
	private void dismissDialog() {
		// Does nothing when no dialog was built or it is already hidden.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}
}
