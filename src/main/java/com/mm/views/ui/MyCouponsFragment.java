/*
 * Screen for adding a store to the user's favorites and for adding or editing a personal coupon
 * with an optional photo. onCreate reads the launch mode from the activity intent, and in edit
 * mode also the coupon's fields; initViews wires and pre-fills the form; onResume fills the two
 * store-name autocompletes from the local store-name table, first refreshing that table from the
 * server when its timestamp has expired. Favoriting writes store and coupon rows through one
 * content-provider batch, then sends the pending favorite ids to the server. A photo comes back
 * from RotateAndCropImage and is shrunk into the cache directory; on submit it is re-saved and
 * attached to the local coupon row, which in add mode is then posted as a multipart upload. Every
 * onResponse callback returns early once the fragment is detached or its activity is finishing.
 */
package com.mm.views.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.helper.FavoriteSyncHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import app.helper.FileHelper;

import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.MyCoupon;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.Offers;
import com.mm.views.model.StoreList;
import com.mm.views.model.StoreNameResponseList;
import com.mm.views.util.UiApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener, so onClick dispatches all four buttons and both expiry-date
 * views by view id.
 */
public class MyCouponsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Boolean intent extra; when true, the favorite-store name field, its button and its header
     * are hidden and only the coupon form shows.
     */
    public static String KEY_SHOW_ADD_COUPON_ONLY = "KEY_SHOW_ADD_COUPON_ONLY";
    /**
     * Byte intent extra holding MODE_ADD or MODE_EDIT; when it is absent, onCreate falls back to
     * MODE_ADD.
     */
    public static String KEY_LAUNCH_MODE = "KEY_LAUNCH_MODE";

    public static byte MODE_ADD = 1;
    public static byte MODE_EDIT = 2;

    /**
     * Static, so every instance in the process shares it; onCreate overwrites it from the intent,
     * and initViews, submitCoupon and the image check all branch on it.
     */
    public static byte MODE;


    /**
     * Keys for the coupon fields an edit launch must supply; onCreate copies each one into
     * mMyCoupon.
     */
    public static String KEY_ID = "KEY_ID";
    public static String KEY_COUPON_ID = "KEY_COUPON_ID";
    public static String KEY_COUPON_NAME = "KEY_COUPON_NAME";
    public static String KEY_COUPON_STORE_NAME = "KEY_COUPON_STORE_NAME";
    public static String KEY_COUPON_COUPON_EXPIRY_DATE = "KEY_COUPON_COUPON_EXPIRY_DATE";
    public static String KEY_COUPON_CODE = "KEY_COUPON_CODE";
    public static String KEY_COUPON_IMAGE_PATH = "KEY_COUPON_IMAGE_PATH";
    public static String KEY_COUPON_IMAGE_NAME = "KEY_COUPON_IMAGE_NAME";
    /**
     * Created only in edit mode and null in add mode; every read of it sits behind a MODE_EDIT
     * check.
     */
    private MyCoupon mMyCoupon;

    private String TAG = "MyCouponsFragment";
    private View mRootView;

    private TextView mTextViewCouponExpiryDate;

    private Handler mHandler;

    /**
     * Maps each store name from the local table to its store id; filled by loadStoreNamesFromDb
     * and read by makeStoreFavorite. A name that was never loaded resolves to id 0.
     */
    private HashMap<String, Long> mStoreIdsByName;


    private ArrayList<String> mStoreNames;
    private AutoCompleteTextView mAutoCompleteTextViewStoreName;
    private AutoCompleteTextView mAutoCompleteTextViewCouponStoreName;
    private EditText mEditTextCouponName;
    private EditText mEditTextCouponCode;

    private ImageView mPreviewView = null;

    /**
     * Millisecond time set by saveBitmapToFile and reused by uploadCoupon to name the uploaded
     * image, so the save must run before the upload.
     */
    private long mTimeStampOnImageName;

    /**
     * Row id returned by the local insert in add mode; uploadCoupon builds the uploaded image name
     * from it.
     */
    private int mCouponId;
    /**
     * Lets the date listener handle only one date per picker shown; showDatePicker clears it each
     * time the picker opens.
     */
    private boolean mIsDateChanged = false;

    private boolean mShowAddCouponOnly = false;

    /**
     * cameraImageFile, imageSource and imageUri are set in onActivityResult just before
     * compressSelectedImage runs, which reads them to choose and open its input.
     */
    private File cameraImageFile;
    private int imageSource;
    private Uri imageUri;

    public MyCouponsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty VmPolicy replaces the process-wide VM policy, so no VM-level StrictMode checks
        // stay enabled after this fragment is created; the change affects the whole process, not
        // just this screen.
        StrictMode.VmPolicy.Builder newbuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(newbuilder.build());
        initHelper(false, TAG);

        // The portrait lock is applied here, before any view exists, whenever the app-wide flag
        // asks for it.
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mHandler = new Handler();
        mStoreNames = new ArrayList<>();
        mStoreIdsByName = new HashMap<String, Long>();
        // Both launch options come from the host activity's intent, not from fragment arguments.
        mShowAddCouponOnly = getActivity().getIntent().getBooleanExtra(KEY_SHOW_ADD_COUPON_ONLY, false);
        MODE = getActivity().getIntent().getByteExtra(KEY_LAUNCH_MODE, MODE_ADD);
        // Edit mode expects the intent's extras bundle to be present; the copied fields let
        // initViews pre-fill the form and let submitCoupon keep the old image and update the right
        // row.
        if (MODE == MODE_EDIT) {
            mMyCoupon = new MyCoupon();
            mMyCoupon.mId = getActivity().getIntent().getExtras().getInt(KEY_ID);
            mMyCoupon.mCouponId = getActivity().getIntent().getExtras().getString(KEY_COUPON_ID);
            mMyCoupon.mCouponName = getActivity().getIntent().getExtras().getString(KEY_COUPON_NAME);
            mMyCoupon.mCouponStoreName = getActivity().getIntent().getExtras().getString(KEY_COUPON_STORE_NAME);
            mMyCoupon.mCouponExpiryDate = getActivity().getIntent().getExtras().getString(KEY_COUPON_COUPON_EXPIRY_DATE);
            mMyCoupon.mCouponCode = getActivity().getIntent().getExtras().getString(KEY_COUPON_CODE);
            mMyCoupon.mCouponImagePath = getActivity().getIntent().getExtras().getString(KEY_COUPON_IMAGE_PATH);
            mMyCoupon.mCouponImageName = getActivity().getIntent().getExtras().getString(KEY_COUPON_IMAGE_NAME);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflated without a parent, so the layout's own root parameters are not applied;
        // full-size parameters are set by hand on the next line.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_my_coupons, null);

        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView = viewGroup;
        // initViews looks controls up through mRootView, so the assignment must come first.
        initViews();


        return viewGroup;
    }

    /**
     * Finds and wires every form control and adjusts the layout for the launch options. It runs
     * before onResume, so the autocomplete adapters are attached later, by loadStoreNamesFromDb.
     */
    private void initViews() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button buttonAddStore = (Button) mRootView.findViewById(R.id.button_add_store);
        Button buttonAddCoupon = (Button) mRootView.findViewById(R.id.button_add_my_coupon);
        Button buttonCamera = (Button) mRootView.findViewById(R.id.button_camera);
        Button buttonGallary = (Button) mRootView.findViewById(R.id.button_photo_galary);

        // Tints all four button backgrounds with one fixed color; SRC mode replaces the drawable's
        // own color rather than blending with it.
        buttonAddStore.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);
        buttonAddCoupon.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);
        buttonCamera.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);
        buttonGallary.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);

        mTextViewCouponExpiryDate = (TextView) mRootView.findViewById(R.id.textView_coupon_expiry_date);

        mAutoCompleteTextViewStoreName = (AutoCompleteTextView) mRootView.findViewById(R.id.autoCompleteTextView_store_name);
        mAutoCompleteTextViewCouponStoreName = (AutoCompleteTextView) mRootView.findViewById(R.id.autoCompleteTextView_coupon_store_name);
        mEditTextCouponName = (EditText) mRootView.findViewById(R.id.editText_coupon_name);
        mEditTextCouponCode = (EditText) mRootView.findViewById(R.id.editText_coupon_code);
        mPreviewView = (ImageView) mRootView.findViewById(R.id.imageView_coupon_preview);

        buttonAddStore.setOnClickListener(this);
        buttonAddCoupon.setOnClickListener(this);
        mTextViewCouponExpiryDate.setOnClickListener(this);

        // On a device without a camera, the camera button is removed rather than left on screen
        // with no listener.
        if (UIUtils.hasCamera(getActivity())) {
            buttonCamera.setOnClickListener(this);
        } else {
            buttonCamera.setVisibility(View.GONE);
        }
        buttonGallary.setOnClickListener(this);
        mRootView.findViewById(R.id.imageview_coupon_expiry_date).setOnClickListener(this);
        if (mShowAddCouponOnly) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_add_coupon);
            mAutoCompleteTextViewStoreName.setVisibility(View.GONE);
            buttonAddStore.setVisibility(View.GONE);
            mRootView.findViewById(R.id.textView_header_add_favorite_store).setVisibility(View.GONE);
        } else
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_add_Store_or_coupon);

        // Edit mode pre-fills the form from mMyCoupon, hides the favorite-store section whatever
        // mShowAddCouponOnly says, and relabels the submit button. The saved image is decoded at
        // full size for the preview.
        if (MODE == MODE_EDIT) {

            mAutoCompleteTextViewCouponStoreName.setText(mMyCoupon.mCouponStoreName);
            mEditTextCouponName.setText(mMyCoupon.mCouponName);
            mTextViewCouponExpiryDate.setText(mMyCoupon.mCouponExpiryDate);
            if (!TextUtils.isEmpty(mMyCoupon.mCouponCode))
                mEditTextCouponCode.setText(mMyCoupon.mCouponCode);
            if (!TextUtils.isEmpty(mMyCoupon.mCouponImagePath)) {
                mPreviewView.setVisibility(View.VISIBLE);
                mPreviewView.setImageBitmap(BitmapFactory.decodeFile(mMyCoupon.mCouponImagePath));
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_edit_coupon);
            buttonAddCoupon.setText(R.string.label_update);
            mAutoCompleteTextViewStoreName.setVisibility(View.GONE);
            buttonAddStore.setVisibility(View.GONE);
            mRootView.findViewById(R.id.textView_header_add_favorite_store).setVisibility(View.GONE);
            ((TextView) mRootView.findViewById(R.id.textView_header_add_my_coupons)).setText(R.string.label_edit_my_coupon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Store names are reloaded on every resume, so coming back to the screen picks up changes
        // to the table.
        syncStoreNames();
    }

    @Override
    public void onPause() {
        // Cancelling here makes a running store-name request end in onFailure with isCanceled
        // true, and that path skips the error toast.
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Goes to the server only when the stored store-name timestamp has expired; otherwise it reads
     * the table directly. Both paths end in loadStoreNamesFromDb.
     */
    private void syncStoreNames() {
        if (AppPreferences.isTimeStampStoreExpired())
            fetchStoreNames();
        else {
            loadStoreNamesFromDb();
        }
    }

    /**
     * Shows a cancellable progress dialog and posts the store-name request. Unless the fragment
     * has detached, the autocompletes are filled from the table afterwards, whatever the outcome.
     */
    private void fetchStoreNames() {
        AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS()");
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_getting_store_name, getActivity(),
                mHandler, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.logDebug(TAG, "ProgressBar : onCancel()");
                        // Cancelling the progress dialog stops the tracked request, which then
                        // lands in onFailure as cancelled.
                        cancelPendingCalls();
                    }
                }, null);

        final Call<StoreNameResponseList> call = RequestManager.getInstance()
                .getStoreNameService(getActivity()).getStoreNames();
        // Tracked so that cancelPendingCalls, from onPause or the dialog, can stop it; each
        // callback removes it again.
        pendingCalls.add(call);
        call.enqueue(new Callback<StoreNameResponseList>() {

            @Override
            public void onFailure(Call<StoreNameResponseList> call, Throwable t) {
                // Skips all work, including the fallback table read, once the fragment is detached
                // or its activity is finishing.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                    return;
                AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside onFailure");
                ProgressDialogHelper.dismissProgressOnHandler(mHandler);
                // RequestManager's store-name service is reset after every reply, success or not,
                // just as onResponse does.
                RequestManager.getInstance().resetStoreNameService();
                pendingCalls.remove(call);
                // A cancelled call is expected after onPause or a dialog cancel, so only other
                // failures show the network error.
                if (!call.isCanceled())
                    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
                // Falls back to whatever names the table already holds.
                loadStoreNamesFromDb();

            }

            @Override
            public void onResponse(Call<StoreNameResponseList> call,
                                   Response<StoreNameResponseList> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                    return;
                AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse");
                RequestManager.getInstance().resetStoreNameService();
                ProgressDialogHelper.dismissProgressOnHandler(mHandler);
                pendingCalls.remove(call);
                // Only an HTTP success carrying status 200 and no error object replaces the table;
                // every other outcome is logged and the old rows stay.
                if (response.isSuccessful()) {
                    AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response success");
                    StoreNameResponseList responseList = response.body();
                    if (responseList.status == 200) {
                        AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok");
                        if (responseList.error == null) {
                            AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok: success");
                            saveStoreNamesToDb(getActivity(), responseList.brandstores);
                        } else {
                            AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {
                        AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: response failure");
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    AppLog.logInfo(TAG, "callGetStoreNamesFromServerWS: Inside OnResponse: Failure: errorMsg" + apiError.getMessage());

                }

                // Runs after every reply that arrives while attached, so the fields show the new
                // rows after a save and the old ones otherwise.
                loadStoreNamesFromDb();
            }
        });
    }

    /**
     * Queries synchronously on the calling thread, sorted by the StoreName column, and rebuilds
     * the name list, reading column 1 as the store id and column 2 as the name.
     */
    private void loadStoreNamesFromDb() {
        Cursor cursor = new CursorLoader(getActivity(), DataProviderContract.StoreNameTable.STORE_NAME_URI, null,
                null, null, "StoreName").loadInBackground();
        AppLog.logInfo("test", "cursor = " + cursor.getCount());
        // An empty table leaves the previous list and adapters in place rather than clearing them.
        if (cursor.getCount() > 0) {
            mStoreNames.clear();
            // Positions before the first row so the moveToNext loop also visits row 0.
            cursor.moveToPosition(-1);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(2);
                    long storeId = cursor.getLong(1);
                    // Rows with id 0 are skipped, which keeps 0 free to mean unknown store in
                    // makeStoreFavorite. The id map is not cleared between loads; a repeated name
                    // keeps the id of its last row and appears twice in the list.
                    if (storeId != 0) {
                        mStoreIdsByName.put(name, storeId);
                        mStoreNames.add(name);
                    }
                }
                // Suggestions appear after one typed character; both fields share one adapter over
                // the same list.
                mAutoCompleteTextViewStoreName.setThreshold(1);
                mAutoCompleteTextViewCouponStoreName.setThreshold(1);

                FilterableListAdapter adapter = new FilterableListAdapter(getActivity(), mStoreNames);
                mAutoCompleteTextViewStoreName.setAdapter(adapter);
                mAutoCompleteTextViewCouponStoreName.setAdapter(adapter);
            }
        }
        cursor.close();
    }

    /**
     * Replaces the store-name table through one applyBatch call on the provider authority: first a
     * delete of every row whose STORE_ID is not the text 'null', then one insert per store.
     */
    private void saveStoreNamesToDb(final Context context,
                                    final ArrayList<StoreList> storesNames) {
        int storeCount = 0;
        if (storesNames != null) {
            storeCount = storesNames.size();
        }
        // The refresh time is stored only when at least one store arrived; a null or empty list
        // still runs the delete but leaves the timestamp as it was.
        if (storeCount > 0) {
            AppPreferences.setTimeStampStoreName(System.currentTimeMillis());
        }
        try {
            ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
            // Remove all
            cpo.add(ContentProviderOperation.newDelete(DataProviderContract.StoreNameTable.STORE_NAME_URI)
                    .withSelection("STORE_ID != 'null'", null).build());

            for (int i = 0; i < storeCount; i++) {
                DataProviderContract.StoreNameTable.addInsertOperation(DataProviderContract.StoreNameTable.STORE_NAME_URI, cpo, storesNames.get(i), "StoreName");
            }
            context.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", cpo);
        } catch (Exception e) {
            // Batch failures are logged and swallowed; the caller then reads whatever the table
            // holds.
            AppLog.logInfo(TAG, "Exception in apply batch " + e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_store:
                // The network check comes before makeStoreFavorite makes any local write, because
                // a successful favorite ends in a server call.
                if (NetworkUtils.isNetworkAvailable(getActivity()))
                    makeStoreFavorite();
                else
                    ToastHelper.showCenteredToast(R.string.network_not_available_message, getActivity());
                break;
            case R.id.button_add_my_coupon:
                submitCoupon();
                break;
            case R.id.textView_coupon_expiry_date:
            case R.id.imageview_coupon_expiry_date:
                showDatePicker();
                break;
            case R.id.button_photo_galary:
                // The photo buttons go through BaseActivity's permission request. The picker
                // starts only from the granted callback; a denial is just logged.
                BaseActivity mActivity = ((BaseActivity) getActivity());
                mActivity.requestPermissions(R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, new String[]{UIUtils.getReadImagesPermission()}, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AppLog.logInfo(TAG,"onGranted()");
                        startGalleryPick();
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.logInfo(TAG,"onDenied()");
                    }
                });
                break;
            case R.id.button_camera:
                 // Reuses the local declared in the gallery case; it is still in scope further
                 // down the same switch block.
                 mActivity = ((BaseActivity) getActivity());
                mActivity.requestPermissions(R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, new String[]{"android.permission.CAMERA"}, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AppLog.logInfo(TAG,"onGranted()");
                        startCameraCapture();
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.logInfo(TAG,"onDenied()");
                    }
                });

                break;
        }
    }

    /**
     * Both photo paths open RotateAndCropImage with the temp file path and a source tag. Request
     * code 1005 is the one onActivityResult checks for. When no temp file can be had, a
     * storage-required dialog is shown instead.
     */
    private void startCameraCapture() {
        Intent mIntent = new Intent(getActivity(), RotateAndCropImage.class);
        File mFile = getTempImageFile(getActivity());

        if (mFile != null) {
            mIntent.putExtra("Image_Path", mFile.getPath());
            mIntent.putExtra("Camera_Or_Gallary", "Camera");
            startActivityForResult(mIntent, 1005);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.label_storage_required)
                    .setCancelable(true).create().show();
        }
    }

    /**
     * Same as startCameraCapture, except that the source tag is Gallery.
     */
    private void startGalleryPick() {
        Intent mIntent = new Intent(getActivity(), RotateAndCropImage.class);
        File mFile = getTempImageFile(getActivity());
        if (mFile != null) {
            mIntent.putExtra("Image_Path", mFile.getPath());
            mIntent.putExtra("Camera_Or_Gallary", "Gallery");
            startActivityForResult(mIntent, 1005);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.label_storage_required)
                    .setCancelable(true).create().show();
        }
    }


    /**
     * The latest dialog from showResultDialog. Its button handlers dismiss through this field;
     * showResultDialog assigns it before showing the dialog, so it is set before any button can be
     * pressed.
     */
    private AlertDialog mDialogResult;

    /**
     * Resolves the typed name to a store id and rejects empty, already-favorite and unknown names.
     * It then flags the store as favorite and queues copies of the store row and its coupons,
     * tagged with chooser value 24, in one provider batch, and finally reports the new id to the
     * server.
     */
    private void makeStoreFavorite() {

        String storeName = mAutoCompleteTextViewStoreName.getText().toString().trim();
        AppLog.logDebug(TAG, "makeSelectedStoresFavorite() = " + storeName);

        // Called before isStoreFavorite, which reads FavoriteSyncHelper.favoriteStoreIds.
        FavoriteSyncHelper.loadFavoriteStoreId(getActivity());
        if (TextUtils.isEmpty(storeName)) {
            ToastHelper.showCenteredToast(R.string.msg_enter_store_name, getActivity());
            return;
        }
        // A name typed but not picked from the list, or not loaded yet, leaves the id at 0 and
        // ends in the store-not-found dialog.
        long storeId = 0;
        try {
            if (mStoreIdsByName.get(storeName) != null) {
                storeId = mStoreIdsByName.get(storeName).longValue();
            }
        } catch (Exception e) {
            storeId = 0;
        }

        // Checked before any write, so an existing favorite causes no batch and no server call.
        if (isStoreFavorite(storeId)) {
            ToastHelper.showToast(getResources().getString(R.string.msg_favorite_store_already_exists), getActivity());
            return;
        }

        try {
            ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();


            if (storeId != 0) {
                {
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): Update to Fav storeId = " + storeId);
                    String where = "STORE_ID=" + storeId;

                    // Sets FAVORITE to 1 on every store row with this id, passing
                    // AppConfig.NOTIFY_CHANGE set to true as an extra value.
                    cpo.add(ContentProviderOperation.newUpdate(DataProviderContract.StoreTable.STORE_URI).withSelection(where, null)
                            .withValue("FAVORITE", 1).withValue(AppConfig.NOTIFY_CHANGE, Boolean.TRUE).build());
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): Store Update query set.");
                }


                NearbyMallStore nbStore = null;
                Offers[] offers = null;
                // Takes the store details from a row that is not already a chooser-24 copy; if
                // there is none, a bare store holding just the id and the typed name is inserted
                // instead.
                Cursor cursor = new CursorLoader(getActivity(), DataProviderContract.StoreTable.STORE_URI, null,
                        "STORE_ID=" + storeId + " AND STORE_CHOOSER!=24", null, null).loadInBackground();
                if (cursor != null && cursor.getCount() > 0) {
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): Store present in DB.");
                    nbStore = readStoreFromCursor(cursor, storeId);
                } else {
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): Store is Not in DB.");
                    nbStore = new NearbyMallStore();
                    nbStore.id = storeId;
                    nbStore.name = storeName;
                }

                if (cursor != null)
                    cursor.close();

                // Collects this store's coupons the same way, leaving out existing chooser-24
                // copies, into an array sized to the cursor's row count.
                cursor = new CursorLoader(getActivity(), DataProviderContract.CouponTable.COUPON_URI, null,
                        "STORE_ID=" + storeId + " AND COUPON_CHOOSER!=24", null, null).loadInBackground();
                if (cursor != null && cursor.getCount() > 0) {
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): Store's coupon are present.");
                    offers = new Offers[cursor.getCount()];
                    cursor.moveToPosition(-1);
                    int position = 0;
                    while (cursor.moveToNext()) {
                        Offers offer = readOfferFromCursor(cursor, storeId);
                        offers[position] = offer;
                        position++;
                    }
                } else {
                    AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): No Coupon for store.");
                }

                if (cursor != null)
                    cursor.close();

                int couponSize = offers != null ? offers.length : 0;
                AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): prepared coupon Size = " + couponSize);

                // The store copy records the coupon count and the first coupon's name, or null
                // when there are none; each coupon then gets its own insert after it in the same
                // batch.
                DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, cpo, nbStore, (byte) 24, couponSize, couponSize > 0 ? offers[0].name : null, false);
                if (couponSize > 0) {
                    for (int i = 0; i < couponSize; i++) {
                        DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, cpo, offers[i], (byte) 24);
                    }
                }


                AppLog.logInfo(TAG, "updateStoresFavoriteFlags(): call apply batch");
                // All queued updates and inserts go through a single applyBatch. An exception from
                // it, or from a row parse above, is logged by the catch below, and no dialog or
                // server call follows.
                getActivity().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", cpo);

                showResultDialog(RESULT_DIALOG_MSG_SUCCESSFULL_ADD);
                UIUtils.hideKeyboardWithMode(getActivity(), mAutoCompleteTextViewStoreName, 16);
                // The id is sent as text, so 57 becomes "57", which updateFavoriteStores appends
                // to the pending selected list.
                updateFavoriteStores(storeId + "", true);
            } else {
                showResultDialog(RESULT_DIALOG_MSG_STORE_NOT_FOUND);
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Exception in apply batch" + e);
        }
    }

    /**
     * Linear scan of the shared id array; a null array counts as no favorites.
     */
    private boolean isStoreFavorite(long storeId) {
        if (FavoriteSyncHelper.favoriteStoreIds != null) {
            for (int i = 0; i < FavoriteSyncHelper.favoriteStoreIds.length; i++)
                if (FavoriteSyncHelper.favoriteStoreIds[i] == storeId)
                    return true;
        }
        return false;
    }

    /**
     * Appends the ids to the pending selected or unselected list in preferences, then sends every
     * id in that list. The pending list is emptied on a successful reply and kept otherwise.
     * Input is comma-separated and may carry [ ] brackets: "[12, 34]" yields 12 and 34. A
     * non-numeric token makes Long.parseLong throw.
     */
    private void updateFavoriteStores(String selectedStores, boolean isforfavorite) {
        String selectedFavStores = "";
        if (isforfavorite) {
            selectedFavStores = AppPreferences.getSelectedFavStores();
            // Wraps the new ids in commas, so an empty stored list plus "57" gives ",57,"; the
            // empty pieces are dropped when parsing below.
            selectedFavStores += "," + selectedStores + ",";
            if (selectedFavStores.startsWith(","))
                selectedFavStores.substring(1, selectedFavStores.length());
            // Whitespace is removed only from the stored copy; the split below tolerates spaces
            // around commas anyway.
            AppPreferences.setSelectedFavStores(selectedFavStores.replaceAll("\\s+", ""));
        } else {
            selectedFavStores = AppPreferences.getUnselectedFavStores();
            selectedFavStores += "," + selectedStores + ",";
            if (selectedFavStores.startsWith(","))
                selectedFavStores.substring(1, selectedFavStores.length());
            AppPreferences.setUnselectedFavStores(selectedFavStores.replaceAll("\\s+", ""));
        }

        if (TextUtils.isEmpty(selectedFavStores))
            return;
        selectedStores = selectedFavStores.replaceAll("\\[", "").replaceAll("\\]", "");
        // Splitting ",57,12," yields "", "57" and "12", because String.split drops trailing empty
        // strings; the empty check skips the leading one.
        List<String> myList = new ArrayList<String>(Arrays.asList(selectedStores.split("\\s*,\\s*")));
        final List<Long> finalsSelectedStores = new ArrayList<Long>();
        for (int i = 0; i < myList.size(); i++) {
            String storeId = myList.get(i);
            if (!TextUtils.isEmpty(storeId))
                finalsSelectedStores.add(Long.parseLong(storeId));
        }

        RequestManager.FavoriteStoreService service = RequestManager.getInstance().getFavoriteStoreService(getActivity());

        // The same id list goes to the add or the remove endpoint, depending on isforfavorite.
        final Call<CommonResponse> call = (isforfavorite) ? service.addFavoriteStores(finalsSelectedStores) :
                service.removeFavoriteStores(finalsSelectedStores);
        call.enqueue(new Callback<CommonResponse>() {

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                AppLog.logInfo(TAG, "markOrUnmarkcall: Inside failure");
                // Only the service is reset; a failed sync shows no message to the user.
                RequestManager.getInstance().resetFavoriteStoreService();
            }

            @Override
            public void onResponse(Call<CommonResponse> call,
                                   Response<CommonResponse> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                    return;
                RequestManager.getInstance().resetFavoriteStoreService();
                if (response.isSuccessful()) {
                    AppLog.logInfo(TAG, "markOrUnmarkcall: Inside success");
                    CommonResponse commonResponse = response.body();
                    // Clears only the list that was just sent; a status other than 200, or a
                    // non-null error, keeps it.
                    if (commonResponse.status == 200) {
                        AppLog.logInfo(TAG, "markOrUnmarkcall: Inside success: response : Ok");
                        if (commonResponse.error == null) {
                            AppLog.logInfo(TAG, "markOrUnmarkcall: Inside success: response : Ok : success");
                            if (isforfavorite) {
                                AppPreferences.setSelectedFavStores("");
                            } else {
                                AppPreferences.setUnselectedFavStores("");
                            }

                        } else {
                            AppLog.logInfo(TAG, "markOrUnmarkcall: Inside success: response : Ok : failure");
                        }

                    } else {
                        AppLog.logInfo(TAG, "markOrUnmarkcall: Inside success: response : fail");
                    }
                } else {
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    AppLog.logInfo(TAG, "markOrUnmarkcall: Inside Success: failure" + apiError.getMessage());
                }
            }
        });
    }

    /**
     * Moves to the first row and maps columns by fixed index, so it relies on the store table's
     * column order. Byte.parseByte on column 12 throws for a null or non-numeric value, and
     * makeStoreFavorite's catch absorbs that.
     */
    private NearbyMallStore readStoreFromCursor(Cursor cursor, long id) {

        cursor.moveToFirst();
        NearbyMallStore nbStore = new NearbyMallStore();
        nbStore.id = id;
        nbStore.description = cursor.getString(17);
        nbStore.streetAddress = cursor.getString(3);
        nbStore.category = cursor.getString(11);
        nbStore.city = cursor.getString(4);
        nbStore.distance = cursor.getDouble(10);
        nbStore.mStoreFavoriteFlag = Byte.parseByte(cursor.getString(12));
        nbStore.lat = cursor.getDouble(8);
        nbStore.logo = cursor.getString(16);
        nbStore.lon = cursor.getDouble(9);
        nbStore.name = cursor.getString(2);
        nbStore.phone = cursor.getString(7);
        nbStore.state = cursor.getString(5);
        nbStore.url = cursor.getString(13);
        nbStore.zip = cursor.getString(6);
        nbStore.type = cursor.getString(15);
        nbStore.web_offer_url = cursor.getString(21);
        nbStore.mStoreOfferTabs = cursor.getString(22);
        return nbStore;
    }

    /**
     * Maps the cursor's current row by fixed column index; the caller advances the cursor between
     * calls.
     */
    private Offers readOfferFromCursor(Cursor cursor, long storeId) {

        Offers offer = new Offers();
        offer.couponCode = cursor.getString(9);
        offer.mCouponFavoriteFlag = Byte.parseByte(cursor.getString(8));
        offer.id = cursor.getInt(2);
        offer.imageurl = cursor.getString(6);

        // Any non-empty value other than false, in any letter case, marks the offer as new: "1" or
        // "true" gives true, while "FALSE" or an empty value gives false.
        String isNew = cursor.getString(14);
        offer.newcoupon = ((!TextUtils.isEmpty(isNew) && (!isNew
                .equalsIgnoreCase("false"))));
        offer.name = cursor.getString(3);
        offer.couponurl = cursor.getString(13);
        offer.enddate = cursor.getString(10);
        offer.mStoreId = storeId;
        offer.mStoreName = cursor.getString(12);
        // The cast to byte keeps only the low 8 bits of the stored integer.
        offer.redeemType = (byte) cursor.getInt(18);
        offer.likes = cursor.getInt(16);
        offer.dislikes = cursor.getInt(17);

        // Only the exact value 1 counts as liked or disliked.
        offer.disliked = cursor.getInt(20) == 1;
        offer.liked = cursor.getInt(19) == 1;
        return offer;
    }

    /**
     * Gets the temp image file from FileHelper's cache under the name pair image and temp.
     * startCameraCapture and startGalleryPick treat a null return as no usable storage.
     */
    private File getTempImageFile(Context context) {
        return FileHelper.getCacheFile(getContext(), "image", "temp");
    }


    /**
     * Tags stored in imageSource; compressSelectedImage reads from imageUri for the gallery tag
     * and from cameraImageFile for anything else.
     */
    private static final int GET_PHOTO_FROM_GALLERY = 103;
    private static final int TAKE_PHOTO_FROM_CAMERA = 104;

    /**
     * Path of the compressed image waiting to be saved. Add-mode validation counts a non-empty
     * value as an attached image, and submitCoupon consumes it and resets it to empty.
     */
    private String pickedImagePath = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent values) {
        super.onActivityResult(requestCode, resultCode, values);
        // Only request 1005 with RESULT_OK is handled; the result extra names the source, and
        // either branch compresses the temp image and shows it in the preview.
        if (requestCode == 1005
                && resultCode == Activity.RESULT_OK) {
            if (values != null
                    && values.getStringExtra("result").equals("Gallery")) {
                try {
                    Bitmap mBitmap;
                    imageSource = GET_PHOTO_FROM_GALLERY;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android N on, the temp file is reopened through a content URI from
                        // the app's FileProvider authority; older versions use a plain file URI.
                        imageUri = FileProvider.getUriForFile(UiApplication.instance, "com.mm.views.provider", getTempImageFile(getActivity()));
                    } else
                        imageUri = Uri.fromFile(getTempImageFile(getActivity()));
                    pickedImagePath = compressSelectedImage();

                    mBitmap = BitmapFactory.decodeFile(pickedImagePath);
                    mPreviewView.setVisibility(View.VISIBLE);
                    // Clears any placeholder background so that only the bitmap shows.
                    mPreviewView.setBackgroundResource(0);
                    mPreviewView.setImageBitmap(mBitmap);
                } catch (Exception e) {
                    AppLog.logError(TAG,
                            "onActivityResult(): GET_PHOTO_FROM_GALLERY: Exception: "
                                    + e);
                }

            } else if (values != null
                    && values.getStringExtra("result").equals("Camera")) {
                cameraImageFile = getTempImageFile(getActivity());
                // The camera branch decodes from the temp file path directly, so it goes on only
                // when that file can be obtained.
                if (cameraImageFile != null) {
                    try {
                        Bitmap mBitmap;
                        imageSource = TAKE_PHOTO_FROM_CAMERA;
                        pickedImagePath = compressSelectedImage();
                        mBitmap = BitmapFactory.decodeFile(pickedImagePath);
                        mPreviewView.setVisibility(View.VISIBLE);
                        mPreviewView.setBackgroundResource(0);
                        mPreviewView.setImageBitmap(mBitmap);
                    } catch (Exception ex) {
                        AppLog.logError(TAG,
                                "onActivityResult(): TAKE_PHOTO_FROM_CAMERA: Exception: "
                                        + ex);
                    }
                }
            }
        }
    }


    /**
     * Opens a picker on today's date and clears mIsDateChanged, so the listener will accept the
     * next date set.
     */
    private void showDatePicker() {
        mIsDateChanged = false;
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datepickerDialog = new DatePickerDialog(getActivity(), mDatePickerListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datepickerDialog.show();
        datepickerDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes the first press of the search key while the picker is open; all other
                // keys keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private DatePickerDialog.OnDateSetListener mDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Handles one callback per showDatePicker: the flag is set after either outcome, so
            // any further onDateSet for the same dialog is ignored until the picker is reopened.
            if (!mIsDateChanged) {
                // The check reads the chosen date back from the DatePicker widget, not from the
                // callback arguments.
                boolean isSelectedDateMoreThanCurrentDay = checkIfForwardDateSelected(view);
                if (isSelectedDateMoreThanCurrentDay) {
                    // Holds the one-based month. Day and month are not zero-padded, and a
                    // four-digit year keeps only its last two digits, so monthOfYear 0 with
                    // dayOfMonth 5 produces "1/5/" followed by two year digits.
                    String dayInTwoDigit = monthOfYear + 1 + "";
                    String yearInTwoDigit = year + "";
                    if (yearInTwoDigit.length() == 4)
                        yearInTwoDigit = yearInTwoDigit.substring(2, 4);

                    String setDate = dayInTwoDigit + "/" + dayOfMonth + "/"
                            + (yearInTwoDigit);
                    mTextViewCouponExpiryDate.setText(setDate);
                    mTextViewCouponExpiryDate.setTextColor(Color.BLACK);
                } else {
                    // A past date shows the invalid-date dialog, whose OK button reopens the
                    // picker.
                    showResultDialog(RESULT_DIALOG_MSG_DATE_NOT_VALID);
                }
                mIsDateChanged = true;
            }
        }

        // Copies the current time of day onto the picked date before comparing, so picking today
        // normally passes and only earlier days fail.
        private boolean checkIfForwardDateSelected(DatePicker datePicker) {

            Calendar currentCalendar = Calendar.getInstance();
            Calendar selectedCalendar = Calendar.getInstance();
            int selectedDay = datePicker.getDayOfMonth();
            int selectedMonth = datePicker.getMonth();
            int selectedYear = datePicker.getYear();

            selectedCalendar.set(selectedYear, selectedMonth, selectedDay, currentCalendar.get(Calendar.HOUR_OF_DAY),
                    currentCalendar.get(Calendar.MINUTE), currentCalendar.get(Calendar.SECOND));

            if (selectedCalendar.compareTo(currentCalendar) >= 0)
                return true;
            return false;
        }


    };


    /**
     * Keys for showResultDialog's switch; each selects a title, a message and the buttons.
     */
    private static final int RESULT_DIALOG_MSG_SUCCESSFULL_ADD = 55;
    private static final int RESULT_DIALOG_MSG_STORE_NOT_FOUND = 52;
    private static final int RESULT_DIALOG_MSG_SUCCESSFULL_UPDATE = 58;
    private static final int RESULT_DIALOG_MSG_SUCCESSFULL_MY_COUPON_ADD = 56;
    protected static final int RESULT_DIALOG_MSG_DATE_NOT_VALID = 54;

    /**
     * Builds a dialog for the given key, stores it in mDialogResult and shows it. Each listed key
     * makes it non-cancellable; a key that is not listed yields a dialog with no title, message or
     * buttons.
     */
    private void showResultDialog(int resultCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Swallows the first search-key press while the dialog is up.
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        switch (resultCode) {
            case RESULT_DIALOG_MSG_DATE_NOT_VALID:
                builder.setTitle(R.string.label_invalid_date);
                builder.setMessage(getResources().getString(R.string.msg_invalid_date));
                builder.setCancelable(false);
                // OK dismisses and reopens the picker so a valid date can be chosen; No just
                // dismisses.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        showDatePicker();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                    }
                });
                break;
            case RESULT_DIALOG_MSG_STORE_NOT_FOUND:
                builder.setTitle(R.string.label_sorry);
                builder.setMessage(getResources().getString(R.string.msg_store_not_found));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                    }
                });

                break;
            case RESULT_DIALOG_MSG_SUCCESSFULL_ADD:

                builder.setMessage(getResources().getString(R.string.msg_successfullY_added_favorite_store));
                builder.setCancelable(false);

                // After a favorite is added, OK clears the form for another entry and No finishes
                // the host activity.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        clearForm();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        getActivity().finish();
                    }
                });
                break;
            case RESULT_DIALOG_MSG_SUCCESSFULL_UPDATE:

                builder.setMessage(getResources().getString(R.string.msg_successfully_edited_my_coupon));
                builder.setCancelable(false);

                // An edit ends the screen once the user acknowledges it.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        getActivity().finish();
                    }
                });
                break;
            case RESULT_DIALOG_MSG_SUCCESSFULL_MY_COUPON_ADD:

                builder.setMessage(getResources().getString(R.string.msg_successfully_added_my_coupon));
                builder.setCancelable(false);

                // Same choice as after adding a favorite: carry on with a cleared form, or finish.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        clearForm();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogResult.dismiss();
                        getActivity().finish();
                    }
                });
                break;


        }
        mDialogResult = builder.create();
        mDialogResult.show();
    }

    /**
     * Restores the placeholder expiry text and its grey color; submitCoupon treats that
     * placeholder as no date chosen. pickedImagePath and mIsDateChanged are left untouched.
     */
    private void clearForm() {
        mAutoCompleteTextViewStoreName.setText(null);
        mAutoCompleteTextViewCouponStoreName.setText(null);
        mEditTextCouponName.setText(null);
        mTextViewCouponExpiryDate.setText(R.string.expiry_date);
        mTextViewCouponExpiryDate.setTextColor(Color.parseColor("#BDBDBD"));
        mEditTextCouponCode.setText(null);
        mPreviewView.setImageBitmap(null);
        mPreviewView.setVisibility(View.GONE);
    }

    /**
     * Decodes the picked image from the input imageSource selects. When both sides exceed 250
     * pixels it scales the image so the shorter side is 250; it then writes a quality-90 JPEG
     * named upload_photo.jpg to the cache directory and returns that path.
     */
    private String compressSelectedImage() {
        // Image name which we want to save our compressed image as
        String outImage = getActivity().getCacheDir() + "/upload_photo.jpg";
        String path = outImage;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated for it.
        bounds.inJustDecodeBounds = true;
        Bitmap bmp = null;
        try {
            if (imageSource == GET_PHOTO_FROM_GALLERY) {
                bmp = BitmapFactory.decodeStream(getActivity().getContentResolver()
                        .openInputStream(imageUri), null, bounds);
            } else
                bmp = BitmapFactory.decodeFile(cameraImageFile.getPath(), bounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int actualWidth = bounds.outWidth;
        int actualHeight = bounds.outHeight;
        // A failed bounds decode reports -1; zeroing both sizes sends the image to the full-size
        // branch below.
        if (actualWidth == -1) {
            actualWidth = 0;
            actualHeight = 0;
        }

        int finalWidth = 250;
        int finalHeight = 250;
        if (actualWidth > finalWidth && actualHeight > finalHeight) {

            // Keeps the aspect ratio with the shorter side at 250. A 1000x800 image gives
            // finalWidth 1000*250/800 = 312, and a 600x1000 image gives finalHeight 1000*250/600 =
            // 416.
            if (actualWidth >= actualHeight) {
                finalWidth = (actualWidth * finalHeight) / actualHeight;
            } else {
                finalHeight = (actualHeight * finalWidth) / actualWidth;
            }

            // Sample size from the width ratio: the 1000x800 case gives 1000/312 = 3, so the
            // decoder reads a reduced bitmap before the exact scaling.
            int inSampleSize = actualWidth / finalWidth;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;


            try {
                if (imageSource == GET_PHOTO_FROM_GALLERY) {
                    bmp = BitmapFactory.decodeStream(getActivity().getContentResolver()
                            .openInputStream(imageUri), null, options);
                } else
                    bmp = BitmapFactory.decodeFile(cameraImageFile.getPath(), options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int bitmapWidth = bmp.getWidth();
            int bitmapHeight = bmp.getHeight();

            AppLog.logInfo("Image source dim","width = " + bitmapWidth + " hig = " + bitmapHeight);
            Matrix m = new Matrix();
            // Scales whatever size the decoder produced to exactly finalWidth by finalHeight, for
            // example 312x250.
            m.postScale((float) finalWidth / bitmapWidth, (float) finalHeight / bitmapHeight);

            bmp = Bitmap.createBitmap(bmp, 0, 0, bitmapWidth, bitmapHeight,
                    m, true);
            bmp.getWidth();
            bmp.getHeight();

        } else {
            // An image with a side of 250 pixels or less is decoded at full size and only
            // re-encoded.
            try {
                if (imageSource == GET_PHOTO_FROM_GALLERY) {
                    bmp = BitmapFactory.decodeStream(getActivity().getContentResolver()
                            .openInputStream(imageUri));
                } else
                    bmp = BitmapFactory.decodeFile(cameraImageFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outImage);
            // If every decode failed, bmp is null and compress throws; that exception propagates
            // to onActivityResult's catch.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        File f = new File(path);
        long size = f.length();

        DisplayMetrics dMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        int width = dMetrics.widthPixels;
        int height = dMetrics.heightPixels;

        int maxWidth = 57;
        if (width >= height) {
            if (width <= 480)
                maxWidth = 33;
        } else if (width <= 320)
            maxWidth = 33;

        {

            boolean run = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 10;

            int rate = 10;
            String filePath = outImage;


            // Raise the sample size until the decoded height is within the limit
            while (run) {
                options.inSampleSize = rate++;
                Bitmap photo = BitmapFactory.decodeFile(filePath, options);

                int photoWidth = photo.getHeight();

                if (photoWidth <= maxWidth) {
                    run = false;
                }
            }

        }
        return outImage;
    }


    /**
     * Saves the bitmap through FileHelper under the current milliseconds plus .png, so a time of
     * 123456 gives 123456.png. The name goes to imageFileName and the time to
     * mTimeStampOnImageName, which submitCoupon and uploadCoupon read next. Returns an empty path
     * if saving throws.
     */
    private String saveBitmapToFile(Bitmap bitmap) {
        String tempImagePath = "";
        try {
            mTimeStampOnImageName = System.currentTimeMillis();
            imageFileName = mTimeStampOnImageName + ".png";
            tempImagePath = FileHelper.saveBitmap(getActivity(), imageFileName, bitmap, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempImagePath;
    }

    private String imageFileName;

    /**
     * Validates the form in a fixed order and shows one toast for the first problem found.
     * Otherwise it builds a MyCoupon, writes it to the my-coupon table and shows the result
     * dialog; only in add mode does it upload the coupon as well.
     */
    private void submitCoupon() {
        UIUtils.hideSoftKeyboardWithMode(getActivity(), mRootView,16);
        String couponName = mEditTextCouponName.getText().toString().trim();
        String couponCode = mEditTextCouponCode.getText().toString().trim();
        String couponExpiryDate = mTextViewCouponExpiryDate.getText().toString().trim();
        String couponStoreName = mAutoCompleteTextViewCouponStoreName.getText().toString().trim();
        if (TextUtils.isEmpty(couponStoreName)) {
            ToastHelper.showCenteredToast(R.string.msg_enter_store_name, getActivity());

        } else if (TextUtils.isEmpty(couponName)) {
            ToastHelper.showCenteredToast(R.string.msg_enter_coupon_title, getActivity());

        } else if (TextUtils.isEmpty(couponExpiryDate) || couponExpiryDate.equalsIgnoreCase(getResources().getString(R.string.expiry_date))) {
            ToastHelper.showCenteredToast(R.string.msg_enter_expiry_date, getActivity());

        } else if ((MODE == MODE_ADD && TextUtils.isEmpty(pickedImagePath) && TextUtils.isEmpty(couponCode)) ||
                (MODE == MODE_EDIT && TextUtils.isEmpty(mMyCoupon.mCouponImagePath) && TextUtils.isEmpty(couponCode))) {
            ToastHelper.showCenteredToast(R.string.msg_enter_coupon_code_or_add_image, getActivity());
        } else {
            ContentValues couponValues = new ContentValues();
            MyCoupon myCoupon = new MyCoupon();
            myCoupon.mCouponName = couponName;
            myCoupon.mCouponStoreName = couponStoreName;
            if (!TextUtils.isEmpty(couponCode))
                myCoupon.mCouponCode = couponCode;
            myCoupon.mCouponExpiryDate = couponExpiryDate;
            // A newly picked image wins over the stored one: it is re-saved under a timestamped
            // name, and pickedImagePath is cleared so a later submit does not save it again.
            if (!TextUtils.isEmpty(pickedImagePath)) {
                myCoupon.mCouponImagePath = saveBitmapToFile(BitmapFactory.decodeFile(pickedImagePath));
                pickedImagePath = "";
                myCoupon.mCouponImageName = imageFileName;
            } else if (MODE == MODE_EDIT && !TextUtils.isEmpty(mMyCoupon.mCouponImagePath)) {
                myCoupon.mCouponImagePath = mMyCoupon.mCouponImagePath;
                myCoupon.mCouponImageName = mMyCoupon.mCouponImageName;
            }
            couponValues = DataProviderContract.MyCouponTable.buildValues(myCoupon);
            if (MODE == MODE_ADD) {
                // The new row id is the last segment of the returned URI, so ".../42" gives 42;
                // that segment must be numeric, or parseInt throws.
                mCouponId = Integer.parseInt(getActivity().getContentResolver().insert(
                        DataProviderContract.MyCouponTable.MY_COUPON_URI, couponValues).getLastPathSegment());
                // The dialog shows before the upload starts; the upload's outcome is only logged.
                showResultDialog(RESULT_DIALOG_MSG_SUCCESSFULL_MY_COUPON_ADD);
                uploadCoupon(myCoupon);
            } else {
                // An edit updates the row by the _id taken from the intent and is not uploaded.
                String where = "_id = " + mMyCoupon.mId;
                getActivity().getContentResolver().update(DataProviderContract.MyCouponTable.MY_COUPON_URI, couponValues, where, null);
                showResultDialog(RESULT_DIALOG_MSG_SUCCESSFULL_UPDATE);
            }
        }
    }

    /**
     * Posts the new coupon as multipart parts. The reply is only logged, so the local row stays
     * whatever the server answers.
     */
    private void uploadCoupon(MyCoupon myCoupon) {
        // Rebuilds the image name from the row id and the save time, prefixed by the profile id
        // when there is one: profile u7, row 42 and time 123456 give u7_42_123456.png, and without
        // a profile the result is 42_123456.png.
        if (!TextUtils.isEmpty(myCoupon.mCouponImageName)) {
            if (TextUtils.isEmpty(AppPreferences.getUserProfileId()))
                myCoupon.mCouponImageName = mCouponId + "_" + mTimeStampOnImageName + ".png";
            else
                myCoupon.mCouponImageName = AppPreferences.getUserProfileId() + "_" + mCouponId + "_" + mTimeStampOnImageName + ".png";
        }

        RequestBody requestBodyExpiryDate =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), myCoupon.mCouponExpiryDate);

        RequestBody requestBodyCouponName =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), myCoupon.mCouponName);
        RequestBody requestBodyStoreName =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), myCoupon.mCouponStoreName);

        // A missing code is sent as an empty part, so the field is always present.
        RequestBody requestBodyCouponCode =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), myCoupon.mCouponCode != null ? myCoupon.mCouponCode : "");


        MultipartBody.Part body = null;
        if (!TextUtils.isEmpty(myCoupon.mCouponImagePath)) {
            File file = new File(myCoupon.mCouponImagePath);
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"), file);
            // The image part's form name is the computed image name, and its file name is the
            // saved file's own name; with no image path the part stays null.
            body = MultipartBody.Part.createFormData(myCoupon.mCouponImageName, file.getName(), requestFile);

        }

        Call<CommonResponse> mPostCouponCoupon = RequestManager.getInstance()
                .getPostCouponService(getActivity()).createCoupon(requestBodyExpiryDate, requestBodyCouponName,
                        requestBodyStoreName, requestBodyCouponCode, body);

        mPostCouponCoupon.enqueue(new Callback<CommonResponse>() {

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside onFailure");
                // A failure only resets the service; nothing retries the upload.
                RequestManager.getInstance().resetPostCouponService();
            }

            @Override
            public void onResponse(Call<CommonResponse> call,
                                   Response<CommonResponse> response) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                    return;
                AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse");
                RequestManager.getInstance().resetPostCouponService();
                if (response.isSuccessful()) {
                    AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response success");
                    CommonResponse responseBody = response.body();
                    if (responseBody.status == 200) {
                        AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response success : status Ok");
                        if (responseBody.error == null) {
                            AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response success : status Ok: success");

                        } else {
                            AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response success : status Ok: failure");
                        }
                    } else {
                        AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response success : status false");
                    }
                } else {
                    AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: response failure");
                    ApiError apiError = ErrorParser.parse(response, getActivity());
                    AppLog.logInfo(TAG, "callPostMyCouponToServer: Inside OnResponse: Failure: errorMsg" + apiError.getMessage());

                }

            }
        });
    }

}
