/*
 * Shows the user's shopping-list groups from a local content provider, lets the user create,
 * rename, delete and share them, and keeps the local tables in step with a remote service. On
 * resume it does one of three things. After the item screen it only reloads. When local edits are
 * pending it uploads all groups, items and local item images. Otherwise it downloads the server
 * copy over the local tables. Loader 20 supplies groups with item counts for the list, and loader
 * 19 supplies store names for the name autocomplete. The groupId, groupName and listItemCount
 * fields hold the current group that dialogs, sharing and deletion act on.
 */
package com.mm.views.ui;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import com.mm.views.data.provider.DataProviderContract.ItemListTable;
import com.mm.views.data.provider.DataProviderContract.ListTable;
import com.mm.views.data.provider.DataProviderContract.StoreNameTable;
import app.helper.FileHelper;
import app.geofence.LocationUtils;
import com.mm.views.model.GroupList;
import com.mm.views.model.ItemList;
import com.mm.views.model.ShoppingListResponse;
import com.mm.views.model.StoreList;
import com.mm.views.model.StoreNameResponseList;
import com.mm.views.model.ViewHolderGroupList;
import app.api.RequestManager;
import app.api.ErrorParser;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.ListItemActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CursorRecyclerAdapter;
import com.mm.views.ui.widget.CustomRecyclerView;
import app.helper.AnalyticsHelper;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the shopping list groups.
 */
