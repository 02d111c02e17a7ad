/*
 * Shows the item rows of one list group and lets the user add, edit, tick off, photograph and
 * delete them. A cursor loader reads the group's rows, sorted by bought flag then name, into a
 * sectioned RecyclerView adapter, and a second loader feeds saved item names to the autocomplete
 * input. Tapping a row, its image or the camera button opens an edit dialog, and saving writes
 * through the content resolver and sets the pending-upload flag. A picked photo arrives from a
 * crop activity as a temp file on external storage, is shrunk into the cache directory, and is
 * copied to permanent storage only on save. The dialogs and callbacks share selectedItem,
 * pendingImagePath, hasPhoto, photoRemoved and cameraPending, so the order "open dialog, receive
 * photo, save or cancel" matters.
 */
package com.mm.views.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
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
import com.mm.views.data.provider.DataProviderContract.ItemNameHintTable;
import app.helper.FileHelper;
import app.geofence.LocationUtils;
import com.mm.views.model.ItemList;
import com.mm.views.model.ItemNameHint;
import com.mm.views.model.ViewHolderListItem;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.ui.widget.CursorRecyclerAdapter;
import com.mm.views.ui.widget.CustomRecyclerView;
import com.mm.views.util.UiApplication;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment that owns both loaders, all the item dialogs and the banner ad container; the adView it
 * drives is inherited from its superclass.
 */
