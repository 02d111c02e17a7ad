/*
 * Shows the list of top popular stores for the user to mark as favourites, then posts the chosen
 * ids and moves on to the next screen. onCreate sets the log tag without a tab host, onCreateView
 * builds the recycler view, and onActivityCreated fetches the stores behind a progress dialog; a
 * good response fills the adapter through populateStores. Each row's heart icon adds or removes a
 * copy of its store in selectedStores, keyed by row position. The done menu item turns that map
 * into ids and posts them; the home button, an empty selection and either outcome of the post,
 * while the fragment is still attached, all lead to closeScreen.
 */
package com.mm.views.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.LauncherHelper;
import app.helper.ProgressDialogHelper;

import com.mm.views.R;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.TopPopularBrandStores;
import com.mm.views.model.TopPopularBrandsListResponse;
import com.mm.views.model.ViewHolderTopPopularStores;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopPopularStoresFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private String tag = "TopPopularStoresFragment";

    /**
     * Static, so the ids of the last submission outlive this fragment instance; filled by
     * submitSelectedStores as decimal strings and read when building the post body.
     */
    public static List selectedStoreIds = new ArrayList();
    /**
     * Selected stores keyed by adapter position; it holds copies made on tap, and a missing key
     * means the row is not selected.
     */
    public SparseArray selectedStores = new SparseArray();//position-store
    private CustomRecyclerView recyclerView;
    private ViewGroup rootView;

    /**
     * Every loaded store keyed by its position in the response list, rebuilt by populateStores.
     */
    public SparseArray storesByPosition = new SparseArray();

    /**
     * Built on first use by getDisplayOptions and reused for every row.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Created in onCreate on the main thread; ProgressDialogHelper receives it both when showing
     * and when dismissing the dialog.
     */
    private Handler handler;
    /**
     * Scroll positions that onScrollStateChanged compares to tell scrolling down from scrolling
     * up.
     */
    private int lastFirstVisiblePosition = 0, firstVisibleItem = 0;


    /*
    ==================================================================================
    Callback Method
    ==================================================================================
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetching starts here, after the view exists, so populateStores can set the adapter on
        // the recycler view made in onCreateView.
        loadTopPopularStores();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No tab host on this screen; the tag only labels the BaseFragment log lines.
        initHelper(false, tag);
        AppLog.debug(tag, "onCreate()");

        // Locks the host activity to portrait when the app config asks for it.
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Handler() binds to the looper of the thread running onCreate, which is the main thread.
        handler = new Handler();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done_selecting_top_popula, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.error(tag, "onCreateView");

        // Needed so onCreateOptionsMenu runs and the done item appears.
        setHasOptionsMenu(true);
        // Inflated without a parent, so full-size layout parameters are set by hand.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_top_poular_stores, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bindView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home closes the screen without posting anything; the done item posts the selection
            // first if there is one. Either way the superclass result is returned.
            case android.R.id.home:
                closeScreen();
                break;
            case R.id.menu_top_popular_stores:
                submitSelectedStores();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops the fetch or post in flight when leaving the screen; their callbacks then see a
        // cancelled call.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Saved for onScrollStateChanged, which compares it against the current first visible row.
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int currentFirstVisibleItem = view.getFirstVisiblePosition();

        // Hides the header when the first visible row is past both the position last reported by
        // onScroll and the one seen at the previous state change; shows it again when the first
        // row is above the previous one. Example: 6 at the previous change and 3 now shows the
        // header.
        if (currentFirstVisibleItem > firstVisibleItem && currentFirstVisibleItem > lastFirstVisiblePosition) {
            View headerLayoutContainers = rootView.findViewById(R.id.relative_layout_fav_label);

            if (headerLayoutContainers != null && headerLayoutContainers.isShown())
                headerLayoutContainers.setVisibility(View.GONE);
        } else if (currentFirstVisibleItem < lastFirstVisiblePosition) {
            View headerLayoutContainers = rootView.findViewById(R.id.relative_layout_fav_label);

            if (headerLayoutContainers != null && !headerLayoutContainers.isShown())
                headerLayoutContainers.setVisibility(View.VISIBLE);

        }
        // Remembered for the next state change.
        lastFirstVisiblePosition = currentFirstVisibleItem;
    }

    /**
     * Records in preferences that this step is done, launches the next post-splash activity and
     * finishes the host, which needs the fragment to still have an activity.
     */
    public void closeScreen() {
        AppPreferences.setPopularStoresDone(true);
        LauncherHelper.launchNextActivityAfterSplash(getActivity());

        getActivity().finish();
    }

    public void populateStores(ArrayList stores) {
        AppLog.debug(tag, "populateAddPopularStoresAsFav()");

        // Clears both maps first, so an earlier selection can't point at rows of the new list.
        selectedStores.clear();
        storesByPosition.clear();

        int i = 0;

        // A null list is treated as empty here, and the adapter reports zero rows for it.
        for (TopPopularBrandStores store : stores == null ? new ArrayList<TopPopularBrandStores>() : (ArrayList<TopPopularBrandStores>) stores) {
            storesByPosition.put(i, store);
            i++;
        }

        // A fresh adapter per load; it keeps the same list object that was passed in.
        TopPopularStoresAdapter listAdapter = new TopPopularStoresAdapter(getActivity(), stores);
        recyclerView.setAdapter(listAdapter);
    }

    private void loadTopPopularStores() {
        AppLog.debug(tag, "callGetTopPopularStoresWS()");

        // Cancelling the dialog cancels the fetch through cancelPendingCalls.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppLog.error(tag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        //Create the call and enqueue it
        Call call = RequestManager.getInstance().getTopStoreService(getActivity()).getTopStores();

        // Tracked so onPause or a dialog cancel can stop it; each callback removes it again.
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // Callbacks arriving after the fragment is detached or its activity is finishing
                // return at once, before touching the dialog or resources.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.debug(tag, "callGetTopPopularStoresWS: Inside onFailure");

                //Dismissed the dialog when response is received
                ProgressDialogHelper.dismissProgressOnHandler(handler);

                // The cached store service is reset after every handled fetch, success or failure.
                RequestManager.getInstance().resetTopStoreService();

                pendingCalls.remove(call);
                // A cancelled call ends here too, but only other failures show the network error
                // toast.
                if (!call.isCanceled())
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse");

                //Reset the service
                RequestManager.getInstance().resetTopStoreService();

                //Dismissed the dialog when response is received
                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response success");

                    TopPopularBrandsListResponse topPopularBrandsListResponse = (TopPopularBrandsListResponse) response.body();

                    // The store list is shown only when the body has status 200 and no error;
                    // other bodies just log, leaving the list empty.
                    if (topPopularBrandsListResponse.status == 200) {
                        AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response success : status Ok");

                        if (topPopularBrandsListResponse.error == null) {
                            AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response success : status Ok: success");

                            populateStores(topPopularBrandsListResponse.brandstores);

                        } else {
                            AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {
                        AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: response failure");
                    // For an HTTP error the server message is parsed and logged; the user sees
                    // nothing and the list stays empty.
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    String errorMsg = apiError.getMessage();
                    AppLog.debug(tag, "callGetTopPopularStoresWS: Inside OnResponse: Failure: errorMsg" + errorMsg);
                }

            }
        });
    }

    private void saveTopPopularStores() {
        AppLog.debug(tag, "callPostTopPopularStoresWS()");

        // As with the fetch, cancelling the dialog cancels the post.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppLog.error(tag, "ProgressBar : onCancel()");
                cancelPendingCalls();
            }
        }, null);

        // Turns the id list into its "[a, b]" string, adds the pending favourite ids of earlier
        // failed calls, strips the brackets and splits on commas with any surrounding spaces.
        // Example: [12, 7] and a pending "3," give "12", "7" and "3"; empty pieces are skipped by
        // the check below.
        List<String> idTexts = Arrays.asList((selectedStoreIds + "," + AppPreferences.getSelectedFavStores()).replaceAll("\\[", "").replaceAll("\\]", "").split("\\s*,\\s*"));

        // Each non-empty piece must be a whole number, or Long.parseLong throws
        // NumberFormatException. Example: pieces "12", "7", "3" and "" give [12, 7, 3].
        List<Long> storeIds = new ArrayList<>();
        for (int i = 0; i < idTexts.size(); i++) {
            String itemId = idTexts.get(i);
            if (!TextUtils.isEmpty(itemId)) {
                storeIds.add(Long.parseLong(itemId));
            }
        }


        //Create the call and enqueue it
        Call call = RequestManager.getInstance().getFavoriteStoreService(getActivity()).addFavoriteStores(storeIds);
        // Tracked like the fetch so a pause or a dialog cancel can stop the post.
        pendingCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.debug(tag, "callPostTopPopularStoresWS: Inside failure");
                t.printStackTrace();

                // A failed post, cancelled or not, still resets the service and leaves the screen;
                // the pending favourite ids in preferences stay as they were.
                RequestManager.getInstance().resetFavoriteStoreService();

                //Dismissed the dialog when response is received
                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);
                closeScreen();
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                //Dismissed the dialog when response is received
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                pendingCalls.remove(call);
                RequestManager.getInstance().resetFavoriteStoreService();

                // Only an HTTP success with status 200 and no error clears the pending favourite
                // ids and marks favourite sync as not done; all other outcomes leave them in
                // place.
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "callPostTopPopularStoresWS: Inside success");
                    CommonResponse categoryStoresResponse = (CommonResponse) response.body();

                    if (categoryStoresResponse.status == 200) {
                        AppLog.debug(tag, "callPostTopPopularStoresWS: Inside success: response : Ok");

                        if (categoryStoresResponse.error != null) {
                            AppLog.debug(tag, "callPostTopPopularStoresWS: Inside success: response : Ok : failure");

                        } else {

                            AppLog.debug(tag, "callPostTopPopularStoresWS: Inside success: response : Ok : success");

                            AppPreferences.setSelectedFavStores("");
                            AppPreferences.setFavoriteSyncDone(false);

                        }
                    } else {
                        AppLog.debug(tag, "callPostTopPopularStoresWS: Inside success: response : fail");
                    }
                } else {
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    String errorMsg = apiError.getMessage();
                    AppLog.debug(tag, "callPostTopPopularStoresWS: Inside Success: failure" + errorMsg);
                }

                // Every response that gets past the attachment check, good or bad, closes the
                // screen.
                closeScreen();
            }
        });
    }
	
	/*
	**==================================================================================
	** Private Methods
	**==================================================================================
	*/

    private ImageLoader getImageLoader() {
        // Taken once from the image loader's singleton and kept in the field.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    private DisplayImageOptions getDisplayOptions() {
        // Built once: grey placeholder while loading, on failure and for empty URLs, with memory
        // and disk caching and full-colour ARGB_8888 bitmaps.
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.color.color_light_grey)
                    .showImageOnFail(R.color.color_light_grey)
                    .showImageForEmptyUri(R.color.color_light_grey)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }
        return displayOptions;
    }

    private void bindView(View view) {
        // Lets BaseFragment hand the view to its tab helper, which does nothing here since none
        // was created; then the action bar gets an up arrow, which arrives as android.R.id.home
        // and closes the screen, so the host must be an AppCompatActivity with an action bar.
        super.attachView(view);
        AppLog.debug(tag, "bindView()");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.RecyclerView_top_popular_list);
        // Rows are stacked vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }

    private void submitSelectedStores() {

        // Rebuilds the static id list from the current selection, in key order.
        int selectedItemCount = selectedStores.size();

        selectedStoreIds.clear();
        if (selectedItemCount > 0) {

            for (int i = 0; i < selectedItemCount; i++) {

                int key = selectedStores.keyAt(i);

                // get the object by the key.
                TopPopularBrandStores store = (TopPopularBrandStores) selectedStores.get(key);
                // Each id is stored as text, later joined and parsed back in saveTopPopularStores.
                selectedStoreIds.add(store.id + "");
            }
        }


        // A list's text is never empty (an empty one prints "[]"), so in practice the selected
        // count decides between posting and closing.
        if (!TextUtils.isEmpty(selectedStoreIds.toString()) && selectedItemCount > 0) {
            saveTopPopularStores();
        } else {
            closeScreen();
        }
    }

	/*
	**==================================================================================
	** Private Classes
	**==================================================================================
	*/

    private class TopPopularStoresAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private Resources resources;

        private ArrayList stores;

        /**
         * Keeps the list passed in without copying it; a null list yields zero rows.
         */
        TopPopularStoresAdapter(Context context, ArrayList stores) {
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
            this.stores = stores;
        }

        /**
         * Draws the heart from whether selectedStores has this position, so a recycled row shows
         * the right state.
         */
        public void bindStore(final ViewHolderTopPopularStores viewHolder, final int position) {
            final TopPopularBrandStores brand = (TopPopularBrandStores) stores.get(position);

            if (selectedStores.get(position) == null) {
                viewHolder.mImageViewFavoriteIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_wrapper_favorite_disable));
            } else {
                viewHolder.mImageViewFavoriteIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_wrapper_favorite_enable));
            }

            // Loads the logo with the shared loader and display options.
            getImageLoader().displayImage(brand.mediumUrl, new ImageViewAware(viewHolder.mImageViewStoreLogo, false), getDisplayOptions(), null);

            viewHolder.mImageViewFavoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed when the row is bound; a tap adds a copy of the store
                    // under it or removes the entry, and swaps the heart to match.
                    if (selectedStores.get(position) == null) {

                        // Stored as a copy made by the copy constructor, so the selection holds
                        // its own object.
                        TopPopularBrandStores storeCopy = new TopPopularBrandStores(brand);
                        selectedStores.put(position, storeCopy);

                        viewHolder.mImageViewFavoriteIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_wrapper_favorite_enable));

                    } else {

                        selectedStores.remove(position);
                        viewHolder.mImageViewFavoriteIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_wrapper_favorite_disable));
                    }
                }
            });
            viewHolder.mTextViewStoreName.setText(brand.name);
            // The coupon count is hidden on every row of this screen.
            viewHolder.mTextViewCouponcount.setVisibility(View.GONE);
        }

        @Override
        public ViewHolderTopPopularStores onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = null;

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolderTopPopularStores viewHolder;

            // Inflated with the parent for its layout parameters but not attached, as RecyclerView
            // attaches rows itself.
            convertView = inflater.inflate(R.layout.row_for_add_stores_as_favorite, parent, false);
            viewHolder = new ViewHolderTopPopularStores(convertView);

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return stores == null ? 0 : stores.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindStore((ViewHolderTopPopularStores) holder, position);
        }
    }
}
