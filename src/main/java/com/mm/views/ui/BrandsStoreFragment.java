/*
 * Shows a category-filtered list of brand stores under a strip of sponsored stores, keeping both
 * in a local content provider and refreshing them from web services. On resume the fragment checks
 * categories when due and rebuilds the category buttons from preferences. It then downloads brand
 * sections when their interval has passed or a user refresh is pending, and fetches sponsored
 * stores by saved coordinates, a fresh fix or the home zip code. Each path ends in
 * queryBrandsAndSponsoredStores, whose loader result is split and swapped into StoresAdapter.
 * Favorite toggles wait in two maps until syncFavoriteFlags writes them.
 */
package com.mm.views.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract.CouponTable;
import com.mm.views.data.provider.DataProviderContract.StoreTable;
import com.mm.views.model.BaseViewHolder;
import com.mm.views.model.BrandsStoreListResponse;
import com.mm.views.model.BrandsStoreListSections;
import com.mm.views.model.CategoryListResponse;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.OfferTabInfo;
import com.mm.views.model.Offers;
import com.mm.views.model.PromoTextResponse;
import com.mm.views.model.SponsoredStoreResponse;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.GiveAwayActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.phone.SponsoredDetailActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.mm.views.util.UiApplication;
import com.mm.widget.GeoQponsWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.DenominationRules;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BrandsStoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

	private final String logTag = "BrandsStoreFragment";
    /**
     * Loader id for the brands list query; onCreateLoader and handleLoadFinished compare against
     * it, while the favorite query uses the literal loader id 10.
     */
    private final int loaderBrandsType = 1;
	/**
	 * Bundle keys written by saveState and read by restoreState; both sides must use the same
	 * strings for a recreated fragment to get back its category and download settings.
	 */
	private final String keyActivityRestarted = "activityRestared";
	private final String keyCategoryId = "currentCateogryId";
	private final String keyCategoryName = "currentCateogryName";
	private final String keyDownloadMode = "mCurrentDownloadMode";
	private final String keySponsoredChooser = "mCurrentSponsoredChooser";
	/**
	 * Set by refreshStores. While true, fetchBrandsStores downloads brands without checking the
	 * interval and checkSponsoredRefresh skips its due check. A sponsored success, every sponsored
	 * error path and the brands replies with an error or bad status clear it.
	 */
	private boolean pendingSponsoredRefresh = false;
	private RelativeLayout tapToRefreshView;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private ViewGroup rootView;
	/**
	 * 0 after a sponsored request made with coordinates, 1 after one made with the home zip code;
	 * saveSponsoredStores picks which timestamp to update from it, and it is persisted as
	 * BRANDS_DOWNLOAD_MODE.
	 */
	private byte downloadMode;
	/**
	 * Chooser stamped on sponsored rows: 4 for a coordinate request, 5 for a zip request. The All
	 * query selects by it and splitCursorByChooser separates rows by it, so it must equal the
	 * value the rows were saved with.
	 */
	private byte sponsoredChooser;
	/**
	 * Set to 23 at setup and on every brands load, and handed to the StoresAdapter constructor.
	 */
	private int storeChooser;
	private String currentCategoryName;
	private int currentCategoryId;
	private ImageLoader imageLoader;
	private DisplayImageOptions sponsoredDisplayOptions;
	private DisplayImageOptions brandsDisplayOptions;
	private LinearLayoutManager layoutManager;
	private StoresAdapter adapter;
	private View sponsoredHeaderView;
	private View sponsoredContainerLayout;
	private CustomRecyclerView recyclerView;
	private boolean showRateUs;
	private boolean showShareApp;
	private ReviewManager reviewManager;

	private ReviewInfo reviewInfo;

	/**
	 * Launch counters persisted in preferences; onActivityCreated increments them on each creation
	 * and writes them back, resetting the rate counter at 25 and the share counter at 9.
	 */
	private int launchRateUsCounter;
	private int launchShareAppCounter;
	private AlertDialog rateUsDialog;
	private AlertDialog shareAppDialog;
	private AlertDialog promoDialog;
	private String promoMessage;
	private AlertDialog dontKeepActivityDialog;
	private AlertDialog secretIdMissingDialog;
	private LocationUpdateListener locationListener;
	private LocationHandler locationHelper;
	private TextView favoriteCountView;
	/**
	 * Row count of the last load made with the All category selected; showEmptyState uses it to
	 * tell an empty category apart from an empty database.
	 */
	private int noDataCount;
	private Button selectedCategoryButton;
	/**
	 * Both maps are keyed by store id. favoritesToAdd holds stores shown as favorite: flag 1 for
	 * those loaded as favorite from the database, flag 0 for ones the user added since.
	 * favoritesToRemove holds loaded favorites the user turned off. syncFavoriteFlags turns both
	 * into provider writes.
	 */
	private LongSparseArray<FavoriteStatus> favoritesToAdd = new LongSparseArray<>();
	private LongSparseArray<FavoriteStatus> favoritesToRemove = new LongSparseArray<>();
	private Handler handler;
	private int categoryCount;
	private final int zeroValue = 0;
	/**
	 * View id given to the synthetic All button at index 0; isAllCategorySelected compares
	 * currentCategoryId with it, and onCreateLoader then uses the wider All query.
	 */
	private final int allCategoryId = 105;
	private String allLabel;
	private Button[] categoryButtons;
	/**
	 * Measured width of the category strip minus the screen width; the next arrow hides once
	 * scrollX passes it.
	 */
	private int categoryPanelMaxScroll;
	private boolean activityRestarted;
	/**
	 * Set by a category click; the next finished load notifies the adapter, scrolls to the top,
	 * shows the category panel and clears it.
	 */
	private boolean refreshAfterLoad;
	/**
	 * Asks the next finished load to scroll to the top; set by the sync menu item, web view
	 * launches and tab-change refreshes, and cleared by opening store details and after each load.
	 */
	private boolean scrollToTopPending;
	private View.OnClickListener categoryClickListener;

    /**
     * Static re-entry guard for refreshStores: set when a refresh starts and cleared by network
     * callbacks, onPause, onResume and the offline branch, so a second refresh is ignored until
     * one of those runs. Being static, it is shared by every instance of the fragment.
     */
    private static boolean disableRefreshIcon;

	public BrandsStoreFragment() {
		categoryCount = zeroValue;
		showRateUs = false;
		showShareApp = false;
		allLabel = "All";
		activityRestarted = false;
		refreshAfterLoad = false;
		scrollToTopPending = false;
		favoriteCountView = null;
		// Category button handler. It restyles all buttons, highlights the one whose view id
		// matches, and refetches only when that id differs from currentCategoryId;
		// syncFavoriteFlags runs first so toggles made under the old category reach the database
		// before the reload rebuilds the favorite maps.
		categoryClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set even when the already selected category is tapped again, so whichever load
				// finishes next scrolls to the top and shows the panel.
				refreshAfterLoad = true;
				resetCategoryButtonStyles();
				selectedCategoryButton = findCategoryButtonById(v.getId());
				AppLog.debug(logTag, "Category button clicked");
				if (selectedCategoryButton != null) {
					selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
					selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
				}
				if (selectedCategoryButton != null && currentCategoryId != selectedCategoryButton.getId()) {
					currentCategoryId = selectedCategoryButton.getId();
					currentCategoryName = selectedCategoryButton.getText().toString();
					syncFavoriteFlags();
					fetchBrandsStores();
				}
			}
		};
	}

	/**
	 * Runs once per notification launch, from handleLoadFinished. It scans the loaded rows for the
	 * stored notification store id in column 1; on a match the list scrolls near that row and the
	 * web view is titled with column 2, otherwise with the app name. The three notification
	 * preferences are cleared afterwards so the URL does not open again.
	 */
	private void openFromNotification(Cursor cursor) {
		AppLog.info(logTag, "checkIfLaunchFromNotificationAndLoadURL()");
		String url = AppPreferences.getNotificationUrl();
		if(null != url) {
			AppLog.info(logTag, "Brands Launched from notification ");
			// index starts one before the first row and grows with each moveToNext, so when the
			// loop breaks it equals the cursor position of the matching row.
			int index = zeroValue - 1;
			if (null != cursor)
				cursor.moveToPosition(zeroValue - 1);
			String tempStoreId = AppPreferences.getNotificationStoreId();
			if (null != tempStoreId && null != cursor) {
				String tempConfirmURl = null;
				while (cursor.moveToNext()) {
					index++;
					if (tempStoreId.equals(cursor.getString(1))) {
						tempConfirmURl = cursor.getString(2);
						break;
					}
				}
				if (null != tempConfirmURl) {
					layoutManager.scrollToPositionWithOffset(index + 2, 0);
					openWebView(url, tempConfirmURl);
				} else {
					openWebView(url, getResources().getString(R.string.app_name));
				}
			} else {
				openWebView(url, getResources().getString(R.string.app_name));
			}
			AppPreferences.setNotificationStoreId(null);
			AppPreferences.setNotificationUrl(null);
			AppPreferences.setNotificationType(null);
		}
	}

	/**
	 * Builds and shows one dialog per code: 28 promo text, 27 rate prompt, 31 the
	 * always-finish-activities warning, 60 share prompt, 72 missing secret id. The promo, warning,
	 * share and secret-id builders swallow the first press of the search key. Any other code shows
	 * nothing, and the link fix-up after the switch runs only for 28.
	 */
	private void showDialogForCode(int mode) {

		switch (mode) {

			case 28:

				AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
				builderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						} else {
							return false;
						}
					}
				});
				builderDialog.setIcon(R.mipmap.ic_launcher);
				View mViewLayout = UIUtils.createCustomDialogView(getActivity());
				builderDialog.setView(mViewLayout);

				ImageView imageView = (ImageView) mViewLayout.findViewById(R.id.ImageView_delete_button);
				imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.cancel_dialog));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoDialog.dismiss();
					}
				});
				imageView.setVisibility(View.VISIBLE);

				// Text starting with <html>, in any case, is rendered as HTML; anything else is
				// wrapped in a SpannableString with its web URLs linkified.
				if (promoMessage.toLowerCase(Locale.getDefault()).startsWith("<html>")) {
					UIUtils.setDialogMessageHtml(promoMessage, mViewLayout);
				} else {
					SpannableString messageText = new SpannableString(promoMessage);
					Linkify.addLinks(messageText, Linkify.WEB_URLS);
					UIUtils.setDialogMessage(messageText, mViewLayout);
				}

				// A promo dialog already open is dismissed before the field is replaced, so only
				// the newest one stays referenced.
				if (null != promoDialog) {
					promoDialog.dismiss();
				}
				promoDialog = builderDialog.create();
				promoDialog.show();

				break;

			case 27:

			{
				View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_rate_us_dialog, null);

				// Never and Maybe later both write isDisplayRateUsScreen, the key
				// onActivityCreated checks before setting showRateUs; Never writes false and Maybe
				// later writes true.
				View mTextViewNever = dialogLayout.findViewById(R.id.TextView_never);
				mTextViewNever.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != rateUsDialog) {
							rateUsDialog.dismiss();
						}
						SharedPreferences preferences = AppPreferences.getPreferences();
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isDisplayRateUsScreen", false);
						editor.apply();
					}
				});

				View mTextViewRateUs = dialogLayout.findViewById(R.id.TextView_rate_us);
				mTextViewRateUs.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != rateUsDialog) {
							rateUsDialog.dismiss();
						}
						ShareHelper.openMarketPage(getActivity());
					}
				});

				View mTextViewMaybeLater = dialogLayout.findViewById(R.id.TextView_maybe_later);
				mTextViewMaybeLater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != rateUsDialog) {
							rateUsDialog.dismiss();
						}
						SharedPreferences preferences = AppPreferences.getPreferences();
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isDisplayRateUsScreen", true);
						editor.apply();
					}
				});

				// Star one opens the store page; stars two to five forward to it with
				// performClick, so every star does the same thing.
				View mImageViewStar_1 = dialogLayout.findViewById(R.id.ImageView_star_1);
				mImageViewStar_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != rateUsDialog) {
							rateUsDialog.dismiss();
						}
						ShareHelper.openMarketPage(getActivity());
					}
				});

				dialogLayout.findViewById(R.id.ImageView_star_2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageViewStar_1.performClick();
					}
				});

				dialogLayout.findViewById(R.id.ImageView_star_3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageViewStar_1.performClick();
					}
				});

				dialogLayout.findViewById(R.id.ImageView_star_4).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageViewStar_1.performClick();
					}
				});

				dialogLayout.findViewById(R.id.ImageView_star_5).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageViewStar_1.performClick();
					}
				});

				// The previous rate dialog is dismissed before the field is reassigned; this one
				// closes on back or on a touch outside.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(dialogLayout).setCancelable(true);
				if (null != rateUsDialog) {
					rateUsDialog.dismiss();
				}
				rateUsDialog = builder.create();
				rateUsDialog.setCanceledOnTouchOutside(true);
				rateUsDialog.show();

			}

			break;

			case 31:

				AlertDialog.Builder dontKeepActivityBuilder = new AlertDialog.Builder(getActivity());
				dontKeepActivityBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						} else {
							return false;
						}
					}
				});
				// Not cancelable: OK opens the developer settings screen, where the
				// always-finish-activities option lives, and Cancel closes every open dialog.
				dontKeepActivityBuilder.setMessage(getResources().getString(R.string.dont_keep_activity_msg)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dontKeepActivityDialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
						startActivity(intent);
					}
				});
				dontKeepActivityBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAllDialogs();
					}
				});
				dontKeepActivityDialog = dontKeepActivityBuilder.create();
				dontKeepActivityDialog.show();
				break;

			case 60:
				AlertDialog.Builder shareAppBuilder = new AlertDialog.Builder(getActivity());
				shareAppBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						} else {
							return false;
						}
					}
				});
				shareAppBuilder.setTitle(getResources().getString(R.string.title_shareApp_text));
				// Sure sends a plain-text share chooser whose body is the share template filled
				// with AppConfig.appShareLink; Don't ask again stores isDisplayShareAppScreen
				// true, which onActivityCreated reads before arming showShareApp.
				shareAppBuilder.setMessage(R.string.display_share_app_screen_msg).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						shareAppDialog.dismiss();
						String shareBody = String.format(getResources().getString(R.string.app_share_tw_body_text),
								AppConfig.appShareLink);
						Intent sharingIntent = new Intent();
						sharingIntent.setAction(android.content.Intent.ACTION_SEND);
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						sharingIntent.setType("text/plain");
						startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.title_shareApp_text)));
					}
				})

						.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								shareAppDialog.dismiss();
							}
						}).setNeutralButton(R.string.do_not_ask_me_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						shareAppDialog.dismiss();
						SharedPreferences preferences = AppPreferences.getPreferences();
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isDisplayShareAppScreen", true);
						editor.apply();
					}
				});
				shareAppDialog = shareAppBuilder.create();
				shareAppDialog.show();
				break;

			case 72:
				AlertDialog.Builder secretIdMissingBuilder = new AlertDialog.Builder(getActivity());
				secretIdMissingBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						} else {
							return false;
						}
					}
				});
				// Not cancelable, so OK is the only way out: it finishes this activity after
				// starting SplashActivity with CLEAR_TOP and NEW_TASK.
				secretIdMissingBuilder.setMessage(getResources().getString(R.string.secretIdMissing_msg)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						secretIdMissingDialog.dismiss();
						getActivity().startActivity(new Intent(getActivity().getApplicationContext(), SplashActivity.class));
						Intent intent = new Intent(getActivity(), SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(intent);
						getActivity().finish();
					}
				});

				secretIdMissingDialog = secretIdMissingBuilder.create();
				secretIdMissingDialog.show();
				break;

		}

		// The custom message view is reachable through the dialog only after show() has installed
		// it, so link clicking for the promo text is enabled here rather than while building.
		if(mode == 28)
			((TextView) promoDialog.findViewById(R.id.custom_dialog_textView_message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Called once new categories are saved: stamps the 12-hour check time, then rebuilds the panel
	 * and continues to the store fetch.
	 */
	private void onCategoryStatusChecked() {
		AppLog.debug(logTag, "checkingCategoryStatusFinishedDoSomething()");

		setCategoryDownloadedTime(System.currentTimeMillis());
		initStoreCategories();
	}

	/**
	 * Null and hidden dialogs are skipped, so this can run from onPause and from the warning's
	 * Cancel button whatever has been shown.
	 */
	private void dismissAllDialogs() {
		if (null != rateUsDialog && rateUsDialog.isShowing()) {
			rateUsDialog.dismiss();
		}
		if (null != promoDialog && promoDialog.isShowing()) {
			promoDialog.dismiss();
		}
		if (null != dontKeepActivityDialog && dontKeepActivityDialog.isShowing()) {
			dontKeepActivityDialog.dismiss();
		}
		if (null != secretIdMissingDialog && secretIdMissingDialog.isShowing()) {
			secretIdMissingDialog.dismiss();
		}
		if (null != shareAppDialog && shareAppDialog.isShowing()) {
			shareAppDialog.dismiss();
		}
	}

	/**
	 * Success path of the sponsored download. It stamps the sponsored time and, when a user
	 * refresh was pending, clears the flag and reveals the category panel on the handler; it then
	 * loads the list from the database and checks promo text.
	 */
	private void onSponsoredStoresDownloaded() {
		AppLog.debug(logTag, "sponsoredStoreDownloadedDoSomething()");

        AppPreferences.setBrandsSponsoredDownloaded(System.currentTimeMillis());

		if (isPendingSponsoredRefresh()) {
			setPendingSponsoredRefresh(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.Layout_category_panel_main);
					if (relativeLayout != null) {
						relativeLayout.setVisibility(View.VISIBLE);
					}
				}
			});

		}

		queryBrandsAndSponsoredStores();
		fetchPromoText();
	}

	/**
	 * Launches the in-app review only when onReviewInfoReady has already stored a ReviewInfo;
	 * while the request is still running or after it failed, nothing is shown.
	 */
	private void startReviewFlow() {
		if (reviewInfo != null) {
					final Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
					flow.addOnCompleteListener(task -> onReviewFlowCompleted(task));

		}
	}

	/**
	 * Checks the server for category changes when the last check is over 12 hours old. Otherwise,
	 * after 500 ms, it builds the panel from stored categories when none are bound yet, or goes
	 * straight to the store fetch.
	 */
	private void fetchStoreCategories() {
		AppLog.debug(logTag, "fetchStoreCategories()");

		if (isCategoryRefreshDue()) {
			checkCategoryChanges();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (categoryCount == 0)
						initStoreCategories();
					else
						fetchStores();
				}
			}, 500);
		}
	}

	/**
	 * The previous arrow hides at scrollX 0 and the next arrow hides once scrollX exceeds
	 * categoryPanelMaxScroll. With a strip 1500 px wide on a 1080 px screen the limit is 420, so
	 * next stays visible up to 420 and hides at 421.
	 */
	private void updateArrowVisibility(final HorizontalScrollView scrollView, final ImageView previous, final ImageView next) {
		if (scrollView.getScrollX() == 0) {
			previous.setVisibility(View.GONE);
		} else {
			previous.setVisibility(View.VISIBLE);
		}
		if (scrollView.getScrollX() > categoryPanelMaxScroll) {
			next.setVisibility(View.GONE);
		} else {
			next.setVisibility(View.VISIBLE);
		}
	}

	private void fetchStores() {
		AppLog.debug(logTag, "fetchStores()");
		loadPreferencesAndFetch();
	}

	/**
	 * Negative counts leave the badge alone; zero hides and blanks it, so the response handler in
	 * updateFavoriteIds sees empty text and reads the old count as 0.
	 */
	private void updateFavoriteCount(int count) {
		if (favoriteCountView == null) {
			return;
		}
		if (count < 0) {
			return;
		} else if (count == 0) {
			favoriteCountView.setText("");
			favoriteCountView.setVisibility(View.GONE);
		} else {
			favoriteCountView.setVisibility(View.VISIBLE);
			favoriteCountView.setText(String.valueOf(count));
		}
	}

	/**
	 * Linear search by view id, which is the category id; returns null before the panel is built
	 * or when no button matches.
	 */
	private Button findCategoryButtonById(int id) {
		if (categoryButtons != null) {
			int i = 0;
			for (int count = categoryButtons.length; i < count; i++) {
				if (categoryButtons[i].getId() == id)
					return categoryButtons[i];
			}
		}
		return null;
	}

	/**
	 * Writes pending favorite toggles as one provider batch. Added stores with flag 0 get
	 * FAVORITE=1 on their rows plus a copy of the store and its coupons inserted with chooser 24;
	 * removed stores get FAVORITE=0 and their chooser 24 store and coupon rows deleted. Flag 1
	 * entries in favoritesToAdd were already stored and produce nothing. The maps are not cleared
	 * here; the next load rebuilds them.
	 */
	private void syncFavoriteFlags() {
		int sizeToAdd;
		int sizeToRemove;

		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			sizeToAdd = favoritesToAdd.size();
			if (null != favoritesToAdd && sizeToAdd > 0) {

				// The id list kept by UIUtils is edited alongside: an added store's id is taken
				// out, a removed store's id is put in, and each list is saved back after its loop.
				ArrayList storeIds = UIUtils.loadFavoriteProductIds();
				for (int i = 0; i < sizeToAdd; i++) {
					long key = favoritesToAdd.keyAt(i);
					FavoriteStatus favoriteStatus = favoritesToAdd.get(key);
					if (favoriteStatus.favoriteFlag == 0) {
						AppLog.debug(logTag, "updateStoresFavoriteFlags(): Update to Fav storeId = " + favoriteStatus.storeId);

						if (storeIds.contains("" + favoriteStatus.storeId)) {
							storeIds.remove("" + favoriteStatus.storeId);
						}

						String tempWhere = "STORE_ID=" + favoriteStatus.storeId;
						operations.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI).withSelection(tempWhere, null).withValue("FAVORITE", 1).build());

						// Store details for the insert come from FavoriteSyncHelper.storeCache and
						// the coupons from a query run synchronously on the calling thread,
						// limited to the store and the chooser recorded when it was favored.
						NearbyMallStore storeObj = (NearbyMallStore) FavoriteSyncHelper.storeCache.get(favoriteStatus.storeId);
						int couponCount = 0;
						Offers[] couponsObj = null;
						Cursor cursor= new CursorLoader(getActivity(), CouponTable.COUPON_URI, null,
								"STORE_ID=" + favoriteStatus.storeId + " AND COUPON_CHOOSER=" + favoriteStatus.couponChooser, null, null).loadInBackground();
						if (null != cursor && cursor.getCount() >0) {

							couponsObj = new Offers[cursor.getCount()];
							cursor.moveToPosition(-1);
							while (cursor.moveToNext()) {
								couponsObj[couponCount] = cursorToOffers(cursor, favoriteStatus.storeId);
								couponCount++;
							}

						}
						if (cursor != null) {
							cursor.close();
						}

						// With no coupons the store is inserted with count 0 and a null
						// first-coupon name; otherwise the first coupon's name goes with it and
						// each coupon gets its own insert.
						int couponLength = null != couponsObj ? couponsObj.length : 0;

						AppLog.debug(logTag, "updateStoresFavoriteFlags(): prepared coupon Size = " + couponLength);
						StoreTable.addInsertOperation(StoreTable.STORE_URI, operations,
								storeObj, (byte) 24, couponLength, couponLength > 0 ? couponsObj[0].name : null, false);

						if (couponLength > 0) {
							for (int couponIndex = 0; couponIndex < couponLength; couponIndex++) {
								CouponTable.addInsertOperation(CouponTable.COUPON_URI, operations,
										couponsObj[couponIndex], (byte) 24);
							}
						}
					}
				}
				UIUtils.saveFavoriteProductIds(storeIds);
			}

			sizeToRemove = favoritesToRemove.size();
			if (null != favoritesToRemove && sizeToRemove > 0) {

				ArrayList storeIdsLocal = UIUtils.loadFavoriteProductIds();

				for (int i = 0; i < sizeToRemove; i++) {
					long key = favoritesToRemove.keyAt(i);
					FavoriteStatus favoriteStatus = favoritesToRemove.get(key);
					if (!storeIdsLocal.contains("" + favoriteStatus.storeId)) {
						storeIdsLocal.add("" + favoriteStatus.storeId);
					}
					AppLog.debug(logTag, "updateStoresFavoriteFlags(): Delete fav storeID = " + favoriteStatus.storeId);

					String tempWhere = "STORE_ID=" + favoriteStatus.storeId;
					operations.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI).withSelection(tempWhere, null).withValue("FAVORITE", 0).build());

					String whereClause = "STORE_ID=" + favoriteStatus.storeId + " AND STORE_CHOOSER=24";

					operations.add(ContentProviderOperation.newDelete(StoreTable.STORE_URI).withSelection(whereClause, null).build());


					String deleteWhere = "STORE_ID=" + favoriteStatus.storeId + " AND COUPON_CHOOSER=24";
					operations.add(ContentProviderOperation.newDelete(CouponTable.COUPON_URI).withSelection(deleteWhere, null).build());

			}
				UIUtils.saveFavoriteProductIds(storeIdsLocal);

			}
			// applyBatch runs only when something was queued, and the adapter is then redrawn; any
			// failure, including a provider error, is logged and swallowed so the caller's flow
			// continues.
			if ((sizeToAdd > 0 || sizeToRemove > 0) && operations.size() > 0) {
				AppLog.debug(logTag, "updateStoresFavoriteFlags(): call apply batch");
				getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception exc) {
			AppLog.error(logTag, "Exception in apply batch" + exc);
		}
	}

	/**
	 * Number of categories saved by the last category download, 0 when none; zero stops
	 * bindCategoryPanelViews and the store fetch that follows it.
	 */
	private int getStoredCategoryCount() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		return preferences.getInt("retailStorescategory_count", 0);
	}

	/**
	 * Broadcasts an update to every GeoQponsWidget instance from a background thread, passing the
	 * ids from AppWidgetManager through a PendingIntent. FLAG_IMMUTABLE is added from API 23,
	 * where it first exists; a send failure is only printed.
	 */
	private void updateWidget() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
				ComponentName compName = new ComponentName(getActivity(), GeoQponsWidget.class);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(compName);
				Intent intent = new Intent();
				intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
				intent.setPackage("com.mm.widget");
				intent.setComponent(new ComponentName(getActivity(), GeoQponsWidget.class));
				intent.setData(Uri.parse("com.mm.widget.GeoQponsWidget"));
				intent.putExtra("appWidgetIds", appWidgetIds);
				PendingIntent pendingIntent;
				if (Build.VERSION.SDK_INT >= 23) {
					pendingIntent = PendingIntent.getBroadcast(getActivity(), zeroValue, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				} else {
					pendingIntent = PendingIntent.getBroadcast(getActivity(), zeroValue, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}

				try {
					pendingIntent.send();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Epoch millis of the last category check, 0 when never saved, so a first run is due for a
	 * check.
	 */
	private long getCategoryDownloadedTime() {
		long time = AppPreferences.getPreferences().getLong("brands_category_downloaded", 0);
		return time;
	}

	public boolean hasFavoritesOnly() {
		return false;
	}

	/**
	 * Maps one coupon-table row to an Offers by fixed column positions, so it depends on that
	 * table's column order. newcoupon is true for any value except empty or "false", and the like
	 * flags are true only for 1. Column 8 must hold a string parseByte accepts.
	 */
	private Offers cursorToOffers (Cursor cursor, long storeId) {
		Offers couponsObj = new Offers();
		couponsObj.couponCode = cursor.getString(9);
		String favFlag = cursor.getString(8);
		couponsObj.mCouponFavoriteFlag = Byte.parseByte(favFlag);
		couponsObj.id = cursor.getLong(2);
		couponsObj.imageurl = cursor.getString(6);
		String newCouponValue = cursor.getString(14);
		if (TextUtils.isEmpty(newCouponValue) || newCouponValue.equalsIgnoreCase("false")) {
			couponsObj.newcoupon = false;
		} else {
			couponsObj.newcoupon = true;
		}
		couponsObj.name = cursor.getString(3);
		couponsObj.couponurl = cursor.getString(13);
		couponsObj.enddate = cursor.getString(10);
		couponsObj.mStoreId = storeId;
		couponsObj.mStoreName = cursor.getString(12);
		couponsObj.redeemType = (byte) cursor.getInt(18);
		couponsObj.likes = cursor.getInt(16);
		couponsObj.dislikes = cursor.getInt(17);
		couponsObj.disliked = cursor.getInt(20) == 1;
		couponsObj.liked = cursor.getInt(19) == 1;
		return couponsObj;
	}

	private ImageLoader getImageLoader() {
		if (this.imageLoader == null) {
			this.imageLoader = ImageLoader.getInstance();
		}
		return this.imageLoader;
	}

	/**
	 * Built once and reused; both option sets cache in memory and on disk. Sponsored tiles show
	 * plain colours while loading or on failure, while brand logos fall back to a category
	 * drawable.
	 */
	private DisplayImageOptions getSponsoredDisplayOptions() {
		if (sponsoredDisplayOptions == null) {
			sponsoredDisplayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.color.color_white)
					.showImageOnFail(R.color.gray_medium)
					.showImageForEmptyUri(R.color.gray_medium)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
		}
		return sponsoredDisplayOptions;
	}

	private DisplayImageOptions getBrandsDisplayOptions() {
		if (brandsDisplayOptions == null) {
			brandsDisplayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.color.color_list_logo_bg)
					.showImageOnFail(R.drawable.category_general)
					.showImageForEmptyUri(R.drawable.category_general)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
		}
		return brandsDisplayOptions;
	}

	/**
	 * Asks the server only after the stored promo time has expired; showPromoText stamps a new
	 * time.
	 */
	private void fetchPromoText() {
		AppLog.debug(logTag, "getPromoText()");
		if (AppPreferences.isBrandsPromoTextExpired()) {
			fetchPromoTextFromServer();
		}
	}

	private int getStoreChooser() {
		return this.storeChooser;
	}

	/**
	 * Same visibility rule as updateArrowVisibility, but recomputes the limit first;
	 * bindCategoryPanelViews posts it 100 ms after adding buttons so the strip has a measured
	 * width.
	 */
	private void updateScrollArrows() {
		if (rootView != null) {
			final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);
			final ImageView previous = (ImageView) rootView.findViewById(R.id.ImageView_previous);
			final ImageView next = (ImageView) rootView.findViewById(R.id.ImageView_next);

			categoryPanelMaxScroll = scrollView.getChildAt(0).getMeasuredWidth() - UIUtils.getScreenWidth(getActivity());
			if (scrollView.getScrollX() == 0) {
				previous.setVisibility(View.GONE);
			} else {
				previous.setVisibility(View.VISIBLE);
			}
			if (scrollView.getScrollX() > categoryPanelMaxScroll) {
				next.setVisibility(View.GONE);
			} else {
				next.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the category panel and keeps its count, hides the progress dialog, then fetches
	 * stores when at least one category exists. With none, the empty state appears only if the
	 * adapter has no rows left to show.
	 */
	private void initStoreCategories() {
		AppLog.debug(logTag, "initStoreCategories()");
		categoryCount = bindCategoryPanelViews();
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		if (categoryCount > 0) {
			AppLog.debug(logTag, "initStoreCategories(): fetchStores()");
			fetchStores();
		} else {
			if (adapter != null && adapter.getItemCount() == 0) {
				showEmptyState(true);
			}
		}
	}

	/**
	 * Reads back the keys saveState wrote; activityRestarted comes back true, which makes onResume
	 * rebind the category panel.
	 */
	private void restoreState(Bundle savedInstanceState) {
		launchRateUsCounter--;
		launchShareAppCounter--;
		activityRestarted = savedInstanceState.getBoolean(keyActivityRestarted);
		currentCategoryName = savedInstanceState.getString(keyCategoryName);
		currentCategoryId = savedInstanceState.getInt(keyCategoryId);
		downloadMode = savedInstanceState.getByte(keyDownloadMode);
		sponsoredChooser = savedInstanceState.getByte(keySponsoredChooser);

	}

	/**
	 * The interval comes from the BRANDS_REFRESH_TIME_INTERVAL_ANDROID property in minutes: 30
	 * gives 30 × 60 × 1000 = 1,800,000 ms. An empty property leaves 0, so any time after the last
	 * save counts as due. A non-numeric value makes parseInt throw.
	 */
	private boolean isBrandsRefreshDue() {

		String brandsRefreshInterval = AppProperties.getProperty("BRANDS_REFRESH_TIME_INTERVAL_ANDROID", getActivity());

		long brandsRefreshTime = 0;
		if (!TextUtils.isEmpty(brandsRefreshInterval)) {
			brandsRefreshTime = Integer.parseInt(brandsRefreshInterval) * 60 * 1000;
		}
		long lastBrandsRefreshTime = AppPreferences.getTimeStampForAllCoupons();
		return System.currentTimeMillis() - lastBrandsRefreshTime > brandsRefreshTime;
	}

	private boolean isCategoryRefreshDue() {
		// 12 hours
		return System.currentTimeMillis() - getCategoryDownloadedTime() > 43200000L;
	}

	private boolean isAllCategorySelected() {
		return currentCategoryId == allCategoryId;
	}

	/**
	 * Same scheme with SPONSORED_REFRESH_TIME_INTERVAL_ANDROID. onBrandsStoreDownloaded stores 0
	 * as the last time, which makes this true right after a brand download.
	 */
	private boolean isSponsoredRefreshDue() {

		String sponsoredRefreshInterval = AppProperties.getProperty("SPONSORED_REFRESH_TIME_INTERVAL_ANDROID", getActivity());

		long sponsoredRefreshTime = 0;
		if (!TextUtils.isEmpty(sponsoredRefreshInterval)) {
			sponsoredRefreshTime = Integer.parseInt(sponsoredRefreshInterval) * 60 * 1000;
		}

		long lastSponsoredRefreshTime = AppPreferences.getBrandsSponsoredDownloaded();

		return System.currentTimeMillis() - lastSponsoredRefreshTime > sponsoredRefreshTime;
	}

	/**
	 * Keeps the ReviewInfo that startReviewFlow needs; on failure it stays null and the review is
	 * skipped.
	 */
	private void onReviewInfoReady(Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			reviewInfo = task.getResult();
		} else {
			AppLog.info(logTag, "activateReviewInfo() :Review failed to start");

		}
	}

	private void openFavoriteStores(View view) {
		Intent intentFavoriteStores = new Intent(getActivity(), FavoriteStoresActivity.class);
		intentFavoriteStores.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentFavoriteStores);
	}

	/**
	 * Posted from onCreateOptionsMenu, so favoriteCountView exists by the time loader 10 reports
	 * the count.
	 */
	private void onFavoriteMenuReady() {
		queryFavoriteStores();
	}

	private void updateFavoriteCountFromCursor(Cursor cursor) {
		updateFavoriteCount(cursor.getCount());
	}

	private void onReviewFlowCompleted(Task<Void> task) {
		AppLog.info(logTag, "startReviewFlow() :Rating is given");
	}

	private void openWebView(String url, String title) {
		AppLog.info(logTag, "loadWebview() url " + url);
		StringBuilder urlBuilder = new StringBuilder();
		if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
			urlBuilder.append("http://").append(url);
		} else {
			urlBuilder.append(url);
		}

		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			scrollToTopPending = true;
			Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
			intent.putExtra("CustomWebviewFragment#web_url", urlBuilder.toString());
			intent.putExtra("CustomWebviewFragment#title", title);
			intent.putExtra("CustomWebviewFragment#KEY_NAME_IS_DISPLAYING_OFFER", true);
			startActivity(intent);

		} else {
			ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
		}
	}

	private void onLocationUpdated(LocationHandler locationHandler, Location location) {
		AppLog.debug(logTag, "  locationUpdated(): " + location);
	}

	/**
	 * Observer for one location request; it unregisters first so one callback is handled per
	 * request. A Location goes to the sponsored fetch; an invalid or timeout string passes null,
	 * which fetchSponsoredStores turns into the zip-code request; an ApiException asks the user to
	 * resolve location settings with request code 1099 and does not fetch.
	 */
	private class LocationUpdateListener implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			AppLog.debug(logTag, "LocationUpdateListener: update data = " + data);
			removeLocationUpdates();
			if (data instanceof Location) {
				AppLog.debug(logTag, "LocationUpdateListener: location data");
				onLocationUpdated((LocationHandler) observable, (Location) data);
				fetchSponsoredStores((Location) data);
			} else if (data instanceof String) {
				AppLog.debug(logTag, ": LocationUpdateListener: string data");
				String stringExtra = (String) data;
				if (stringExtra.equalsIgnoreCase("invalid")) {
					AppLog.debug(logTag, ": LocationUpdateListener  location update(): invalid");
				} else if (stringExtra.equalsIgnoreCase("timeout")) {
					AppLog.debug(logTag, ": LocationUpdateListener  location update(): timeout");
				}
				fetchSponsoredStores(null);
			} else if (data instanceof ApiException) {
				AppLog.debug(logTag, ": LocationUpdateListener: location update(): ApiException");
				try {
					((ResolvableApiException) data).startResolutionForResult(getActivity(), 1099);
				} catch (IntentSender.SendIntentException e) {
					AppLog.info(logTag, "LocationUpdateListener: PendingIntent unable to execute request.");
				}
			}
		}
	}

	/**
	 * Appends the id to the pending list for its direction in preferences and sends the whole
	 * list. Stored "5," plus id 123 becomes "5,,123,"; splitting on commas gives 5, an empty part
	 * and 123, the empty part is skipped, and ids 5 and 123 are sent. A blank stored list gives
	 * ",123,", whose leading comma is cut. Only a successful reply clears the list.
	 */
	private void updateFavoriteIds(String storeId, boolean isSelected) {
		String stores;

		if (isSelected) {
			stores = AppPreferences.getSelectedFavStores() + ',' + storeId + ',';

			if (stores.startsWith(",")) {
				stores = stores.substring(1, stores.length());
			}

			stores = stores.replaceAll("\\s+", "");
			AppPreferences.setSelectedFavStores(stores);

		} else {
			stores = AppPreferences.getUnselectedFavStores() + ',' + storeId + ',';

			if (stores.startsWith(",")) {
				stores = stores.substring(1, stores.length());
			}

			stores = stores.replaceAll("\\s+", "");
			AppPreferences.setUnselectedFavStores(stores);
		}

		if (TextUtils.isEmpty(stores)) {
			return;
		}
		// The whole pending list is sent, so the ids of earlier failed calls go with this one.
		List<String> favStores = Arrays.asList(stores.replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*"));

		List<Long> storeIds = new ArrayList<Long>();
		for (int i = 0; i < favStores.size(); i++) {
			String sId = favStores.get(i);
			if (!TextUtils.isEmpty(sId)) {
				storeIds.add(Long.parseLong(sId));
			}
		}
		RequestManager.FavoriteStoreService favoriteStoreService = RequestManager.getInstance().getFavoriteStoreService(getActivity());
		Call call = isSelected ? favoriteStoreService.addFavoriteStores(storeIds) : favoriteStoreService.removeFavoriteStores(storeIds);

		call.enqueue(new Callback() {
			private void showFavoriteCount(int count) {
				updateFavoriteCount(count);
			}

			@Override
			public void onFailure(Call call, Throwable t) {

				// Results arriving after the fragment has left its activity are dropped before any
				// UI or preference access.
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "markOrUnmarkcall: Inside failure");
				RequestManager.getInstance().resetFavoriteStoreService();
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				RequestManager.getInstance().resetFavoriteStoreService();
				if (response.isSuccessful()) {
					AppLog.info(logTag, "markOrUnmarkcall: Inside success");
					CommonResponse commonResponse = (CommonResponse) response.body();
					if (commonResponse.status == 200) {
						AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok");
						if (commonResponse.error != null) {
							AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : failure");
						} else {
							AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : Ok : success");
							// The new badge value is derived from the badge text: adding turns 3
							// into 4, removing turns 3 into 2 and stops at 0.
							final int preCount = (favoriteCountView != null && !favoriteCountView.getText().toString().isEmpty()) ?
									Integer.parseInt(favoriteCountView.getText().toString()) : 0;
	
							int count;
							if (isSelected) {
								AppPreferences.setSelectedFavStores("");
								count = preCount == 0 ? 1 : preCount + 1;
							} else {
								AppPreferences.setUnselectedFavStores("");
								count = preCount == 0 ? preCount : preCount - 1;
							}

							handler.post(() -> showFavoriteCount(count));
						}
					} else {
						AppLog.info(logTag, "markOrUnmarkcall: Inside success: response : error case");
					}
				} else {
					AppLog.info(logTag, "markOrUnmarkcall: Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
				}
			}
		});

	}

	/**
	 * Routes a tapped store by its row. Rewards stores open GiveAwayActivity when online; a
	 * sponsored URL opens the web view; rows with the sponsored chooser or chooser 27 typed
	 * xAD_Sponsored open SponsoredDetailActivity; xAD_Organic opens the map; anything else opens
	 * OffersActivity when the offer count in column 18 is non-zero, else a toast. The extras are
	 * filled first for whichever target takes the intent.
	 */
	private void openStoreDetails(Cursor cursor) {
		scrollToTopPending = false;
		String storeId = cursor.getString(1);
		String storeName = cursor.getString(2);
		String storeAddress = cursor.getString(3);
		String storeLat = cursor.getString(8);
		String storeLon = cursor.getString(9);
		String storeCity = cursor.getString(4);
		String storeState = cursor.getString(5);
		String storeZip = cursor.getString(6);
		String storePhone = cursor.getString(7);
		String storeType = cursor.getString(15);
		int count = Integer.parseInt(cursor.getString(18));
		// The chooser is stored as text in column 14 and parsed with parseByte.
		byte storeChooser = Byte.parseByte(cursor.getString(14));
		String url = cursor.getString(13);
		String sponsoredUrl = cursor.getString(21);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("OffersFragment#store_id", storeId);
		intent.putExtra("OffersFragment#coupon_chooser", storeChooser);
		intent.putExtra("OffersFragment#store_name", storeName);
		intent.putExtra("OffersFragment#store_address", storeAddress);
		intent.putExtra("OffersFragment#store_city", storeCity);
		intent.putExtra("OffersFragment#store_state", storeState);
		intent.putExtra("OffersFragment#store_zip_code", storeZip);
		intent.putExtra("OffersFragment#store_lat", storeLat);
		intent.putExtra("OffersFragment#store_lon", storeLon);
		intent.putExtra("OffersFragment#store_phone_no", storePhone);
		intent.putExtra("OffersFragment#store_id", cursor.getString(1));
		intent.putExtra("OffersFragment#store_category", cursor.getString(11));
		intent.putExtra("OffersFragment#store_description", cursor.getString(17));
		intent.putExtra("OffersFragment#store_url", url);
		intent.putExtra("OffersFragment#store_type", storeType);
		intent.putExtra("OffersFragment#offer_tabs", cursor.getString(22));
		intent.putExtra("OffersFragment#fragmentContainerId", R.id.fragment_local_store_root_view);
		if(null != storeType) {
			storeType.equalsIgnoreCase("Local");
		}
		if (storeType.equalsIgnoreCase("rewards")) {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.showToast(getActivity().getString(R.string.toast_network_not_available), getActivity());
			} else {
				intent.setClass(getActivity(), GiveAwayActivity.class);
				intent.putExtra("GiveAwayActivity#TITLE", storeName);
				intent.putExtra("GiveAwayActivity#REWARD_ID", storeId);
				startActivity(intent);
			}
		} else if (!TextUtils.isEmpty(sponsoredUrl)) {
			openWebView(sponsoredUrl, storeName);
		} else if ((storeChooser == sponsoredChooser || storeChooser == 27) && storeType.equalsIgnoreCase("xAD_Sponsored")) {
			AppConfig.clickedStores.clear();
			intent.setClass(getActivity(), SponsoredDetailActivity.class);
			startActivity(intent);
		} else if (storeType.equalsIgnoreCase("xAD_Organic")) {
			openMap(storeId, storeName, storeAddress, storeLat, storeLon, storeCity, storeState, storeZip, storePhone);
		} else {
			if (storeChooser == sponsoredChooser) {
				AppConfig.clickedStores.clear();
			}
			if (count != 0) {
				intent.putExtra("OffersFragment#isComingFromBrandsScreen", true);
				intent.setClass(getActivity(), OffersActivity.class);
				startActivity(intent);
			} else {
				ToastHelper.showToast(getActivity().getString(R.string.toast_no_offer_found), getActivity());
			}
		}
	}

	/**
	 * Replaces both favorite maps with fresh ones and fills favoritesToAdd with every row whose
	 * FAVORITE column 12 is "1", flagged 1 as already stored. Toggles not yet written are dropped;
	 * category clicks and refreshStores call syncFavoriteFlags before reloading so theirs are
	 * saved first. A row that throws is logged and skipped.
	 */
	private void populateFavoriteStatus(Cursor cursor) {
		if ((null != favoritesToAdd)) {
			LongSparseArray<FavoriteStatus> favoriteStatus = favoritesToAdd;
			favoriteStatus.clear();
			favoritesToAdd = null;
			favoritesToRemove.clear();
			favoritesToRemove = null;
		}

		favoritesToRemove = new LongSparseArray<>();
		favoritesToAdd = new LongSparseArray<>();
		if (null != cursor) {
			cursor.moveToPosition(-1);
			AppLog.debug(logTag, "populateFavoriteStatusArray()");
			while (cursor.moveToNext()) {

				try {

					if (cursor.getString(12).equals("1")) {
						FavoriteStatus favStatus = new FavoriteStatus();
						favStatus.storeId = cursor.getLong(1);
						favStatus.couponChooser = cursor.getString(14);
						favStatus.favoriteFlag = 1;
						AppLog.debug(logTag, "sID: " + favStatus.storeId);
						favoritesToAdd.put(favStatus.storeId, favStatus);
					}


				} catch (Exception ex) {
					AppLog.error(logTag, ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stamps the promo time even for empty text, so an empty reply still defers the next request;
	 * non-empty text opens dialog 28.
	 */
	private void showPromoText(String promoText) {

		AppPreferences.setBrandsPromoTextDownloaded(System.currentTimeMillis());

		if (TextUtils.isEmpty(promoText)) {
			return;
		}

		this.promoMessage = promoText;
		showDialogForCode(28);
	}

	/**
	 * Detaches the observer and unregisters the location handler; skipped when there is no
	 * activity.
	 */
	private void removeLocationUpdates() {
		AppLog.debug(logTag, "removeLocationUpdate()");
		if (null != locationHelper && getActivity() != null) {
			locationHelper.deleteObserver(locationListener);
			locationHelper.unregister();
		}
	}

	/**
	 * Asked for at creation so the review info can be ready by the time onResume wants the review
	 * flow.
	 */
	private void requestReviewFlow() {
		reviewManager = ReviewManagerFactory.create(getActivity());
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> onReviewInfoReady(task));
	}

	/**
	 * Falls back to fetchSponsoredStores(null) when fine location permission is missing, location
	 * is off, or register returns non-zero; only a successful register waits for
	 * LocationUpdateListener.
	 */
	private void requestLocationUpdates() {
		AppLog.debug(logTag, "requestLocationUpdate()");

		if (ContextCompat.checkSelfPermission(UiApplication.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			if (LocationUtils.isLocationEnabled(getActivity())) {
				locationHelper.addObserver(locationListener);
				if (locationHelper.register(getActivity().getApplicationContext(), 1, true, false) != 0) {
					removeLocationUpdates();
					fetchSponsoredStores(null);
				}
			} else {
				fetchSponsoredStores(null);
			}
		} else {
			fetchSponsoredStores(null);
		}

	}

	/**
	 * Rebuilds the category strip from preferences and returns the number of stored categories, or
	 * 0 when there is no activity, root view or saved category, the last with a toast naming the
	 * cause. Button 0 is All with id allCategoryId; button i takes name and id from the
	 * retailStorescategory_name and _id keys at i − 1, so three categories give four buttons. All
	 * starts selected.
	 */
	private int bindCategoryPanelViews() {
		AppLog.info(logTag, "bindCategoryPanelViews()");

		if (getActivity() == null || rootView == null) {
			return zeroValue;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewCategoryButton;
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container);
		linearLayout.removeAllViews();
		// A fresh layout is inflated for each button, one before the loop and one after each add,
		// so every button is its own view.
		viewCategoryButton = layoutInflater.inflate(R.layout.category_panel_button_layout, null);

		int categoryCount = getStoredCategoryCount();
		if (categoryCount == 0) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.showCenteredToast(R.string.no_category_found, getActivity());
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
			}
			return zeroValue;
		}

		SharedPreferences sharedPreferences = AppPreferences.getPreferences();
		categoryButtons = new Button[categoryCount + 1];
		for (int i = 0; i < categoryCount + 1; i++) {
			categoryButtons[i] = (Button) viewCategoryButton.findViewById(R.id.Button_category_panel);
			if (i == 0) {
				categoryButtons[i].setText(allLabel);
				categoryButtons[i].setId(allCategoryId);
			} else {
				categoryButtons[i].setText(sharedPreferences.getString("retailStorescategory_name" + (i - 1), ""));
				categoryButtons[i].setId(sharedPreferences.getInt("retailStorescategory_id" + (i - 1), -1));
			}
			categoryButtons[i].setTag(i);
			categoryButtons[i].setOnClickListener(categoryClickListener);
			linearLayout.addView(viewCategoryButton, -2);
			viewCategoryButton = layoutInflater.inflate(R.layout.category_panel_button_layout, null);
		}

		selectedCategoryButton = categoryButtons[0];
		if (selectedCategoryButton != null) {
			currentCategoryName = selectedCategoryButton.getText().toString();
			currentCategoryId = selectedCategoryButton.getId();
		}

		if (selectedCategoryButton != null) {
			resetCategoryButtonStyles();
			selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
			selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
		}

		final ImageView previous = (ImageView) rootView.findViewById(R.id.ImageView_previous);
		final ImageView next = (ImageView) rootView.findViewById(R.id.ImageView_next);
		final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);

		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The strip's width is known only after layout; the listener computes the
						// limit on the first pass that has a child and then removes itself.
						if (scrollView != null && scrollView.getChildAt(0) != null) {
							categoryPanelMaxScroll = scrollView.getChildAt(0).getMeasuredWidth() - UIUtils.getScreenWidth(getActivity());
							scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
				updateArrowVisibility(scrollView, previous, next);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
				updateArrowVisibility(scrollView, previous, next);
			}
		});

		// Returns false so the scroll view still scrolls; the arrows are updated on every touch
		// event.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				updateArrowVisibility(scrollView, previous, next);
				return false;
			}
		});

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateScrollArrows();
			}
		}, 100);
		return categoryCount;
	}

	/**
	 * Gives every button the transparent background; callers then restyle the selected one.
	 */
	private void resetCategoryButtonStyles() {
		if (categoryButtons != null) {
			int i = 0;
			Resources resources = getActivity().getResources();
			for (int count = categoryButtons.length; i < count; i++) {
				categoryButtons[i].setBackgroundResource(R.drawable.category_panel_button_trans);
				selectedCategoryButton.setTextColor(resources.getColor(R.color.button_category));
			}
		}
	}

	/**
	 * Inflates a standalone sponsored header so sponsoredContainerLayout is set before the adapter
	 * creates its own; SponsoredViewHolder later points both fields at the recycled view.
	 */
	private void initSponsoredHeader() {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sponsoredHeaderView = layoutInflater.inflate(R.layout.headerview_brands_list, null);
		TextView textView = (TextView) sponsoredHeaderView.findViewById(R.id.Layout_list_header);
		textView.setText(getString(R.string.list_section_header_sponsored));
		sponsoredContainerLayout = sponsoredHeaderView.findViewById(R.id.LinearLayout_to_hide);
	}

	/**
	 * Replaces all store and coupon rows of the given chooser in one batch. Inserts and the
	 * favorite re-flag, built from FavoriteSyncHelper.favoriteStoreIds, happen only for a
	 * non-empty list, which is then cleared, and a timestamp is stamped: the Gps-named one for
	 * mode 0, the plain sponsored one otherwise. An empty list still deletes the old rows. Errors
	 * are logged.
	 */
	private void saveSponsoredStores(Context context, ArrayList sponsoredStoresDataObj, byte storeChooser, byte downloadMode) {
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			operations.add(ContentProviderOperation.newDelete(StoreTable.STORE_URI)
					.withSelection("STORE_CHOOSER=" + storeChooser, null)
					.build());
			operations.add(ContentProviderOperation.newDelete(CouponTable.COUPON_URI)
					.withSelection("COUPON_CHOOSER=" + storeChooser, null)
					.build());
			int size = sponsoredStoresDataObj.size();
			if (size > 0) {
				NearbyMallStore storeObj;
				for (int i = 0; i < size; i++) {
					storeObj = (NearbyMallStore) sponsoredStoresDataObj.get(i);
					StoreTable.addInsertOperation(StoreTable.STORE_URI, operations, storeObj, storeChooser, 0, "", true);
				}

				StringBuilder favoriteStores = new StringBuilder();
				if (null != FavoriteSyncHelper.favoriteStoreIds) {
					for (int i = 0, count = FavoriteSyncHelper.favoriteStoreIds.length; i < count; i++) {
						if (i != 0) {
							favoriteStores.append(',');
						}

						favoriteStores.append(FavoriteSyncHelper.favoriteStoreIds[i]);
					}

					// Example: favorite ids 3 and 8 with chooser 4 give STORE_CHOOSER = 4 AND
					// STORE_ID IN (3,8).
					String whereToUpdate = "STORE_CHOOSER = " + storeChooser + " AND STORE_ID IN (" + favoriteStores.toString() + ")";
					AppLog.info(logTag, "start(): Sync Fav: " + favoriteStores.toString());
					operations.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI).withSelection(whereToUpdate, null).withValue("FAVORITE", 1).build());
				}

				sponsoredStoresDataObj.clear();
				if (0 == downloadMode) {
					AppPreferences.setBrandsSponsoredGpsDownloaded(System.currentTimeMillis());

				} else {
					AppPreferences.setBrandsSponsoredDownloaded(System.currentTimeMillis());
				}
			}
			context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
		} catch (Exception ex) {
			AppLog.info(logTag, "Exception in apply batch" + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces every brand section row (choosers 6..19) with the downloaded sections, then
	 * re-flags known favorites, all in one batch. With null or empty sections the old rows are
	 * still deleted. Any exception is logged and clears the stored etag, so the next sync
	 * downloads the brands again.
	 */
	private void saveBrandsStores(Context context, ArrayList storeLists) {
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			int size = 0;
			operations.add(ContentProviderOperation.newDelete(StoreTable.STORE_URI)
					.withSelection("STORE_CHOOSER BETWEEN 6 AND 19", null)
					.build());

			if (storeLists != null && storeLists.size() > 0) {
				// Sections with stores get consecutive choosers starting at 7, since the increment
				// comes before use, and empty sections take none: sections A, an empty B, then C
				// get 7 and 8.
				byte storeChooser = 6;
				BrandsStoreListSections storeListSectionDataObj = null;

				for (int k = 0; k < storeLists.size(); k++) {
					storeListSectionDataObj = (BrandsStoreListSections) storeLists.get(k);
					if (storeListSectionDataObj.stores != null && storeListSectionDataObj.stores.size() > 0) {
						storeChooser++;
						size = storeListSectionDataObj.stores.size();
						for (int i = 0; i < size; i++) {
							storeListSectionDataObj.stores.get(i).mStoreSectionTitle = storeListSectionDataObj.title;
							// Tabs with both a label and a URL are packed as label#order[:]url
							// joined by [,], so tabs Deals/1/u1 and Menu/2/u2 give
							// Deals#1[:]u1[,]Menu#2[:]u2. Tabs are read only when the store has
							// both coupons and tabs; otherwise the field is empty.
							StringBuilder tabEncipheredText = new StringBuilder(1);

							if (null != storeListSectionDataObj.stores.get(i).coupons && storeListSectionDataObj.stores.get(i).addtabs != null) {
								for (OfferTabInfo tabInfo : storeListSectionDataObj.stores.get(i).addtabs) {
									if (!TextUtils.isEmpty(tabInfo.label) && !TextUtils.isEmpty(tabInfo.url)) {
										if (tabEncipheredText.length() > 0) {
											tabEncipheredText.append("[,]");
										}
										tabEncipheredText.append(tabInfo.label);
										tabEncipheredText.append("#");
										tabEncipheredText.append(tabInfo.order);
										tabEncipheredText.append("[:]");
										tabEncipheredText.append(tabInfo.url);
									}
								}
							}

							storeListSectionDataObj.stores.get(i).mStoreOfferTabs = tabEncipheredText.toString();
							StoreTable.addInsertOperation(StoreTable.STORE_URI, operations, storeListSectionDataObj.stores.get(i), storeChooser, 0, "", true);
						}
					}
				}
			}

			StringBuilder favoriteStores = new StringBuilder();
			if (null != FavoriteSyncHelper.favoriteStoreIds) {
				for (int i = 0, count = FavoriteSyncHelper.favoriteStoreIds.length; i < count; i++) {
					if (i != 0) {
						favoriteStores.append(',');
					}

					favoriteStores.append(FavoriteSyncHelper.favoriteStoreIds[i]);
				}

				String whereToUpdate = "STORE_CHOOSER BETWEEN 6 AND 19 AND STORE_ID IN (" + favoriteStores.toString() + ")";
				AppLog.info(logTag, "saveStoreListInDB: Sync Fav stores: " + favoriteStores.toString());
				operations.add(ContentProviderOperation.newUpdate(StoreTable.STORE_URI).withSelection(whereToUpdate, null).withValue("FAVORITE", 1).build());
			}

			// Stamped before the batch runs; when the batch fails, the catch clears the etag, so
			// the next reply's etag differs from the stored one and its sections are saved.
			AppPreferences.setTimeStampForAllCoupons(System.currentTimeMillis());
			context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", operations);
		} catch (Exception exc) {
			AppLog.error(logTag, "Exception in apply batch " + exc);
			AppPreferences.setEtagValBrandsDownload("");
		}
	}


	/**
	 * Stamps the brands time and zeroes the sponsored time, which makes isSponsoredRefreshDue
	 * true, so checkSponsoredRefresh downloads sponsored stores after a brand download when
	 * online.
	 */
	private void onBrandsStoreDownloaded() {
		AppLog.debug(logTag, "brandsStoreDownloadedDoSomething()");

		AppPreferences.setTimeStampForAllCoupons(System.currentTimeMillis());
		AppPreferences.setBrandsSponsoredDownloaded(0);
		checkSponsoredRefresh();
	}


	/**
	 * activityRestarted is written as true whatever its value, so a restored instance rebinds the
	 * category panel in onResume.
	 */
	private void saveState(Bundle outState) {
		outState.putBoolean(keyActivityRestarted, true);
		outState.putString(keyCategoryName, currentCategoryName);
		outState.putInt(keyCategoryId, currentCategoryId);
		outState.putByte(keyDownloadMode, downloadMode);
		outState.putByte(keySponsoredChooser, sponsoredChooser);
	}

	/**
	 * Downloads the category list under a cancelable progress dialog whose cancel stops the calls
	 * in pendingCalls. A good reply saves the categories and goes through onCategoryStatusChecked;
	 * error replies and uncanceled failures keep the stored categories and continue to panel setup
	 * or the store fetch. A canceled call loads cached rows only when offline.
	 */
	private void checkCategoryChanges() {
		AppLog.debug(logTag, "callCategoryChangeCheckWS()");
		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_check_category_updates, getActivity(), handler, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppLog.debug(logTag, "ProgressBar : onCancel()");
				cancelPendingCalls();
			}
		}, null);

		// Added to pendingCalls so cancelPendingCalls can stop it from the progress dialog or
		// onPause.
		Call<CategoryListResponse> categoryListResponseCall = RequestManager.getInstance().getCategoryService(getActivity()).getCategoriesByType4();
		pendingCalls.add(categoryListResponseCall);
		categoryListResponseCall.enqueue(new Callback<CategoryListResponse>() {
			@Override
			public void onFailure(Call<CategoryListResponse> call, Throwable t) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "Inside failure");
				pendingCalls.remove(call);
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetCategoryService();
				if (call.isCanceled()) {
					if (!NetworkUtils.isNetworkAvailable(UiApplication.instance)) {
						queryBrandsAndSponsoredStores();
					}
					disableRefreshIcon = false;
				} else {
					showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
					if (categoryCount == 0) {
						initStoreCategories();
					}else {
						fetchStores();
					}
				}
			}

			@Override
			public void onResponse(Call<CategoryListResponse> call, Response<CategoryListResponse> response) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				pendingCalls.remove(call);
				ProgressDialogHelper.dismissProgressOnHandler(handler);

				RequestManager.getInstance().resetCategoryService();
				if (response.isSuccessful()) {
					AppLog.info(logTag, "callCategoryChangeCheckWS(): Inside success");
					CategoryListResponse categoryListresponse = response.body();
					if (categoryListresponse.status == 200) {
						AppLog.info(logTag, "callCategoryChangeCheckWS(): Inside success: response : Ok");
						if (categoryListresponse.error != null) {
							AppLog.info(logTag, "callCategoryChangeCheckWS(): Inside success: response : Ok : failure");
							if (categoryCount == 0) {
								initStoreCategories();
							} else {
								fetchStores();
							}
						} else {
							AppLog.info(logTag, "callCategoryChangeCheckWS(): Inside success: response : Ok : success");
							AppPreferences.saveCategories(categoryListresponse.categories, "retailStores", "");
							onCategoryStatusChecked();
						}
					} else {
						AppLog.info(logTag, "callCategoryChangeCheckWS(): Inside success: response : fail");
						if (categoryCount == 0) {
							initStoreCategories();
						} else {
							fetchStores();
						}
					}
				} else {
					AppLog.info(logTag, "Inside Success: failure" + ErrorParser.parse(response, getActivity()).getMessage());
					if (categoryCount == 0) {
						initStoreCategories();
					} else {
						fetchStores();
					}
				}
			}
		});
	}

	/**
	 * commit writes synchronously, so the stamp is stored before the panel rebuild.
	 */
	private void setCategoryDownloadedTime(long time) {
		AppPreferences.getPreferences().edit().putLong("brands_category_downloaded", time).commit();
	}

	/**
	 * Downloads brand sections with the stored etag. A new etag is stored and the sections saved;
	 * the same etag only refreshes the timestamp; either way onBrandsStoreDownloaded chains into
	 * the sponsored check. Error replies toast where the status is bad, clear a pending refresh
	 * and show cached rows; a canceled call shows cached rows and other failures only toast.
	 */
	private void fetchBrandsStoreList() {
		AppLog.debug(logTag, "callStoreListBrandsStoreWS() " + downloadMode);
		// Favorite data is loaded before the request because saveBrandsStores reads
		// FavoriteSyncHelper.favoriteStoreIds to re-flag favorites.
		FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
		FavoriteSyncHelper.loadStoreChoosers(getActivity());
		FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());
		ProgressDialogHelper.showKeyProgress(
				getResources().getString(R.string.progress_bar_message_loading_stores_and_offers),
				getActivity(), handler, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AppLog.debug(logTag, "ProgressBar : onCancel()");
						cancelPendingCalls();
					}
				}, null
		);
		String etagVal = AppPreferences.getEtagValBrandsDownload();
		Call<BrandsStoreListResponse> call = RequestManager.getInstance().getBrandsStoreListService(getActivity()).getBrandsStoreList(etagVal, false);
		pendingCalls.add(call);
		call.enqueue(new Callback<BrandsStoreListResponse>() {
			@Override
			public void onFailure(Call<BrandsStoreListResponse> call, Throwable t) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListBrandsStoreWS: Inside failure");
				RequestManager.getInstance().resetBrandsStoreListService();
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				pendingCalls.remove(call);
				if (call.isCanceled()) {
					queryBrandsAndSponsoredStores();
					disableRefreshIcon = false;
				} else {
					showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
				}
			}

			@Override
			public void onResponse(Call<BrandsStoreListResponse> call, Response<BrandsStoreListResponse> response) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				RequestManager.getInstance().resetBrandsStoreListService();
				pendingCalls.remove(call);
				if (response.isSuccessful()) {
					AppLog.info(logTag, "callStoreListBrandsStoreWS: Inside success");
					BrandsStoreListResponse brandsStoreListresponse = response.body();
					if (brandsStoreListresponse.status == 200) {
						AppLog.info(logTag, "Inside success: response : Ok");
						if (brandsStoreListresponse.error != null) {
							AppLog.info(logTag, "Inside success: response : Ok : failure");
							ProgressDialogHelper.dismissProgressOnHandler(handler);
							if (isPendingSponsoredRefresh()) {
								setPendingSponsoredRefresh(false);
							}
							queryBrandsAndSponsoredStores();
							disableRefreshIcon = false;

						} else {
							AppLog.info(logTag, "Inside success: response : Ok : success");
							String etag = brandsStoreListresponse.etag;
							AppPreferences.setAidValBrands(brandsStoreListresponse.aid);
							if (!etag.equalsIgnoreCase(etagVal)) {
								AppLog.debug(logTag, "execute(): eTag expired");
								AppPreferences.setEtagValBrandsDownload(etag);
								saveBrandsStores(getActivity(), brandsStoreListresponse.sections);
							} else {
								AppLog.debug(logTag, "execute(): eTag Valid");
								AppPreferences.setTimeStampForAllCoupons(System.currentTimeMillis());
							}
							onBrandsStoreDownloaded();
							disableRefreshIcon = false;
						}
					} else {
						AppLog.info(logTag, "Inside success: response : error case");
						ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + "...\n"
								+ getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());

						if (isPendingSponsoredRefresh()) {
							setPendingSponsoredRefresh(false);
						}
						queryBrandsAndSponsoredStores();
					}
				} else {
					AppLog.info(logTag, "callStoreListBrandsStoreWS: Inside Success: failure");
					AppLog.info(logTag, ErrorParser.parse(response, getActivity()).getMessage());
					ToastHelper.showToast(getActivity().getResources().getString(R.string.msg_invalid_response_error) + "...\n"
							+ getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());

					if (isPendingSponsoredRefresh()) {
						setPendingSponsoredRefresh(false);
					}
					queryBrandsAndSponsoredStores();
				}
			}
		});
	}

	private void setDownloadMode(byte mode) {
		downloadMode = mode;
	}

	/**
	 * Picks the request location in order: saved coordinates when both are non-zero and not
	 * expired; else the given fix when both coordinates are non-zero and fresh; else the home zip
	 * code. Coordinates set mode 0 and chooser 4, the zip sets mode 1 and chooser 5, and both are
	 * written to preferences for loadPreferencesAndFetch. Each outcome past the isAdded guard ends
	 * in a database query.
	 */
	private void fetchSponsoredStores(Location location) {
		AppLog.debug(logTag, "callStoreListSponsoredStoreWS()" + downloadMode);
		HashMap<String, String> requestData = new HashMap<>();
		double[] latAndlng = LocationUtils.getSavedCoordinates(true, getActivity().getApplicationContext());
		SharedPreferences preferences = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		if ((latAndlng[0] != 0) && (latAndlng[1] != 0) && (!locationHelper.isStoredLocationExpired(getActivity()))) {
			AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Saved GPS Location");
			editor.putInt("BRANDS_DOWNLOAD_MODE", 0);
			editor.putInt("BRANDS_DOWNLOAD_MODE_SPONSORED", 4);
			setDownloadMode((byte) 0);
			setSponsoredChooser((byte) 4);
			requestData.put("lat", String.valueOf(latAndlng[0]));
			requestData.put("lon", String.valueOf(latAndlng[1]));
		} else if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0 && !locationHelper.isTimeStampExpired(location.getTime())) {
			AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Best location GPS Location");
			editor.putInt("BRANDS_DOWNLOAD_MODE", 0);
			editor.putInt("BRANDS_DOWNLOAD_MODE_SPONSORED", 4);
			setDownloadMode((byte) 0);
			setSponsoredChooser((byte) 4);
			requestData.put("lat", String.valueOf(location.getLatitude()));
			requestData.put("lon", String.valueOf(location.getLongitude()));
		} else {
			AppLog.info(logTag, "callStoreListSponsoredStoreWS(): HomeZipcode");
			editor.putInt("BRANDS_DOWNLOAD_MODE", 1);
			editor.putInt("BRANDS_DOWNLOAD_MODE_SPONSORED", 5);
			setDownloadMode((byte) 1);
			setSponsoredChooser((byte) 5);
			requestData.put("zipCode", AppPreferences.getHomeZipCode());
		}
		editor.commit();
		// The sponsored rows are then inserted by saveSponsoredStores with 0 and an empty name for
		// the coupon fields.
		requestData.put("coupons", "false");
		Call<SponsoredStoreResponse> call = RequestManager.getInstance().getBrandsStoreListService(getActivity()).getSponsoredBrandStores(requestData);
		pendingCalls.add(call);
		call.enqueue(new Callback<SponsoredStoreResponse>() {
			@Override
			public void onFailure(Call<SponsoredStoreResponse> call, Throwable t) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside onFailure");
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetBrandsStoreListService();
				if (isPendingSponsoredRefresh()) {
					setPendingSponsoredRefresh(false);
				}
				queryBrandsAndSponsoredStores();
				fetchPromoText();
			}

			@Override
			public void onResponse(Call<SponsoredStoreResponse> call, Response<SponsoredStoreResponse> response) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse");
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				RequestManager.getInstance().resetBrandsStoreListService();
				pendingCalls.remove(call);
				if (response.isSuccessful()) {
					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success");
					SponsoredStoreResponse sponsoredStorelistresponse = response.body();
					if (sponsoredStorelistresponse.status == 200) {
						AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok");
						if (sponsoredStorelistresponse.error == null) {
							AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok: success");
							AppPreferences.setAidValSponsored(sponsoredStorelistresponse.aid);
							saveSponsoredStores(getActivity(), sponsoredStorelistresponse.sponsoredStores, sponsoredChooser, downloadMode);
							onSponsoredStoresDownloaded();
							disableRefreshIcon = false;
						} else {
							AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : status Ok: failure");
							if (isPendingSponsoredRefresh()) {
								setPendingSponsoredRefresh(false);
							}
							queryBrandsAndSponsoredStores();
							fetchPromoText();
						}
					} else {
						AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response success : error case");
						if (isPendingSponsoredRefresh()) {
							setPendingSponsoredRefresh(false);
						}
						queryBrandsAndSponsoredStores();
						fetchPromoText();
					}
				} else {
					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: response failure");
					AppLog.info(logTag, "callStoreListSponsoredStoreWS(): Inside OnResponse: Failure: errorMsg" + ErrorParser.parse(response, getActivity()).getMessage());
					if (isPendingSponsoredRefresh()) {
						setPendingSponsoredRefresh(false);
					}
					queryBrandsAndSponsoredStores();
					fetchPromoText();
				}
			}
		});
	}

	private void setSponsoredChooser(byte mSponsoredChooser) {
		sponsoredChooser = mSponsoredChooser;
	}

	/**
	 * On success the message goes to showPromoText; errors are only logged, so no promo time is
	 * stamped and the next check asks again.
	 */
	private void fetchPromoTextFromServer() {
		Call<PromoTextResponse> promoTextResponseCall = RequestManager.getInstance().getPromoTextService(getActivity()).getPromoText();
		pendingCalls.add(promoTextResponseCall);
		promoTextResponseCall.enqueue(new Callback<PromoTextResponse>() {
			@Override
			public void onFailure(Call<PromoTextResponse> call, Throwable t) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callToGetPromoTextWS: Inside onFailure");
				RequestManager.getInstance().resetPromoTextService();
				pendingCalls.remove(call);
			}

			@Override
			public void onResponse(Call<PromoTextResponse> call, Response<PromoTextResponse> response) {

				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse");
				RequestManager.getInstance().resetPromoTextService();
				pendingCalls.remove(call);
				if (response.isSuccessful()) {
					PromoTextResponse promoTextResponse = response.body();
					AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response Success");
					if (promoTextResponse.status == 200) {
						AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response Success: status true");
						if (promoTextResponse.error == null) {
							AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response Success: status true: Success");
							showPromoText(promoTextResponse.message);
						} else {
							AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response Success: status true: Failure");
						}
					} else {
						AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response Success: error case");
					}
				} else {
					AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response failure");
					AppLog.info(logTag, "callToGetPromoTextWS: Inside OnResponse: response failure: errorMsg" + ErrorParser.parse(response, getActivity()).getMessage());
				}
			}
		});
	}

	private void setStoreChooser(int storeChooser) {
		this.storeChooser = storeChooser;
	}


	/**
	 * Offline, cached rows are loaded on the UI thread. Online with a pending user refresh,
	 * location is requested and sponsored stores fetched without a due check. Otherwise they are
	 * fetched only when the sponsored interval has passed, after loading favorite data; when not
	 * due, cached rows load and promo text is checked.
	 */
	private void checkSponsoredRefresh() {
		AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingSponsoredStores()");
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (!isPendingSponsoredRefresh()) {
				if (isSponsoredRefreshDue()) {
					FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
					FavoriteSyncHelper.loadStoreChoosers(getActivity());
					FavoriteSyncHelper.loadFavoriteOfferIds(getActivity());

					requestLocationUpdates();

				} else {
					queryBrandsAndSponsoredStores();
					fetchPromoText();
				}
			} else {
				requestLocationUpdates();
			}
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					queryBrandsAndSponsoredStores();
				}
			});
		}
	}


	/**
	 * true hides the list and shows the tap-to-refresh view. If the All category last had rows,
	 * the message says the selected category is empty and tapping does nothing; otherwise it says
	 * no data and tapping refreshes.
	 */
	private void showEmptyState(boolean action) {
		if (action) {
			tapToRefreshView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);

			if (noDataCount > 0) {
				((TextView) tapToRefreshView.findViewById(R.id.text_view_no_data_found)).setText(R.string.no_data_for_selected_category);
				tapToRefreshView.findViewById(R.id.text_view_tap_to_refresh_msg).setVisibility(View.GONE);
				tapToRefreshView.setOnClickListener(null);
			} else {
				((TextView) tapToRefreshView.findViewById(R.id.text_view_no_data_found)).setText(R.string.no_data_found);
				tapToRefreshView.findViewById(R.id.text_view_tap_to_refresh_msg).setVisibility(View.VISIBLE);
				tapToRefreshView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshStores();
					}
				});
			}


		} else {
			tapToRefreshView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Restores mode and chooser saved by the last sponsored request, defaulting to the zip values
	 * 1 and 5 before any request has run, so the loader selects the matching sponsored rows.
	 */
	public void loadPreferencesAndFetch() {
		AppLog.debug(logTag, "checkBusinessLogicBeforeFetchingStores()");
		SharedPreferences preferences = AppPreferences.getPreferences();
		setDownloadMode((byte) preferences.getInt("BRANDS_DOWNLOAD_MODE", 1));
		setSponsoredChooser((byte) preferences.getInt("BRANDS_DOWNLOAD_MODE_SPONSORED", 5));

		fetchBrandsStores();
	}


	public void setPendingSponsoredRefresh(boolean isPending) {
		pendingSponsoredRefresh = isPending;
	}

	/**
	 * Opens MapsActivity with the store fields only when online and both coordinates are
	 * non-empty; devices UIUtils flags get a not-supported toast instead.
	 */
	public void openMap(String storeId, String storeName, String storeAddress, String storeLat, String storeLon, String storeCity,
						String storeState, String storeZipcode, String storePhone) {
		if (UIUtils.isAmazonDevice()) {
			ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
		} else {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				if (null != storeLat && null != storeLon && (storeLat.length() > 0) && (storeLon.length() > 0)) {
					final Intent intent = new Intent(getActivity(), MapsActivity.class);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeLat", storeLat);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeLon", storeLon);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeName", storeName);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeAddress", storeAddress);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeCity", storeCity);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeState", storeState);
					intent.putExtra("com.mm.views.ui.MapsActivity#storeZipcode", storeZipcode);
					intent.putExtra("com.mm.views.ui.MapsActivity#storePhone", storePhone);
					startActivity(intent);
				} else {
					ToastHelper.showToast(getResources().getString(R.string.location_not_available), getActivity());
				}
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
			}
		}
	}

	/**
	 * Decision point for a store fetch. Offline shows a toast and cached rows. Online, a pending
	 * user refresh forces a brands download; otherwise brands download only when due, and when not
	 * due the sponsored check runs directly.
	 */
	public void fetchBrandsStores() {
		AppLog.debug(logTag, "fetchBrandsStores()");
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (!isPendingSponsoredRefresh()) {
				if (isBrandsRefreshDue()) {
					fetchBrandsStoreList();
				} else {
					checkSponsoredRefresh();
				}
			} else {
				fetchBrandsStoreList();
			}
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available) +
							"...\n" + getActivity().getResources().getString(R.string.toast_loading_cache_data), getActivity());
					queryBrandsAndSponsoredStores();
				}
			});
		}
	}

	public boolean isPendingSponsoredRefresh() {
		return pendingSponsoredRefresh;
	}

    /**
     * Binds a finished load. The brands loader splits sponsored rows from the rest, and the main
     * list is then swapped, to an empty cursor when the load returned null. Loader 10 only
     * rebuilds the favorite maps and posts the favorite count; it leaves the list alone.
     */
    public void handleLoadFinished(Loader loader, Cursor cursor) {
		AppLog.debug(logTag, "  onLoadFinished() ");
		swipeRefreshLayout.setRefreshing(false);
		int queryType = loader.getId();
		if (queryType == 10) {
			if (null != cursor && getActivity() != null) {
				populateFavoriteStatus(cursor);
				AppLog.debug(logTag, "  onLoadFinished(): QUERY_TYPE_FETCH_FAVORITE_STORE: store count= " + cursor.getCount());
				handler.post(() -> updateFavoriteCountFromCursor(cursor));
			}
			return;
		}
		// Both outputs start empty, so a null cursor leaves the adapter with an empty list rather
		// than stale rows.
		MatrixCursor cursorOtherStores = new MatrixCursor(StoreTable.STORE_COLUMNS);
		MatrixCursor cursorSponsoredStores = new MatrixCursor(StoreTable.STORE_COLUMNS);

		if (null != cursor) {
	        if (getActivity() == null) {
		        return;
	        }
			// noDataCount only follows the All query, so it holds the total row count that
			// showEmptyState compares against.
			if (isAllCategorySelected()) {
				noDataCount = cursor.getCount();
			}
			showEmptyState(cursor.getCount() <= 0);
			populateFavoriteStatus(cursor);
			if (queryType == loaderBrandsType) {
				AppLog.debug(logTag, "  onLoadFinished(): QUERY_TYPE_FETCH_BRANDS_STORE: store count= " + cursor.getCount());
				setStoreChooser(23);
				// Rows whose chooser equals sponsoredChooser go to the horizontal strip and the
				// rest to the sectioned list; with no sponsored rows the strip's container is
				// hidden.
				splitCursorByChooser(cursor, cursorSponsoredStores, cursorOtherStores);
				if (cursorSponsoredStores.getCount() > 0) {
					adapter.swapSponsoredCursor(cursorSponsoredStores);
				} else {
					sponsoredContainerLayout.setVisibility(View.GONE);
					adapter.swapSponsoredCursor(null);
				}
				adapter.swapHeaderCursor(cursorOtherStores);
			}
		}
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		adapter.swapCursor(cursorOtherStores);

		// A category switch gets a full notify, a scroll to the top and the panel shown; otherwise
		// a pending scroll request only scrolls.
		if (refreshAfterLoad) {
			adapter.notifyDataSetChanged();
			layoutManager.scrollToPositionWithOffset(0, 0);
			rootView.findViewById(R.id.Layout_category_panel_main).setVisibility(View.VISIBLE);

			refreshAfterLoad = false;
		} else if (scrollToTopPending) {
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
		if (scrollToTopPending) {
			scrollToTopPending = false;
		}

		// AppConfig flags request a one-time notification open and a reset of the category strip
		// to its left end; each flag is cleared before it is acted on.
		if (AppConfig.openFromNotification) {
			AppConfig.openFromNotification = false;
			openFromNotification(cursorOtherStores);
		}
		if (AppConfig.scrollToCategoryPanel) {
			AppConfig.scrollToCategoryPanel = false;
			final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);
			scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
		}
	}

	/**
	 * Copies columns 0 to 24 of each row, in that order, into one of two matrix cursors according
	 * to the chooser text in column 14. With sponsoredChooser 4, a row with chooser 4 goes to the
	 * sponsored cursor and one with chooser 7 to the others. The offer count in column 18 must be
	 * numeric for parseInt.
	 */
	public void splitCursorByChooser(Cursor cursor, MatrixCursor cursorSponsoredStores, MatrixCursor cursorOtherStores) {
		AppLog.info(logTag, "prepareCursorForSponsoredAndOtherStores()");
		cursor.moveToPosition(-1);
		byte tempStoreChooser;
		int id;
		String storeId;
		String storeName;
		String storeAddress;
		String storePhoneNo;
		String storeCity;
		String storeState;
		String storeZipcode;
		String storeLat;
		String storeLon;
		String storeTypeFromDb;
		String endDate;
		String storeCategory;
		int favStatus;
		String storeUrl;
		String storeLogoUrl;
		String storeDescription;
		int offerCount;
		String isLiked;
		String isDisliked;
		String sponsoredUrl;
		String offerTabs;
		String storeTypeText;
		String storeImageUrl;
		while (cursor.moveToNext()) {
			tempStoreChooser = Byte.parseByte(cursor.getString(14));
			id = cursor.getInt(0);
			storeId = cursor.getString(1);
			storeName = cursor.getString(2);
			storeAddress = cursor.getString(3);
			storeLat = cursor.getString(8);
			storeLon = cursor.getString(9);
			storeCity = cursor.getString(4);
			storeState = cursor.getString(5);
			storeZipcode = cursor.getString(6);
			storePhoneNo = cursor.getString(7);
			storeTypeFromDb = cursor.getString(15);
			offerCount = Integer.parseInt(cursor.getString(18));
			storeUrl = cursor.getString(13);
			sponsoredUrl = cursor.getString(21);
			endDate = cursor.getString(10);
			storeCategory = cursor.getString(11);
			favStatus = cursor.getInt(12);
			storeLogoUrl = cursor.getString(16);
			storeDescription = cursor.getString(17);
			isLiked = cursor.getString(19);
			isDisliked = cursor.getString(20);
			offerTabs = cursor.getString(22);
			storeTypeText = cursor.getString(23);
			storeImageUrl = cursor.getString(24);

			if (tempStoreChooser == sponsoredChooser) {
				cursorSponsoredStores.addRow(new Object[]{id, storeId, storeName, storeAddress, storeCity, storeState, storeZipcode, storePhoneNo, storeLat, storeLon, endDate, storeCategory, favStatus, storeUrl, tempStoreChooser, storeTypeFromDb, storeLogoUrl, storeDescription, offerCount, isLiked, isDisliked, sponsoredUrl, offerTabs, storeTypeText, storeImageUrl});
			} else {
				cursorOtherStores.addRow(new Object[]{id, storeId, storeName, storeAddress, storeCity, storeState, storeZipcode, storePhoneNo, storeLat, storeLon, endDate, storeCategory, favStatus, storeUrl, tempStoreChooser, storeTypeFromDb, storeLogoUrl, storeDescription, offerCount, isLiked, isDisliked, sponsoredUrl, offerTabs, storeTypeText, storeImageUrl});
			}
		}
	}

	/**
	 * Re-runs the brands loader, the usual end of every download path, and returns early when the
	 * fragment is detached or its activity is finishing. An existing loader is restarted so it
	 * re-queries with the current category and chooser; otherwise the loader is created.
	 */
	protected void queryBrandsAndSponsoredStores() {
		if (!isAdded() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		AppLog.debug(logTag, "queryBrandsAndSponsoredStoresFromDB() " + downloadMode + ' ' + currentCategoryName);
		if (getStoredCategoryCount() > 0 && selectedCategoryButton != null) {
			selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
			selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
		}
		if (null != LoaderManager.getInstance(this).getLoader(loaderBrandsType)) {
			LoaderManager.getInstance(this).restartLoader(loaderBrandsType, null, this);
		} else {
			LoaderManager.getInstance(this).destroyLoader(loaderBrandsType);
			LoaderManager.getInstance(this).initLoader(loaderBrandsType, null, this);
		}
	}

	/**
	 * Queries the chooser 24 rows through loader 10; handleLoadFinished uses them to rebuild the
	 * favorite maps and the badge count.
	 */
	protected void queryFavoriteStores() {
		AppLog.debug(logTag, "queryFavoriteStoresFromDB() ");
		if (null == LoaderManager.getInstance(this).getLoader(10)) {
			LoaderManager.getInstance(this).initLoader(10, null, this);
		} else {
			LoaderManager.getInstance(this).destroyLoader(10);
			LoaderManager.getInstance(this).restartLoader(10, null, this);
		}
	}

	/**
	 * User refresh from the sync item, swipe or tap-to-refresh, blocked while the static flag is
	 * set. Favorites are synced first. Online it marks a pending sponsored refresh and fetches
	 * categories when none are stored, or stores otherwise; offline it clears the flag and shows
	 * the empty state if the list is empty.
	 */
	public void refreshStores() {
        AppLog.debug(logTag, "refreshStores() mDisableRefreshIcon" + BrandsStoreFragment.disableRefreshIcon);
		if (!BrandsStoreFragment.disableRefreshIcon) {
            BrandsStoreFragment.disableRefreshIcon = true;
			syncFavoriteFlags();
            AppLog.debug(logTag, "refreshStores()");
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				setPendingSponsoredRefresh(true);

				swipeRefreshLayout.setRefreshing(true);
				showEmptyState(false);
				if (getStoredCategoryCount() == 0) {
					checkCategoryChanges();
				} else {
					if (selectedCategoryButton != null) {
						selectedCategoryButton.setBackgroundResource(R.drawable.category_panel_button);
						selectedCategoryButton.setTextColor(getActivity().getResources().getColor(R.color.color_bottom_tab_txt_sel_new));
					}
					fetchStores();
				}
			} else {
				ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                BrandsStoreFragment.disableRefreshIcon=false;
				if (adapter != null && adapter.getItemCount() == 0) {
					showEmptyState(true);
				}
			}
		}
	}

	/**
	 * Advances the rate and share launch counters and arms showRateUs or showShareApp when
	 * DenominationRules accepts the count and the matching preference is false. A rate counter
	 * stored as 24 becomes 25 and is written back as 0; a share counter of 8 becomes 9 and is
	 * written as 0. The host is cast to HomeActivity to select tab 0.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.debug(logTag, "onActivityCreated()");
		categoryCount = zeroValue;
		setStoreChooser(23);
		SharedPreferences preferences = AppPreferences.getPreferences();
		launchRateUsCounter = preferences.getInt("mLaunchRateUsStateCounter", zeroValue);
		launchShareAppCounter = preferences.getInt("mLaunchShareAppStateCounter", zeroValue);
		launchRateUsCounter++;
		launchShareAppCounter++;
		if (DenominationRules.isValidDenomination(5, launchRateUsCounter)) {
			if (!preferences.getBoolean("isDisplayRateUsScreen", false)) {
				showRateUs = true;
			}
		}
		if (DenominationRules.isValidDenomination(9, launchShareAppCounter)) {
			if (!preferences.getBoolean("isDisplayShareAppScreen", false)) {
				showShareApp = true;
			}
		}
		if (launchRateUsCounter == 25) {
			preferences.edit().putInt("mLaunchRateUsStateCounter", 0).commit();
		} else {
			preferences.edit().putInt("mLaunchRateUsStateCounter", launchRateUsCounter).commit();
		}

		if (launchShareAppCounter == 9) {
			preferences.edit().putInt("mLaunchShareAppStateCounter", 0).commit();
		} else {
			preferences.edit().putInt("mLaunchShareAppStateCounter", launchShareAppCounter).commit();
		}
		HomeActivity homeActivity = (HomeActivity) getActivity();
		homeActivity.getTabHost().setCurrentTab(zeroValue);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Restores state, then creates the handler, location helper and listener that later callbacks
	 * use, refreshes widgets and starts the review-info request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper(false, logTag);
		AppLog.debug(logTag, "onCreate()");
		if (AppConfig.PORTRAIT_ONLY) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		AppConfig.currentTab = 1;
		handler = new Handler();
		locationHelper = new LocationHandler();
		locationListener = new LocationUpdateListener();
		updateWidget();
		allLabel = getResources().getString(R.string.all);
		requestReviewFlow();
	}

	/**
	 * All category: rows with the sponsored chooser and one of the listed types, plus Brand rows
	 * with section choosers 6 to 19, ordered by chooser then _id, so chooser 4 or 5 sorts ahead.
	 * Other categories: Brand rows in the All Stores section whose CATEGORY equals the button
	 * text. Loader 10 reads chooser 24 rows; other ids get null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (id == loaderBrandsType) {
			AppLog.debug(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_BRANDS_STORE");
			if (isAllCategorySelected()) {
				return new CursorLoader(
						getActivity(),
						StoreTable.STORE_URI,
						null,
						"(STORE_CHOOSER=? AND STORE_CHOOSER!=24 AND (STORE_TYPE='xAD_Sponsored' OR STORE_TYPE='Daily Deals' OR STORE_TYPE='rewards' OR STORE_TYPE='Brand' OR STORE_TYPE='Local')) OR ((STORE_CHOOSER BETWEEN 6 AND 19) AND STORE_CHOOSER!=24 AND STORE_TYPE='Brand')",
						new String[]{"" + sponsoredChooser}, "STORE_CHOOSER,_id");
			} else {
				return new CursorLoader(
						getActivity(),
						StoreTable.STORE_URI,
						null,
						"(STORE_SECTION_TITLE=? AND STORE_CHOOSER!=24 AND STORE_TYPE='Brand'  AND CATEGORY=?)",
						new String[]{"All Stores", "" + currentCategoryName},
						"STORE_CHOOSER");
			}
		} else if (id == 10) {
			AppLog.debug(logTag, "  onCreateLoader() : QUERY_TYPE_FETCH_FAVORITE_STORE");
			return new CursorLoader(
					getActivity(),
					StoreTable.STORE_URI,
					null,
					"STORE_CHOOSER=24",
					null,
					null);
		}
		return null;
	}

	/**
	 * Rebuilds the menu with favorites, search and sync; the favorite action view opens the
	 * favorites screen and its txtCount child becomes favoriteCountView.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		inflater.inflate(R.menu.favorite_store_menu_items, menu);
		MenuItem menuFavoriteStore = menu.findItem(R.id.menu_favorite_store);
		View linearLayout = menuFavoriteStore.getActionView();
		favoriteCountView = (TextView) linearLayout.findViewById(R.id.txtCount);
		linearLayout.setOnClickListener(this::openFavoriteStores);

		inflater.inflate(R.menu.search_menu_items, menu);
		inflater.inflate(R.menu.sync_menu_items, menu);

		handler.post(this::onFavoriteMenuReady);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * rootView is assigned before setupViews because setupViews looks its views up through that
	 * field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(logTag, "onCreateView()");
		setHasOptionsMenu(true);
		setHelperEnabled(false);

		ViewGroup layoutId = (ViewGroup) inflater.inflate(R.layout.fragment_local_store, null);
		layoutId.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = layoutId;
		setupViews(layoutId);

		return layoutId;
	}

	/**
	 * Posted runnables are removed first so none touch views after unbinding; then the ad is
	 * destroyed, views unbound and location updates stopped.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		AppLog.debug(logTag, "onDestroy()");
		if (null != adView) {
			adView.destroy();
		}
		if (null != rootView) {
			UIUtils.unbindViews(rootView.findViewById(R.id.fragment_local_store_root_view));
		}

		removeLocationUpdates();
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor) data);
	}

    /**
     * Only the list cursor is dropped on reset; the sponsored and header cursors stay as they are.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
			case R.id.menu_favorite_store:
				Intent favoriteStoresActivity = new Intent(getActivity(), FavoriteStoresActivity.class);
				favoriteStoresActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(favoriteStoresActivity);
				break;
			case R.id.menu_search:
				Intent searchResultActivity = new Intent(getActivity(), SearchResultActivity.class);
				searchResultActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchResultActivity);
				break;
			// Sync marks a pending scroll before refreshing so the list returns to the top on the
			// next load.
			case R.id.menu_sync:
				scrollToTopPending = true;
				refreshStores();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the refresh guard, writes favorite toggles, closes dialogs and cancels pending calls,
	 * whose callbacks then take their canceled branches.
	 */
	@Override
	public void onPause() {
		AppLog.debug(logTag, "onPause()");
    BrandsStoreFragment.disableRefreshIcon = false;
		syncFavoriteFlags();
		dismissAllDialogs();
		ShareHelper.dismissShareDialog();
    	cancelPendingCalls();
		super.onPause();

	}

	/**
	 * An empty secret id shows dialog 72 and stops. Without a tab change or due brand refresh, the
	 * list loads from the database, rebinding the panel after a restart. Otherwise categories are
	 * fetched online, or rebuilt from storage after 300 ms offline, with a scroll to top pending.
	 * An armed rate or share prompt then shows once, rating through the review API from Lollipop,
	 * and the always-finish-activities warning shows once, recorded in
	 * isDisplayDontKeepActivityScreen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(logTag, "onResume()");
		if (TextUtils.isEmpty(adView.getAdUnitId())) {
			adView.setAdUnitId(this.getResources().getString(R.string.banner_ads_mediation_key));
		}
		AppLog.debug(logTag, "onResume(): AppConfig.tabChangedToBrands = " + AppConfig.tabChangedToBrands);
		String secretId = AppPreferences.getSecretId();
		if (TextUtils.isEmpty(secretId)) {
			showDialogForCode(72);
			return;
		}
		// The progress dialog is dismissed only when no refresh was marked as running; the flag is
		// then cleared either way.
		if (!disableRefreshIcon) {
			ProgressDialogHelper.dismissProgressDialog();
		}
        disableRefreshIcon = false;
		SharedPreferences preferences = AppPreferences.getPreferences();
		if (!(AppConfig.tabChangedToBrands || isBrandsRefreshDue())) {
			if (activityRestarted) {
				AppLog.debug(logTag, "onResume(): Fragment Restarted");
				categoryCount = bindCategoryPanelViews();
				activityRestarted = false;
			}
			queryBrandsAndSponsoredStores();
			AppLog.debug(logTag, "onResume(): querystoreFromDb");
		} else {
			AppConfig.tabChangedToBrands = false;
			scrollToTopPending = true;
			categoryCount = zeroValue;
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				AppLog.debug(logTag, "onResume(): fetchStoreCategories()");
				fetchStoreCategories();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initStoreCategories();
						AppLog.debug(logTag, "onResume(): n/w not there");
					}
				}, 300);
			}
		}
		if (showRateUs) {
			showRateUs = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				startReviewFlow();
			} else {
				showDialogForCode(27);
			}

		}
		if (showShareApp) {
			showShareApp = false;
			showDialogForCode(60);
		}

		if ((Settings.System.getInt(getActivity().getContentResolver(), "always_finish_activities", zeroValue) == 1)) {
			if (!preferences.getBoolean("isDisplayDontKeepActivityScreen", false)) {
				showDialogForCode(31);
				preferences.edit().putBoolean("isDisplayDontKeepActivityScreen", true).commit();

			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wires tap-to-refresh and swipe-to-refresh to refreshStores and creates StoresAdapter with no
	 * cursors; rows arrive later through handleLoadFinished.
	 */
	public void setupViews(View root) {
		super.attachView(root);
		UIUtils.createActionBarFromResource(R.string.label_tab_brands, false, false, false, (AppCompatActivity) getActivity());
		tapToRefreshView = (RelativeLayout) rootView.findViewById(R.id.relative_layout_tap_to_refresh);
		tapToRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshStores();
			}
		});

		initSponsoredHeader();
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView = (CustomRecyclerView) root.findViewById(R.id.RecyclerView_brands_list);
		recyclerView.setLayoutManager(layoutManager);
		setStoreChooser(23);
		adapter = new StoresAdapter(getActivity(), null, null, getStoreChooser());
		recyclerView.setAdapter(adapter);

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout_brands_list);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshStores();
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
	}

	/**
	 * Fed by swapSponsoredCursor, swapHeaderCursor and swapCursor from handleLoadFinished; binds
	 * store rows, section titles and the sponsored strip, and has no footer.
	 */
	public class StoresAdapter extends CursorRecyclerAdapter {

		private StoreEventListener favoriteClickListener = new StoreEventListener();
		private Context context;

		public StoresAdapter(Context context, Cursor cursor, Cursor cursorHeader, int storeChooser) {
			super(context, cursor, cursorHeader, storeChooser);
			this.context = context;
		}

		/**
		 * Rows are grouped under the title of the brands section they came from.
		 */
		@Override
		protected String getSectionKey(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(StoreTable.STORE_SECTION_TITLE));
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, final int position) {
			final ViewHolderStores storesHolder = (ViewHolderStores) viewHolder;
			storesHolder.populateView(cursor, null, position);

			storesHolder.mRootView_RelativeLayout_stores.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adapter positions include section header rows, so the count from
					// getSectionOffset is subtracted to reach the cursor row; the cursor is moved
					// at click time because later binds leave it elsewhere.
					int sectionOffset = getSectionOffset(position);
					cursor.moveToPosition(position - sectionOffset);
					openStoreDetails(cursor);
				}
			});

			// The favorite icon follows favoritesToAdd, which holds both stored and newly added
			// favorites.
			long storeId = cursor.getLong(1);

			if (favoritesToAdd.get(storeId) != null) {
				storesHolder.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));
			} else {
				storesHolder.mImageViewFavoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
			}

			// The store icon URL is looked up in preferences under the row's category string; an
			// empty result shows the fallback drawable from getBrandsDisplayOptions.
			String url = AppPreferences.getPreferences().getString(storesHolder.mStoreCategory, "");
			getImageLoader().displayImage(url, new ImageViewAware(storesHolder.mImageViewStoreIcon,false), getBrandsDisplayOptions(), null);
		}

		@Override
		public void onBindSponsoredViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
			final SponsoredViewHolder sponsoredHeaderViewHolder = (SponsoredViewHolder) viewHolder;
			sponsoredHeaderViewHolder.bindSponsoredStores(cursor);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {

		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, String title) {
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
			headerViewHolder.setTitle(title);
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			StoreViewHolder storeViewHolder = new StoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_local_store, parent, false));
			storeViewHolder.setFavClickListener(favoriteClickListener);
			return storeViewHolder;
		}

		@Override
		public RecyclerView.ViewHolder onCreateSponsoredViewHolder(ViewGroup parent) {
			return new SponsoredViewHolder(LayoutInflater.from(BrandsStoreFragment.this.getContext()).inflate(R.layout.headerview_brands_list, parent, false));
		}

		@Override
		public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
			return null;
		}

		@Override
		public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
			return new StoresAdapter.HeaderViewHolder(LayoutInflater.from(BrandsStoreFragment.this.getContext()).inflate(R.layout.list_header, parent, false));
		}

		/**
		 * Header view holder (section title).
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

		/**
		 * Sponsored stores header view holder.
		 */
		class SponsoredViewHolder extends RecyclerView.ViewHolder {

			/**
			 * Each created holder repoints sponsoredHeaderView and sponsoredContainerLayout at its
			 * own view, so handleLoadFinished hides the container of the most recently created
			 * one.
			 */
			public SponsoredViewHolder(View itemView) {
				super(itemView);
				sponsoredHeaderView = itemView;
				TextView textView = (TextView) sponsoredHeaderView.findViewById(R.id.Layout_list_header);
				textView.setText(getString(R.string.list_section_header_sponsored));
				sponsoredContainerLayout = sponsoredHeaderView.findViewById(R.id.LinearLayout_to_hide);
			}

			/**
			 * Rebuilds one tile per sponsored row. The image uses column 24 and falls back to
			 * column 16 when empty. Each tile's tag is its row index, and a click moves the cursor
			 * there before opening details. The strip then scrolls back to its left end and its
			 * container is shown.
			 */
			public void bindSponsoredStores(final Cursor cursor) {


				LinearLayout linearLayoutContainer = (LinearLayout) sponsoredHeaderView.findViewById(R.id.LinearLayout_sponsored_container);
				LayoutInflater layoutInflater;
				ImageView imageViewStore;
				String imageUrl;
				View viewStore;

				linearLayoutContainer.removeAllViews();
				layoutInflater = LayoutInflater.from(getActivity());
				int count = 0;
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {

					viewStore = layoutInflater.inflate(R.layout.sponsored_store_tile, null);
					imageViewStore = (ImageView) viewStore.findViewById(R.id.ImageView_sponsored_store);

					imageUrl = cursor.getString(24);
					if (TextUtils.isEmpty(imageUrl)) {
						imageUrl = cursor.getString(16);
					}

					getImageLoader().displayImage(imageUrl, new ImageViewAware(imageViewStore,false), getSponsoredDisplayOptions(), null);
					linearLayoutContainer.addView(viewStore);
					viewStore.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							cursor.moveToPosition(position);
							openStoreDetails(cursor);
						}
					});

					viewStore.setTag(count);

					count++;
				}
				HorizontalScrollView scrollView = (HorizontalScrollView) sponsoredHeaderView.findViewById(R.id.HorizontalScrollView_sponsored_container);
				scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				sponsoredContainerLayout.setVisibility(View.VISIBLE);

			}
		}

	}

	/**
	 * couponChooser keeps the chooser as text for the coupon query in syncFavoriteFlags;
	 * favoriteFlag 1 marks a store already stored as favorite, 0 one added in this session.
	 */
	private class FavoriteStatus {
		public long storeId;
		public String couponChooser;
		public int favoriteFlag;

	}

	static class StoreViewHolder extends ViewHolderStores {

		public StoreViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class StoreEventListener implements BaseViewHolder.ViewHolderEventListener {

		/**
		 * Opens the dialer with the number filled in, using ACTION_DIAL so no call is placed, when
		 * the device has telephony and a number exists.
		 */
		@Override
		public void onCallIconClicked(String phoneNo, String storeName) {
			if (!UIUtils.hasTelephony(getActivity())) {
				ToastHelper.showCenteredToast(R.string.toast_call_feature_not_supported, getActivity());
			} else {
				if (phoneNo == null || phoneNo.equalsIgnoreCase("")) {
					ToastHelper.showCenteredToast(R.string.phone_number_not_available, getActivity());
				} else {
					AppLog.info("CallHelper", "requestForCall()");
					final Intent intentCallStore = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
					startActivity(intentCallStore);
				}
			}

		}

		/**
		 * Toggles one store between the favorite maps and updates the icon and server. Adding
		 * restores a stored favorite pending removal with flag 1, otherwise uses flag 0. Removing
		 * moves flag 1 entries to favoritesToRemove and drops flag 0 entries, so a store added and
		 * removed before a sync writes nothing. Offline toggles are refused with a toast.
		 */
		@Override
		public void onFavouriteIconClicked(View view, int position, String storeId, byte couponChooser, boolean isAlreadyFavorite, String storeName, String type, String localInfo) {
			// storeId must be a numeric string within int range, or parseInt throws before any map
			// is touched.
			int uniqueId = Integer.parseInt(storeId);
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				FavoriteStatus favoriteStatus;

				if (favoritesToAdd.get(uniqueId) == null) {
					updateFavoriteIds(storeId, true);
					((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_enable));

					favoriteStatus = new FavoriteStatus();
					if (null != favoritesToRemove.get(uniqueId)) {
						favoritesToRemove.delete(uniqueId);
						favoriteStatus.favoriteFlag = 1;
					} else {
						favoriteStatus.favoriteFlag = 0;
					}
					favoriteStatus.storeId = uniqueId;
					favoriteStatus.couponChooser = "" + couponChooser;
					favoritesToAdd.put(uniqueId, favoriteStatus);
				} else {
					updateFavoriteIds(storeId, false);
					((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_favorite_disable));
					if (favoritesToAdd.get(uniqueId).favoriteFlag == 1) {
						favoritesToRemove.put(uniqueId, favoritesToAdd.get(uniqueId));
					}
					favoritesToAdd.delete(uniqueId);
				}
			} else {
				ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
			}
		}

		@Override
		public void onMapIconClicked(String storeId, String storeName, String storeAddress, String storeLat, String storeLon, String storeCity, String storeState, String storeZipcode, String storePhone) {
			openMap(storeId, storeName, storeAddress, storeLat, storeLon, storeCity, storeState, storeZipcode, storePhone);
		}
	}
}