public class ListItemFragment extends AuthBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = ListItemFragment.class.getSimpleName();
    /**
     * One formatted text block per row, rebuilt in onLoadFinished and sent by the share menu item;
     * being static, it is shared by every instance and is emptied again in onCreate.
     */
    private static ArrayList<String> itemNamesForShare;
    private ListItemAdapter listAdapter;
    private AutoCompleteTextView itemNameInput;
    private AlertDialog deleteDialog;
    private AlertDialog editDialog;
    private AlertDialog contextMenuDialog;

    /**
     * Loader ids; onCreateLoader and onLoadFinished tell the two queries apart by these values.
     */
    private static final int LOADER_LOAD_EXPENSE_LIST = 17;
    private static final int LOADER_LOAD_ITEM_HINT = 18;

    /**
     * Comes from the launching intent or from saved state; it scopes the list query and is stamped
     * on every row inserted here.
     */
    private int groupId;
    private String groupName;
    /**
     * Only carried through saveState and restoreState; nothing else here reads it.
     */
    private int listItemCount;
    /**
     * Set to 4 before the adapter is built and passed to its constructor.
     */
    private int displayMode;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * Null until setupViews runs, which is why the ad callbacks check it before use.
     */
    private LinearLayout adContainer = null;

    private Handler handler;
    /**
     * These defaults are replaced in onCreate with localized strings, which become the two section
     * header titles.
     */
    private String todoLabel = "To Do";
    private String completedLabel = "Completed Tasks";
    /**
     * Ids, as strings, of rows whose bought flag is 1. The list is rebuilt from the cursor on each
     * load and flipped locally by toggleBought, so the checkbox shows the new state before the
     * query reruns.
     */
    private ArrayList<String> boughtItemIds = new ArrayList<>();
    /**
     * The row every dialog acts on. It is set by a row tap, a long press or an image tap, or is a
     * blank item for the camera-button flow. It must be non-null before showEditDialog,
     * showPhotoOptions or deleteItem run.
     */
    private ItemList selectedItem;
    /**
     * Uri of the temp photo; compressPhotoToCache reads through it only when photoSource is 1003.
     */
    private Uri photoUri;
    /**
     * Set when the user confirms removing the photo; the save handler then deletes the stored file
     * and clears the path.
     */
    private boolean photoRemoved = false;
    /**
     * The temp photo file; compressPhotoToCache reads it directly whenever photoSource is not
     * 1003.
     */
    private File photoFile;
    /**
     * Scratch path. It is overwritten on every row bind, set again by an image tap, and read and
     * then emptied by the zoom dialog.
     */
    private String selectedImagePath;
    /**
     * Picks how compressPhotoToCache opens the temp photo: 1003 means through photoUri, any other
     * value means through photoFile.
     */
    private int photoSource;
    /**
     * Path of a freshly picked, already shrunk photo in the cache directory that has not been
     * saved yet. Empty means no new photo. It is cleared on save, cancel, back and photo removal.
     */
    private String pendingImagePath = "";
    /**
     * Fixed name inside a package-named folder on external storage, shared by the camera and
     * gallery flows, so each pick overwrites the last one.
     */
    private static final String PHOTO_FILENAME = "image.tmp";
    /**
     * Preview inside the current edit dialog, rebound by each showEditDialog call;
     * onActivityResult draws the new photo into it, so the dialog must already exist.
     */
    private ImageView addedPhotoView = null;
    /**
     * With a saved or pending image, true makes the photo menu offer the removal list instead of
     * the add list.
     */
    private boolean hasPhoto = true;
    private ViewGroup rootView;
    /**
     * Only read here: while it is false, each finished load dismisses the progress dialog through
     * the handler.
     */
    private boolean hasLoaded = false;
    /**
     * Kept current by the global layout listener in setupViews; decides whether an empty Done
     * press shows a message or opens the keyboard.
     */
    private boolean keyboardVisible = false;
    private ImageView zoomButton = null;
    private ArrayList<String> itemNames;
    /**
     * True from a granted camera-button tap until save, cancel or back. It makes onActivityResult
     * open a new-item dialog and makes save reload the list.
     */
    private boolean cameraPending;
    /**
     * Rebuilt both when hints load and when a new name is saved, so the dropdown always wraps the
     * current itemNames list.
     */
    private ArrayAdapter<String> suggestionAdapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Display mode and the hint loader are started here because the hint branch of
        // onLoadFinished needs itemNameInput, which onCreateView has already bound.
        super.onActivityCreated(savedInstanceState);
        setDisplayMode(4);
        loadItemNames();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the crop activity started by startCameraCapture or startGalleryPick; its
        // "result" extra names which source produced the temp file.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1005) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null && data.getStringExtra("result").equals("Gallery")) {
                        try {
                            // The source must be recorded before compressPhotoToCache runs,
                            // because that method branches on it to open either photoUri or
                            // photoFile.
                            photoSource = 1003;
                            // From API 24 the temp file is reached through a FileProvider content
                            // Uri under the app's provider authority; older versions use a plain
                            // file Uri. Either form is opened with the content resolver.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photoUri = FileProvider.getUriForFile(UiApplication.instance,
                                        "com.mm.views.provider",
                                        getTempPhotoFile());
                            } else {
                                photoUri = Uri.fromFile(getTempPhotoFile());
                            }
                            // The temp photo is shrunk into the cache directory and that copy, not
                            // the original, becomes the pending image shown in the preview.
                            pendingImagePath = compressPhotoToCache();
                            Bitmap bmp = BitmapFactory.decodeFile(pendingImagePath);
                            // Clearing the background removes the camera placeholder so it does
                            // not show behind the decoded bitmap.
                            addedPhotoView.setBackgroundResource(0);
                            addedPhotoView.setImageBitmap(bmp);
                            hasPhoto = true;

                        } catch (Exception e) {
                            AppLog.error(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY: Exception: " + e);
                        }
                    } else if (data != null && data.getStringExtra("result").equals("Camera")) {
                        // The camera branch reads the temp file directly, so photoFile must be set
                        // before compressPhotoToCache runs.
                        photoFile = getTempPhotoFile();
                        if (photoFile != null) {
                            try {
                                // In the camera-button flow no edit dialog is open yet, so a
                                // new-item dialog is created first; that binds addedPhotoView,
                                // which is written a few lines below. selectedItem is already the
                                // blank item with quantity 1.
                                if (cameraPending) {
                                    showEditDialog(true);
                                }
                                photoSource = 1004;
                                pendingImagePath = compressPhotoToCache();
                                Bitmap bmp = BitmapFactory.decodeFile(pendingImagePath);
                                addedPhotoView.setBackgroundResource(0);
                                addedPhotoView.setImageBitmap(bmp);
                                hasPhoto = true;
                            } catch (Exception e) {
                                AppLog.error(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA: Exception: " + e);
                            }
                        }
                    }
                    break;
                default:
                    // Any result other than OK, from either source, ends the camera-button flow,
                    // so a later save will not treat the dialog as camera-started.
                    cameraPending = false;
                    break;
            }
        }
    }



    @Override
    public void onAdFailedToLoad(int errorCode) {
        // A failed load hides the bottom strip so no empty space is left for the banner.
        if(adContainer!=null){
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdLoaded() {
       // Existing children are removed first, because adding a view that already has a parent
       // throws, and onAdLoaded can fire more than once.
       if(adContainer!=null){
           if(adContainer.getChildCount()!=0){
               adContainer.removeAllViews();
           }
           adContainer.addView(adView);
           adContainer.setVisibility(View.VISIBLE);
       }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Only defers to the superclass; rotation gets no extra handling here.
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On recreation the values come from the bundle written by saveState; on first creation
        // they come from the launching intent, which must carry the groupId, groupName and
        // listItemCount extras.
        super.onCreate(savedInstanceState);
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        handler = new Handler();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            groupId = getActivity().getIntent().getExtras().getInt("groupId");
            groupName = getActivity().getIntent().getExtras().getString("groupName");
            listItemCount = getActivity().getIntent().getExtras().getInt("listItemCount");
        }
        // These lists are reset on every create, including the static share list, so nothing from
        // an earlier instance survives into a new one.
        boughtItemIds = new ArrayList<String>();
        itemNames = new ArrayList<>();
        itemNamesForShare = new ArrayList<>();
        // The labels need a context, so they are resolved here rather than at field
        // initialization.
        todoLabel = getString(R.string.todo);
        completedLabel = getString(R.string.completed_tasks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int token, Bundle params) {
        // The group id is concatenated into the selection. Ordering by IS_ITEM_BOUGHT first puts
        // unbought rows (0) before bought ones (1), which gives the adapter its two contiguous
        // header sections; names sort within each section.
        if (token == LOADER_LOAD_EXPENSE_LIST) {
            String selectionClause = "GROUP_ID = " + groupId;
            return new CursorLoader(getActivity(), ItemListTable.ITEM_LIST_URI, null, selectionClause, null,
                    "IS_ITEM_BOUGHT , ITEM_NAME");
        } else if (token == LOADER_LOAD_ITEM_HINT) {
            // The hint query takes every saved name, alphabetically, with no selection.
            return new CursorLoader(getActivity(), ItemNameHintTable.ITEM_NAME_HINT_URI, null,
                    null, null, "ITEM_NAME");
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // clear the options menu
        menu.clear();
        // Clearing first keeps these three menus from being added twice when the activity or an
        // earlier pass has already filled the menu.
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.share_list_menu_items, menu);
        menuInflater.inflate(R.menu.favorite_store_menu_items, menu);
        menuInflater.inflate(R.menu.search_menu_items, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without this call the share, favorite and search items would never reach
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
        ViewGroup view =
                (ViewGroup) layoutInflater.inflate(R.layout.fragment_shopping_list_item, null);
        // The layout is inflated with no parent, which drops the root's XML layout params, so
        // full-size params are set explicitly here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setupViews(view);
        rootView = view;
        return view;
    }

    @Override
    public void onDestroy() {
         // Open dialogs are dismissed before teardown so none outlives the activity window, and
         // the inflated views are then unbound.
         if(adView!=null){
            adView.destroy();
        }

        if(contextMenuDialog!=null){
            contextMenuDialog.dismiss();
        }

        if(deleteDialog!=null){
            deleteDialog.dismiss();
        }

        if(editDialog!=null){
            editDialog.dismiss();
        }

        if(rootView!=null){
            View currentView = rootView.findViewById(R.id.fragment_list_root_view);
            UIUtils.unbindViews(currentView);
            System.gc();
        }
        super.onDestroy();
    }

    /* Method is invoked by the framework when the loader is about to be reset */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        listAdapter.swapCursor((Cursor) null);
    }

    /* Method that is called when an options menu item is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;

            case R.id.menu_share_list:
                // Sharing runs only when the last load produced at least one row, and only after
                // contacts permission is granted; a denial just logs.
                if (itemNamesForShare != null && itemNamesForShare.size() > 0) {
                    ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_contacts,
                            R.string.permission_toast_for_contacts,
                            new String[]{"android.permission.READ_CONTACTS"}, new BaseActivity.PermissionCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    AppLog.debug(TAG, "onGranted()");
                                    ShareHelper.shareList(getActivity(), groupName, itemNamesForShare);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    AppLog.debug(TAG, "onDenied()");
                                }
                            });
                } else {
                    ToastHelper.showCenteredToast(R.string.shopping_list_no_item_to_share, getActivity());
                }
                break;

            case R.id.menu_favorite_store:
                Intent intent = new Intent(getActivity(), FavoriteStoresActivity.class);
                // CLEAR_TOP reuses an existing instance of the target activity in the back stack
                // instead of stacking a duplicate.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.menu_search:

                Intent intentSearch = new Intent(getActivity(), SearchResultActivity.class);
                intentSearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentSearch);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The ad is released and outstanding calls are cancelled before the fragment leaves the
        // foreground.
        releaseAd();
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up rows changed while the fragment was hidden.
        super.onResume();
        loadItemList();
        // The unit id is set only when the banner has none yet, and loading follows it.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getResources().getString(R.string.banner_ads_mediation_key));
        }
        loadAd();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the group identifiers that onCreate's restore path reads back.
        saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Adds the typed name as a new row. Empty or whitespace-only input adds nothing, but the
     * keyboard is hidden in every case.
     */
    private void addItemFromInput() {
        String itemToAdd = null;

        if (itemNameInput != null) {
            itemToAdd = itemNameInput.getText().toString().trim();
        }

        if (!TextUtils.isEmpty(itemToAdd)) {
            // Insert, then record the name as a hint, then reload, so the new row and its
            // suggestion both appear at once.
            insertItem(itemToAdd);
            saveItemName(itemToAdd);
            loadItemList();
            itemNameInput.setText("");
            itemNameInput.setHint(getResources().getString(R.string.shopping_list_enter_item_hint));
        }

        UIUtils.hideKeyboard(getActivity(), itemNameInput);

    }

    /**
     * Launches the crop activity in camera mode with the temp file path; its result comes back to
     * onActivityResult under request code 1005.
     */
    private void startCameraCapture() {
        Intent intent = new Intent(getActivity(), RotateAndCropImage.class);
        File file = getTempPhotoFile();
        if (file != null) {
            intent.putExtra("Image_Path", file.getPath());
            intent.putExtra("Camera_Or_Gallary", "Camera");
            startActivityForResult(intent, 1005);
        } else {
            // Without external storage there is no temp file, so the camera-button flow is
            // abandoned and a storage notice is shown instead.
            cameraPending = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.label_storage_required);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Lazily takes the ImageLoader singleton, which both row images and the edit preview use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once. A gray color stands in while an image loads, when it fails and when the Uri is
     * empty, and results are cached in memory and on disk.
     */
    private DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.color.gray_medium);
            builder.showImageOnFail(R.color.gray_medium);
            builder.showImageForEmptyUri(R.color.gray_medium);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            imageOptions = builder.build();
        }
        return imageOptions;
    }

    private void loadItemNames() {

        // If the loader already exists it is restarted so the hint table is queried again;
        // otherwise it is created, and the first query runs then.
        Loader<Cursor> loaderParent = getLoaderManager().getLoader(LOADER_LOAD_ITEM_HINT);
        if (loaderParent != null) {
            getLoaderManager().restartLoader(LOADER_LOAD_ITEM_HINT, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_LOAD_ITEM_HINT, null, this);
        }

    }

    /**
     * Same as startCameraCapture but in gallery mode; it leaves cameraPending untouched, so a
     * gallery pick made inside an open dialog keeps that dialog's flow.
     */
    private void startGalleryPick() {
        Intent intent = new Intent(getActivity(), RotateAndCropImage.class);
        File file = getTempPhotoFile();
        if (file != null) {
            intent.putExtra("Image_Path", file.getPath());
            intent.putExtra("Camera_Or_Gallary", "Gallery");
            startActivityForResult(intent, 1005);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.label_storage_required);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private int getDisplayMode() {
        return displayMode;
    }

    /**
     * Returns the temp file inside a package-named folder on external storage, creating the folder
     * if needed. It returns null when the media is not mounted, and every caller treats null as
     * "no storage".
     */
    private File getTempPhotoFile() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File externalFile = new File(Environment.getExternalStorageDirectory(),
                    getActivity().getPackageName());
            if (!externalFile.exists()) {
                externalFile.mkdirs();
            }
            return new File(externalFile, PHOTO_FILENAME);
        }

        return null;
    }

    private void loadItemList() {
        // Same init-or-restart choice as loadItemNames, so each call reruns the group query.
        Loader<Cursor> loaderParent = getLoaderManager().getLoader(LOADER_LOAD_EXPENSE_LIST);
        if (loaderParent == null) {
            getLoaderManager().initLoader(LOADER_LOAD_EXPENSE_LIST, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_LOAD_EXPENSE_LIST, null, this);
        }
    }

    /**
     * Deletes the row matching selectedItem.externalId and sets the pending-upload flag; callers
     * reload the list afterwards.
     */
    private void deleteItem() {
        AppPreferences.setPendingUpload(true);
        getActivity().getContentResolver().delete(ItemListTable.ITEM_LIST_URI,
                "_id = " + selectedItem.externalId, null);
    }

    /**
     * Shrinks the temp photo from the source named by photoSource and writes it as a JPEG at
     * quality 90 to a fixed file in the cache directory, overwriting the previous one, then
     * returns that path. Read failures are only printed, and both callers in onActivityResult wrap
     * the call in a catch-all.
     */
    private String compressPhotoToCache() {

        String filename = "upload_photo.jpg";
        String path = getActivity().getCacheDir() + "/" + filename;

        // Read only the image bounds first.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and returns no bitmap, so the size is
        // known before any full decode.
        options.inJustDecodeBounds = true;

        Bitmap bitmap = null;
        try {
            if (photoSource == 1003) {
                InputStream ins =
                        getActivity().getContentResolver().openInputStream(photoUri);
                bitmap = BitmapFactory.decodeStream(ins, null, options);
            } else {
                bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int REQUIRED_SIZE = 250;
        int width = options.outWidth;
        int height = 0;
        // outWidth stays -1 when the decode fails; width and height then end up 0, which sends
        // control to the unscaled branch below.
        if (width != -1) {
            height = options.outHeight;
        } else {
            width = 0;
        }

        // scale image if required.
        if (width > REQUIRED_SIZE && height > REQUIRED_SIZE) {

            // The shorter side is scaled to REQUIRED_SIZE.
            int scaledWidth = REQUIRED_SIZE;
            int scaledHeight;
            // Worked example for 1000x800: scaledWidth = 1000*250/800 = 312 and scaledHeight =
            // 250. For 800x1000, scaledWidth stays 250 and scaledHeight = 1000*250/800 = 312.
            if (width >= height) {
                scaledWidth = (width * REQUIRED_SIZE) / height;
                scaledHeight = REQUIRED_SIZE;
            } else {
                scaledHeight = (height * REQUIRED_SIZE) / width;
            }

            // For the 1000x800 case, scale = 1000/312 = 3. The decoder rounds inSampleSize down to
            // a power of two, so this decode comes out at about 500x400.
            int scale = width / scaledWidth;

            // Decode with inSampleSize
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = scale;

            try {
                if (photoSource == 1003) {
                    InputStream ins =
                            getActivity().getContentResolver().openInputStream(photoUri);
                    bitmap = BitmapFactory.decodeStream(ins, null, sampleOptions);
                } else {
                    bitmap = BitmapFactory.decodeFile(photoFile.getPath(), sampleOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int pictureWidth = bitmap.getWidth();
            int pictureHeight = bitmap.getHeight();

            AppLog.debug("Image source dim", "width = " + pictureWidth + " hig = " + pictureHeight);

            // create a matrix object
            Matrix matrix = new Matrix();
            // The matrix maps whatever size the sampled decode produced onto the exact target
            // size, for example 500x400 scaled by 312/500 and 250/400 gives 312x250.
            matrix.postScale((float) scaledWidth / pictureWidth, (float) scaledHeight / pictureHeight);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, pictureWidth, pictureHeight, matrix, true);

            bitmap.getWidth();
            bitmap.getHeight();

        } else {
            try {
                if (photoSource == 1003) {
                    InputStream ins =
                            getActivity().getContentResolver().openInputStream(photoUri);
                    bitmap = BitmapFactory.decodeStream(ins);
                } else {
                    bitmap = BitmapFactory.decodeFile(photoFile.getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The shrunk bitmap is written to the cache path, replacing whatever an earlier pick left
        // there.
        try {
            FileOutputStream fos;
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        new File(path).length();

        // reduce dimensions if required to check the final result.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        int FINAL_REQ_SIZE = 57;
        if (widthPixels < heightPixels) {
            if (widthPixels > 320) {
            } else {
                FINAL_REQ_SIZE = 33;
            }

        } else {
            if (widthPixels > 480) {
            } else {
                FINAL_REQ_SIZE = 33;
            }
        }

        BitmapFactory.Options thumbnailOptions = new BitmapFactory.Options();
        thumbnailOptions.inSampleSize = 10;

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        int ratio = 10;
        Bitmap final_bmp;
        // Decodes the written JPEG with a sample size starting at 10 and growing by one until the
        // decoded height is at most the limit. For a 250-high file, size 10 rounds to 8, giving
        // about 31 px, so the first pass ends the loop against either limit.
        do {
            thumbnailOptions.inSampleSize = ratio;
            final_bmp = BitmapFactory.decodeFile(path, thumbnailOptions);
            final_bmp.getWidth();
            int tempHeight = final_bmp.getHeight();
            ratio++;

            if (tempHeight <= FINAL_REQ_SIZE) {
                break;
            }

        } while (true);

        return path;
    }

    private void showPhotoOptions() {

        // A device without a camera skips the menu entirely and goes straight to the gallery once
        // storage permission is granted.
        if (!UIUtils.hasCamera(getActivity())) {
            ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    AppLog.debug(TAG, "onGranted()");
                    startGalleryPick();
                }

                @Override
                public void onPermissionDenied() {
                    AppLog.debug(TAG, "onDenied()");
                }
            });
        } else {
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setIcon(R.drawable.ic_launcher);


            View titleView = inflater.inflate(R.layout.custom_dialog_title_view, null);
            TextView textView = (TextView) titleView.findViewById(R.id.textView_dialog_title);
            textView.setText(getResources().getString(R.string.app_name));
            String[] titleArray = getResources().getStringArray(R.array.save_coupon_add_photo_options);
            // The list with the removal option is used when the item has a saved image or a
            // pending one and the photo has not just been removed.
            if ((!TextUtils.isEmpty(selectedItem.imagePath) || !TextUtils.isEmpty(pendingImagePath)) && hasPhoto) {
                titleArray = getResources().getStringArray(R.array.save_coupon_remove_photo_options);
            }
            // Reset on each opening of the menu, so only a removal confirmed from this menu marks
            // the photo as removed.
            photoRemoved = false;

            builder.setItems(titleArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // Index 0 opens the camera and index 1 the gallery, each behind its own
                    // permission request; index 2 asks for confirmation through
                    // showConfirmDialog(46).
                    if (item == 0) {

                        ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_camera_and_storage, R.string.permission_toast_for_storage,
                                new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"},
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        AppLog.debug(TAG, "onGranted()");
                                        startCameraCapture();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        AppLog.debug(TAG, "onDenied()");
                                    }
                                });


                    } else if (item == 1) {

                        ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        AppLog.debug(TAG, "onGranted()");
                                        startGalleryPick();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        AppLog.debug(TAG, "onDenied()");
                                    }
                                });


                    } else if (item == 2) {
                        showConfirmDialog(46);
                    }
                }
            });


            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    private void showKeyboard() {
        // Focus is taken first because showSoftInput works on the focused view.
        itemNameInput.requestFocusFromTouch();
        InputMethodManager lManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(itemNameInput, 0);
    }

    public void releaseAd() {

        // Pause, detach, then destroy; the field is nulled so later code knows no live banner
        // exists. Nothing happens while the container is still unbound.
        if(adContainer!=null){
            if(adView!=null)
                adView.pause();

            adContainer.removeAllViews();

            if(adView!=null)
                adView.destroy();
            adView = null;
        }

    }

    private void showMessageDialog(int token) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Consumes a first press of the search key so it cannot act behind the dialog.
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        // Empty item name entered.
        if (token == 43) {
            alertBuilder.setMessage(R.string.dialog_empty_list_item_name);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    contextMenuDialog.dismiss();
                }
            });


        }
        contextMenuDialog = alertBuilder.create();
        contextMenuDialog.show();
    }

    private void saveState(Bundle bundle) {
        // Uses the same keys that restoreState and the launching intent use.
        bundle.putInt("groupId", groupId);
        bundle.putString("groupName", groupName);
        bundle.putInt("listItemCount", listItemCount);
    }

    private void showConfirmDialog(int token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Search is swallowed. A first back press shows the ad strip again, because the edit
        // dialog hid it, and returns false so the dialog still closes.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // Token 22 confirms deleting selectedItem. On OK the row is deleted, the list reloaded and
        // any open edit dialog closed as well.
        if (token == 22) {
            // Confirm deleting the selected item.
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setMessage(getResources().getString(R.string.msg_delete_confirmation) + " " +
                    selectedItem.name + "?");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDialog.dismiss();
                    deleteItem();
                    loadItemList();
                    deleteDialog.dismiss();
                    if (editDialog != null) {
                        editDialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDialog.dismiss();
                }
            });

        } else if (token == 38) {
            // Full screen view of the item image.
            final Dialog myZoomDialog =
                    new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LayoutInflater li = LayoutInflater.from(getActivity());

            myZoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myZoomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(android.R.color.transparent)));
            View layout = li.inflate(R.layout.dialog_zoom_logo_list_item, null);
            myZoomDialog.setContentView(layout);

            if (!TextUtils.isEmpty(selectedImagePath)) {

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                try {
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                } catch (Exception e) {
                    // do nothing.
                }

                WebView wv = (WebView) layout.findViewById(R.id.WebView_item_image);

                if (FileHelper.isLocalPath(selectedImagePath)) {
                    selectedImagePath = "file://" + selectedImagePath;
                }

                // Notes and name are HTML-encoded before being placed into the markup; quantity is
                // shown only when above 0.
                StringBuilder sb = new StringBuilder();
                if (selectedItem != null) {
                    if (!TextUtils.isEmpty(selectedItem.notes)) {
                        sb.append("<br><b>Note :&nbsp;</b>" + TextUtils.htmlEncode(selectedItem.notes) + "<br>");
                    }
                    if (!TextUtils.isEmpty(selectedItem.name)) {
                        sb.append("<br><b>Description :</b>&nbsp;" + TextUtils.htmlEncode(selectedItem.name) + "<br>");
                    }
                    if (selectedItem.quantity > 0) {
                        sb.append("<br><b>Quantity :</b>&nbsp;" + selectedItem.quantity + "<br>");
                    }
                }

                String fullString;
                // The image width is the screen width in dp minus 50, for example 1080 px at
                // density 3 gives 360 - 50 = 310.
                fullString =
                        "<html><body><p align=\"center\"><img src=\"" + selectedImagePath +
                                "\"  width=\"" + ((dm.widthPixels / dm.density) - 50.0F) + "\">"
                                + "</p>"
                                + sb.toString()
                                + "</body></html>";

                wv.getSettings().setBuiltInZoomControls(true);
                wv.clearCache(true);
                wv.loadDataWithBaseURL("", fullString, "text/html", "utf-8", "");

                // Clearing the path means a later zoom has to set it again from an image tap.
                selectedImagePath = "";
            }

            layout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myZoomDialog.dismiss();
                }
            });
            myZoomDialog.show();
        } else if (token == 46) {
            // Confirm removing the photo.
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setMessage(getResources().getString(R.string.msg_delete_image));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    photoRemoved = true;
                    hasPhoto = false;
                    pendingImagePath = "";
                    addedPhotoView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_wrapper_camera));
                    zoomButton.setVisibility(View.GONE);
                    deleteDialog.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDialog.dismiss();
                }
            });

        }

        // Token 38 has already shown its own dialog, so only the builder-based confirmations are
        // created and tracked in deleteDialog.
        if (token != 38) {
            deleteDialog = builder.create();
            deleteDialog.show();
        }
    }

    /**
     * Binds the action bar, the name input, the keyboard watcher, the camera button and the list
     * adapter. onActivityCreated and onLoadFinished rely on the views bound here.
     */
    public void setupViews(View viewGroup) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(groupName);

        viewGroup.findViewById(R.id.textView_actionbar_title_ref).setVisibility(View.GONE);

        adContainer = (LinearLayout) viewGroup.findViewById(R.id.LinearLayout_BottomAd);

        itemNameInput =
                (AutoCompleteTextView) viewGroup.findViewById(R.id.AutoCompleteTextView_enter_group_name);
        // On tablets the keyboard action is Go; the listener below treats Go and Done the same
        // way.
        if (UIUtils.isTablet(getActivity())) {
            itemNameInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
        itemNameInput.setHint(getResources().getString(R.string.shopping_list_enter_item_hint));
        itemNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {


                if ((i == EditorInfo.IME_ACTION_DONE) || (i == EditorInfo.IME_ACTION_GO)) {
                    // An empty name shows a message when the keyboard is already open, and
                    // otherwise just opens the keyboard; a non-empty name is added.
                    if (TextUtils.isEmpty(itemNameInput.getText().toString().trim())) {
                        if (keyboardVisible) {
                            // empty item name
                            showMessageDialog(43);
                        } else {
                            showKeyboard();
                        }
                    } else {
                        addItemFromInput();
                    }
                    return true;
                }
                return false;
            }
        });

        final RelativeLayout rootLayout = (RelativeLayout) viewGroup.findViewById(R.id.fragment_list_root_view);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (rootLayout != null) {
                            Rect r = new Rect();
                            rootLayout.getWindowVisibleDisplayFrame(r);
                            // The keyboard counts as visible when the visible frame is more than
                            // 100 px shorter than the root view, for example a root of 1920 with a
                            // frame of 1100 gives 820.
                            int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                            if (heightDiff > 100) {
                                keyboardVisible = true;
                            } else {
                                keyboardVisible = false;
                            }

                        }
                    }
                });

        ImageView cameraButton =
                (ImageView) viewGroup.findViewById(R.id.image_view_shopping_list_camera);
        // Without a camera the button is hidden, so the camera-button flow cannot start.
        if (!UIUtils.hasCamera(getActivity())) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((BaseActivity) getActivity()).requestPermissions(
                            R.string.need_to_allow_access_to_camera_and_storage,
                            R.string.permission_toast_for_storage,
                            new String[]{
                                    "android.permission.CAMERA",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"},
                            new BaseActivity.PermissionCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    AppLog.debug(TAG, "onGranted()");
                                    // The flag is set and a blank item with quantity 1 is created
                                    // before capture, so onActivityResult opens a new-item dialog
                                    // for it.
                                    cameraPending = true;
                                    selectedItem = new ItemList();
                                    selectedItem.quantity = 1;
                                    startCameraCapture();
                                }

                                @Override
                                public void onPermissionDenied() {
                                    AppLog.debug(TAG, "onDenied()");
                                }

                            });
                }
            });
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        CustomRecyclerView itemListView =
                (CustomRecyclerView) viewGroup.findViewById(R.id.RecyclerView_shopping_item_list);
        itemListView.setLayoutManager(mLayoutManager);
        setDisplayMode(4);
        // The adapter starts with no cursor; the list loader supplies one through changeCursor.
        listAdapter = new ListItemAdapter(getActivity(), null, null, getDisplayMode());
        itemListView.setAdapter(listAdapter);
    }

    private void deleteFile(String fileName) {
        // Empty paths and missing files are ignored.
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        Location l = LocationUtils.getSavedLocation(getActivity(), true);
        // The saved location is attached only when both coordinates are non-zero; the gender is
        // set in both branches.
        if (l != null && l.getLatitude() != 0 && l.getLongitude() != 0) {
            builder.setGender(AdRequest.GENDER_FEMALE).setLocation(l);
        } else {
            builder.setGender(AdRequest.GENDER_FEMALE);
        }
        adView.loadAd(builder.build());
    }

    /**
     * Sectioned cursor adapter: rows are grouped by the key that getSectionKey returns, and each
     * group gets a header titled through headerTitleFor.
     */
    public class ListItemAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

        public ListItemAdapter(Context context, Cursor cursor, Cursor parentCursor, int displayMode) {
            super(context, cursor, parentCursor, displayMode);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder mHolder, final Cursor cursor, final int position) {
            // Column 0 is the row id. It is kept as a string so it can be compared with
            // boughtItemIds.
            final String itemId = "" + cursor.getInt(0);

            final  ItemList list = cursorToItem(cursor);
            // The shared field is used as scratch for this row's image path and is overwritten by
            // the next bind.
            selectedImagePath = list.imagePath;
            final ViewHolderListItem item = (ViewHolderListItem)mHolder;

            item.mCheckBoxItemBought.setTag(itemId);
            item.mCheckBoxItemBought.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBought(itemId);
                }
            });

            if (boughtItemIds.contains(itemId)) {
                item.mCheckBoxItemBought.setChecked(true);
            } else {
                item.mCheckBoxItemBought.setChecked(false);
            }
            // With an image, the tag holds the path and a tap opens the zoom dialog. Without one,
            // the tag holds the row item and the view is hidden, and the click handler would open
            // the edit dialog.
            if (!TextUtils.isEmpty(selectedImagePath)) {
                item.mImageViewItemImage.setTag(selectedImagePath);

                // Clearing the bitmap first keeps a recycled row from showing the previous row's
                // image while the new one loads.
                item.mImageViewItemImage.setImageBitmap(null);
                // Remote images go through ImageLoader; local files are decoded synchronously on
                // the UI thread.
                if (!FileHelper.isLocalPath(selectedImagePath)) {
                    item.mImageViewItemImage.setBackgroundResource(android.R.color.transparent);
                    getImageLoader().displayImage(selectedImagePath,
                            new ImageViewAware(item.mImageViewItemImage, false),
                            getImageOptions(), null);
                } else {
                    item.mImageViewItemImage.setBackgroundResource(android.R.color.transparent);
                    item.mImageViewItemImage.setImageBitmap(BitmapFactory.decodeFile(selectedImagePath));
                }
                item.mImageViewItemImage.setVisibility(View.VISIBLE);
            } else {
                item.mImageViewItemImage.setImageBitmap(null);
                item.mImageViewItemImage.setBackgroundResource(android.R.color.transparent);
                item.mImageViewItemImage.setTag(list);
                item.mImageViewItemImage.setVisibility(View.INVISIBLE);
            }

            item.mImageViewItemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v.getTag() != null) {
                        if (v.getTag() instanceof String) {
                            selectedImagePath = v.getTag().toString();
                            selectedItem = list;
                            showConfirmDialog(38);
                        } else if (v.getTag() instanceof ItemList) {
                            selectedItem = (ItemList) v.getTag();
                            showEditDialog(false);
                        }
                    }

                }
            });

            item.populateView(cursor, null, position);
            item.mRelativeLayout_shopping_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter positions include header rows, so the section offset is subtracted
                    // to reach the cursor row: position 3 with one header above maps to cursor row
                    // 2.
                    cursor.moveToPosition(position - getSectionOffset(position));
                    showItemFromCursor(cursor);
                }
            });

            item.mRelativeLayout_shopping_item.setOnLongClickListener(new View
                    .OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The same position mapping picks the row the long press refers to, and it
                    // becomes selectedItem before the menu appears.
                    cursor.moveToPosition(position - getSectionOffset(position));
                    selectedItem = cursorToItem(cursor);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {


                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                            return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);

                        }
                    });


                    final Resources resources = getActivity().getResources();
                    final ArrayList<String> options = new ArrayList<>();

                    options.add(resources.getString(R.string.label_edit));

                    options.add(resources.getString(R.string.label_delete));

                    final String[] ss = options.toArray(new String[options.size()]);

                    dialog.setItems(ss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The tapped label is compared with the resource strings to tell Edit
                            // from Delete.
                            if (ss[which].equals(resources.getString(R.string.label_edit))) {

                                showEditDialog(false);


                            } else if (ss[which].equals
                                    (resources.getString(R.string.label_delete))) {
                                showConfirmDialog(22);
                            }
                        }
                    });

                    // Any earlier menu or message is closed first, so only one is tracked in
                    // contextMenuDialog.
                    if (contextMenuDialog != null) {
                        contextMenuDialog.dismiss();
                    }

                    contextMenuDialog = dialog.create();
                    contextMenuDialog.setCanceledOnTouchOutside(true);
                    contextMenuDialog.show();
                    return true;
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Inflates one row layout per item view holder with no parent.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_list_item, null);
            return new ViewHolderListItem(v);
        }

        @Override
        protected String getSectionKey(Cursor cursor) {
            // The rows are sorted by the bought flag (column 4); headerTitleFor names each run.
            return cursor.getString(4);
        }

        /**
         * The key is the bought-flag text: "0" gives the to-do label and any other number gives
         * the completed label. A non-numeric key would make Byte.parseByte throw.
         */
        public String headerTitleFor(Object o) {
            String  header = (String)o;

            byte val = Byte.parseByte(header);
            if (val==0){
                return todoLabel;
            }else {
                return  completedLabel;
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder mHolder, final String position) {
            String  title = headerTitleFor(position);

            ((HeaderViewHolder)mHolder).setTitle(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderCursorViewHolder(ViewGroup parent) {
            // Header-cursor holders are not built here; this returns null.
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Section headers are inflated against the parent without attaching, so their XML
            // layout params are kept.
            View v = LayoutInflater.from(ListItemFragment.this.getContext()).inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(v);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            // Footer holders are not built here; this returns null.
            return null;
        }

        @Override
        public void onBindHeaderCursorViewHolder(RecyclerView.ViewHolder mHolder, Cursor cursor) {

        }



        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {

        }

        /**
         * Holds the title view of one section header.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder{
            TextView titleView;
            public HeaderViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.TextView_list_header_title);
            }

            public void setTitle(String title){
                titleView.setText(title);
            }
        }

    }

    /**
     * Flips one row's bought flag: the local id list is updated first, then IS_ITEM_BOUGHT is
     * written as 0 or 1 together with the notify-change flag, and the pending-upload flag is set.
     */
    private void toggleBought(String itemId) {
        AppPreferences.setPendingUpload(true);
        ContentValues values = new ContentValues();
        if (boughtItemIds.contains(itemId)) {
            boughtItemIds.remove(itemId);
            values.put("IS_ITEM_BOUGHT", 0);
        } else {
            boughtItemIds.add(itemId);
            values.put("IS_ITEM_BOUGHT", 1);
        }
        values.put(AppConfig.NOTIFY_CHANGE, true);
        getActivity().getContentResolver().update(ItemListTable.ITEM_LIST_URI, values,
                "_id=" + itemId, null);
        if (listAdapter != null) {
            // Rebinding reads boughtItemIds, so checkboxes show the new state even before the
            // query reruns.
            listAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Builds a new add or edit dialog for selectedItem on every call and stores it in editDialog.
     * Save validates the inputs, settles the photo, then inserts (isNew) or updates.
     */
    private void showEditDialog(final boolean isNew) {
        editDialog = new AlertDialog.Builder(getActivity()).create();
        editDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    adContainer.setVisibility(View.VISIBLE);
                    cameraPending = false;
                    pendingImagePath = "";
                }
                return false;
            }
        });

        // The ad strip is hidden while the dialog is open; save, cancel and back each show it
        // again.
        adContainer.setVisibility(View.GONE);
        hasPhoto = true;
        // Both photo flags start fresh for each dialog; hasPhoto drops to false below when the
        // item has no image.
        photoRemoved = false;

        LayoutInflater li = LayoutInflater.from(getActivity());
        final View scrollView = li.inflate(R.layout.dialog_edit_shopping_list_item, null);

        // Touching the scroll area hides the keyboard; returning false lets scrolling continue.
        scrollView.findViewById(R.id.root_scrollView_edit_shopping_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UIUtils.hideSoftKeyboard(getActivity(), scrollView);
                return false;
            }
        });

        View titleView = scrollView.findViewById(R.id.RelativeLayout_title_container_ref);
        if (isNew) {
            UIUtils.setDialogTitleFromResource(R.string.label_item_add, titleView);
        } else {
            UIUtils.setDialogTitleFromResource(R.string.label_item_edit, titleView);
        }

        View buttonLayout = scrollView.findViewById(R.id.LinearLayout_buttons_container_ref);
        editDialog.setView(scrollView, 0, 0, 0, 0);

        final EditText descriptionEdit =
                (EditText) scrollView.findViewById(R.id.editText_item_description);

        final EditText quantityEdit =
                (EditText) scrollView.findViewById(R.id.editText_item_quantity);

        final EditText notesEdit =
                (EditText) scrollView.findViewById(R.id.editText_note);
        addedPhotoView =
                (ImageView) scrollView.findViewById(R.id.ImageView_Added_Photo);
        zoomButton =
                (ImageView) scrollView.findViewById(R.id.ImageView_zoom_button);

        // An existing image is shown in the preview, remote through ImageLoader and local by
        // direct decode, and the zoom button is revealed.
        if (!TextUtils.isEmpty(selectedItem.imagePath)) {
            addedPhotoView.setBackgroundResource(0);
            if (!FileHelper.isLocalPath(selectedItem.imagePath)) {
                getImageLoader().displayImage(selectedItem.imagePath,
                        new ImageViewAware(addedPhotoView, false), getImageOptions(),
                        null);
            } else {
                addedPhotoView.setImageBitmap(BitmapFactory.decodeFile(selectedItem.imagePath));
            }
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            hasPhoto = false;
        }


        descriptionEdit.setText(selectedItem.name);
        quantityEdit.setText("" + selectedItem.quantity);
        if (!TextUtils.isEmpty(selectedItem.notes)) {
            notesEdit.setText(selectedItem.notes);
        }
        UIUtils.setPositiveButtonFromResource(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name must be non-empty and the quantity non-empty and not "0"; each failure
                // shows a toast and leaves the dialog open.
                if (TextUtils.isEmpty(descriptionEdit.getText().toString().trim())) {
                    ToastHelper.showToast(getResources().getString(R.string.msg_enter_item_name), getActivity());
                } else {

                    if (TextUtils.isEmpty(quantityEdit.getText().toString().trim())) {
                        ToastHelper.showToast(getResources().getString(R.string.msg_quantity_canot_empty), getActivity());
                    } else if (quantityEdit.getText().toString().trim().equalsIgnoreCase("0")) {
                        ToastHelper.showToast(getResources().getString(R.string.msg_quantity_canot_zero), getActivity());
                    } else {

                        editDialog.dismiss();

                        ItemList item = new ItemList();
                        item.name = descriptionEdit.getText().toString().trim();
                        // The empty case was already rejected above, so the quantity text is
                        // always parsed here.
                        item.quantity = TextUtils.isEmpty(quantityEdit.getText().toString().trim()) ? 0 : Integer.parseInt(quantityEdit.getText().toString().trim());
                        item.notes = notesEdit.getText().toString().trim();
                        item.externalId = selectedItem.externalId;

                        // A new pending photo replaces the old one: the old file is deleted and
                        // the cached JPEG is saved permanently. For a new item the file is first
                        // named with the blank item's id, and insertItemWithImage later re-saves
                        // it under the real row id and deletes this copy.
                        if (!TextUtils.isEmpty(pendingImagePath)) {
                            deleteFile(selectedItem.imagePath);
                            selectedItem.imagePath = "";
                            item.imagePath = savePhotoImage(BitmapFactory.decodeFile(pendingImagePath));
                            pendingImagePath = "";


                        } else if (!TextUtils.isEmpty(selectedItem.imagePath)) {

                            // With no new photo, a confirmed removal deletes the stored file and
                            // empties the path; otherwise the existing path is kept.
                            if (photoRemoved) {
                                deleteFile(selectedItem.imagePath);
                                item.imagePath = "";
                                zoomButton.setVisibility(View.GONE);
                            } else {
                                item.imagePath = selectedItem.imagePath;
                            }

                        } else {
                            item.imagePath = "";
                        }

                        if (isNew) {
                            insertItemWithImage(item);
                        } else {
                            updateItem(item);
                        }

                        // Only the camera-button flow reloads from here; the flag is cleared so
                        // later saves do not reload again.
                        if (cameraPending) {
                            cameraPending = false;
                            loadItemList();
                        }

                        adContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, buttonLayout);

        UIUtils.setNegativeButtonFromResource(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the pending photo and ends the camera flow, leaving the row
                // unchanged.
                editDialog.dismiss();
                adContainer.setVisibility(View.VISIBLE);
                pendingImagePath = "";
                cameraPending = false;

            }
        }, buttonLayout);

        // The title's delete button is shown only when editing an existing row.
        if (isNew) {
            titleView.findViewById(R.id.ImageView_delete_button).setVisibility(View.GONE);
        } else {
            titleView.findViewById(R.id.ImageView_delete_button).setVisibility(View.VISIBLE);
        }
        titleView.findViewById(R.id.ImageView_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(22);
                cameraPending = false;
            }
        });

        // Both the preview and the zoom button open the photo menu, after the keyboard is hidden.
        addedPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideSoftKeyboard(v.getContext(), v);
                showPhotoOptions();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });
        editDialog.show();
    }

    /**
     * Quick add from the input: status 0, quantity 1, empty image and notes, sent as a
     * single-element bulk insert.
     */
    private void insertItem(String item) {
        AppPreferences.setPendingUpload(true);
        ContentValues[] values = new ContentValues[1];
        ItemList itemList = new ItemList();
        itemList.name = item;
        itemList.mGroupId = groupId;
        itemList.mGroupName = groupName;
        itemList.status = 0;
        itemList.quantity = 1;
        itemList.imagePath = "";
        itemList.notes = "";
        values[0] = ItemListTable.toContentValues(itemList);
        getActivity().getContentResolver().bulkInsert(ItemListTable.ITEM_LIST_URI, values);
    }

    private void restoreState(Bundle bundle) {
        groupId = bundle.getInt("groupId");
        groupName = bundle.getString("groupName");
        listItemCount = bundle.getInt("listItemCount");
    }

    /**
     * The caller must have moved the cursor to the wanted row before calling.
     */
    public void showItemFromCursor(Cursor cursor) {
        selectedItem = cursorToItem(cursor);
        showEditDialog(false);
    }

    /* Called when the resource requested using the loader has finished loading */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {


        // Null cursors and finished loads arriving after the fragment has detached from its
        // activity are ignored.
        if (cursor != null) {

            if (getActivity() == null) {
                return;
            }
            if(!hasLoaded) {
                ProgressDialogHelper.dismissProgressOnHandler(handler);
            }
            if (cursor != null) {
                AppLog.debug(TAG, "  onLoadFinished() count = " + cursor.getCount() + " token = 17");
                // The list branch swaps the adapter cursor, then rebuilds the share texts and
                // bought ids from the same cursor.
                if (loader.getId() == LOADER_LOAD_EXPENSE_LIST) {

                    listAdapter.changeCursor(cursor);
                    itemNamesForShare.clear();

                    // Reset cursor to "before first" position before iterating it.
                    cursor.moveToPosition(-1);

                    // An empty group posts showKeyboard to the handler so the keyboard opens after
                    // the current layout pass.
                    if (cursor.getCount() == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard();
                            }
                        });
                    } else if (cursor.getCount() > 0) {
                        boughtItemIds.clear();
                        while (cursor.moveToNext()) {

                            int itemId = cursor.getInt(0);

                            // Column 4 is the bought flag; only rows where it is 1 go into
                            // boughtItemIds.
                            if (cursor.getInt(4) ==
                                    1) {
                                boughtItemIds.add(itemId + "");
                            }
                            String item_name = cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
                            String item_quantity = cursor.getString(cursor.getColumnIndex("ITEM_QUANTITY"));
                            String item_image_path = cursor.getString(cursor.getColumnIndex("ITEM_IMAGE_PATH"));
                            String item_note = cursor.getString(cursor.getColumnIndex("ITEM_NOTE"));
                            StringBuilder builder = new StringBuilder();

                            // Only remote image paths are added to the share text as links; local
                            // files mean nothing to a recipient.
                            if (!TextUtils.isEmpty(item_image_path) && !FileHelper.isLocalPath(item_image_path)) {
                                builder.append("    Link: " + item_image_path + "\n");
                            }
                            if (!TextUtils.isEmpty(item_note)) {
                                builder.append("    Note: " + item_note + "\n");
                            }
                            // For example, Milk with quantity 2 and note "cold" becomes "Name:
                            // Milk", "    Qty: 2" and "    Note: cold" on separate lines.
                            String itemName = "Name: " + item_name + "\n" + "    Qty: " + item_quantity + "\n" + builder;
                            itemNamesForShare.add(itemName);
                        }
                    }
                } else if (loader.getId() == LOADER_LOAD_ITEM_HINT) {

                    // The hint branch reads names from column 1 and attaches a new adapter; a
                    // threshold of 1 shows suggestions after the first typed character.
                    itemNames.clear();
                    cursor.moveToPosition(-1);
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String item_name = cursor.getString(1);
                            itemNames.add(item_name);
                        }
                    }
                    suggestionAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, itemNames);
                    itemNameInput.setThreshold(1);
                    itemNameInput.setAdapter(suggestionAdapter);
                    itemNameInput.setDropDownWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                    // The dropdown wraps its content from Ice Cream Sandwich on and fills the
                    // parent before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        itemNameInput.setDropDownHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        itemNameInput.setDropDownHeight(LinearLayout.LayoutParams.FILL_PARENT);
                    }

                }
            }
        }
    }

    /**
     * Updates name, quantity, note and image path of the row matching item.externalId; group and
     * bought flag are not touched.
     */
    private void updateItem(ItemList item) {
        AppPreferences.setPendingUpload(true);
        ContentValues values = new ContentValues();
        values.put("ITEM_NAME", item.name);
        values.put("ITEM_QUANTITY", item.quantity);
        values.put("ITEM_NOTE", item.notes);

        values.put("ITEM_IMAGE_PATH", item.imagePath);
        values.put(AppConfig.NOTIFY_CHANGE, true);
        getActivity().getContentResolver().update(ItemListTable.ITEM_LIST_URI, values,
                "_id=" + item.externalId, null);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads columns by position from a query with a null projection: 0 id, 1 name, 2 group id, 3
     * quantity, 4 bought flag, 5 note, 6 image path. Any change to the table's column order must
     * be mirrored here, in onLoadFinished, and in onBindItemViewHolder.
     */
    private ItemList cursorToItem(Cursor cursor) {
        ItemList item = new ItemList();
        item.mGroupId = cursor.getInt(2);
        item.status = cursor.getInt(4);
        item.externalId = cursor.getInt(0);
        item.imagePath = cursor.getString(6);
        item.name = cursor.getString(1);
        item.notes = cursor.getString(5);
        item.quantity = cursor.getInt(3);
        return item;
    }

    private void saveItemName(String item) {

        // A new name is inserted into the in-memory list, which is re-sorted, and the adapter is
        // rebuilt so it is suggested immediately.
        if (!itemNames.contains(item)) {
            itemNames.add(item);
            Collections.sort(itemNames);
            suggestionAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, itemNames);
            itemNameInput.setThreshold(1);
            itemNameInput.setAdapter(suggestionAdapter);
        }


        // The hint row is inserted on every call, even when the name was already in the list.
        ContentValues values = new ContentValues();
        ItemNameHint hint = new ItemNameHint(item);
        values = ItemNameHintTable.toContentValues(hint);
        getActivity().getContentResolver().insert(ItemNameHintTable.ITEM_NAME_HINT_URI, values);
    }


    private void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Saves the bitmap through FileHelper as "<user id>_<selectedItem id>.png" and returns the
     * stored path, or "" if saving fails or throws.
     */
    private String savePhotoImage(Bitmap bitmap) {
        String storeId = AppPreferences.getUserId();
        String imagePath = "";

        try {


            String state = Environment.getExternalStorageState();
            boolean isEligibleToSaveInPhoneStorage;

            // Phone storage is chosen only when external media is mounted and
            // FileHelper.storageMode is 5.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // We can read and write the media
                if (FileHelper.storageMode == 5) {
                    isEligibleToSaveInPhoneStorage = true;
                } else {
                    isEligibleToSaveInPhoneStorage = false;
                }
            } else {
                isEligibleToSaveInPhoneStorage = false;
            }

            String imageName = storeId + "_" + selectedItem.externalId;

            String savedPath =
                    FileHelper.saveBitmap(getActivity(), imageName + ".png", bitmap,
                            isEligibleToSaveInPhoneStorage);
            if (savedPath != null) {
                // The memory cache is cleared because a replaced photo keeps the same file name,
                // and a cached copy would otherwise still be shown.
                ImageLoader.getInstance().clearMemoryCache();
                imagePath = savedPath;
                AppLog.debug(TAG, "Image saved at path: " + imagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Inserts the new row, reads its id from the last segment of the returned Uri (a path ending
     * in "/42" gives "42"), and stores it in selectedItem so the photo is saved under that id. The
     * interim image file is then deleted and the row's image path updated.
     */
    private void insertItemWithImage(ItemList item) {
        if (getActivity() != null) {
            AppPreferences.setPendingUpload(true);

            ContentValues values = new ContentValues();
            item.mGroupId = groupId;
            item.mGroupName = groupName;
            item.status = 0;
            values = ItemListTable.toContentValues(item);
            Uri insertedUri = getActivity().getContentResolver().insert(ItemListTable.ITEM_LIST_URI, values);
            String[] pd = insertedUri.getPath().split("/");
            String itemId = pd[pd.length - 1];
            // savePhotoImage names the file from selectedItem.externalId, so this assignment must
            // happen before the save below.
            selectedItem.externalId = Integer.parseInt(itemId);

            String imagePath = savePhotoImage(BitmapFactory.decodeFile(item.imagePath));
            File temp = new File(item.imagePath);
            if (temp.exists()) {
                temp.delete();
            }


            // A second write is needed because the final image path is known only after the row
            // has an id.
            values = new ContentValues();
            values.put("ITEM_IMAGE_PATH", imagePath);
            values.put(AppConfig.NOTIFY_CHANGE, true);

            getActivity().getContentResolver().update(ItemListTable.ITEM_LIST_URI, values,
                    "_id=" + itemId, null);
        }

    }
}
