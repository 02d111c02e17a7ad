/*
 * Serves as a shared base for the app's fragments, bundling an optional tab host, tracking of
 * in-flight Retrofit calls, ad loading, a favourite-store menu badge and the location-alert
 * subscription request. A subclass calls initHelper from its own onCreate to opt into a
 * TabHostHelper. attachView and onActivityCreated then set that helper up and register this
 * fragment as the tab change listener, so calling initHelper later leaves those steps skipped.
 * Subclasses add each Call to pendingCalls before enqueuing it and remove it in their callbacks,
 * and cancelPendingCalls stops the rest. An ad is requested on every resume, and any open share
 * dialog is dismissed on pause.
 */
package com.mm.views.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationUtils;
import app.helper.ShareHelper;
import app.helper.TabHostHelper;
import app.helper.ToastHelper;

import com.google.android.gms.ads.AdView;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CommonResponse;

import java.util.ArrayList;

import ads.AdManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseFragment extends Fragment implements TabHost.OnTabChangeListener, AdManager.AdListener {
    private String baseTag = "BaseFragment";

    /**
     * Raw list of Retrofit Call objects filled by subclasses; it starts with room for one, and
     * cancelPendingCalls casts each element to Call, so only calls may be added.
     */
    protected ArrayList pendingCalls = new ArrayList(1);
    /**
     * Tag for the log lines of updateLocationAlert; it stays null until initHelper sets it.
     */
    private String logTag;
    /**
     * Created only when initHelper is asked for a tab host; every method that uses it checks for
     * null, so screens without tabs skip all tab work.
     */
    private TabHostHelper helper;

    //Ads
    protected AdView adView;
    /**
     * Made in onCreate and remade in onResume if missing; each resume asks it for a fresh ad with
     * this fragment as the listener.
     */
    private AdManager adLoader;

    /**
     * Hands the inflated view and the host activity to the tab helper so it can find and prepare
     * its tab host; does nothing without a helper.
     */
    public void attachView(View view) {

        if (helper != null) {
            helper.setup(view, getActivity());
        }

    }

    /**
     * Cancels only calls that have started and are not already cancelled, then empties the list in
     * every case, so an unstarted call is dropped from tracking without being cancelled. Retrofit
     * reports a cancelled call through onFailure, which is why callbacks such as those in
     * TopPopularStoresFragment check isCanceled before showing an error.
     */
    protected void cancelPendingCalls() {
        for (Call call : ((ArrayList<Call>) pendingCalls)) {

            if (call != null && !call.isCanceled() && call.isExecuted()) {
                call.cancel();
            }
        }
        pendingCalls.clear();
    }

    /**
     * Returns null when no tab helper was created.
     */
    public TabHost getTabHost() {
        return helper != null ? helper.getTabHost() : null;
    }


    protected void showErrorToast(String message, Context context) {
        ToastHelper.showToast(message, context);
    }

    /**
     * Must run before the view is attached and before onActivityCreated, since both check the
     * helper; passing false leaves the helper null but still records the log tag.
     */
    protected void initHelper(boolean tabhost, String logTag) {
        if (tabhost) helper = new TabHostHelper();
        this.logTag = logTag;
    }

    /**
     * Turns tab switching on or off through the helper; ignored when there is none.
     */
    public void setHelperEnabled(boolean enabled) {
        if (helper != null) {
            helper.setTabHostEnabled(enabled);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment as the tab listener, passing the saved state along to the
        // helper; skipped without a helper.
        if (helper != null) helper.setTabChangeListener(savedInstanceState, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so onResume, which runs after onCreate, normally finds it ready.
        adLoader = new AdManager();


    }

    @Override
    public void onPause() {
        // Closes any share dialog so none stays open while the fragment is paused.
        ShareHelper.dismissShareDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adLoader == null)
            adLoader = new AdManager();

        // Each resume replaces adView with what loadAd returns for the current activity, with this
        // fragment receiving the load callbacks.
        adView = adLoader.loadAd(getActivity(), this);

    }

    /**
     * Ad results need no handling here; both ad callbacks are empty.
     */
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires the FAVS action view of favorite_store_menu_items, which takes the item's clicks: a tap
     * goes to the fragment's menu_favorite_store handling, and the badge counts the favourite
     * stores (hidden at 0).
     */
    protected void bindFavoriteStoreMenu(Menu menu) {
        MenuItem favoriteStoreItem = menu.findItem(R.id.menu_favorite_store);
        View actionView = favoriteStoreItem.getActionView();
        actionView.setOnClickListener(v -> onOptionsItemSelected(favoriteStoreItem));
        // Counts the rows of the store table whose STORE_CHOOSER column equals the given selection
        // argument; the cursor is only needed for its size.
        Cursor favorites = requireActivity().getContentResolver().query(DataProviderContract.StoreTable.STORE_URI,
                null, "STORE_CHOOSER=?", new String[]{"24"}, null);
        // A null cursor counts as no favourites; a non-null one is closed straight after counting
        // so it is not left open.
        int count = favorites == null ? 0 : favorites.getCount();
        if (favorites != null) {
            favorites.close();
        }
        TextView countView = actionView.findViewById(R.id.txtCount);
        // Example: 3 matching rows show "3"; 0 rows clear the text and take the badge out of the
        // layout.
        countView.setText(count == 0 ? "" : String.valueOf(count));
        countView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Forwards tab switches to the helper together with the activity; ignored without a
        // helper.
        if (helper != null) helper.onTabChanged(getActivity(), tabId);
    }

    /**
     * Asks the server to turn location alerts on (true) or off (false); local preferences change
     * only after the server confirms.
     */
    public void updateLocationAlert(final boolean subscribe) {
        RequestManager.getInstance().getRegisterUserService(getActivity()).subscribeLocationAlerts(subscribe).enqueue(new Callback() {

                                                                                                     @Override
                                                                                                     public void onFailure(Call call, Throwable t) {
                                                                                                         // A network failure only logs and resets the cached
                                                                                                         // user service, leaving the stored alert setting
                                                                                                         // unchanged.
                                                                                                         AppLog.debug(logTag, "callSetLocationAletWS: onFailure");

                                                                                                         //Reset the service
                                                                                                         RequestManager.getInstance().resetUserService();

                                                                                                     }

                                                                                                     @Override
                                                                                                     public void onResponse(Call call, Response response) {

                                                                                                         // Touches only preferences and the request manager,
                                                                                                         // so it also runs after the user left the screen.
                                                                                                         AppLog.debug(logTag, "callSetLocationAletWS: onResponse");

                                                                                                         //Reset the service
                                                                                                         RequestManager.getInstance().resetUserService();

                                                                                                         // Preferences are written only when the HTTP call
                                                                                                         // succeeded, the body status is 200 and it carries
                                                                                                         // no error; every other outcome is just logged.
                                                                                                         if (response.isSuccessful()) {
                                                                                                             AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response success");

                                                                                                             CommonResponse commonResponse = (CommonResponse) response.body();

                                                                                                             if (commonResponse.status == 200) {
                                                                                                                 AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response success : status OK");

                                                                                                                 if (commonResponse.error == null) {
                                                                                                                     AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response success : status OK: success");

                                                                                                                     // Subscribing also sets the GPS permission flag if
                                                                                                                     // it is not set yet, then stores the alert as on;
                                                                                                                     // unsubscribing only stores it as off.
                                                                                                                     if (subscribe) {
                                                                                                                         AppLog.debug(logTag, "Inside success:callSetLocationAletWS:subscribe");
                                                                                                                         if (!LocationUtils.getGpsPermissionFlag())
                                                                                                                         {
                                                                                                                             LocationUtils.setGpsPermissionFlag(true);
                                                                                                                         }
                                                                                                                         AppPreferences.setLocationAlert(true);
                                                                                                                     } else {
                                                                                                                         AppLog.debug(logTag, "Inside success:callSetLocationAletWS:un subscribe");
                                                                                                                         AppPreferences.setLocationAlert(false);
                                                                                                                     }

                                                                                                                 } else {
                                                                                                                     AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response success : status OK: failure");
                                                                                                                 }
                                                                                                             } else {
                                                                                                                 AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response success : status Error");
                                                                                                             }
                                                                                                         } else {
                                                                                                             AppLog.debug(logTag, "callSetLocationAletWS: onResponse: response failure");
                                                                                                         }

                                                                                                     }
                                                                                                 }
        );
    }
}