public class ListGroupFragment extends AuthBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Autocomplete adapter over groupNames. It is replaced by a new instance whenever the name
     * list changes and is also attached to the rename dialog's input.
     */
    private GroupNameAdapter groupNameAdapter;
    private AutoCompleteTextView groupNameInput;
    /**
     * Holds the banner ad. It stays null until setupViews runs, which is why the ad callbacks
     * check it before use.
     */
    private LinearLayout bottomAdLayout = null;

    /**
     * Group list adapter, created in setupViews without a cursor and fed by loader 20.
     */
    private GroupListAdapter adapter;
    /**
     * Id of the current group, set by a row click, long click, share button or a newly created
     * group. deleteGroup, renameGroup and loadShareItems build their selections from it.
     */
    private int groupId;
    /**
     * Name of the current group. createGroupFromInput also stores the trimmed typed text here
     * before inserting.
     */
    private String groupName;
    /**
     * Item count of the current group when set from a loader 20 row. onLoadFinished also
     * overwrites it with the row count of whichever cursor arrived, so after a load it can hold
     * the number of groups or store names.
     */
    private int listItemCount = 0;
    /**
     * Posts to the thread that created it in onCreate, the main thread; progress dialogs and the
     * deferred focus in onLoadFinished run through it.
     */
    private Handler handler;
    /**
     * Store names offered as autocomplete suggestions. They are rebuilt from loader 19 and kept
     * sorted when names are added or renamed locally.
     */
    private ArrayList<String> groupNames;
    /**
     * The dialog currently shown. Button handlers dismiss it through this field, so every show
     * path assigns it before calling show.
     */
    private AlertDialog alertDialog;
    /**
     * Formatted lines of the current group's items, refilled by loadShareItems before every share.
     */
    private ArrayList<String> shareItems;
    /**
     * Row id returned by the last insertGroup. onLoadFinished compares it with loader 20 rows to
     * find the new group.
     */
    private int lastCreatedGroupId;
    /**
     * Set when a group was just created, so the next loader 20 result selects that group and
     * offers to add items. It is cleared on that result.
     */
    private boolean pendingSelect = false;
    /**
     * Set when the item screen is opened, so the next onResume only reloads the local list instead
     * of contacting the server.
     */
    private boolean needsReload = false;
    /**
     * Root of the inflated layout. setupViews and onDestroy find their child views through it.
     */
    private ViewGroup rootView;

    /**
     * Updated by the global layout listener. It decides whether an empty-name submit shows a
     * warning dialog or only focuses the input to raise the keyboard.
     */
    private boolean keyboardVisible = false;

    /**
     * Mode flags passed to the GroupListAdapter constructor. setupViews sets them to -1 just
     * before the adapter is created.
     */
    private int adapterFlags;

    /**
     * Builds the JSON of all groups and their items. Local item images are put
     * into the bundle under the file name they are uploaded with.
     */
    private Bundle buildShoppingListBundle() {
        // The loader is built only to run its query synchronously on the calling thread, with the
        // SQL text passed as the selection of the raw URI. The left outer join yields one row per
        // item, plus one row with null item columns for a group that has no items, sorted by group
        // name. Columns 0 to 8 are read by index below, so the select list order must not change.
        Cursor cursor = new CursorLoader(getActivity(), ListTable.LIST_RAW_URI, null,
                "select tbl_list._id _id,tbl_list.group_name GROUP_NAME,tbl_item_list._id, tbl_item_list.group_id, tbl_item_list.item_name,tbl_item_list.item_quantity, tbl_item_list.is_item_bought,tbl_item_list.item_note,tbl_item_list.item_image_path from tbl_list left outer join tbl_item_list on tbl_list._id=tbl_item_list.group_id order by tbl_list.group_name",
                null, null).loadInBackground();
        // The bundle holds the JSON under "shopping_list" plus one entry per local image. Each
        // image entry is keyed by its upload file name and holds the local path;
        // postShoppingListToServer turns these into multipart parts.
        Bundle bundle = new Bundle();
        StringBuilder builder = new StringBuilder("[");
        // With no cursor or no rows the loop is skipped and the JSON is just "[]".
        if (cursor != null && cursor.getCount() > 0) {
            String imagePrefix = AppPreferences.getUserId();
            // The value -1 means no group is open yet. Each row's group id is compared with it to
            // detect the first row of a new group.
            int lastListId = -1;
            while (cursor.moveToNext()) {
                int listId = cursor.getInt(0);
                String listName = cursor.getString(1);
                int itemId = cursor.getInt(2);
                int itemGroupId = cursor.getInt(3);
                String itemName = cursor.getString(4);
                String quantity = cursor.getString(5);
                int itemBought = cursor.getInt(6);
                String note = cursor.getString(7);
                String imagePath = cursor.getString(8);
                String image;
                // Remote image paths are sent unchanged. A local file is named
                // "<userId>_<itemId>.png" in the JSON and recorded in the bundle under that name,
                // so item 12 is uploaded as "<userId>_12.png". An empty path becomes an empty
                // string.
                if (!TextUtils.isEmpty(imagePath)) {
                    if (!FileHelper.isLocalPath(imagePath)) {
                        image = imagePath;
                    } else {
                        image = imagePrefix + "_" + itemId + ".png";
                        bundle.putString(image, imagePath);
                    }
                } else {
                    image = "";
                }
                AppLog.debug("ListGroupFragment", "groupId " + listId);
                AppLog.debug("ListGroupFragment", "itemId " + itemId);
                AppLog.debug("ListGroupFragment", "itemGroupId" + itemGroupId);
                AppLog.debug("ListGroupFragment", "itemName " + itemName);
                AppLog.debug("ListGroupFragment", "groupName " + listName);
                AppLog.debug("ListGroupFragment", "ItemQuantity " + quantity);
                AppLog.debug("ListGroupFragment", "note " + note);
                AppLog.debug("ListGroupFragment", "imagePath " + imagePath);
                AppLog.debug("ListGroupFragment", "itemBought " + itemBought);

                // Example: rows (3, Bread, item 7), (3, Bread, item 8) and (5, Milk, no item) give
                // [{"externalId":3,"name":"Bread","items":[{..7},{..8}]},{"externalId":5,"name":"Milk","items":[]}].
                // Each new id closes the previous group and opens its own; a row with the same id
                // writes a comma first.
                if (listId != lastListId) {
                    // A new group starts: close the previous one
                    if (lastListId != -1) {
                        builder.append("]},");
                    }
                    builder.append("{\"externalId\":").append(listId)
                            .append(",\"name\":\"").append(escapeJson(listName))
                            .append("\",\"items\":[");
                    lastListId = listId;
                } else {
                    builder.append(",");
                }

                // An empty item name is what the null row of an item-less group gives, so no item
                // object is written and that group's array stays empty.
                if (!TextUtils.isEmpty(itemName)) {
                    builder.append("{\"name\":\"").append(escapeJson(itemName))
                            .append("\",\"externalId\":").append(itemId)
                            .append(",\"status\":").append(itemBought)
                            .append(",\"quantity\":\"").append(escapeJson(quantity))
                            .append("\",\"notes\":\"").append(escapeJson(note))
                            .append("\",\"imagePath\":\"").append(escapeJson(image))
                            .append("\"}");
                }

                // Only the last row closes the final group; every earlier group is closed when the
                // next group starts.
                if (cursor.isLast()) {
                    builder.append("]}");
                }
            }
        }
        // The cursor was opened here and is closed here once every row has been read.
        if (cursor != null) {
            cursor.close();
        }
        // Closes the outer array in both the empty and the filled case.
        builder.append("]");
        AppLog.debug("test", "json = " + builder.toString());
        bundle.putString("shopping_list", builder.toString());
        return bundle;
    }

    /**
     * Escapes a value for use inside a JSON string literal; null becomes an empty string.
     */
    private static String escapeJson(String value) {
        // StringBuilder.append writes a null String as the text null, so a null quantity or note
        // is returned as an empty string instead.
        if (value == null) {
            return "";
        }
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in quotes, which the substring then strips. For example a"b becomes "a\"b" and then
        // a\"b, ready to sit between the quotes the caller writes.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Deletes the current group and its items.
     */
    private void deleteGroup() {
        // Marks local data as changed before deleting. postShoppingListToServer clears this flag
        // only after a successful upload.
        AppPreferences.setPendingUpload(true);
        // Both deletes use the current groupId: the group row by _id and its items by GROUP_ID, so
        // no items of the deleted group remain.
        getActivity().getContentResolver().delete(ListTable.LIST_URI, "_id = " + groupId, null);
        getActivity().getContentResolver().delete(ItemListTable.ITEM_LIST_URI, "GROUP_ID = " + groupId, null);
    }

    /**
     * Focuses the group name input and shows the soft keyboard.
     */
    private void focusGroupInput() {
        // requestFocusFromTouch takes focus even in touch mode, so showSoftInput has a focused
        // field to open the keyboard for.
        groupNameInput.requestFocusFromTouch();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(groupNameInput, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAdapterFlags(-1);

        // The screen view is recorded twice under the same event name, once through the inherited
        // tracker and once through AnalyticsHelper.
        trackEvent("SHOPLIST_VIEW", null, null, null, null, null);

        AnalyticsHelper.logEvent("SHOPLIST_VIEW", null);

    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // When no ad arrives the strip is hidden. onAdLoaded shows it again.
        if (bottomAdLayout != null) {
            bottomAdLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdLoaded() {

        if (null != bottomAdLayout) {
            // Any earlier ad view is removed so the layout holds only the current adView, then the
            // strip is made visible.
            if (0 != bottomAdLayout.getChildCount()) {
                bottomAdLayout.removeAllViews();
            }
            bottomAdLayout.addView(adView);
            bottomAdLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initHelper(false, "ListGroupFragment");

        // Portrait is locked only when the app config asks for it.
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Created in onCreate, so it is bound to the main thread's looper.
        handler = new Handler();

        // Both lists are created here, before any loader callback or share can use them.
        groupNames = new ArrayList<>();
        shareItems = new ArrayList<>();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        // Loader 19 loads store names that are not of type LoyaltyCard, ordered by StoreName.
        // Loader 20 uses count(tbl_item_list.group_id), which skips the nulls of the outer join,
        // so a group without items reports 0 rather than 1. Its columns are _id, GROUP_NAME and
        // list_item_count, read by index in onGroupClicked.
        if (id == 19) {
            loader =
                    new CursorLoader(getActivity(), StoreNameTable.STORE_NAME_URI, null,
                            "STORE_TYPE != 'LoyaltyCard'", null,
                            "StoreName");
        } else if (id == 20) {

            // Groups with the number of their items
            loader =
                    new CursorLoader(getActivity(), ListTable.LIST_RAW_URI, null,
                            "select tbl_list._id _id,tbl_list.group_name GROUP_NAME,count(tbl_item_list.group_id) list_item_count from tbl_list left outer join tbl_item_list on tbl_list._id=tbl_item_list.group_id group by tbl_list._id order by tbl_list.group_name",
                            null, null);

        }

        // Any other id returns null.
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuinflater) {

        // The menu is cleared first so repeated calls do not stack the three inflated menus. The
        // superclass runs both before and after the inflation.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuinflater);
        menuinflater.inflate(R.menu.favorite_store_menu_items, menu);
        menuinflater.inflate(R.menu.search_menu_items, menu);
        menuinflater.inflate(R.menu.sync_menu_items, menu);
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // Inflated without a parent, so the root gets no layout params from XML; MATCH_PARENT
        // params are set on it below.
        ViewGroup viewgroup = (ViewGroup) inflater.inflate(R.layout.fragment_shopping_list_group, null);
        Toolbar toolbar = (Toolbar) viewgroup.findViewById(R.id.textView_actionbar_title_ref);

        // Inside HomeActivity the toolbar is hidden. Elsewhere it becomes the support action bar.
        if (getActivity() instanceof HomeActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        viewgroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // rootView must be set before setupViews, which finds every child view through it.
        rootView = viewgroup;
        setupViews();
        return viewgroup;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (rootView != null) {
            // Unbinds the views under the root layout. rootView is null if onCreateView never ran.
            UIUtils.unbindViews(rootView.findViewById(R.id.fragment_list_root_view));

            System.gc();
        }

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called for either loader, but only the group adapter holds a cursor, so only it drops
        // its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up finishes the host activity.
                getActivity().finish();
                break;
            case R.id.menu_favorite_store:
                Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);
                // CLEAR_TOP brings an existing instance of the target activity to the front of the
                // task instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;

            case R.id.menu_search:
                Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(searchIntent);

                break;

            case R.id.menu_sync:

                // A manual sync uploads the local lists. A successful reply then replaces the
                // local tables.
                postShoppingListToServer();

                break;

            default:
                break;

        }

        // Every case falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ads are released only outside HomeActivity, matching onResume, which loads them only
        // there.
        if (!(getActivity() instanceof HomeActivity)) {
            releaseAd();
        }
        // Cancels in-flight calls. Their onFailure sees isCanceled and skips the error toast.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the item screen (needsReload is set by openListItemActivity) the list is only
        // re-queried. The flag is cleared so the next resume syncs again.
        if (needsReload) {
            needsReload = false;
            restartGroupLoader();
        } else {

            // If not synced yet, the server copy is downloaded. If synced with pending local
            // changes, the store names are loaded and the local lists are uploaded. In every other
            // case the server copy is downloaded as well, so each resume without needsReload
            // contacts the server.
            if (!AppPreferences.isSynced()) {

                fetchShoppingListFromServer();
            } else if (AppPreferences.hasPendingChanges()) {
                initStoreNameLoader();
                postShoppingListToServer();
            } else {

                fetchShoppingListFromServer();
            }
        }

        if (!(getActivity() instanceof HomeActivity)) {
            String bannerAdKey = getResources().getString(R.string.banner_ads_mediation_key);

            // AdView accepts its ad unit id only once, so the id is set only while it is still
            // empty.
            if (TextUtils.isEmpty(adView.getAdUnitId())) {
                adView.setAdUnitId(bannerAdKey);
            }
            loadBannerAd();

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    private void createGroupFromInput() {
        if (groupNameInput != null) {
            // If the input is null, groupName keeps its previous value and that value is what gets
            // checked below.
            groupName = groupNameInput.getText().toString().trim();
        }

        if (!TextUtils.isEmpty(groupName)) {
            // pendingSelect must be set before the loader restarts, so that its result selects the
            // new group and shows dialog 47.
            pendingSelect = true;
            // insertGroup records lastCreatedGroupId, which onLoadFinished then looks for among
            // the reloaded rows.
            insertGroup(groupName);
            restartGroupLoader();
            // The group name is also stored as a store name, so it appears in later autocomplete
            // suggestions.
            addStoreName(groupName);
            groupNameInput.setText("");
            groupNameInput.setHint(getResources().getString(R.string.shopping_list_enter_group_hint));

            trackEvent("SHOPLIST_CREATE", groupName, null, null, null, null);
            AnalyticsHelper.logEvent("SHOPLIST_CREATE", null);
        }

        // The keyboard is hidden whether or not a group was created.
        UIUtils.hideKeyboard(getActivity(), groupNameInput);

    }

    private void setupViews() {

        // Builds the custom action bar. Outside HomeActivity the add icon is hidden and the back
        // icon finishes the activity.
        View actionBar = UIUtils.createActionBarFromResource(R.string.title_shopping_list, false, false, false, (AppCompatActivity) getActivity());

        if (!(getActivity() instanceof HomeActivity) && actionBar != null) {

            ImageView imageViewAddIcon = (ImageView) actionBar.findViewById(R.id.ImageView_Slide_Menu_Adjecent_icon);
            imageViewAddIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_title_add));
            imageViewAddIcon.setVisibility(View.GONE);

            ImageView imageViewBack = (ImageView) actionBar.findViewById(R.id.ImageView_Slide_Menu_icon);
            imageViewBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_arrow_back));
            imageViewBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
            imageViewBack.setVisibility(View.VISIBLE);
        }

        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);

        final RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_list_root_view);
        // The listener fires on every layout pass of the root, which is how a keyboard opening or
        // closing is noticed.
        ViewTreeObserver observer = rootLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (rootLayout != null) {
                    Rect r = new Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);

                    // The keyboard counts as shown when it takes more than 100px of the screen
                    int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                    // Example: with a root view height of 1920 and a visible frame from 0 to 1200,
                    // heightDiff is 720, so the keyboard counts as shown. With a frame from 0 to
                    // 1880 the gap is 40, so it counts as hidden.
                    if (heightDiff > 100) {
                        keyboardVisible = true;
                    } else {
                        keyboardVisible = false;
                    }
                }
            }
        });

        groupNameInput = (AutoCompleteTextView) rootView.findViewById(R.id.AutoCompleteTextView_enter_group_name);
        // Tablets show a Go action key, and the listener below accepts Done and Go alike.
        if (UIUtils.isTablet(getActivity())) {
            groupNameInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
        groupNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {

                    // For an empty or whitespace-only name, dialog 43 warns if the keyboard is
                    // already up. Otherwise the field is focused so the keyboard appears.
                    if (TextUtils.isEmpty(groupNameInput.getText().toString().trim())) {

                        if (keyboardVisible) {
                            showMessageDialog(43);
                        } else {
                            focusGroupInput();
                        }
                    } else {
                        createGroupFromInput();
                    }
                    // Returning true consumes Done or Go. Every other action returns false and
                    // gets the default handling.
                    return true;
                }
                return false;
            }
        });

        ((Button) rootView.findViewById(R.id.Button_add_item)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button applies the same rule as the keyboard action, so both ways of
                // submitting behave alike.
                if (TextUtils.isEmpty(groupNameInput.getText().toString().trim())) {
                    if (keyboardVisible) {
                        showMessageDialog(43);
                    } else {
                        focusGroupInput();
                    }
                } else {
                    createGroupFromInput();
                }
            }
        });

        RecyclerView.LayoutManager rlm = new LinearLayoutManager(getActivity());
        RecyclerView rv = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_shopping_group_list);
        rv.setLayoutManager(rlm);
        setAdapterFlags(-1);
        // The adapter starts without a cursor. Loader 20's result is swapped in by onLoadFinished.
        adapter = new GroupListAdapter(getActivity(), null, null, getAdapterFlags());
        rv.setAdapter(adapter);

    }

    /**
     * Downloads the shopping lists from the server.
     */
    private void fetchShoppingListFromServer() {

        // Cancelling the progress dialog cancels all pending calls, including this one.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.debug("ListGroupFragment", "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);

        Call<ShoppingListResponse> call =
                RequestManager.getInstance().getShoppingListService(getActivity()).getShoppingListDetails();

        // Registered so onPause or a dialog cancel can cancel it. Both callbacks remove it again
        // once they run past the attach check.
        pendingCalls.add(call);
        call.enqueue(new Callback<ShoppingListResponse>() {

            @Override
            public void onFailure(Call<ShoppingListResponse> call, Throwable t) {

                // If the fragment is detached or the activity is finishing, the callback returns
                // at once, because the resources and loaders used below need an attached fragment.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                AppLog.info("ListGroupFragment", "callGetShopppingListFromServer: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                // The service is reset after every call, whether it succeeded or failed.
                RequestManager.getInstance().resetShoppingListService();

                pendingCalls.remove(call);
                // Cancelled calls also arrive here; the toast is shown only for other failures.
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }

                // The data is marked synced even after a failure, and the local list is then
                // shown.
                if (!AppPreferences.isSynced()) {

                    AppPreferences.setSynced(true);
                }
                restartGroupLoader();

            }

            @Override
            public void onResponse(Call<ShoppingListResponse> call, Response<ShoppingListResponse> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info("ListGroupFragment", "callGetShopppingListFromServer: Inside OnResponse");

                RequestManager.getInstance().resetShoppingListService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);

                // The local tables are replaced only when the HTTP call succeeded, the body's
                // status is 200 and its error is null. Any other outcome is only logged, and the
                // existing local data stays in place.
                if (response.isSuccessful()) {

                    AppLog.info("ListGroupFragment", "callGetShopppingListFromServer: Inside OnResponse: response success");

                    ShoppingListResponse shoppingListResponse = response.body();

                    if (shoppingListResponse.status == 200) {

                        AppLog.info("ListGroupFragment",
                                "callGetShopppingListFromServer: Inside OnResponse: response success : status Ok");

                        if (shoppingListResponse.error == null) {

                            AppLog.info("ListGroupFragment",
                                    "callGetShopppingListFromServer: Inside OnResponse: response success : status Ok: success");

                            saveShoppingList(getActivity(), shoppingListResponse);
                        } else {
                            AppLog.info("ListGroupFragment",
                                    "callGetShopppingListFromServer: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {

                        AppLog.info("ListGroupFragment",
                                "callGetShopppingListFromServer: Inside OnResponse: response success : status false");
                    }

                } else {

                    AppLog.info("ListGroupFragment", "callGetShopppingListFromServer: Inside OnResponse: response failure");

                    AppLog.info("ListGroupFragment",
                            "callGetShopppingListFromServer: Inside OnResponse: Failure: errorMsg"
                                    + ErrorParser.parse(response, getActivity()).getMessage());

                }

                // Every response path marks the data synced, reloads the groups and then checks
                // whether the store names need refreshing.
                if (!AppPreferences.isSynced()) {

                    AppPreferences.setSynced(true);
                }
                restartGroupLoader();
                refreshStoreData();
            }

        });
    }

    /**
     * Requests the updated store names from the server.
     */
    private void fetchStoreNamesFromServer() {

        AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS()");

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_getting_store_name, getActivity(), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.debug("ListGroupFragment", "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);

        Call<StoreNameResponseList> call =
                RequestManager.getInstance().getStoreNameService(getActivity()).getStoreNames();

        pendingCalls.add(call);
        call.enqueue(new Callback<StoreNameResponseList>() {

            @Override
            public void onFailure(Call<StoreNameResponseList> call, Throwable t) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                // As with the list service, the store name service is reset after every call.
                RequestManager.getInstance().resetStoreNameService();

                pendingCalls.remove(call);
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }

                // On failure the store names come from the local table, and the group list is
                // reloaded too.
                initStoreNameLoader();
                restartGroupLoader();
            }

            @Override
            public void onResponse(Call<StoreNameResponseList> call, Response<StoreNameResponseList> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS: Inside OnResponse");

                RequestManager.getInstance().resetStoreNameService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS: Inside OnResponse: response success");

                    StoreNameResponseList storeNameResponseList = response.body();

                    // The store names are saved only for HTTP success, status 200 and no error.
                    if (storeNameResponseList.status == 200) {

                        AppLog.info("ListGroupFragment",
                                "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok");

                        if (storeNameResponseList.error == null) {

                            AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok: success");

                            saveStoreNames(getActivity(), storeNameResponseList.brandstores);
                        } else {
                            AppLog.info("ListGroupFragment",
                                    "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok: failure");

                        }
                    } else {

                        AppLog.info("ListGroupFragment",
                                "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status false");

                    }

                } else {

                    AppLog.info("ListGroupFragment", "callGetStoreNamesFromServerWS: Inside OnResponse: response failure");

                    AppLog.info("ListGroupFragment",
                            "callGetStoreNamesFromServerWS: Inside OnResponse: Failure: errorMsg"
                                    + ErrorParser.parse(response, getActivity()).getMessage());

                }
                // Every response reloads the names from the local table, whether or not they were
                // refreshed.
                initStoreNameLoader(); // load from local data

            }

        });

    }

    /**
     * Uploads the local shopping lists and their item images to the server.
     */
    private void postShoppingListToServer() {

        // The flag is cleared only once the server has accepted the upload, so a failed request
        // keeps the local changes pending.
        Bundle params = buildShoppingListBundle();

        List<MultipartBody.Part> mParts = new ArrayList<>();

        // The keys are "shopping_list", holding the JSON, and one key per local image added by
        // buildShoppingListBundle.
        List<String> listMultipart = new ArrayList<>(params.keySet());

        int mulitSize = listMultipart.size();

        for (int j = 0; j < mulitSize; j++) {

            // Entries with an empty key or value are skipped. Every other non-JSON entry becomes a
            // file part named by its key, such as "<userId>_12.png", with the local file's own
            // name as the file name.
            if (!TextUtils.isEmpty(params.getString(listMultipart.get(j))) && !TextUtils.isEmpty(listMultipart.get(j))) {
                if (!listMultipart.get(j).equalsIgnoreCase("shopping_list")) {

                    File f = new File(params.getString(listMultipart.get(j)));

                    RequestBody mRequestBodyImage = RequestBody.create(MediaType.parse("multipart/form-data"), f);

                    mParts.add(MultipartBody.Part.createFormData(listMultipart.get(j), f.getName(), mRequestBodyImage));
                }
            }
        }
        // The JSON text is sent as its own request body next to the image parts.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), params.getString("shopping_list"));

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.debug("ListGroupFragment", "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);

        Call<ShoppingListResponse> call =
                RequestManager.getInstance().getShoppingListService(getActivity()).postShoppingListDetails(requestBody, mParts);

        pendingCalls.add(call);
        call.enqueue(new Callback<ShoppingListResponse>() {

            @Override
            public void onFailure(Call<ShoppingListResponse> call, Throwable t) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info("ListGroupFragment", "callPostShopppingListToServer: Inside onFailure");

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                RequestManager.getInstance().resetShoppingListService();

                pendingCalls.remove(call);
                if (!call.isCanceled()) {
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                }

                // A failed upload also marks the data synced, and the local list is shown.
                if (!AppPreferences.isSynced()) {

                    AppPreferences.setSynced(true);
                }

                restartGroupLoader();
            }

            @Override
            public void onResponse(Call<ShoppingListResponse> call, Response<ShoppingListResponse> response) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppLog.info("ListGroupFragment", "callPostShopppingListToServer: Inside OnResponse");
                RequestManager.getInstance().resetShoppingListService();

                ProgressDialogHelper.dismissProgressOnHandler(handler);

                pendingCalls.remove(call);

                if (response.isSuccessful()) {

                    AppLog.info("ListGroupFragment", "callPostShopppingListToServer: Inside OnResponse: response success");

                    ShoppingListResponse shoppingListResponse = response.body();
                    if (shoppingListResponse.status == 200) {

                        AppLog.info("ListGroupFragment",
                                "callPostShopppingListToServer: Inside OnResponse: response success : status Ok");

                        if (shoppingListResponse.error == null) {

                            AppLog.info("ListGroupFragment",
                                    "callPostShopppingListToServer: Inside OnResponse: response success : status Ok: success");

                            // The pending flag is cleared first. The server's reply then replaces
                            // the local groups and items through saveShoppingList.
                            AppPreferences.setPendingUpload(false);
                            saveShoppingList(getActivity(), shoppingListResponse);
                        } else {
                            AppLog.info("ListGroupFragment",
                                    "callPostShopppingListToServer: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {

                        AppLog.info("ListGroupFragment",
                                "callPostShopppingListToServer: Inside OnResponse: response success : status false");
                    }

                } else {

                    AppLog.info("ListGroupFragment", "callPostShopppingListToServer: Inside OnResponse: response failure");

                    AppLog.info("ListGroupFragment",
                            "callPostShopppingListToServer: Inside OnResponse: Failure: errorMsg"
                                    + ErrorParser.parse(response, getActivity()).getMessage());

                }

                if (!AppPreferences.isSynced()) {

                    AppPreferences.setSynced(true);
                }
                // As after a download, the group list is reloaded and the store name cache is
                // checked.
                restartGroupLoader();
                refreshStoreData();
            }

        });

    }

    /**
     * Checks if Stores cache is stale and needs to be refreshed with server
     */
    private void refreshStoreData() {

        // saveStoreNames sets the timestamp only when the server sent at least one store. An empty
        // reply therefore leaves the cache expired, and the next refresh asks the server again.
        if (AppPreferences.isTimeStampStoreExpired()) {
            fetchStoreNamesFromServer();

        } else {
            initStoreNameLoader(); // load from local data
        }
    }

    /**
     * @return the flags passed to the adapter, set with "setAdapterFlags"
     */
    private int getAdapterFlags() {
        return adapterFlags;
    }

    /**
     * (Re)loads the store names.
     */
    private void initStoreNameLoader() {
        // The loader is destroyed first to force a fresh query; initLoader on an existing id would
        // deliver the old result again.
        getLoaderManager().destroyLoader(19);
        getLoaderManager().initLoader(19, null, this);
    }

    /**
     * Opens list item activity.
     */
    private void openListItemActivity() {
        // Set before leaving, so coming back to this screen only reloads the list.
        needsReload = true;
        Intent intent = new Intent(getActivity(), ListItemActivity.class);
        // Passes the current group. listItemCount is that group's item count when set by
        // onGroupClicked or by the pending-select path in onLoadFinished.
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("listItemCount", listItemCount);
        startActivity(intent);

    }

    /**
     * Starts or restarts the group loader.
     */
    private void restartGroupLoader() {
        // initLoader creates loader 20 on first use. After that, restartLoader drops the old
        // result and queries again, so inserts, renames and deletes appear in the list.
        if (getLoaderManager().getLoader(20) == null) {
            getLoaderManager().initLoader(20, null, this);
        } else {
            getLoaderManager().restartLoader(20, null, this);
        }
    }

    /**
     * Reads shopping list items of current group and puts into shared items ArrayList after formatting.
     */
    private void loadShareItems() {

        // Cleared first so items of a previously shared group are not carried over.
        shareItems.clear();

        String where = "GROUP_ID = " + groupId;

        // Runs the query synchronously on the calling thread, which is the UI thread when called
        // from a click.
        Cursor cursor = new CursorLoader(getActivity(), ItemListTable.ITEM_LIST_URI, null, where, null, null).loadInBackground();

        if (cursor != null && cursor.getCount() > 0) {

            while (cursor.moveToNext()) {
                String itemName = cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
                String quantity = cursor.getString(cursor.getColumnIndex("ITEM_QUANTITY"));

                String image = cursor.getString(cursor.getColumnIndex("ITEM_IMAGE_PATH"));
                String note = cursor.getString(cursor.getColumnIndex("ITEM_NOTE"));

                StringBuilder builder = new StringBuilder();

                // Local image paths are left out; only non-local image links are added.
                if (!TextUtils.isEmpty(image) && !FileHelper.isLocalPath(image)) {
                    builder.append("    Link: " + image + "\n");
                }

                if (!TextUtils.isEmpty(note)) {
                    builder.append("    Note: " + note + "\n");
                }

                // Example: item Milk with quantity 2, note "low fat" and a remote image gives
                // "Name: Milk\n    Qty: 2\n    Link: <url>\n    Note: low fat\n".
                shareItems.add("Name: " + itemName + "\n    Qty: " + quantity + "\n" + builder);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Removes and destroys the banner ad.
     */
    public void releaseAd() {

        // Nothing happens when the layout was never set up, not even destruction of the ad.
        if (bottomAdLayout != null) {
            if (adView != null) {
                // The ad is paused and detached before it is destroyed. The field is then set to
                // null so later checks see no ad.
                adView.pause();
            }
            bottomAdLayout.removeAllViews();
            if (adView != null) {
                adView.destroy();
                adView = null;
            }

        }

    }

    /**
     * 
     * @param dialogId : Id of dialog to show
     */
    private void showMessageDialog(int dialogId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The first press of the Search key is consumed so it cannot act on the dialog. Returning
        // false leaves every other key to normal handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        switch (dialogId) {

            // Id 43, used for an empty group name, is the only case given content: a message with
            // one OK button.
            case 43:
                builder.setMessage(R.string.dialog_empty_list_group_name);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        alertDialog.dismiss();
                    }
                });

                break;

            default:
                break;

        }

        // Stored in alertDialog so the OK handler can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Shows the dialog to edit or delete a group or to add items to a new one.
     * 
     * @param dialogId : Id of dialog to show
     */
    private void showActionDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Search is consumed. Back is not consumed but restores the ad strip that cases 22 and 47
        // hide.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    bottomAdLayout.setVisibility(View.VISIBLE);

                }
                return false;
            }
        });
        StringBuilder builder2;
        switch (dialogId) {

            // Id 37 is the rename dialog, built from a custom layout. Its input starts with the
            // current name and suggests store names after one typed character.
            case 37:

                View dialogView =
                        LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_shopping_list, null);
                View customButtonContainerView = dialogView.findViewById(R.id.LinearLayout_buttons_container_ref);
                View customeTitleView = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
                builder.setView(dialogView);
                ((TextView) customeTitleView.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(R.string.label_edit_name_of_shopping_list));

                final AutoCompleteTextView nameInput = (AutoCompleteTextView) dialogView.findViewById(R.id.editText_shopping_list_name);

                nameInput.setText(groupName);
                nameInput.setThreshold(1);
                nameInput.setAdapter(groupNameAdapter);

                Button buttonCreate =
                        (Button) customButtonContainerView.findViewById(R.id.custom_dialog_button_positive);
                buttonCreate.setText(R.string.save);
                buttonCreate.setVisibility(View.VISIBLE);

                UIUtils.setPositiveButtonFromResource(R.string.save, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        alertDialog.dismiss();

                        // The dialog is already dismissed at this point, so an empty name closes
                        // it and only shows a toast. Otherwise the group is renamed first, then
                        // the store name entry, which is passed the old name still held in
                        // groupName.
                        if (!TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                            alertDialog.dismiss();
                            renameGroup(nameInput.getText().toString().trim());
                            renameStoreName(groupName, nameInput.getText().toString().trim());
                        } else {
                            ToastHelper.showCenteredToast(R.string.msg_enter_store_name, getActivity());
                        }
                    }
                }, customButtonContainerView);

                UIUtils.setNegativeButtonFromResource(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        alertDialog.dismiss();
                    }
                }, customButtonContainerView);

                break;

            // Id 22 confirms deletion of the current group, which is named in the message.
            case 22:
                bottomAdLayout.setVisibility(View.GONE);

                builder.setTitle(getResources().getString(R.string.delete));

                builder2 = new StringBuilder(getResources().getString(R.string.msg_delete_confirmation));
                builder2.append(" ");
                builder2.append(groupName);
                builder2.append("?");

                builder.setMessage(builder2.toString());

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The group is deleted first, then the list is re-queried so the row
                        // disappears.
                        deleteGroup();

                        restartGroupLoader();

                        alertDialog.dismiss();
                        bottomAdLayout.setVisibility(View.VISIBLE);

                    }

                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        alertDialog.dismiss();
                        bottomAdLayout.setVisibility(View.VISIBLE);

                    }
                });

                break;

            // Id 47 is shown when a newly created group appears in the list. OK opens the item
            // screen for the current group.
            case 47:
                bottomAdLayout.setVisibility(View.GONE);
                builder2 =
                        new StringBuilder(getResources().getString(R.string.msg_shopping_list_created));
                builder2.append(" ");
                builder2.append(groupName);
                builder2.append(" ");
                builder2.append(getResources().getString(R.string.msg_add_items_now));

                builder.setMessage(builder2.toString());

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        alertDialog.dismiss();
                        openListItemActivity();
                        bottomAdLayout.setVisibility(View.VISIBLE);

                    }

                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        alertDialog.dismiss();
                        bottomAdLayout.setVisibility(View.VISIBLE);
                    }
                });

                break;

            default:
                break;
        }

        // The built dialog is stored so the button handlers and the long-click menu can dismiss
        // it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Inserts a new group and remembers its id.
     *
     * @param groupName name of the new group
     */
    private void insertGroup(String groupName) {
        AppPreferences.setPendingUpload(true);
        ContentValues[] values = new ContentValues[1];
        GroupList shoppingList = new GroupList();
        shoppingList.name = groupName;
        // A new group starts with zero items.
        shoppingList.mItemCount = 0;
        values[0] = ListTable.toContentValues(shoppingList);

        // Example: a returned URI ending in /42 sets lastCreatedGroupId to 42. The URI must end in
        // the numeric row id, or parseInt throws.
        Uri uri = getActivity().getContentResolver().insert(ListTable.LIST_URI, values[0]);

        lastCreatedGroupId = Integer.parseInt(uri.getLastPathSegment());
    }

    /**
     * Loads the banner ad.
     */
    public void loadBannerAd() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        Location lastLocation =
                LocationUtils.getSavedLocation(getActivity(), true);

        // A location with either coordinate exactly 0 is treated as missing, and the request is
        // sent without a location.
        if (lastLocation != null && lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
            adRequestBuilder.setGender(AdRequest.GENDER_FEMALE).setLocation(lastLocation);
        } else {
            adRequestBuilder.setGender(AdRequest.GENDER_FEMALE);
        }
        adView.loadAd(adRequestBuilder.build());
    }

    /**
     * Saves the new name of the current group in the database
     * 
     * @param newGroupName : updated new group name
     */
    private void renameGroup(String newGroupName) {

        // Marks local data as changed, so the rename is uploaded on a later sync.
        AppPreferences.setPendingUpload(true);
        new ContentValues();

        GroupList group = new GroupList();
        group.name = newGroupName;
        // Only the name is set on the GroupList. The NOTIFY_CHANGE key is added before updating
        // the row whose _id is the current groupId.
        ContentValues values = ListTable.toContentValues(group);
        values.put(AppConfig.NOTIFY_CHANGE, true);
        getActivity().getContentResolver().update(ListTable.LIST_URI, values, "_id=" + groupId, null);
        if (adapter != null) {
            // Re-binds the rows with the adapter's current cursor. Updated rows arrive when loader
            // 20 reloads.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the items of the group at the cursor's position.
     *
     * @param groupListCursor cursor moved to the clicked group
     */
    public void onGroupClicked(Cursor groupListCursor) {

        AppLog.debug("ListGroupFragment", "onListItemClicked()");
        // Reads by index in loader 20's column order: 0 is the group id, 1 the name, 2 the item
        // count. The cursor must already be on the clicked row.
        groupId = groupListCursor.getInt(0);
        groupName = groupListCursor.getString(1);
        listItemCount = groupListCursor.getInt(2);
        openListItemActivity();

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor == null) {
            return;
        }

        // This is set by whichever loader finished. For loader 20 it is the number of groups, and
        // it is saved to AppPreferences below.
        listItemCount = cursor.getCount();

        // If the fragment is detached, the count is still stored but no view is touched.
        if (getActivity() == null) {
            return;
        }

        AppLog.info("ListGroupFragment", "  onLoadFinished() " + cursor.getCount());

        if (loader.getId() == 20) {

            adapter.swapCursor(cursor);

            // For loader 20 the stored count is the number of groups.
            AppPreferences.setListItemCount(listItemCount);

            // With no groups, the input is focused through the handler so that it runs after this
            // callback. The method returns before the pending-select check.
            if (listItemCount == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        focusGroupInput();
                    }
                });

                return;
            }

            // If the user has entered a new group name,
            // make that group active in the list and
            // show a dialog to add some items to the list.

            if (pendingSelect) {
                pendingSelect = false;
                if (cursor.getCount() > 0) {
                    // Rewinds to before the first row, since the cursor's position may already
                    // have been moved.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        // Finds the row of the last created group, makes it current and offers to
                        // add items. If the row is not found, nothing is shown.
                        if (lastCreatedGroupId == cursor.getInt(0)) {
                            groupId = cursor.getInt(0);
                            groupName = cursor.getString(1);
                            listItemCount = cursor.getInt(2);
                            showActionDialog(47);
                            return;
                        }
                    }
                }
            }
        }

        else if (loader.getId() == 19) {

            // Save store names.
            groupNames.clear();

            cursor.moveToPosition(-1);

            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    // The third column of the store-name table is read as the name.
                    String name = cursor.getString(2);

                    groupNames.add(name);
                }

                // The adapter is replaced only when rows exist, so an empty table keeps the
                // previous suggestions.
                groupNameInput.setThreshold(1);

                groupNameAdapter = new GroupNameAdapter(getActivity(), groupNames);
                groupNameInput.setAdapter(groupNameAdapter);
            }
        }
    }

    /**
     * Stores entered list name in stores list
     * 
     * @param groupName entered list name
     */
    private void addStoreName(String groupName) {
        // Check that the name does not already exist.
        if (!groupNames.contains(groupName)) {
            // The list is sorted so suggestions stay alphabetical, and a new adapter is built over
            // it and attached.
            groupNames.add(groupName);
            Collections.sort(groupNames);
            groupNameAdapter = new GroupNameAdapter(getActivity(), groupNames);
            groupNameInput.setThreshold(1);
            groupNameInput.setAdapter(groupNameAdapter);
        }
        // The store row, of type "ShoppingList", is inserted even if the name was already in the
        // list.
        new ContentValues();
        StoreList storeNameLIst = new StoreList();
        storeNameLIst.name = groupName;

        ContentValues values = StoreNameTable.toContentValues(storeNameLIst, "ShoppingList");
        getActivity().getContentResolver().insert(StoreNameTable.STORE_NAME_URI, values);
    }

    /**
     * 
     * @param prevStoreName : old store name
     * @param newStoreName : updated new store name
     */
    private void renameStoreName(String prevStoreName, String newStoreName) {
        // remove prev name from store list
        // add new storename

        groupNames.remove(prevStoreName);

        // remove drops only the first matching entry. The new name is added even if it is already
        // present.
        groupNames.add(newStoreName);
        Collections.sort(groupNames);
        groupNameAdapter = new GroupNameAdapter(getActivity(), groupNames);
        groupNameInput.setThreshold(1);
        groupNameInput.setAdapter(groupNameAdapter);

        ContentValues values = new ContentValues();
        values.put("StoreName", newStoreName);
        String place = prevStoreName;
        // check if there is a quote in the name and deal with it
        if (null!=place) {
            // Single quotes are doubled so the name fits inside the SQL string literal: O'Neil
            // becomes O''Neil.
            place = place.replace("'", "''");
        }

        // Every store row whose name is exactly the old name gets the new one.
        getActivity().getContentResolver().update(StoreNameTable.STORE_NAME_URI, values, "StoreName='" + place + "'", null);
    }

    /**
     * 
     * @param flags : Int flags to set adapter mode.
     */
    private void setAdapterFlags(int flags) {
        adapterFlags = flags;
    }

    /**
     * Save StoreList Names
     *
     * @param storeList stores received from the server
     */
    private void saveStoreNames(Context context, ArrayList<StoreList> storeList) {

        // A null list counts as zero records.
        final int totalRecord = storeList != null ? storeList.size() : 0;

        if (totalRecord > 0) {

            // The timestamp that refreshStoreData checks is updated only when stores arrived.
            AppPreferences.setTimeStampStoreName(System.currentTimeMillis());
        }

        try {
            // add new StoreNames
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // Remove the stores that have a store id
            ops.add(
                    ContentProviderOperation.newDelete(StoreNameTable.STORE_NAME_URI)
                            .withSelection("STORE_ID != 'null'", null)
                            .build());

            // The batch first deletes rows whose STORE_ID differs from the text 'null'. Rows where
            // STORE_ID is SQL NULL stay, because a comparison with NULL is never true in SQL. Then
            // every received store is added as an insert.
            for (int index = 0; index < totalRecord; index++) {

                StoreNameTable.addInsertOperation(StoreNameTable.STORE_NAME_URI, ops, storeList.get(index), "StoreName");
            }
            // All operations go to the provider in one applyBatch call on this authority. Any
            // exception is logged and swallowed, and the caller then reloads from the table.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", ops);

        } catch (Exception e) {
            AppLog.info("ListGroupFragment", "Exception in apply batch " + e);
        }

    }

    /**
     * Deleting existing group if any and save all coming shopping list.
     *
     * @param shoppingList response holding the shopping lists
     */
    private void saveShoppingList(Context context, ShoppingListResponse shoppingList) {

        // The batch starts by deleting all groups and items, so the server copy fully replaces the
        // local data, including groups that exist only locally.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Clean up Groups & list items
        ops.add(ContentProviderOperation.newDelete(ListTable.LIST_URI).build());
        ops.add(ContentProviderOperation.newDelete(ItemListTable.ITEM_LIST_URI).build());

        ArrayList<GroupList> lists = shoppingList.jsonshoppingLists;

        if (lists != null && lists.size() > 0) {
            final int totalRecord = lists.size();
            // Add Groups & list Items.
            for (int i = 0; i < totalRecord; i++) {
                ListTable.addInsertOperation(ListTable.LIST_URI, ops, lists.get(i));

                ArrayList<ItemList> allItems = lists.get(i).items;
                if (allItems != null && allItems.size() > 0) {
                    final int itemListSize = allItems.size();
                    for (int j = 0; j < itemListSize; j++) {
                        // Each item is given its group's server id and name before its insert
                        // operation is built.
                        allItems.get(j).mGroupId = lists.get(i).externalId;
                        allItems.get(j).mGroupName = lists.get(i).name;
                        ItemListTable.addInsertOperation(ItemListTable.ITEM_LIST_URI, ops, allItems.get(j));
                    }
                }
            }
        }

        try {
            // Both exception types are only printed. The caller then reloads whatever the tables
            // hold.
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter of the group rows.
     */
    public class GroupListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View view) {
                super(view);
                // The title view is looked up but not kept, and onBindHeaderViewHolder leaves
                // headers unchanged.
                TextView tv = (TextView) view.findViewById(R.id.TextView_list_header_title);
            }
        }


        public GroupListAdapter(Context context, Cursor c, Cursor header, int flags) {
            super(context, c, header, flags);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, String section) {
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder viewHolder, final Cursor c, final int position) {

            // The row's id and name are copied into a tag object, so the share button acts on this
            // row even after the shared cursor has moved.
            GroupList shoppingList = new GroupList();
            shoppingList.externalId = c.getInt(0);
            shoppingList.name = c.getString(1);

            ViewHolderGroupList viewHolderShoppingAdapter = ((ViewHolderGroupList) viewHolder);

            viewHolderShoppingAdapter.mButtonShareList.setTag(shoppingList);

            viewHolderShoppingAdapter.mButtonShareList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupList shoppingList = (GroupList) v.getTag();

                    // Sharing makes this row's group current, then builds its item lines.
                    groupId = shoppingList.externalId;
                    groupName = shoppingList.name;

                    loadShareItems();

                    // Sharing first asks for the contacts permission, and ShareHelper runs only
                    // once it is granted. A group without items shows a toast instead.
                    if (shareItems != null && shareItems.size() > 0) {
                        ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, new String[]{Manifest.permission.READ_CONTACTS}, new BaseActivity.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                AppLog.info("ListGroupFragment", "onGranted()");
                                ShareHelper.shareList(getActivity(), groupName, shareItems);
                            }

                            @Override
                            public void onPermissionDenied() {
                                AppLog.info("ListGroupFragment", "onDenied()");
                            }
                        });

                    } else {
                        ToastHelper.showCenteredToast(R.string.shopping_list_no_item_to_share, getActivity());
                    }

                }
            });

            ((ViewHolderGroupList) viewHolder).populateView(c, null, position);
            ((ViewHolderGroupList) viewHolder).mRelativeLayout_shopping_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter positions include section headers, so getSectionOffset is subtracted
                    // to reach the cursor row. If getSectionOffset(3) is 1, position 3 reads
                    // cursor row 2.
                    c.moveToPosition(position - getSectionOffset(position));
                    onGroupClicked(c);
                }
            });

            ((ViewHolderGroupList) viewHolder).mRelativeLayout_shopping_group.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    c.moveToPosition(position - getSectionOffset(position));

                    // A long click makes the row's group current before the menu opens, because
                    // the edit and delete dialogs read groupId and groupName.
                    groupId = c.getInt(0);
                    groupName = c.getString(1);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                return true;
                            }
                            return false;
                        }
                    });
                    Resources resources = getActivity().getResources();
                    ArrayList<String> items = new ArrayList<>();
                    items.add(resources.getString(R.string.label_edit));
                    items.add(resources.getString(R.string.label_send));
                    items.add(resources.getString(R.string.label_delete));

                    final String[] itemList = items.toArray(new String[items.size()]);
                    builder.setItems(itemList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The choice is matched by its label text, so the three labels must
                            // stay distinct.
                            if (itemList[which].equals(resources.getString(R.string.label_edit))) {
                                showActionDialog(37);
                            } else if (itemList[which].equals(resources.getString(R.string.label_send))) {

                                loadShareItems();

                                if (shareItems != null && shareItems.size() > 0) {
                                    ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, new String[]{Manifest.permission.READ_CONTACTS}, new BaseActivity.PermissionCallback() {
                                        @Override
                                        public void onPermissionGranted() {
                                            AppLog.info("ListGroupFragment", "onGranted()");
                                            ShareHelper.shareList(getActivity(), groupName, shareItems);
                                        }

                                        @Override
                                        public void onPermissionDenied() {
                                            AppLog.info("ListGroupFragment", "onDenied()");
                                        }
                                    });

                                } else {
                                    ToastHelper.showCenteredToast(R.string.shopping_list_no_item_to_share, getActivity());
                                }

                            } else if (itemList[which].equals(resources.getString(R.string.label_delete))) {
                                showActionDialog(22);
                            }
                        }
                    });

                    // Any dialog still open is dismissed before the field is replaced.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    // Returning true consumes the long click, so no normal click follows.
                    return true;
                }
            });
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        }


        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // The row view is inflated without a parent.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_group_list, null);
            return new ViewHolderGroupList(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(ListGroupFragment.this.getContext())
                    .inflate(R.layout.list_header, parent, false);

            return new HeaderViewHolder(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent){
            // No footer view holder is created.
            return null;
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(final ViewGroup parent){ return null; }

    }
}
