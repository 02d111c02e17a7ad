/*
 * Runs a loader query for the saved coupon rows and feeds the resulting cursor into a
 * one-line-per-row adapter. onCreate builds the banner ad view and shows a cancelable progress
 * dialog. Each onResume restarts loader 13, and onCursorLoaded then dismisses that dialog through
 * the same handler, swaps the cursor in, and posts a toast when no rows came back. Row clicks copy
 * columns 1 to 5 of the tapped row into extras for the manage screen, which is resolved by MIME
 * type. loadBannerAd attaches the ad view to the bottom container and requests an ad.
 */
package com.mm.views.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import com.mm.views.data.provider.DataProviderContract.SavedCouponTable;

import app.geofence.LocationUtils;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

/**
 * Shows the saved coupons from SavedCouponTable.SAVED_COUPON_URI through a CursorLoader. Tapping a row
 * opens the manage screen with that row's fields, and the add menu item opens the same screen
 * empty.
 */
public class SavedCouponsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Starts as a literal and is replaced by the title resource string once bindViews runs.
     */
    String title;

    private CouponCursorAdapter couponAdapter;
    private final String tag = "SavedCouponsListFragment";
    /**
     * Fixed at 6 in onActivityCreated and handed to the adapter. After that the adapter keeps its
     * own copy, and row clicks update only that copy.
     */
    private int selectedPosition;

    private LinearLayout bottomAdContainer = null;

    private TextView topBarText = null;

    private ViewGroup listRootView;

    private AdView adView;
    private Handler handler;

    /**
     * Delegates to onCursorLoaded, where the activity check, dialog dismissal and empty-list
     * handling are done.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor cursor) {
        onCursorLoaded(loader, cursor);
    }

    public SavedCouponsListFragment() {
        title = "Your Coupons";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // One AdView per fragment instance. loadBannerAd reattaches it to the container, and
        // onDestroy releases it.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);


        adView.setAdUnitId(getResources().getString(R.string.mediation_id_bottom_ads_new_version));

        // The handler must exist before the progress dialog is shown, because onCursorLoaded
        // dismisses that dialog through this same handler.
        handler = new Handler();
        ProgressDialogHelper.showCancelableProgressRes(R.string.progress_bar_message_loading_offers, false,
                handler, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflated without a parent, so the layout params on the next line are set explicitly to
        // fill the container.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_saved_coupons_list, null);
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                ));
        // Must run before topBarText is used below, because it assigns that field. It also casts
        // the host to AppCompatActivity to reach the action bar.
        bindViews(viewGroup);
        listRootView = viewGroup;
        topBarText.setVisibility(View.VISIBLE);
        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Row 6 of the cursor is drawn as selected until the user taps a row.
        setSelectedPosition(6);
        // Starts with no cursor; onCursorLoaded supplies one through swapCursor.
        couponAdapter = new CouponCursorAdapter(this, getActivity(), null, R.layout.list_header,
                getSelectedPosition());
        setListAdapter(couponAdapter);
    }

    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        if (listRootView != null) {
            View rootView = listRootView
                    .findViewById(R.id.fragment_saved_coupons_list_root_view);
            UIUtils.unbindViews(rootView);
            System.gc();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Kill loader if already alive
        getLoaderManager().destroyLoader(13);

        // start loader
        getLoaderManager().initLoader(13, null, SavedCouponsListFragment.this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        AppLog.debug(tag, "onListItemClick() " + position);
        // For a cursor adapter the item is the cursor moved to that row, so the column reads below
        // come from the tapped row.
        final Object obj = getListAdapter().getItem(position);
        if (obj instanceof Cursor) {
            couponAdapter.setSelectedPosition(position);
            final Cursor cursor = (Cursor) obj;
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Screen type 2 opens the manage screen with the row's fields; the add menu item sends
            // type 1 with no fields.
            intent.putExtra("com.geoqpons.savecoupon.screentype", (byte) 2);

            // These indexes depend on the table's column order, because the loader uses a null
            // projection and returns every column.
            intent.putExtra("com.geoqpons.savecoupon.productname", cursor.getString(1));
            intent.putExtra("com.geoqpons.savecoupon.couponimagepath", cursor.getString(5));
            intent.putExtra("com.geoqpons.savecoupon.couponvalue", cursor.getString(3));
            intent.putExtra("com.geoqpons.savecoupon.expireson", cursor.getString(2));
            intent.putExtra("com.geoqpons.savecoupon.extrainfo", cursor.getString(4));
            // ACTION_VIEW with only a MIME type, so the target must declare this type in an intent
            // filter.
            startActivity(intent.setType("vnd.android.cursor.dir/vnd.geoqpons.savecouponsmanageactivity"));
        }

    }

    private void bindViews(View view) {
        View actionBarTitleRef = view.findViewById(R.id.textView_actionbar_title_ref);
        actionBarTitleRef.setVisibility(View.GONE);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_header_my_coupons);
        title = getResources().getString(R.string.title_header_my_coupons);
        bottomAdContainer = (LinearLayout) view
                .findViewById(R.id.LinearLayout_BottomAd);

        topBarText = (TextView) view.findViewById(R.id.TextView_TopBar);
    }

    private void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    private int getSelectedPosition() {
        return selectedPosition;
    }

    public void loadBannerAd() {

        // Without a network the container is left untouched and no ad is requested.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }

        Location location = LocationUtils.getSavedLocation(getActivity(), true);
        AdRequest adRequest;

        // A saved location with a latitude or longitude of exactly 0 counts as unknown, and the ad
        // is requested without a location.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            adRequest = new AdRequest.Builder()
                    .setGender(AdRequest.GENDER_FEMALE)
                    .setLocation(
                            location).build();
        } else {
            adRequest = new AdRequest.Builder()
                    .setGender(AdRequest.GENDER_FEMALE).build();
        }

        // The same AdView is added on every call, and a view cannot have two parents. Clearing the
        // container first lets repeated calls succeed.
        if (bottomAdContainer.getChildCount() != 0) {
            bottomAdContainer.removeAllViews();
        }

        bottomAdContainer.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A null projection, selection and arguments return every column of every saved coupon,
        // sorted by the product sort order.
        return new CursorLoader(getActivity(), // context
                SavedCouponTable.SAVED_COUPON_URI, // uri
                null, // projection
                null, // selection
                null, // selection args
                SavedCouponTable.PRODUCT_SORT_ORDER); // sort order
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        // Skipped when the fragment is no longer attached, since the dialog, adapter and toast all
        // need the activity.
        if (getActivity() != null) {

            ProgressDialogHelper.dismissProgressOnHandler(handler);

            // swapCursor does not close the old cursor; the loader owns and closes it.
            couponAdapter.swapCursor(cursor);

            if (cursor != null) {
                AppLog.info(tag, "  onLoadFinished() " + cursor.getCount());


                if (cursor.getCount() == 0) {
                    // Posted rather than shown directly; EmptyCursorRunnable checks attachment
                    // again when it runs.
                    handler.post(new EmptyCursorRunnable(this));
                }
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        couponAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items first so the list menu is not added twice when the host already
        // filled the menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.list_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            getActivity().finish();
            break;
        case R.id.menu_add_list:
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("com.geoqpons.savecoupon.screentype", (byte) 1);
            startActivity(intent
                    .setType("vnd.android.cursor.dir/vnd.geoqpons.savecouponsmanageactivity"));
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The saved coupons, one row each: the product name; the selected row is marked. */
    static class CouponCursorAdapter extends ResourceCursorAdapter {
        /**
         * Compared with each row's cursor position in bindView; it is independent of the
         * fragment's own field.
         */
        private int selectedPosition;

        CouponCursorAdapter(SavedCouponsListFragment fragment, Context context, Cursor cursor, int layout,
                int selectedPosition) {
            super(context, layout, cursor, 0);
            this.selectedPosition = selectedPosition;
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            // Rebinds the visible rows so the previously selected row loses its highlight.
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.TextView_list_header_title)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow(SavedCouponTable.PRODUCT_NAME)));
            view.setSelected(cursor.getPosition() == selectedPosition);
        }
    }

    /** No saved coupon yet: says so. */
    static class EmptyCursorRunnable implements Runnable {
        private final SavedCouponsListFragment fragment;

        EmptyCursorRunnable(SavedCouponsListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The toast may run after the fragment is detached, so it only shows while an activity
            // is attached.
            if (fragment.getActivity() != null) {
                ToastHelper.showCenteredToast(R.string.no_my_coupons, fragment.getActivity());
            }
        }
    }
}
