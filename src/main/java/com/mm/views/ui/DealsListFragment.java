/*
 * Shows a list of deals fetched page by page from a web service. Each response is written into the
 * deal table of a content provider, and a CursorLoader reads that table back into a RecyclerView
 * through DealsAdapter. Requests start from onActivityCreated, swipe-to-refresh, tap-to-refresh,
 * the sync menu item, or scrolling to the end of the list. They all go through callDealsListWS,
 * then saveDealsToDb, then queryDealsFromDB, then showDealsCursor. The paging state is shared
 * across these steps: m_call_for_deals_executed, startPosition, last_page and mSubsequentRequest.
 * The isfromSearch flag switches between search mode, which has a paging footer and a result-count
 * header, and tab mode, which has an info icon and the favorite and search menus.
 */
package com.mm.views.ui;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.mm.views.model.DealData;
import com.mm.views.model.DealsListResponse;
import com.mm.views.model.ViewHolderDeals;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.ui.widget.GeneralSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.mm.views.ui.widget.CursorRecyclerAdapter;
import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that is cast to
 * Cursor before it reaches showDealsCursor.
 */
public class DealsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    private CustomRecyclerView recyclerView;
    /**
     * Shared by the scroll listener, which reads positions from it, and showDealsCursor, which
     * uses it to jump back to the first row after a sync.
     */
    private LinearLayoutManager layoutManager;

    private DealsAdapter dealsAdapter;

    private RelativeLayout tapToRefreshLayout;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreate on the fragment's thread. It is handed to the progress dialog helper and
     * used to post the empty-result toast from showDealsCursor.
     */
    private Handler handler;

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    /**
     * searchText is sent as the query of every request. startPosition is the paging offset
     * returned by the server, and every first-page request resets it to "".
     */
    private String searchText = "", startPosition = "";

    /*
    * Whether this fragment was launched from search.
    * */
    private boolean isfromSearch = false;

    /*
    * Category id passed in the arguments
    * */
    private String categoryId = "";

    /**
     * True when the pending request is for a further page. It decides whether the swipe indicator
     * is turned on and whether a failed request shows the error dialog.
     */
    private boolean mSubsequentRequest = false;

    /**
     * Bound only in search mode. In tab mode it stays null, and the scroll listener uses that null
     * to stop before requesting another page.
     */
    private LinearLayout footerLayout;

    private LinearLayout mLinearLayout_AdContainer = null;

    private TextView footer_msg;
    private TextView headerText;

    private String TAG = DealsListFragment.class.getSimpleName();

    /**
     * lastFirstVisiblePosition keeps the previous first visible row, so the scroll-state listener
     * can tell scrolling down from scrolling up. visibleChildCount is refreshed on every
     * onScrolled.
     */
    private int lastFirstVisiblePosition = 0;
    private int visibleChildCount = 0;

    /**
     * Copied from each successful response. While it is true, reaching the end of the list
     * requests no further page.
     */
    private boolean last_page = false;
    /**
     * In-flight flag; see callDealsListWS.
     */
    private boolean m_call_for_deals_executed = false;

    /**
     * Kept as a string for the search header text. onCreate sets it to "0" when the arguments do
     * not contain the count.
     */
    private String totalProductsCount;

    private AlertDialog dialog;
    private ViewGroup rootView;
    /**
     * Set to 8 both in bindView and in onActivityCreated, and passed to the DealsAdapter
     * constructor.
     */
    private int adapterFlags;

    /**
     * Set only by the sync menu item. showDealsCursor consumes it once, on the first non-empty
     * load after that.
     */
    private boolean scrollToTop = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper(true, TAG);

        AppLog.debug(TAG, "onCreate()");
        if (AppConfig.debugMode) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Saved state takes precedence over the arguments. The keys carry a BUNDLE_ prefix and
        // differ from the argument keys. startPosition is not saved, so a restored fragment keeps
        // its initial "".
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString("BUNDLE_DealsListFragment#comingfromSearchProductText");
            categoryId = savedInstanceState.getString("BUNDLE_DealsListFragment#categoryId");
            isfromSearch = savedInstanceState.getBoolean("BUNDLE_DealsListFragment#comingFromSearch");
            mSubsequentRequest = savedInstanceState.getBoolean("BUNDLE_DealsListFragment#subsequentrequest");
            last_page = savedInstanceState.getBoolean("BUNDLE_DealsListFragment#lastpage", last_page);
            totalProductsCount = savedInstanceState.getString("BUNDLE_DealsListFragment#totalproductscount");

        } else {
            /* Read the arguments, falling back to the activity's extras */
            Bundle bundle = this.getArguments();
            // When the fragment has no arguments, it reads the hosting activity's intent extras
            // under the same keys.
            if (bundle == null) {
                Intent intent = getActivity().getIntent();
                if (intent != null && intent.getExtras() != null)
                    bundle = intent.getExtras();
            }
            if (bundle != null) {
                searchText = bundle.getString("DealsListFragment#searchText");
                categoryId = bundle.getString("DealsListFragment#categoryId");
                isfromSearch = bundle.getBoolean("DealsListFragment#comingfromSearch", false);
                // Bundle.getInt returns 0 for a missing key, so an absent count becomes the string
                // "0".
                totalProductsCount = "" + bundle.getInt("DealsListFragment#total_products_count");
                last_page = bundle.getBoolean("DealsListFragment#islastpage", false);
                startPosition = bundle.getString("DealsListFragment#startposition");
            }

        }
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater
                                     inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.error(TAG, "onCreateView");
        setHasOptionsMenu(true);
        setHelperEnabled(true);
        // Inflated without a parent, so the match-parent layout params are set explicitly on the
        // next statement.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_deals_tab, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindView(rootView);
        return rootView;
    }

    private void bindView(View rootView) {
        super.attachView(rootView);

        AppLog.debug(TAG, "bindView()");

        rootView.findViewById(R.id.textView_actionbar_title_ref).setVisibility(View.GONE);
        // In search mode the action bar shows an up arrow and the search text in upper case. In
        // tab mode it is built from the deals tab label.
        if (isfromSearch) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(searchText.toUpperCase(Locale.getDefault()));

        } else
            UIUtils.createActionBarFromResource(R.string.label_tab_deals, false, true, false, (AppCompatActivity) getActivity());

        // Only tab mode decorates the custom action bar view with the info icon. When the bar has
        // no custom view, the icon is skipped.
        if (!isfromSearch) {
            /*Add info icon to the action bar's custom view*/
            View slide_menu_view = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

            if (slide_menu_view != null) {
                ImageView img = (ImageView) slide_menu_view.findViewById
                        (R.id.ImageView_Slide_Menu_Adjecent_icon);
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_information));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The about page opens only when the network is available. Otherwise a
                        // toast is shown.
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#web_url",
                                    "https://static.example/resources/html/about.html");
                            intent.putExtra("CustomWebviewFragment#title",
                                    getResources().getString(R.string.label_tab_about_us));
                            startActivity(intent);
                        } else {
                            ToastHelper.showToast(getResources().getString(R.string.toast_network_not_available), getActivity());
                        }
                    }
                });
                img.setVisibility(View.VISIBLE);
            }
        } else {
            // The footer and the header TextView are looked up only in search mode. Other methods
            // null-check footerLayout or guard on isfromSearch before using them.
            footerLayout = (LinearLayout) rootView.findViewById(R.id.footer_layout);
            /*
            * Set footer message as please wait while loading deals
            * for search text
            * */
            footer_msg = (TextView) rootView.findViewById(R.id.pleaseWaitMessage_deals_footer);
            footer_msg.setText(getResources().getString(R.string.please_wait_footer_text) + " "
                    + searchText.toUpperCase(Locale.getDefault()));

            /*
            * TextView for header text for total result found
            * */
            headerText = (TextView) rootView.findViewById(R.id.textViewHeader);
        }

        tapToRefreshLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_tap_to_refresh);
        // Tap-to-refresh always reloads the first page and replaces the stored rows. It does
        // nothing while a request is in flight.
        tapToRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_call_for_deals_executed) {
                    startPosition = "";
                    mSubsequentRequest = false;
                    callDealsListWS(false);
                }
            }
        });
        mLinearLayout_AdContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_deal_list);
        recyclerView.setLayoutManager(layoutManager);

        setAdapterFlags(8);
        // Starts with no cursor. The rows appear only after the loader delivers the table through
        // showDealsCursor.
        dealsAdapter = new DealsAdapter(getActivity(), null, null, getAdapterFlags());
        recyclerView.setAdapter(dealsAdapter);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_deal_list);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The built-in indicator is stopped at once. callDealsListWS turns it on again
                // only when it actually sends a first-page request.
                swipeRefreshLayout.setRefreshing(false);
                if (!m_call_for_deals_executed) {
                    startPosition = "";
                    mSubsequentRequest = false;
                    callDealsListWS(false);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // This listener handles two things: it hides or shows the result-count header by scroll
        // direction, and it requests the next page when the last row becomes visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int m_first_visible_position = layoutManager.findFirstVisibleItemPosition();
                // Example: with 5 visible children, a first visible position moving from 3 to 7
                // passes both tests (7 > 5 and 7 > 3), so the header hides. A later move back to 4
                // (4 < 7) shows it again.
                if (m_first_visible_position > visibleChildCount &&
                        m_first_visible_position > lastFirstVisiblePosition) {
                    /**
                     * Check if list is scrolling down then hide the total result count text view
                     *  */

                    TextView header = (TextView) rootView.findViewById(R.id.textViewHeader);
                    if (header != null) {
                        if (header.isShown()) {
                            header.setVisibility(View.GONE);
                        }
                    }
                } else if (m_first_visible_position < lastFirstVisiblePosition) {

                    /**
                     * Check if list is scrolling up then show the total result count text view
                     *  */

                    TextView header = (TextView) rootView.findViewById(R.id.textViewHeader);
                    if (header != null) {
                        if (!header.isShown()) {
                            header.setVisibility(View.VISIBLE);
                        }
                    }
                }

                lastFirstVisiblePosition = m_first_visible_position;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Detects the end of the list. Example: with 20 items and 5 visible children, a
                // first visible position of 15 gives 15 + 5 == 20, so the end has been reached.
                // The first test skips lists that fit on one screen.
                visibleChildCount = recyclerView.getChildCount();
                int m_first_visible_position = layoutManager.findFirstVisibleItemPosition();
                int total_item_count = layoutManager.getItemCount();

                if (visibleChildCount < total_item_count &&
                        m_first_visible_position + visibleChildCount == total_item_count &&
                        !last_page) {
                    // Set before the footer check, so the flag becomes true in tab mode too,
                    // although no request is sent there.
                    mSubsequentRequest = true;
                    // The footer only exists when launched from search
                    if (footerLayout == null) {
                        return;
                    }
                    /* Filling footer */
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        footerLayout.setVisibility(View.VISIBLE);
                        footer_msg.setText(getResources().getString(R.string.please_wait_footer_text) + " "
                                + DealsListFragment.this.searchText.toUpperCase(Locale.getDefault()));
                    } else {
                        if (footerLayout.getVisibility() == View.VISIBLE) {
                            footerLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (!m_call_for_deals_executed && footerLayout.getVisibility() == View.VISIBLE) {
                        callDealsListWS(mSubsequentRequest);
                    }
                } else {
                    // Scrolling away from the end hides the footer, so the footer shows only while
                    // a page may be loading.
                    if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE) {
                        footerLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Sends one deals request for the current searchText and startPosition. When appendRows is
     * false the stored rows are replaced, otherwise new rows are appended. The outcome updates the
     * paging state and restarts the loader.
     */
    private void callDealsListWS(final boolean appendRows) {

        AppLog.debug(TAG, "callDealsListWS()");
        // Offline, only a toast is shown. The in-flight flag and the paging state are left
        // untouched.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
        } else {
            // Marks a request as in flight. Every caller checks this flag before calling, which
            // keeps refresh, sync, tap-to-refresh and paging from sending duplicate requests. Each
            // branch of onResponse and onFailure clears it again.
            m_call_for_deals_executed = true;
            // Only first-page requests turn on the swipe indicator. Further pages show progress
            // through the footer instead.
            if (!mSubsequentRequest)
                swipeRefreshLayout.setRefreshing(true);
            // Cancelling the progress dialog cancels every call in pendingCalls. The cancelled
            // call then reaches onFailure, which suppresses the error toast.
            ProgressDialogHelper.showKeyProgress(getResources()
                    .getString(R.string.progress_bar_message_getting_deals), getActivity(),
                    handler, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            AppLog.error(TAG, "ProgressBar : onCancel()");
                            cancelPendingCalls();
                        }
                    }, null);

            // The first page goes out with startPosition "". Later pages reuse the offset stored
            // from the previous response.
            Call<DealsListResponse> call = RequestManager.getInstance().getDealListService(
                    getActivity()).searchDeals(searchText, startPosition);


            // Registered so that onPause and the dialog's cancel listener can cancel it. Each
            // callback removes it again once it runs past the attachment check.
            pendingCalls.add(call);
            call.enqueue(new Callback<DealsListResponse>() {

                @Override
                public void onFailure(Call<DealsListResponse> call, Throwable t) {
                    // Cleared before the attachment check, so the flag is released even when the
                    // failure arrives after the fragment has detached.
                    m_call_for_deals_executed = false;
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        // Avoid stale callbacks which occur after deattach or finishing of activity
                        return;
                    }
                    AppLog.debug(TAG, "callDealsListWS: Inside failure");
                    RequestManager.getInstance().resetDealListService();
                    ProgressDialogHelper.dismissProgressOnHandler(handler);
                    pendingCalls.remove(call);
                    swipeRefreshLayout.setRefreshing(false);
                    if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE) {
                        footerLayout.setVisibility(View.INVISIBLE);
                    }

                    // A call cancelled by onPause or by the progress dialog ends here silently.
                    // Any other failure shows the network error toast.
                    boolean isCancelled = false;
                    if (call.isCanceled()) {
                        isCancelled = true;
                    }
                    if (!isCancelled) {
                        showErrorToast(getResources().getString(R.string.network_connection_error),
                                getActivity());
                    }
                }

                @Override
                public void onResponse(Call<DealsListResponse> call, Response<DealsListResponse> response) {
                    // Returns before touching any view or state when the fragment is detached or
                    // its activity is finishing.
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        // Avoid stale callbacks which occur after deattach or finishing of activity
                        return;
                    }
                    RequestManager.getInstance().resetDealListService();
                    ProgressDialogHelper.dismissProgressOnHandler(handler);
                    pendingCalls.remove(call);

                    // Three outcomes count as failures: an unsuccessful HTTP response, a status
                    // other than 200, and a status of 200 with an error present. Each one clears
                    // the in-flight flag and hides the search footer. Only a first-page request
                    // (mSubsequentRequest false) shows dialog 68.
                    if (response.isSuccessful()) {
                        AppLog.debug(TAG, "callDealsListWS: Inside success");
                        DealsListResponse res = response.body();
                        if (res.status == 200) {
                            AppLog.debug(TAG, "Inside success: response : Ok");

                            if (res.error != null) { /*Response success but contains error*/

                                AppLog.debug(TAG, "Inside success: response : Ok : failure");

                                m_call_for_deals_executed = false;

                                if (isfromSearch) {
                                    if (footerLayout.getVisibility() == View.VISIBLE) {
                                        footerLayout.setVisibility(View.INVISIBLE);
                                    }
                                }

                                if (!mSubsequentRequest) {
                                    /**
                                     * If this call is for first page and response is success but
                                     * contains error,
                                     * Show popup to the user, and then redirect user to previous screen
                                     */
                                    showErrorDialog(68);
                                }


                            } else { /*All well, no error*/

                                AppLog.debug(TAG, "Inside success: response : Ok : success");

                                if (isfromSearch) {
                                    if (footerLayout.getVisibility() == View.VISIBLE) {
                                        footerLayout.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // The rows are written before the paging state is updated.
                                // appendRows false replaces the table, and true adds to it.
                                saveDealsToDb(getActivity(), res.data, appendRows);

                                m_call_for_deals_executed = false;

                                // The server's startPosition becomes the offset for the next page,
                                // last_page stops scroll paging, and the total is kept as text for
                                // the search header.
                                startPosition = res.startPosition;
                                last_page = res.lastPage;
                                totalProductsCount = res.resultTotal + "";

                                // Re-reads the table. The swipe indicator and the progress dialog
                                // are turned off once the loader delivers.
                                queryDealsFromDB();
                            }
                        } else {

                            AppLog.debug(TAG, "Inside success: response : fail");

                            m_call_for_deals_executed = false;

                            if (isfromSearch) {
                                if (footerLayout.getVisibility() == View.VISIBLE) {
                                    footerLayout.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (!mSubsequentRequest) {
                                /**
                                 * If this call is for first page and response is success but
                                 * the status is "fail",
                                 * Show popup to the user, and then redirect user to previous screen
                                 */
                                showErrorDialog(68);
                            }
                        }
                    } else {
                        AppLog.debug(TAG, "callDealsListWS: Inside Success: failure");

                        ApiError apiError = ErrorParser.parse(response, getActivity());

                        AppLog.debug(TAG, apiError.getMessage());

                        m_call_for_deals_executed = false;

                        if (isfromSearch) {
                            if (footerLayout.getVisibility() == View.VISIBLE) {
                                footerLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (!mSubsequentRequest) {
                            /**
                             * If this call is for first page and this call is failed
                             * Show popup to the user and redirect to previous screen
                             */
                            showErrorDialog(68);
                        }
                    }
                }
            });
        }
    }

    private void queryDealsFromDB() {

        AppLog.debug(TAG, "queryDealsFromDB()");


        // The first call creates loader 26 and later calls restart it. Restarting makes the
        // CursorLoader re-query the table after saveDealsToDb has changed it.
        if (LoaderManager.getInstance(this).getLoader(26) == null)
            LoaderManager.getInstance(this).initLoader(26, null, this);
        else
            LoaderManager.getInstance(this).restartLoader(26, null, this);
    }

    private void saveDealsToDb(final Context context, final ArrayList<DealData> dealsDataList, boolean appendRows) {
        // A null list leaves the table and the saved flag unchanged. An empty list with appendRows
        // false still runs the delete, which empties the table.
        if (dealsDataList != null) {
            int dealDataListLength = dealsDataList.size();

            try {

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                if (!appendRows) {
                    // A full reload (appendRows false) puts this delete in the same batch, ahead
                    // of the inserts, so the table holds only the new first page. A further page
                    // skips it and appends rows to those already stored.
                    operations.add(ContentProviderOperation.newDelete(DataProviderContract.DealDataTable.DEAL_DATA_URI)
                            .withSelection("DEAL_ID != 'null'", null).build());
                }


                for (int i = 0; i < dealDataListLength; i++) {
                    // Every deal becomes one insert operation carrying the value 38, the same
                    // value getSectionTitle maps to the "Deals" heading.
                    DataProviderContract.DealDataTable
                            .addInsertOperation(DataProviderContract.DealDataTable.DEAL_DATA_URI,
                                    operations, dealsDataList.get(i), (byte) 38);
                }

                // All operations go in one applyBatch call. Any exception is only logged, and in
                // that case the saved flag below is not set.
                context.getContentResolver().applyBatch(
                        "com.mm.views.data.provider.DataProvider", operations);
                // Set only after the batch has been applied without throwing.
                AppPreferences.setDealsDataSaved(true);
            } catch (Exception exception) {
                AppLog.debug(TAG, "Exception in apply batch " + exception);
            }

        }
    }

    @Override
    public void onAdLoaded() {
        // Does nothing before bindView has found the container. Otherwise it removes any earlier
        // ad view first, so the container holds only the current one.
        if (mLinearLayout_AdContainer != null) {
            if (mLinearLayout_AdContainer.getChildCount() != 0)
                mLinearLayout_AdContainer.removeAllViews();
            mLinearLayout_AdContainer.addView(adView);
            mLinearLayout_AdContainer.setVisibility(View.VISIBLE);
        }
    }


    private void setAdapterFlags(int flags) {
        adapterFlags = flags;
    }

    private int getAdapterFlags() {
        return adapterFlags;
    }

    private void setShowTapToRefreshLayout(boolean showTapToRefresh) {

        AppLog.debug(TAG, "setShowTapToRefreshLayout() showTapToRefresh = " + showTapToRefresh);
        // The placeholder and the list are mutually exclusive: exactly one of them is visible
        // after each call.
        if (showTapToRefresh) {
            tapToRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tapToRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorDialog(int dialogId) {

        // The key listener consumes only the first search key press (repeat count 0). Every other
        // key is passed on.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {

                // prevent dialog from closing on search key pressing
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        // Only id 68 gets a title, a message and a button. Any other id would produce a dialog
        // without any of them.
        if (dialogId == 68) {
            dialogBuilder.setTitle(getResources().getString(R.string.label_sorry));
            dialogBuilder.setMessage(getResources().getString(R.string.no_deals_found_msg));
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Close the dialog
                    dismissDialog();
                    /*
                    * Inside HomeActivity show tap to refresh,
                    * otherwise close the screen
                    * */
                    if (!(getActivity() instanceof HomeActivity)) {
                        getActivity().finish();
                    } else {
                        setShowTapToRefreshLayout(true);
                    }
                }
            });
        }
        // Stored in a field so that dismissDialog can close it from the button handler.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Lazily fetches the library's shared ImageLoader instance once and reuses it for every row
     * and share.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once with memory and disk caching and ARGB_8888 bitmaps, then shared by both image
     * loads in every bound row.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
        }
        return options;
    }

    /**
     * Called from onResume after the ad unit id has been ensured.
     */
    public void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing when the container was never bound. Otherwise it pauses the ad, removes it from
     * the container, destroys it and drops the reference, so onDestroy skips it.
     */
    public void pauseAndDestroyAd() {
        if (mLinearLayout_AdContainer != null) {
            if (adView != null) {
                adView.pause();
            }
            mLinearLayout_AdContainer.removeAllViews();
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(TAG, "onActivityCreated()");

       /*
        * Clear the tab host if coming from search
        * */
        setAdapterFlags(8);
        // In search mode the tab host is emptied. With no category id the stored table is shown
        // without a request. With a category id the first page is requested.
        if (isfromSearch) {
            getTabHost().removeAllViews();
            if (TextUtils.isEmpty(categoryId))
                queryDealsFromDB();
            else {
                mSubsequentRequest = false;
                if (!m_call_for_deals_executed)
                    callDealsListWS(false);
            }
        } else {
            // In tab mode the tab at index 2 is selected. Without network, dialog 68 is shown
            // instead of a request.
            getTabHost().setCurrentTab(2);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // This always loads the first page, so the stored rows are replaced.
                if (!m_call_for_deals_executed) {
                    mSubsequentRequest = false;
                    callDealsListWS(false);
                }
            } else {
                showErrorDialog(68);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle data) {
        // Loader 26 reads every column and row of the deal table, with no selection or sort order.
        // Any other id gets no loader.
        if (id == 26) {
            return new CursorLoader(getActivity(), DataProviderContract.DealDataTable.DEAL_DATA_URI,
                    null, null, null, null);
        } else
            return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showDealsCursor(loader, (Cursor) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // swap out the old data so it's not leaked
        dealsAdapter.changeCursor(null);
    }

    public void showDealsCursor(final Loader loader, final Cursor cursor) {

        // The swipe indicator stops for every delivery, whether or not it has rows.
        swipeRefreshLayout.setRefreshing(false);

        if (cursor != null) {
            // Returns before dismissing the progress dialog when the fragment has no activity.
            if (getActivity() == null)
                return;
            final int loaderId = loader.getId();
            AppLog.debug(TAG, "  onLoadFinished() " + cursor.getCount());
            if (loaderId == 26) {

                dealsAdapter.swapCursor(cursor);

                if (cursor.getCount() > 0) {
                    setShowTapToRefreshLayout(false);
                    // One-shot: the sync menu sets the flag, and it is cleared here so that later
                    // page appends keep the scroll position.
                    if (scrollToTop) {
                        scrollToTop = false;
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                    if (isfromSearch) {
                        headerText.setVisibility(View.VISIBLE);
                        // Example: a total of 42 and the search text "shoes" produce "42 products
                        // available for SHOES".
                        headerText.setText(totalProductsCount + " products available for "
                                + searchText.toUpperCase(Locale.getDefault()));
                    }
                }
            }

            if (cursor.getCount() == 0) {
                // The empty case is posted through the handler, so the toast and the placeholder
                // run after this delivery returns. The loader id is checked again inside the
                // runnable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaderId == 26) {
                            ToastHelper.showCenteredToast(R.string.no_deals_found, getActivity());
                            setShowTapToRefreshLayout(true);
                        }
                    }
                });
            }

        }
        // Runs for every delivery that had an activity, including a null cursor, so a dialog left
        // by callDealsListWS is closed here.
        ProgressDialogHelper.dismissProgressOnHandler(handler);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items from earlier inflations are not duplicated.
        // Search mode inflates only the sync item.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        if (!isfromSearch) {
            inflater.inflate(R.menu.favorite_store_menu_items, menu);
            inflater.inflate(R.menu.search_menu_items, menu);
        }
        inflater.inflate(R.menu.sync_menu_items, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.menu_favorite_store:
                Intent favoriteStoresIntent = new Intent(getActivity(), FavoriteStoresActivity.class);
                favoriteStoresIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(favoriteStoresIntent);
                break;
            case R.id.menu_sync:
                // Sync reloads the first page, replaces the stored rows and scrolls back to the
                // top. It is ignored while a request is in flight.
                if (!m_call_for_deals_executed) {

                    /* Below variables need to be inititalized
                    * When user clicks on sync button
                    * */
                    startPosition = "";
                    scrollToTop = true;
                    mSubsequentRequest = false;

                    callDealsListWS(false);
                }
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                break;
        }
        // Every branch falls through to the superclass result, including the items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppLog.debug(TAG, "onPause() : mCallForDealsExecuted = " + m_call_for_deals_executed);
        // The ad is torn down and calls are cancelled on every pause. onResume loads a new ad.
        pauseAndDestroyAd();
        // The cancelled call reaches onFailure, which clears the in-flight flag without showing a
        // toast.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume()");
        // The ad unit id comes from resources and is set only when the ad view has none yet.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        loadAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.debug(TAG, "onSaveInstanceState()");
        // These keys match the ones onCreate reads back. startPosition is not among them.
        outState.putString("BUNDLE_DealsListFragment#comingfromSearchProductText", searchText);
        outState.putString("BUNDLE_DealsListFragment#categoryId", categoryId);
        outState.putBoolean("BUNDLE_DealsListFragment#comingFromSearch", isfromSearch);
        outState.putBoolean("BUNDLE_DealsListFragment#subsequentrequest",
                mSubsequentRequest);
        outState.putString("BUNDLE_DealsListFragment#totalproductscount", totalProductsCount);
        outState.putBoolean("BUNDLE_DealsListFragment#lastpage", last_page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "onDestroy()");

        // Destroys the ad only if pauseAndDestroyAd has not already destroyed it and cleared the
        // reference.
        if (adView != null) {
            adView.destroy();
        }
        if (rootView != null) {
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * Binds each row of the deal table cursor to a ViewHolderDeals. It loads the deal image from
     * column 2 and the retailer logo from column 12, and routes row and share taps to one shared
     * listener.
     */
    public class DealsAdapter extends CursorRecyclerAdapter {

        private Context context;
        private DealEventListener eventListener;


        public DealsAdapter(Context context, Cursor c, Cursor headerCursor, int flags) {
            super(context, c, headerCursor, flags);
            this.context = context;
            // One listener instance is shared by every view holder this adapter creates.
            eventListener = new DealEventListener();
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder h, Cursor cursor, int pos) {

            ViewHolderDeals vh = (ViewHolderDeals) h;
            // populateView fills the row's own views from the cursor. The two image loads below
            // are started separately.
            vh.populateView(cursor, context);

            // Each finished, failed or cancelled load hides the holder's deal image progress bar.
            // A null view or a view without a context ends the callback early.
            getImageLoader().displayImage(cursor.getString(2),
                    new ImageViewAware(vh.mImageViewDealImage, false), getDisplayImageOptions(),
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view == null || view.getContext() == null) {
                                return;
                            }

                            if (((ViewHolderDeals) h).mProgressBar_product_image_load != null)
                                ((ViewHolderDeals) h).mProgressBar_product_image_load.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);

                            if (view == null || view.getContext() == null) {
                                return;
                            }

                            if (((ViewHolderDeals) h).mProgressBar_product_image_load != null)
                                ((ViewHolderDeals) h).mProgressBar_product_image_load.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);

                            if (view == null || view.getContext() == null) {
                                return;
                            }

                            if (((ViewHolderDeals) h).mProgressBar_product_image_load != null)
                                ((ViewHolderDeals) h).mProgressBar_product_image_load.setVisibility(View.GONE);
                        }

                    });
            /**
             * If retailer_logo_url is not empty
             * Then show logo url */

            String retailer_logo_url = cursor.getString(12);
            // A non-empty logo URL shows the logo image in place of the retailer name. An empty
            // one shows the name, hides the logo and hides its progress bar, since no load will
            // finish to hide it.
            if (!TextUtils.isEmpty(retailer_logo_url)) {
                vh.mTextViewRetailerName.setVisibility(View.GONE);
                vh.mImageViewRetailerLogo.setVisibility(View.VISIBLE);

                getImageLoader().displayImage(retailer_logo_url,
                        new ImageViewAware(vh.mImageViewRetailerLogo,
                                false),
                        getDisplayImageOptions(),
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                if (view == null || view.getContext() == null) {
                                    return;
                                }

                                if (((ViewHolderDeals) h).mProgressBar_retailer_image_load != null)
                                    ((ViewHolderDeals) h).mProgressBar_retailer_image_load.setVisibility(View.GONE);

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);

                                if (view == null || view.getContext() == null) {
                                    return;
                                }

                                if (((ViewHolderDeals) h).mProgressBar_retailer_image_load != null)
                                    ((ViewHolderDeals) h).mProgressBar_retailer_image_load.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);

                                if (view == null || view.getContext() == null) {
                                    return;
                                }

                                if (((ViewHolderDeals) h).mProgressBar_retailer_image_load != null)
                                    ((ViewHolderDeals) h).mProgressBar_retailer_image_load.setVisibility(View.GONE);
                            }
                        });
            } else {
                vh.mImageViewRetailerLogo.setVisibility(View.GONE);
                vh.mTextViewRetailerName.setVisibility(View.VISIBLE);
                if (vh.mProgressBar_retailer_image_load != null)
                    vh.mProgressBar_retailer_image_load.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder h, String headerTitle) {
            // Header keys are turned into display text by getSectionTitle before being set on the
            // header holder.
            String headerText = getSectionTitle(headerTitle);
            HeaderViewHolder header = (HeaderViewHolder) h;
            header.setTitle(headerText);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            // Each new holder gets the shared event listener and the search-mode flag, which the
            // holder uses when populating the row.
            View v = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.row_for_product_list, null);
            ViewHolderDeals vh = new ViewHolderDeals(v);
            vh.setEventListener(eventListener);
            vh.setIsFromSearchScreen(isfromSearch);
            return vh;
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder footerViewHolder, Cursor headerCursor) {

        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder footerViewHolder) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Inflated against the parent without attaching, so the list_header layout keeps its
            // own layout params.
            View header = LayoutInflater.from(DealsListFragment.this.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(header);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // The key is read from the column whose index is the inherited flags value.
            return cursor.getString(flags);
        }

        public String getSectionTitle(Object headerItem) {
            String headerText = "";
            // The key is parsed as a byte, and only 38 yields "Deals". Any other number gives an
            // empty title, and a non-numeric key throws NumberFormatException.
            switch (Byte.parseByte((String) headerItem)) {
                case 38:
                    headerText = "Deals";
                    break;
            }
            return headerText;
        }

        /**
         * Holds the header's title TextView, looked up once when the holder is created.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String title) {
                titleView.setText(title);
            }
        }

        /**
         * Receives the taps reported by each ViewHolderDeals. A row tap opens the deal page, and a
         * share tap builds a share message.
         */
        private class DealEventListener implements ViewHolderDeals.ViewHolderDealsEventListener {

            @Override
            public void onRowClicked(View v, int type, String dealUrl, String dealTitle) {
                // The deal URL and title are passed to CustomWebViewActivity under the same extra
                // keys the info icon uses. Offline, a toast is shown instead.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                    intent.putExtra("CustomWebviewFragment#web_url", dealUrl);
                    intent.putExtra("CustomWebviewFragment#title", dealTitle);
                    startActivity(intent);
                } else {
                    ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available), getActivity());
                }
            }

            @Override
            public void onShareIconClicked(View v, int type, String productId,
                                           String productTitle, String productImageUrl,
                                           String productStoreTitle,
                                           String productStoreLogoUrl) {
                // The message is formatted from the share template with the deals label and the
                // product title. ShareHelper receives the image URL along with the shared image
                // loader.
                String shareMessage = String.format(getActivity().getResources()
                                .getString(R.string.share_coupons_msg),
                        getString(R.string.deals), productTitle);
                ShareHelper.shareMessage(productImageUrl, shareMessage,
                        getImageLoader(), getActivity());
            }
        }


    }

}
